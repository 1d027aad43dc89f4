/*
 * Plays the intro animation on its own thread: two halves slide toward each other 8 pixels per
 * frame from opposite edges, and once they are under 20 pixels apart a sound plays once, both
 * switch to their joined frame and the versus image appears. After more than 60 such frames it
 * creates a GameScreen, makes it current and ends the loop, which then drops its images and
 * layers.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class SplashScreen extends BaseCanvas implements Runnable {

	private int screenWidth = getWidth();
	private int screenHeight = getHeight();
	private int offsetX = 0;
	private int offsetY = 0;
	
	private boolean running;
	private Thread thread;

	private Graphics g;
	private Image spriteSheet;
	private Image vlImage;
	private Sprite []sprites = new Sprite[ 2 ];
	private Sprite vsSprite;
	private LayerManager layers;
	private Uni game;
	private GameScreen gs;
	private int frameCount=0;
		
	private Display display;
	private boolean soundPlayed=false;
	private boolean drawn=false;

	SplashScreen(Uni parentGame, Display display) {

		this.display = display;
		game = parentGame;
		
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		// The offsets center a 240 by 260 area; on a 320 pixel wide screen offsetX is (320-240)/2
		// = 40.
		if (screenWidth>240)
		offsetX=(screenWidth-240)/2;
		
		if (screenHeight>260)
		offsetY=(screenHeight-260)/2;

		g = getGraphics();


		try {
			spriteSheet = Image.createImage("/sprites/spr_SHalf.png");
			vlImage = Image.createImage("/sprites/spr_VL.png");
			sprites[ 0 ] = new Sprite( spriteSheet, 43, 72 );
			sprites[ 1 ] = new Sprite( spriteSheet, 43, 72 );
			vsSprite = new Sprite( vlImage, vlImage.getWidth(), vlImage.getHeight() );
			sprites[ 0 ].setFrame( 0 );
			sprites[ 1 ].setFrame( 1 );
			vsSprite.setVisible( false );
				
			layers = new LayerManager();
			layers.append( sprites[ 0 ] );
			layers.append( sprites[ 1 ] );
			layers.append( vsSprite );
			
			sprites[ 0 ].setPosition(0-sprites[ 0 ].getWidth(), screenHeight/3-(sprites[ 0 ].getHeight() / 2));
			// Painting adds offsetX, so the right half starts just past the right screen edge
			// while the left half starts its own width off the left edge.
			sprites[ 1 ].setPosition(screenWidth-offsetX, screenHeight/3-(sprites[ 0 ].getHeight() / 2) );
		} catch (IOException e) {
			e.printStackTrace();
		}

		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		while (running) {
			
			g.setColor( 0xffffff ); 
			g.fillRect( 0, 0, screenWidth, screenHeight);
			layers.paint( g, offsetX, offsetY);
			g.setColor(0x0000a4);
			g.drawString("studio.example", screenWidth/2, 2, Graphics.TOP | Graphics.HCENTER);
			if (drawn==false)
			{
				drawn=true;
			}				
			
			// The two halves meet in the middle: show the versus sprite
			if ((abs(sprites[ 0 ].getX()-sprites[ 1 ].getX()))<20)
			{
				if (soundPlayed==false)
				{
					InputStream is=this.getClass().getResourceAsStream("sounds/vsl.mid");
					Player p=null;			
					try {
						p=Manager.createPlayer(is,"audio/midi");
						// The listener in BaseCanvas closes this player when the sound reaches its
						// end.
						p.addPlayerListener(this);
						p.start();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (MediaException e) {
						e.printStackTrace();
					}					
					// Set even when creating the player failed, so the sound is tried only once.
					soundPlayed=true;
				}
				sprites[ 0 ].setFrame( 2 );
				sprites[ 1 ].setFrame( 2 );
				sprites[ 0 ].setPosition(screenWidth/2-offsetX-(sprites[ 0 ].getWidth() / 2), screenHeight/3-(sprites[ 0 ].getHeight() / 2));
				sprites[ 1 ].setPosition(screenWidth/2-offsetX-(sprites[ 0 ].getWidth() / 2), screenHeight/3-(sprites[ 0 ].getHeight() / 2) );
				vsSprite.setPosition(sprites[ 0 ].getX()-56, sprites[ 0 ].getY()-38);
				vsSprite.setVisible(true);
				sprites[ 0 ].setVisible(false);
				frameCount++;
				// frameCount grows only in this branch, so the hand-off comes on the 61st joined
				// frame.
				if (frameCount>60)
				{
					gs = new GameScreen(game, display);
					display.setCurrent(gs);
					running=false;
					
				}
			}
			else
			{
				sprites[ 0 ].move(8, 0);
				sprites[ 1 ].move(-8, 0);
			}
			flushGraphics();
			try {
				Thread.sleep(24);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		spriteSheet = null;
		vlImage = null;
		sprites[ 0 ] = null;
		sprites[ 1 ] = null;
		layers = null;
	}
}
