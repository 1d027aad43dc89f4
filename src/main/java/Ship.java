import java.util.Vector;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Ship advances once per update() tick. It turns, changes speed, splits speed into fractional x/y
 * accumulators, moves by whole pixels, bounces off walls and takes bullet damage. At zero strength
 * it leaves its fleet.
 */
public final class Ship extends BaseCanvas {

  // Ship properties
  private int x; // X position relative to background
  private int y; // Y position relative to background 
  private BigNumber yMovement; // whole units taken from yVelocity, applied to y.
  private BigNumber xMovement; // whole units taken from xVelocity, applied to x.
  private BigNumber yVelocity; // accumulated velocity drained into yMovement.
  private BigNumber xVelocity; // accumulated velocity drained into xMovement.
  private BigNumber sectorNormalAngle;
  private BigNumber sectorOppositeNormalAngle;
  private int velocity; // velocity for the ship.
  private int maxVelocity;
  private int orientation; // angle of the ship (0 to 359).
  private int missileReloadRate; // ticks between speed changes and reloads.
  private int missileCooldown;
  private int shipRotationDegree; // number of angle degrees per rotation.
  private int launchInterval; // ticks between missile launches.
  private int ticksSinceLaunch = 0; // ticks since the last missile launch.
  private int currentVelocityQuadrant = Ship.ONE;
  private int lastVelocityQuadrant = Ship.ONE;
  private int strength; // hit points
  private int targetAngle; // angle of the target relative to Ship's X and Y.
  private int sector; // number used to determine the current sector of the spaceship.
  private Sprite shipSprite; // sprite for graphics on screen
  private int type; // an int representing the variant of Ship (0 to 3)
  private Vector shipWalls; // walls to check collision against.
  private Vector allShips; // ships searched for the nearest target.
  private Vector allMissiles; // missiles launched by this ship are added here.
  private Vector fleet; // list this ship removes itself from when destroyed.
  private int colorOffset; // to know which alliance
  private BattleScreen battle; // the battle this ship fights in; it hands out the sprites.
  private LayerManager animationManager; // Layer Manager to insert missiles on Ship launch.
  private boolean missileReady; // set when a missile is ready to be launched.
  private static final int ONE = 1;
  private static final int TWO = 2;
  private static final int THREE = 3;
  private static final int FOUR = 4;
  private static final int TOP_LAYER = 0;
  private static final int TURN_LEFT = 0;
  private static final int TURN_RIGHT = 1;
  private static final int NO_TURN = -1;
  private static final int NO_TARGETANGLE = -1;
  // 1 turns right, 0 turns left, -1 no rotation
  private int rotatingMode = Ship.NO_TURN;

  private boolean braking;
  //RENDERING

  private SpriteAnimator explodeSpark = null;

  // bullets that can hit this ship
  private Vector bullets;

