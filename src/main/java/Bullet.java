/*
 * Models one projectile fired by a Ship. The constructor or reset loads the kind's speed, damage
 * and range, then each update call moves the bullet one step in one of eight directions, checks
 * its range and the launcher's wall boxes, and returns 1 once it has removed itself. Removal goes
 * through destroy, which may play a reused explosion and takes the bullet out of the launcher's
 * layer manager and missile vector, both shared with the Ship.
 */
import java.util.Vector;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * A projectile owned by the Ship that launches it; it moves a fixed step per update and removes
 * itself from the launcher's layers and missile list when it hits a wall or has travelled its
 * maximum distance.
 */
public final class Bullet extends BaseCanvas{
	
    private LayerManager layers;
    /**
     * frameBase picks the kind's frame within a color's group of four; travelled adds speed each
     * step and is compared against maxTravel.
     */
    private int y, x, damage, direction, frameBase;
    private int travelled, maxTravel;
    private Sprite sprite, explosionSprite=null;
    private int speed;
    private Vector bullets;
    private Ship launcher;
    private SpriteAnimator explosion=null;
    private int kind;

    Bullet(Sprite s, int dir, int color, int bulletKind, int startX, int startY, Ship ship)
    {
        kind=bulletKind;
        // The coordinates stay at this value until reset supplies the launch point.
        x=-1999;
        y=-1999;
        launcher=ship;
        sprite=s;
        direction=dir;
        layers=launcher.getLayerManager();

        // Kinds 0 to 3 set speed, damage, frame and travel limit; any other kind leaves them at
        // zero, so the bullet never moves and dies on its first update.
        if (bulletKind==0)
        {
            speed=12;
            damage=80;
            frameBase=0;
            maxTravel=300;
        }
        else if (bulletKind==1)
        {
            speed=18;
            damage=100;
            frameBase=1;
            maxTravel=350;
        }
        else if (bulletKind==2)
        {
            speed=15;
            damage=20;
            frameBase=2;
            maxTravel=200;
        }
        else if (bulletKind==3)
        {
            speed=18;
            damage=40;
            frameBase=3;
            maxTravel=250;
        }

        // Frames are laid out four kinds per color, so kind 2 in color 1 shows frame 2+1*4 = 6.
        s.setFrame(frameBase+(color*4));


        x=-1999;
        y=-1999;
    }

    /**
     * Prepares the bullet for reuse: clears travelled, reloads the kind's stats and moves it to
     * the new start, while the sprite frame set in the constructor is kept.
     */
    public final void reset (int dir, int spriteX, int spriteY)
    {
        direction=dir;
        travelled=0;
        layers = launcher.getLayerManager();

		if (kind==0)
		{
			speed=12;
			damage=80;
			frameBase=0;
			maxTravel=300;
		}
		else if (kind==1)
		{
			speed=18;
			damage=100;
			frameBase=1;
			maxTravel=350;
		}
		else if (kind==2)
		{
			speed=15;
			damage=20;
			frameBase=2;
			maxTravel=200;
		}
		else if (kind==3)
		{
			speed=18;
			damage=40;
			frameBase=3;
			maxTravel=250;
		}


        x=spriteX;
        y=spriteY;
    }

    private void moveUp(int amount)
    {
        y -= amount;
    }

    private void moveRight(int amount)
    {
        x += amount;
    }

    public final Ship getLauncher()
    {
        return launcher;
    }

    public final int update()
    {
        boolean kill=false, hit=false;

        // The sprite is placed before this step's move, so it is drawn where the bullet was at the
        // end of the previous update.
        sprite.setPosition(x-6, y-4);

        // Directions 0-7 turn counterclockwise from right in 45 degree steps
        if (direction == 0)
        {
        	moveRight(speed);
        }
        else if (direction == 1)
        {
            moveUp(speed);
            moveRight(speed);
        }
    	else if (direction == 2)
    	{
            moveUp(speed);
        }
    	else if (direction == 3)
    	{
            moveUp(speed);
            moveRight(0-speed);
    	}
		else if (direction == 4)
		{
        	moveRight(0-speed);
    	}
		else if (direction == 5)
		{
            moveUp(0-speed);
            moveRight(0-speed);
        }
		else if (direction == 6)
		{
            moveUp(0-speed);
        }
		else if (direction == 7)
		{
            moveUp(0-speed);
            moveRight(speed);
        }


        // Range is counted in steps of speed even on diagonals, which move speed along both axes.
        // For kind 0, travelled reaches 300 after 25 updates, so the 26th update removes the
        // bullet.
        if (travelled>=maxTravel)
        {
        	kill=true;
        	destroy();
        }
        else
        {
        	travelled+=speed;
        }

        if (kill==false)
        {
        	Vector walls=launcher.getWalls();
        	Box wall;
        	// A wall is hit when the point (x+6, y+4) lies strictly inside its box; hit stops
        	// further checks once destroy has run.
        	for (int i=0; i<walls.size(); i++)
        	{
        		if (hit==false)
        		{
        			wall =(Box)walls.elementAt(i);
	        		if ((x+6>wall.getX()) && (y+4>wall.getY()) && (y+4<wall.getY()+wall.getHeight()))
	        		{
	        			if (x+6 < wall.getX()+wall.getWidth())
	        			{
	        				destroy();
	        				hit=true;
	        			}
	        		}

	        		else if ((y+4>wall.getY()) && (x+6>wall.getX()) && (x+6 < wall.getX()+wall.getWidth()) && (y+4<wall.getY()+wall.getHeight()))
		        	{
		        			destroy();
		        			hit=true;
		        	}
        		}
        	}
        }

        // Returns 1 whenever the bullet has removed itself this step, so the caller should stop
        // using it.
        if (hit==true) return 1;
        else if (kill==true) return 1;
        else return 0;
    }

    public final int getCenterX()
    {
        return x+4;
    }

    public final int getCenterY()
    {
        return y+4;
    }

    public final Sprite getSprite()
    {
        return sprite;
    }

    final int getDamage()
    {
        return damage;
    }

    public final void destroy()
    {
        // The explosion is created once and reused; it only plays while the particles setting is
        // positive.
        if (launcher.getContext().getParticles() > 0)
        {
	        if (explosion==null)
	        {
	            explosionSprite=new Sprite(launcher.getSparkSprite());
	            explosion=new SpriteAnimator(explosionSprite, x+4, y+4, layers);
	        }
	
			explosion.start(x,y);
        }
        // Removal from the layers and from the launcher's missile vector happens whether or not
        // the explosion plays.
        layers.remove(sprite);
        bullets=launcher.getMissiles();
        bullets.removeElement(this);
    }
}