  Ship(BattleScreen battle, int x, int y, int type, int variation, Vector walls, Vector fleet, Vector allShips, Vector allMissiles, Vector bullets) {

    // Initialize vectors
    this.shipWalls = walls;
    this.fleet = fleet;
    this.allShips = allShips;
    this.allMissiles = allMissiles;
    this.bullets = bullets;

    // Set initial properties
    this.x = -1999;
    this.y = -1999;
    this.type = type;
    this.colorOffset = variation;
    this.battle = battle;
    this.animationManager = battle.getLayers();

    // the reload rate is not set yet, so the cooldown starts at 0
    this.missileCooldown = this.missileReloadRate;
    this.orientation = 0;
    this.sector = 0;
    this.targetAngle = Ship.NO_TARGETANGLE;

    // The type picks the sprite, reference pixel and stats. A type outside 0 to 3 leaves
    // shipSprite null and every stat at zero.
    if (this.type == 0) {
      this.shipSprite = new Sprite(battle.getShipSprite(0));
      this.shipSprite.defineReferencePixel(12, 12);
      this.launchInterval = 30;
      this.shipRotationDegree = 4;
      this.missileReloadRate = 2;
      this.strength = 100;
      this.maxVelocity = 5;
    } else if (this.type == 1) {
      this.shipSprite = new Sprite(battle.getShipSprite(1));
      this.shipSprite.defineReferencePixel(15, 15);
      this.launchInterval = 50;
      this.missileReloadRate = 3;
      this.shipRotationDegree = 6;
      this.strength = 120;
      this.maxVelocity = 4;
    } else if (this.type == 2) {
      this.shipSprite = new Sprite(battle.getShipSprite(2));
      this.shipSprite.defineReferencePixel(10, 10);
      this.launchInterval = 9;
      this.missileReloadRate = 1;
      this.shipRotationDegree = 6;
      this.strength = 80;
      this.maxVelocity = 7;
    } else if (this.type == 3) {
      this.shipSprite = new Sprite(battle.getShipSprite(3));
      this.shipSprite.defineReferencePixel(13, 13);
      this.launchInterval = 15;
      this.missileReloadRate = 1;
      this.shipRotationDegree = 5;
      this.maxVelocity = 5;
      this.strength = 100;
    }


    // Starting one past launchInterval makes the first update() set missileReady, so a missile can
    // be launched right away.
    this.ticksSinceLaunch = this.launchInterval + 1;

    //set velocity and acceleration

    this.sectorNormalAngle = fromInt(90);
    this.sectorOppositeNormalAngle = fromInt(270);

    // Set initial speed using method
    this.setSpeed(0);

  }

    /**
     * Re-applies the stats for the current type and resets speed. The existing sprite is kept; one
     * is only built when none exists.
     */
    public final void applyType()
    {
        // Set initial properties
        if (this.type == 0) {
          if(shipSprite == null) {
            this.shipSprite = new Sprite(battle.getShipSprite(0));
            this.shipSprite.defineReferencePixel(12, 12);
          }
          this.launchInterval = 30;
          this.shipRotationDegree = 4;
          this.missileReloadRate = 2;
          this.strength = 100;
          this.maxVelocity = 5;
        } else if (this.type == 1) {
          if (shipSprite == null) {
            this.shipSprite = new Sprite(battle.getShipSprite(1));
            this.shipSprite.defineReferencePixel(15, 15);
          }
          this.launchInterval = 50;
          this.missileReloadRate = 3;
          this.shipRotationDegree = 6;
          this.strength = 120;
          this.maxVelocity = 4;
        } else if (this.type == 2) {
          if (shipSprite == null) {
            this.shipSprite = new Sprite(battle.getShipSprite(2));
            this.shipSprite.defineReferencePixel(10, 10);
          }
          this.launchInterval = 9;
          this.missileReloadRate = 1;
          this.shipRotationDegree = 6;
          this.strength = 80;
          this.maxVelocity = 7;
        } else if (this.type == 3) {
          if (shipSprite == null) {
            this.shipSprite = new Sprite(battle.getShipSprite(3));
            this.shipSprite.defineReferencePixel(13, 13);
          }
          this.launchInterval = 15;
          this.missileReloadRate = 1;
          this.shipRotationDegree = 5;
          this.maxVelocity = 5;
          this.strength = 100;
        }

        // As in the constructor, this arms an immediate missile launch.
        this.ticksSinceLaunch = this.launchInterval + 1;

    // Set initial speed using method
    this.setSpeed(0);
        
    }


  /**
   * The order matters. Counters and angle first, then turning, speed, target lock, velocity split,
   * sprite frame, movement, wall bounce, bullet hits and destruction.
   */
  public final void update() {

    // Once the counter passes launchInterval it stops counting and the launch flag stays set
    // until launchMissile resets both. With launchInterval 30, launches are at least 31 ticks apart.
    if (this.ticksSinceLaunch > this.launchInterval) {
      this.missileReady = true;
    } else {
      this.ticksSinceLaunch++;
    }
    
    if (missileCooldown < this.missileReloadRate) {
      this.missileCooldown++;
    }
    // ajusting orientation to be within 0 and 359 degree.
    if (this.orientation > 359) {
      this.orientation -= 360;
    } else if (this.orientation < 0) {
      this.orientation = 360 + this.orientation;
    }

    //sectors tell in which of 8 directions the spaceship is pointing; sector 0 covers
    //orientations below 23 or above 337.
    if (this.orientation >= 23 && this.orientation <= 337) {
      if (this.orientation < 337 && this.orientation > 291) {
        this.sector = ONE;
      } else if (this.orientation < 291 && this.orientation > 247) {
        this.sector = TWO;
      } else if (this.orientation < 247 && this.orientation > 201) {
        this.sector = THREE;
      } else if (this.orientation < 201 && this.orientation > 157) {
        this.sector = FOUR;
      } else if (this.orientation < 157 && this.orientation > 111) {
        this.sector = 5;
      } else if (this.orientation < 111 && this.orientation > 67) {
        this.sector = 6;
      } else {
        this.sector = 7;
      }
    } else {
      this.sector = 0;
    }

    // keep turning while not stalled
    if (!this.stalled) {
      // NO_TURN matches neither.
      if (this.rotatingMode == Ship.TURN_RIGHT) {
        this.turn(true);
      } else if (this.rotatingMode == Ship.TURN_LEFT) {
        this.turn(false);
      }
    }

    // Clamps to plus or minus maxVelocity; e.g. type 2 stays within -7..7.
    if (this.velocity > this.maxVelocity) {
      this.velocity = this.maxVelocity;
    } else if (this.velocity < -this.maxVelocity) {
      this.velocity = -this.maxVelocity;
    }

    // Speed steps share missileCooldown with tryReload, so each speed change resets the reload
    // wait. Speeding up stops at maxVelocity, and braking stops at 1 and never goes to zero or
    // reverse. setSpeed also drops the fractional accumulators.
    if (this.stalled == false) {
      if (this.braking == false) {
        if (this.missileCooldown >= this.missileReloadRate) {
          this.setSpeed(Math.min(this.velocity + 1, this.maxVelocity));
          this.missileCooldown = 0;
        }
      } else if (this.velocity > 1) {
        if (this.missileCooldown >= this.missileReloadRate) {
          this.setSpeed(this.velocity - 1);
          this.missileCooldown = 0;
        }
      }
    }

    //rotation related code

    if (abs(this.orientation - this.targetAngle) < 0 + this.shipRotationDegree || abs(this.orientation - this.targetAngle) > 360 - this.shipRotationDegree) {
      this.setEvading(false);
      this.targetAngle = Ship.NO_TARGETANGLE;
    }

    // While a target remains and no turn is in progress, a turn direction is picked.
    if (this.targetAngle != Ship.NO_TARGETANGLE) {
      if (this.rotatingMode < 0) {
        this.setEvading(true);
      }
    }

    // currentVelocityQuadrant is only updated further down, so this reset takes effect on the tick
    // after a quadrant change. It drops fractions gathered for the old direction.
    if (this.currentVelocityQuadrant != this.lastVelocityQuadrant) {
      this.xVelocity = BigNumber.ZERO;
      this.yVelocity = BigNumber.ZERO;
      this.lastVelocityQuadrant = this.currentVelocityQuadrant;
    }

    // On an axis angle the whole speed goes to one accumulator and the quadrant is left unchanged.
    if (this.orientation == 0) {
      this.xVelocity = this.xVelocity.add(fromInt(abs(this.velocity)));
      this.yVelocity = BigNumber.ZERO;
    } else if (this.orientation == 90) {
      this.xVelocity = BigNumber.ZERO;
      this.yVelocity = this.yVelocity.add(fromInt(abs(this.velocity)));
    } else if (this.orientation == 180) {
      this.xVelocity = this.xVelocity.add(fromInt(abs(this.velocity)));
      this.yVelocity = BigNumber.ZERO;
    } else if (this.orientation == 270) {
      this.xVelocity = BigNumber.ZERO;
      this.yVelocity = this.yVelocity.add(fromInt(abs(this.velocity)));
    } else if (this.orientation > 270 && this.orientation < 360) {
      // xVelocity gains (orientation - 270) / 90 of the speed. E.g. 300 degrees at speed 3 adds
      // 30/90 * 3 = 1. yVelocity then gains the speed minus the whole running xVelocity, carried
      // fraction included.
      this.xVelocity = this.xVelocity.add(((fromInt(this.orientation)).subtract(this.sectorOppositeNormalAngle)).divide(this.sectorNormalAngle).multiply(fromInt(abs(this.velocity))));
      this.yVelocity = this.yVelocity.add((fromInt(abs(this.velocity))).subtract(this.xVelocity));
      this.currentVelocityQuadrant = Ship.ONE;
    } else if (this.orientation > 180 && this.orientation < 270) {
      this.xVelocity = this.xVelocity.add((BigNumber.abs((fromInt(this.orientation)).subtract(this.sectorOppositeNormalAngle))).divide(this.sectorNormalAngle).multiply(fromInt(abs(this.velocity))));
      this.yVelocity = this.yVelocity.add((fromInt(abs(this.velocity))).subtract(this.xVelocity));
      this.currentVelocityQuadrant = Ship.TWO;
    } else if (this.orientation > 90 && this.orientation < 180) {
      this.xVelocity = this.xVelocity.add(((fromInt(this.orientation)).subtract(this.sectorNormalAngle)).divide(this.sectorNormalAngle).multiply(fromInt(abs(this.velocity))));
      this.yVelocity = this.yVelocity.add((fromInt(abs(this.velocity))).subtract(this.xVelocity));
      this.currentVelocityQuadrant = Ship.THREE;
    } else if (this.orientation > 0 && this.orientation < 90) {
      this.xVelocity = this.xVelocity.add((BigNumber.abs((fromInt(this.orientation)).subtract(this.sectorNormalAngle))).divide(this.sectorNormalAngle).multiply(fromInt(abs(this.velocity))));
      this.yVelocity = this.yVelocity.add((fromInt(abs(this.velocity))).subtract(this.xVelocity));
      this.currentVelocityQuadrant = Ship.FOUR;
    }


    // sprite management
    if (this.sector == 0) {
      // Frames are grouped four per colour, with index pose + 4 * colorOffset (e.g. colorOffset 2,
      // sector 1 gives frame 9). Mirror and rotate transforms reuse the four poses for the other
      // sectors.
      this.shipSprite.setFrame(2 + 4 * this.colorOffset);
      this.shipSprite.setTransform(Sprite.TRANS_NONE);
    } else if (this.sector == 1) {
      this.shipSprite.setFrame(1 + 4 * this.colorOffset);
      this.shipSprite.setTransform(Sprite.TRANS_NONE);
    } else if (this.sector == 2) {
      this.shipSprite.setFrame(0 + 4 * this.colorOffset);
      this.shipSprite.setTransform(Sprite.TRANS_NONE);
    } else if (this.sector == 3) {
      this.shipSprite.setFrame(1 + 4 * this.colorOffset);
      this.shipSprite.setTransform(Sprite.TRANS_MIRROR);
    } else if (this.sector == 4) {
      this.shipSprite.setFrame(2 + 4 * this.colorOffset);
      this.shipSprite.setTransform(Sprite.TRANS_MIRROR);
    } else if (this.sector == 5) {
      this.shipSprite.setFrame(3 + 4 * this.colorOffset);
      this.shipSprite.setTransform(Sprite.TRANS_MIRROR);
    } else if (this.sector == 6) {
      this.shipSprite.setFrame(0 + 4 * this.colorOffset);
      this.shipSprite.setTransform(Sprite.TRANS_ROT180);
    } else if (this.sector == 7) {
      this.shipSprite.setFrame(3 + 4 * this.colorOffset);
      this.shipSprite.setTransform(Sprite.TRANS_NONE);
    }


    // Only whole units move the ship and the fraction carries over. E.g. 2.4 moves 2 and keeps
    // 0.4. The sign comes from the quadrant and the sign of velocity.
    if (!BigNumber.ONE.isGreaterThan(this.yVelocity)) {
      this.yMovement = BigNumber.truncate(this.yVelocity);
      this.yVelocity = this.yVelocity.subtract(this.yMovement);
      if (this.currentVelocityQuadrant == Ship.ONE || this.currentVelocityQuadrant == Ship.TWO) {
        if (this.velocity <= 0) {
          this.moveVertical(toInt(this.yMovement));
        } else {
          this.moveVertical(toInt(this.yMovement.negate()));
        }
      } else {
        if (this.velocity > 0) {
          this.moveVertical(toInt(this.yMovement));
        } else {
          this.moveVertical(toInt(this.yMovement.negate()));
        }
      }
    }

    // xVelocity drains into x movement by the same rule, with quadrants one and four forming the
    // pair here.
    if (!BigNumber.ONE.isGreaterThan(this.xVelocity)) {
      this.xMovement = BigNumber.truncate(this.xVelocity);
      this.xVelocity = this.xVelocity.subtract(this.xMovement);
      if (this.currentVelocityQuadrant == Ship.ONE || this.currentVelocityQuadrant == Ship.FOUR) {
        if (this.velocity <= 0) {
          this.moveHorizontal(toInt(this.xMovement.negate()));
        } else {
          this.moveHorizontal(toInt(this.xMovement));
        }
      } else {
        if (this.velocity > 0) {
          this.moveHorizontal(toInt(this.xMovement.negate()));
        } else {
          this.moveHorizontal(toInt(this.xMovement));
        }
      }
    }

    // wall collision code

    boolean bounced = false;
    Box wall;

    // The loop stops at the first wall touched. The tolerance is |velocity| + 1 pixels, and sprite
    // width is used for both axes. A touch snaps the ship against the wall and reverses velocity.
    for (int i = 0; i < this.shipWalls.size() && bounced == false; i++) {
      wall = (Box) this.shipWalls.elementAt(i);
      if (this.x > wall.getX() && this.x < wall.getX() + wall.getWidth() && abs(wall.getY() - (this.y + this.shipSprite.getWidth() / 2)) < abs(this.velocity) + 1) {
        this.y = wall.getY() - this.shipSprite.getWidth();
        this.velocity = -this.velocity;
        bounced = true;
      }

      if (bounced == false && this.x > wall.getX() && this.x < wall.getX() + wall.getWidth() && abs(wall.getY() + wall.getHeight() - (this.y + this.shipSprite.getWidth() / 2)) < abs(this.velocity) + 1) {
        this.y = wall.getY() + wall.getHeight();
        this.velocity = -this.velocity;
        bounced = true;
      }

      if (bounced == false && this.y > wall.getY() && this.y < wall.getY() + wall.getHeight() && abs(wall.getX() - (this.x + this.shipSprite.getWidth() / 2)) < abs(this.velocity) + 1) {
        this.x = wall.getX() - this.shipSprite.getWidth();
        this.velocity = -this.velocity;
        bounced = true;
      }

      // This side needs y to be more than one pixel below the wall top.
      if (bounced == false && this.y > wall.getY() + 1 && this.y < wall.getY() + wall.getHeight() && abs(wall.getX() + wall.getWidth() - (this.x + this.shipSprite.getWidth() / 2)) < abs(this.velocity) + 1) {
        this.x = wall.getX() + wall.getWidth();
        this.velocity = -this.velocity;
        bounced = true;
      }
    }

    /// bullet collision

    boolean collision = false;
    int j = 0;
    Bullet bullet = null;

    // At most one bullet hits per tick. The loop exits with bullet still holding the one that hit;
    // with no hit it is unused.
    for (j = 0; j < this.bullets.size() && collision == false; ++j) {
      bullet = (Bullet) this.bullets.elementAt(j);
      if (bullet.getCenterX() > this.x && bullet.getCenterX() < (this.x + this.shipSprite.getWidth()) && bullet.getCenterY() > this.y && bullet.getCenterY() < (this.y + this.shipSprite.getHeight())) {
        collision = true;
      }
    }

    if (collision == true) {
      // Damage equals the bullet's getDamage value.
      this.strength -= bullet.getDamage();
      if (bullet.getLauncher() != null) {
        Ship launcher = bullet.getLauncher();
        // a stalled launcher destroying this ship counts an opponent destroyed
        if (launcher.stalled == true && this.strength < 1) {
          this.battle.incOpponentsDestroyed();
        }

      }
      bullet.destroy();

    }
    this.shipSprite.setPosition(this.x, this.y);

    // The ship is destroyed: a stalled ship first clears selection and counts a ship lost. Sound
    // plays only above level 0 and the explosion only with particles on.
    if (this.strength < 1) {

      if (this.stalled == true) {
        battle.clearSelection();
        this.stalled = false;
        battle.incShipsLost();

      }

      if (battle.getSfxVolume() > 0) {
        this.battle.playExplodeSound();
      }

      if (this.battle.getContext().getParticles() > 0) {
        if (this.explodeSpark == null) {
          // The explosion animator is built once and restarted on later uses.
          this.explodeSpark = new SpriteAnimator(new Sprite(this.battle.getExplosionSprite()), this.x - 12, this.y, this.battle.getLayers());
        }
        this.explodeSpark.start(this.x - 12, this.y);
      }

      // The sprite is parked off screen and the ship is removed from its fleet list.
      this.shipSprite.setPosition(-1999, -1999);
      this.fleet.removeElement(this);
    }

  }

  public final void increaseSector() {
    this.sector++;
  }

  public final void decreaseSector() {
    this.sector--;

  }

  public final Vector getWalls() {
    return this.shipWalls;
  }

  private boolean stalled = false;

  /**
   * With true, a direction is chosen only when not already turning. With no target the direction
   * is random. A difference over 280 turns the short way across 0. With false, any turn is
   * stopped.
   */
  public final void setEvading(boolean evading) {
    // a rotation already in progress is not changed.
    if (evading == true && this.rotatingMode == Ship.NO_TURN) {
      if (this.targetAngle == Ship.NO_TARGETANGLE) {
        if (randomBelow(2) == 0) {
          this.rotatingMode = Ship.TURN_RIGHT;
        } else {
          this.rotatingMode = Ship.TURN_LEFT;
        }
      } else if (abs(this.orientation - this.targetAngle) > this.shipRotationDegree && abs(this.orientation - this.targetAngle) < 360 - this.shipRotationDegree) {
        if (abs(this.orientation - this.targetAngle) > 280) {
          // the short way crosses 0: up from the larger angle, down from the smaller one
          this.rotatingMode = (this.orientation > this.targetAngle) ? Ship.TURN_RIGHT : Ship.TURN_LEFT;
        } else if (this.targetAngle < this.orientation && this.orientation < 180) {
          this.rotatingMode = Ship.TURN_LEFT;
        } else {
          this.rotatingMode = Ship.TURN_RIGHT;
        }
      }
    } else if (evading == false && this.rotatingMode != Ship.NO_TURN) {
      this.rotatingMode = Ship.NO_TURN;
    }

  }

  /**
   * Returns true at most once per reload period and restarts the cooldown. This is the same
   * counter used for speed steps.
   */
  final boolean tryReload() {
    if (this.missileCooldown >= this.missileReloadRate) {
      this.missileCooldown = 0;
      return true;
    } else {
      return false;
    }
  }

  final void unstall() {
    this.stalled = false;
  }

  final void changeCourse() {
    this.targetAngle = Ship.NO_TARGETANGLE;
  }

  // returns true if the ship is within 80 pixels of a wall and moving towards it.
  final boolean isNearObstacle() {
    boolean detected = false;
    Box wall = null;
    for (int i = 0; i < this.shipWalls.size() && detected == false; ++i) {
      wall = (Box) this.shipWalls.elementAt(i);
      // A wall taller than wide is treated as vertical, so only x approach is checked, and only
      // for quadrants heading toward it.
      if (wall.getHeight() > wall.getWidth()) {
        if (this.x > wall.getX()) {
          if (this.x < wall.getX() + wall.getWidth() + 80 && (this.currentVelocityQuadrant == Ship.TWO || this.currentVelocityQuadrant == Ship.THREE)) {
            if (this.y > wall.getY() && this.y < wall.getY() + wall.getHeight()) {
              detected = true;
            }
          }
        } else {
          if (this.x > wall.getX() - 80 && (this.currentVelocityQuadrant == Ship.ONE || this.currentVelocityQuadrant == Ship.FOUR)) {
            if (this.y > wall.getY() && this.y < wall.getY() + wall.getHeight()) {
              detected = true;
            }
          }
        }
      } else {
        if (this.y > wall.getY()) {
          if (this.y < wall.getY() + wall.getHeight() + 80 && (this.currentVelocityQuadrant == Ship.ONE || this.currentVelocityQuadrant == Ship.TWO)) {
            if (this.x > wall.getX() && this.x < wall.getX() + wall.getWidth()) {
              detected = true;
            }
          }
        } else {
          if (this.y > wall.getY() - 80 && (this.currentVelocityQuadrant == Ship.THREE || this.currentVelocityQuadrant == Ship.FOUR)) {
            if (this.x > wall.getX() && this.x < wall.getX() + wall.getWidth()) {
              detected = true;
            }
          }
        }
      }
    }
    return detected;
  }

  public final boolean isEvading() {
    if (this.targetAngle == Ship.NO_TARGETANGLE) {
      return false;
    } else {
      return true;
    }
  }

  final int getHp() {
    return this.strength;
  }

  final GameScreen getContext() {
    return this.battle.getContext();
  }

  // false only while a target is set and the ship points at least 6 degrees away from it.
  final boolean canFire() {

    // The threshold 6 is fixed and does not depend on shipRotationDegree.
    if (this.targetAngle != Ship.NO_TARGETANGLE && abs(this.orientation - this.targetAngle) >= 6 && abs(this.orientation - this.targetAngle) <= 354) {
      return false;
    } else {
      return true;
    }
  }

  final boolean isStalled() {
    return this.stalled;
  }

  // brakes on and off
  final void setThrust(boolean flag) {
    this.braking = flag;
  }

  // reused missile instance
  private Bullet missile = null;

  /**
   * One Bullet instance is reused for every launch. Each launch resets it and adds it to
   * allMissiles and the layer manager again. It starts a quarter width right of x and at half
   * height.
   */
  public final void launchMissile() {

    if (this.missileReady) {

      if (this.missile == null) {
        this.missile = new Bullet(new Sprite(this.battle.getMissileSprite()), this.sector, this.colorOffset, this.type, -1999, -1999, this);
      }

      // apply parameters for the launching of one additional missile.
      this.missile.reset(this.sector, this.x + (this.shipSprite.getWidth() / 2) / 2, this.y + (this.shipSprite.getHeight() / 2));
      // add the missile to missiles Vector
      this.allMissiles.addElement(this.missile);
      // Add the missil to LayerMannager
      this.animationManager.insert(this.missile.getSprite(), Ship.TOP_LAYER);

      // Restarts the launch wait, so the next launch needs launchInterval + 1 more ticks.
      this.ticksSinceLaunch = 0;
      this.missileReady = false;
    }
  }

  //ROTATION RELATED CODE
  public final void turn(boolean right) {
    // kept within 0 and 359, so the thrust later in the same tick finds its quadrant
    if (right) {
      this.orientation = (this.orientation + this.shipRotationDegree) % 360;
      return;
    }
    this.orientation = (this.orientation + 360 - this.shipRotationDegree) % 360;
  }

  //AI/Targeting RELATED CODE
  public final Ship findTarget() {
    // Returns null when allShips is empty. Distance is Manhattan distance, and a ship closer on
    // both axes is taken directly.
    Ship nearbyShip = null;
    int minDistance = 0;
    int i = 0;

    for (i = 0; i < this.allShips.size(); i++) {
      if (i == 0) {
        nearbyShip = (Ship) this.allShips.elementAt(i);
        if (nearbyShip != null) {
          minDistance = this.distanceTo(nearbyShip);
        }
      } else {
        if (this.allShips.size() > 0) {
          if (i < this.allShips.size()) {
            Ship ship = (Ship) this.allShips.elementAt(i);
            if (ship != null) {
              if (abs(ship.x - this.x) < abs(nearbyShip.x - this.x) && abs(ship.y - this.y) < abs(nearbyShip.y - this.y)) {
                nearbyShip = ship;
                minDistance = this.distanceTo(nearbyShip);
              } else {
                int checkedDistance = this.distanceTo(ship);
                if (checkedDistance < minDistance) {
                  nearbyShip = ship;
                  minDistance = this.distanceTo(nearbyShip);
                }
              }
            }
          }
        }
      }
    }
    return nearbyShip;
  }

//USEFUL METHODS code
  public final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Manhattan distance; e.g. offsets (3, -4) give 7.
   */
  public final int distanceTo(Ship s) {
    return abs(s.x - this.x) + abs(s.y - this.y);
  }

  /**
   * randomBelow(90) gives an offset mirrored into the target's quadrant. Left and below gives
   * 180 - r, left and above 180 + r, right and above 360 - r, otherwise r.
   */
  public final void aimAt(Ship target) {
    this.targetAngle = randomBelow(90);
    if (target.x < this.x && target.y > this.y) {
      this.targetAngle = 180 - this.targetAngle;
    } else if (target.x < this.x) {
      this.targetAngle = 180 + this.targetAngle;
    } else if (target.y < this.y) {
      this.targetAngle = 360 - this.targetAngle;
    }
  }


  public final int getX() {
    return this.x;
  }

  public final int getY() {
    return this.y;
  }

 // halt ship controls
  public final void stall() {
    this.stalled = true;
  }

  private void moveVertical(int movement) {
    this.y += movement;
  }

  private void moveHorizontal(int movement) {
    this.x += movement;
  }

  /////////////////////// LAYER ACCESSORS AREA /////////////////////////////
  public final LayerManager getLayerManager() {
    return this.animationManager;

  }

  public final Vector getMissiles() {
    return this.allMissiles;
  }
  ///////////////////////////////////////////////////////////////////////

  public final int getSpeed() {
    return this.velocity;
  }

  /**
   * Any speed change discards fractional progress, so small frequent changes can lose sub-pixel
   * motion.
   */
  public final void setSpeed(int speed) {
    this.velocity = speed;
    this.yVelocity = BigNumber.ZERO;
    this.xVelocity = BigNumber.ZERO;
    this.yMovement = BigNumber.ZERO;
    this.xMovement = BigNumber.ZERO;
  }

  public final Sprite getSprite() {
    return this.shipSprite;
  }

    public final Sprite getSparkSprite()
    {        
        return battle.getSparkSprite();
    }
  
}
