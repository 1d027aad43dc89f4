/*
 * Runs a real-time fleet battle between two regions on a canvas, drawn by its own worker thread
 * into an off-screen buffer that paint copies to the screen. The thread first loads images,
 * sprites, a tiled star map, border boxes and five reusable Ship objects per side, one step per
 * frame, while reporting progress to the loader. It then loops every frame: it applies held keys
 * to the manually controlled ship, spawns ships from the map's four corners on a timer, updates
 * all ships and missiles, and steers one ship per side with a random AI. When one side has spent
 * its quota and has no live ships, it settles region defence and ownership, updates world
 * statistics and hands control back to the world. Callers set the regions and attack type and size
 * both sides through prepareBattle and prepareAttack; until the regions are set, the ship-creating
 * load steps fail and are retried.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Runnable supplies the battle loop started in the constructor, and CommandListener handles the
 * soft-key menu; all drawing goes to backBuffer, never straight to the screen in paint.
 */
public final class BattleScreen extends BaseCanvas implements Runnable, CommandListener {

   private UniGameCanvas world;
   private LoadingScreen loader;
   private Display display;
   private Uni uni;
   private GameScreen context;
   private Thread gameThread;
   private Graphics screenGraphics, backGraphics;
   private Image backBuffer;
   /**
    * Full canvas size, read once at construction; the back buffer and the HUD use it, while the
    * map view below is capped.
    */
   private int width = this.getWidth();
   /**
    * The map view is at most 240 by 260 pixels and is centred by these offsets; for example, a
    * width of 320 gives offsetX (320 - 240) / 2 = 40 and viewWidth 240.
    */
   private int offsetX = 0;
   private int viewWidth = 0;
   private int height = this.getHeight();
   private int offsetY = 0;
   private int viewHeight = 0;
   /**
    * Index 0 holds the player's live ships and missiles, index 1 the CPU's; each Ship gets its own
    * side's vectors and the opposing side's, so removing an element here removes it for every
    * ship.
    */
   private Vector[] fleets = new Vector[2];
   /**
    * Filled in load step 5 with four boxes along the map border.
    */
   private Vector obstacles = new Vector();
   private Vector[] missiles = new Vector[2];
   /**
    * loadStep counts the eight loading steps (0 to 7); the switch runs only while loadState is -1.
    */
   private int loadStep = 0;
   private int loadState = -1;
   private TiledLayer map;
   private LayerManager layers;
   private Image starsImage;
   private Image explosionImage;
   private Image sparkImage;
   private Sprite explosionSprite;
   private Sprite sparkSprite;
   /**
    * Where the search for the next free ship slot starts for each side; the value wraps to 0 once
    * it passes 4.
    */
   private int nextPlayerSlot, nextCpuSlot;
   /**
    * Picks which fleet member gets AI steering this frame; both advance each frame, so steering
    * rotates through the fleet.
    */
   private int playerIndex = 0, cpuIndex = 0;
   /**
    * One image and sprite per ship type, types 0 to 3.
    */
   private Image[] shipImages = new Image[4];
   private Sprite[] shipSprites = new Sprite[4];
   /**
    * Five pre-built ships per side, created off-map and reused; a ship counts as spawned while it
    * is in its fleet vector, so a slot missing from the fleet is free.
    */
   private Ship[] playerShips = new Ship[5];
   private Ship[] cpuShips = new Ship[5];
   /**
    * selectedShip is the player's manually driven ship and is stalled so the AI skips it; null
    * means every player ship is AI-steered.
    */
   private Ship selectedShip, currentShip;
   private Bullet currentMissile;
   private Image missileImage;
   private Sprite missileSprite;
   private int frameDelay;
   /**
    * Held-key flags: 0 right, 1 down, 2 left, 3 up, 4 fire. keyPressed sets them, keyReleased
    * clears them, and the loop repeats their action every frame.
    */
   private boolean[] keysHeld = new boolean[5];
   /**
    * attackerCount and defenderCount are the ships committed per side, and the retreat values are
    * subtracted from them, so each side can spawn count minus retreat ships. For example, 30
    * attackers with retreatCount 5 give up to 25 spawns. The counts are -1 until prepared.
    */
   private int attackerCount = -1, defenderCount = -1, retreatCount = 0, defenderRetreat = 0;
   /**
    * Switch Ship and SIM/PLAY Battle are added only when the world rank is above 6.
    */
   private static Command quitToUniCommand = new Command("Quit to Uni", Command.ITEM, 3);
   private static Command quitToMenuCommand = new Command("Quit to Main Menu", Command.ITEM, 4);
   private static Command switchShipCommand = new Command("Switch Ship", Command.ITEM, 1);
   private static Command simBattleCommand = new Command("SIM/PLAY Battle", Command.ITEM, 2);
   private static final Command exitCommand = new Command("Exit Game", Command.EXIT, 6);
   private static Command debugCommand = new Command("DEBUG", Command.ITEM, 5);
   private static Command pauseCommand = new Command("Pause", Command.ITEM, 5);
   /**
    * loading stays true until the loader reports 100 percent; setting running to false ends the
    * thread's loop after the current frame.
    */
   private boolean loading;
   private boolean running;
   private Region sourceRegion, targetRegion;
   /**
    * The deployed counters count ships ever spawned, not live ones. spawnCorner is shared by both
    * sides and cycles 0 to 3.
    */
   private int playerDeployed, cpuDeployed, spawnCorner = 0;
   /**
    * Values 0 and 2 mean the player attacks targetRegion; any other value means targetRegion
    * attacks the player's sourceRegion, as the end-of-battle messages show.
    */
   private int attackType;
   private Placeholder randomHelper;
   private long lastSpawnTime;
   private boolean finished = false;

   /**
    * Builds the buffers and menu and starts the loop thread at once; load steps 0 and 1 need no
    * region, so the setters can still be called right after construction.
    */
   BattleScreen(GameScreen screen, UniGameCanvas regionScreen, int loadLevel) {
      context = screen;
      world = regionScreen;
      uni = world.getMidlet();
      loader = regionScreen.getLoader();
      nextPlayerSlot = randomBelow(4);
      nextCpuSlot = randomBelow(4);
      lastSpawnTime = System.currentTimeMillis();
      for (int i = 0; i <= 1; i++) {
         fleets[i] = new Vector();
         missiles[i] = new Vector();
      }
      playerDeployed = 0;
      cpuDeployed = 0;
      // For example, a height of 300 gives offsetY 20 and viewHeight 260, while a 176-pixel width
      // uses the whole width with offsetX 0.
      if (width > 240) {
         offsetX = (width - 240) / 2;
         viewWidth = 240;
      } else {
         viewWidth = width;
      }
      if (height > 260) {
         offsetY = (height - 260) / 2;
         viewHeight = 260;
      } else {
         viewHeight = height;
      }
      if (backBuffer == null) {
         backBuffer = Image.createImage(width, height);
      }
      backGraphics = backBuffer.getGraphics();
      if (world.getRank() > 6) {
         this.addCommand(switchShipCommand);
         this.addCommand(simBattleCommand);
      }
      this.addCommand(pauseCommand);
      this.addCommand(quitToUniCommand);
      this.addCommand(quitToMenuCommand);
      this.addCommand(exitCommand);
      this.setCommandListener(this);
      screenGraphics = this.getGraphics();
      // The loader draws into the same back buffer, so the loading screen reaches the display
      // through this class's paint and flushGraphics.
      loader.setGraphics(backGraphics);
      this.display = context.getDisplay();
      frameDelay = context.getFrameDelay();
      loader.setProgress(0);
      loader.setStatus("Load Level");
      loading = true;
      running = true;
      // The thread begins loading before the regions are set. A step that throws is caught in run
      // before loadStep advances, so it simply runs again next frame.
      gameThread = new Thread(this);
      gameThread.start();
      loader.start();
      loader.start();
   }

   /**
    * Inserting at index 0 places each sprite in front of the map, which was appended last as the
    * bottom layer. The ships still sit at -1999, so they stay off-map until spawned. Backdating
    * lastSpawnTime by 3500 ms makes the first spawn come about 4001 - 3500 = 501 ms after loading
    * ends.
    */
   private void insertShipSprites() {
      for (int i = 0; i < 5; i++) {
         layers.insert(cpuShips[i].getSprite(), 0);
         layers.insert(playerShips[i].getSprite(), 0);
      }
      lastSpawnTime = System.currentTimeMillis() - 3500;
   }

   final GameScreen getContext() {
      return context;
   }

   /**
    * Ships and this class both check that the value is above 0 before playing sound.
    */
   final int getSfxVolume() {
      return context.getSfxVolume();
   }

   /**
    * Shared sprite created in load step 1; it is null before that step runs.
    */
   final Sprite getExplosionSprite() {
      return explosionSprite;
   }

   final void incShipsLost() {
      world.incShipsLost();
   }

   final void incOpponentsDestroyed() {
      world.incOpponentsDestroyed();
   }

   /**
    * Large garrisons do not send every ship. steps is the defence divided by 10, rounded up, and
    * the force drops by 7 times randomBelow(steps). For example, defence 34 loops 34, 24, 14, 4,
    * -6, so steps is 4, and a roll of 2 sends 34 - 14 = 20 ships. A defence of 15 or less sends
    * everything.
    */
   final void prepareAttack() {
      if (sourceRegion.getDefense() > 15) {
         int i = sourceRegion.getDefense();
         int steps = 0;
         while (i > 0) {
            i -= 10;
            steps += 1;
         }
         attackerCount = sourceRegion.getDefense() - (randomBelow(steps) * 7);
      } else {
         attackerCount = sourceRegion.getDefense();
      }
      // The player's retreat depends on defenderCount, so call prepareBattle first or this reads
      // the value from the last battle (or -1).
      if (defenderCount > 20) {
         retreatCount = 5;
      } else {
         retreatCount = 0;
      }
      System.out.println("P Attacking With: " + attackerCount);
      System.out.println("P Retreat: " + retreatCount);
   }

   /**
    * When the player attacks (type 0 or 2), the defenders are the target's full defence and
    * defenderRetreat keeps its value. Otherwise the target attacks: its force is cut like
    * prepareAttack's with a threshold of 20, it holds back 5 ships when sending more than 15, and
    * the player's attackerCount becomes the source's full defence, replacing any value from
    * prepareAttack.
    */
   final void prepareBattle() {
      if ((attackType == 0) || (attackType == 2)) {
         defenderCount = targetRegion.getDefense();
      } else {
         if (targetRegion.getDefense() > 20) {
            int i = targetRegion.getDefense();
            int steps = 0;
            while (i > 0) {
               i -= 10;
               steps += 1;
            }
            defenderCount = targetRegion.getDefense() - (randomBelow(steps) * 7);
         } else {
            defenderCount = targetRegion.getDefense();
         }
         if ((defenderCount > 15) && (attackType != 2)) {
            defenderRetreat = 5;
         } else {
            defenderRetreat = 0;
         }
         System.out.println("CPU Attacking With: " + defenderCount);
         System.out.println("CPU Retreat: " + defenderRetreat);
         if (attackType != 2) {
            attackerCount = sourceRegion.getDefense();
         }
      }
   }

   final void setOpponentRegion(Region target) {
      targetRegion = target;
   }

   final void setAttackType(int type) {
      attackType = type;
   }

   final void setPlayerRegion(Region source) {
      sourceRegion = source;
   }

   /**
    * These setters replace the computed values, so calling them after prepareAttack or
    * prepareBattle overrides those results.
    */
   final void setPlayerRetreat(int amount) {
      retreatCount = amount;
   }

   final void setPlayerAttack(int amount) {
      attackerCount = amount;
   }

   final void clearSelection() {
      selectedShip = null;
   }

   /**
    * The slot search runs even after the quota is used up; the spawn itself happens only while
    * playerDeployed is below attackerCount minus retreatCount.
    */
   private void spawnPlayerShip() {
      if (nextPlayerSlot > 4) {
         nextPlayerSlot = 0;
      }
      // Moves to the next slot not already in the fleet; this loop only ends if some slot is free,
      // so callers spawn only while the fleet is smaller than the ships per team.
      while (fleets[0].contains(playerShips[nextPlayerSlot])) {
         nextPlayerSlot += 1;
         if (nextPlayerSlot > 4) {
            nextPlayerSlot = 0;
         }
         continue;
      }
      if (spawnCorner > 3) {
         spawnCorner = 0;
      }
      playerShips[nextPlayerSlot].applyType();
      // Each corner puts the ship at the centre of the inner corner tile, which generateMap marks
      // with tile 5. With five ships per team the map has 8 columns, so the far x is (8 - 2) * 80
      // + 40 = 520, the centre of column 6. Re-inserting a sprite already in the LayerManager
      // moves it to the front.
      if (playerDeployed < (attackerCount - retreatCount)) {
         switch (spawnCorner) {
            case 0:
               playerShips[nextPlayerSlot].setPosition(120, 120);
               fleets[0].addElement(playerShips[nextPlayerSlot]);
               break;
            case 1:
               playerShips[nextPlayerSlot].setPosition(((map.getColumns() - 2) * 80) + 40, 120);
               fleets[0].addElement(playerShips[nextPlayerSlot]);
               break;
            case 2:
               playerShips[nextPlayerSlot].setPosition(120, ((map.getRows() - 2) * 80) + 40);
               fleets[0].addElement(playerShips[nextPlayerSlot]);
               break;
            case 3:
               playerShips[nextPlayerSlot].setPosition(((map.getColumns() - 2) * 80) + 40, ((map.getRows() - 2) * 80) + 40);
               fleets[0].addElement(playerShips[nextPlayerSlot]);
               break;
            default:
               break;
         }
         layers.insert(playerShips[nextPlayerSlot].getSprite(), 0);
         // Whenever no ship is selected, including after SIM/PLAY clears the selection, the new
         // ship becomes the manual ship and is stalled so the AI leaves it alone.
         if (selectedShip == null) {
            playerShips[nextPlayerSlot].stall();
            selectedShip = playerShips[nextPlayerSlot];
         }
         nextPlayerSlot += 1;
         playerDeployed += 1;
         spawnCorner += 1;
         if (context.getSfxVolume() > 0) {
            playSpawnSound();
         }
      }
   }

   /**
    * Unlike the player's version, this checks the quota before searching for a slot. The corner
    * counter is shared, so a player spawn at corner 0 is followed by a CPU spawn at corner 1 in
    * the same tick.
    */
   private void spawnCpuShip() {
      if (cpuDeployed < (defenderCount - defenderRetreat)) {
         if (nextCpuSlot > 4) {
            nextCpuSlot = 0;
         }
         while (fleets[1].contains(cpuShips[nextCpuSlot])) {
            nextCpuSlot += 1;
            if (nextCpuSlot > 4) {
               nextCpuSlot = 0;
            }
            continue;
         }
         if (spawnCorner > 3) {
            spawnCorner = 0;
         }
         cpuShips[nextCpuSlot].applyType();
         switch (spawnCorner) {
            case 0:
               cpuShips[nextCpuSlot].setPosition(120, 120);
               fleets[1].addElement(cpuShips[nextCpuSlot]);
               break;
            case 1:
               cpuShips[nextCpuSlot].setPosition(((map.getColumns() - 2) * 80) + 40, 120);
               fleets[1].addElement(cpuShips[nextCpuSlot]);
               break;
            case 2:
               cpuShips[nextCpuSlot].setPosition(120, ((map.getRows() - 2) * 80) + 40);
               fleets[1].addElement(cpuShips[nextCpuSlot]);
               break;
            case 3:
               cpuShips[nextCpuSlot].setPosition(((map.getColumns() - 2) * 80) + 40, ((map.getRows() - 2) * 80) + 40);
               fleets[1].addElement(cpuShips[nextCpuSlot]);
               break;
            default:
               break;
         }
         layers.insert(cpuShips[nextCpuSlot].getSprite(), 0);
         nextCpuSlot += 1;
         cpuDeployed += 1;
         spawnCorner += 1;
         if (context.getSfxVolume() > 0) {
            playSpawnSound();
         }
      }
   }

   /**
    * Java's % keeps the sign of the dividend, so nextInt() % 3 + 1 falls in -1 to 3. The values -1
    * and 0 are clamped to 3, which makes tile 3 about half the map, tile 1 about a third and tile
    * 2 about a sixth. The outer ring is always tile 4, and the four inner corner cells are tile 5.
    */
   private void generateMap(TiledLayer background) {
      Random generator = new Random(System.currentTimeMillis());
      int id = 0;
      for (int row = 0; row < background.getRows(); row++) {
         for (int col = 0; col < background.getColumns(); col++) {
            id = (generator.nextInt() % 3) + 1;
            if ((id > 3) || (id < 1)) {
               id = 3;
            }
            if ((col == 0) || (row == 0) || (col == background.getColumns() - 1) || (row == background.getRows() - 1)) {
               id = 4;
            }
            if (((col == 1) && (row == 1)) || ((col == (background.getColumns() - 2)) && (row == 1)) || ((col == 1) && (row == (background.getRows() - 2))) || ((col == (background.getColumns() - 2)) && (row == (background.getRows() - 2)))) {
               id = 5;
            }
            // With the star background 0 or below, ordinary tiles are left empty (0) and only the border and
            // spawn tiles are drawn.
            if ((context.getStarBackground() <= 0) && (id <= 3)) {
               background.setCell(col, row, 0);
            } else {
               background.setCell(col, row, id);
            }
         }
      }
   }

   public final Sprite getShipSprite(int i) {
      return shipSprites[i];
   }

   /**
    * The thread does all rendering into backBuffer, so a repaint only copies the last finished
    * frame.
    */
   public final void paint(Graphics g) {
      if (backBuffer != null) {
         g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
      }
   }

   public final Sprite getSparkSprite() {
      return sparkSprite;
   }

   /**
    * The loop sleeps frameDelay ms after every pass. It does no other work while the game is
    * paused or, after loading, while another displayable is current.
    */
   public final void run() {
      while (running) {
         if (loading && !uni.getPaused()) {
            try {
               // At most one load step runs per frame, and each step is followed by a repaint so
               // the progress bar moves. Once progress reaches 100, the next pass switches off
               // loading.
               if (loader.getProgress() < 100) {
                  if (loadState == -1) {
                     switch (loadStep) {
                        case 0:
                           System.gc();
                           // The images are loaded in two try blocks, so a missing file in the
                           // first group does not stop the second group from loading.
                           try {
                              // Load Images //
                              starsImage = Image.createImage("/backgrounds/bk_Stars.png");
                              explosionImage = Image.createImage("/sprites/spr_Explosion.png");
                              sparkImage = Image.createImage("/sprites/spr_Spark.png");
                              shipImages[0] = Image.createImage("/sprites/spr_Ship1.png");
                              shipImages[1] = Image.createImage("/sprites/spr_Ship2.png");
                           } catch (IOException e) {
                              e.printStackTrace();
                           }
                           try {
                              shipImages[2] = Image.createImage("/sprites/spr_Ship3.png");
                              shipImages[3] = Image.createImage("/sprites/spr_Ship4.png");
                              missileImage = Image.createImage("/sprites/spr_Missles.png");
                           } catch (IOException e) {
                              e.printStackTrace();
                           }
                           loader.setProgress(20);
                           break;
                        case 1:
                           // Create Layers //
                           layers = new LayerManager();
                           // Create Sprites //
                           explosionSprite = new Sprite(explosionImage, 48, 48);
                           sparkSprite = new Sprite(sparkImage, 12, 12);
                           shipSprites[0] = new Sprite(shipImages[0], 24, 24);
                           shipSprites[1] = new Sprite(shipImages[1], 30, 30);
                           shipSprites[2] = new Sprite(shipImages[2], 20, 20);
                           shipSprites[3] = new Sprite(shipImages[3], 26, 26);
                           missileSprite = new Sprite(missileImage, 9, 9);
                           // Create Tilemap //
                           map = new TiledLayer(3 + context.getShipsPerTeam(), 3 + context.getShipsPerTeam(), starsImage, 80, 80);
                           if (nextPlayerSlot > 3) {
                              nextPlayerSlot = 0;
                           }
                           if (nextCpuSlot > 3) {
                              nextCpuSlot = 0;
                           }
                           loader.setProgress(40);
                           break;
                        case 2:
                           // Create Ships //
                           playerShips[0] = new Ship(this, -1999, -1999, 0, sourceRegion.getOwner(), obstacles, fleets[0], fleets[1], missiles[0], missiles[1]);
                           cpuShips[0] = new Ship(this, -1999, -1999, 0, targetRegion.getOwner(), obstacles, fleets[1], fleets[0], missiles[1], missiles[0]);
                           loader.setProgress(50);
                           break;
                        case 3:
                           // Create Ships //
                           playerShips[1] = new Ship(this, -1999, -1999, 1, sourceRegion.getOwner(), obstacles, fleets[0], fleets[1], missiles[0], missiles[1]);
                           cpuShips[1] = new Ship(this, -1999, -1999, 1, targetRegion.getOwner(), obstacles, fleets[1], fleets[0], missiles[1], missiles[0]);
                           loader.setProgress(60);
                           break;
                        case 4:
                           // Create Ships //
                           playerShips[2] = new Ship(this, -1999, -1999, 2, sourceRegion.getOwner(), obstacles, fleets[0], fleets[1], missiles[0], missiles[1]);
                           cpuShips[2] = new Ship(this, -1999, -1999, 2, targetRegion.getOwner(), obstacles, fleets[1], fleets[0], missiles[1], missiles[0]);
                           loader.setProgress(70);
                           break;
                        case 5:
                           // Create Ships //
                           playerShips[3] = new Ship(this, -1999, -1999, 3, sourceRegion.getOwner(), obstacles, fleets[0], fleets[1], missiles[0], missiles[1]);
                           cpuShips[3] = new Ship(this, -1999, -1999, 3, targetRegion.getOwner(), obstacles, fleets[1], fleets[0], missiles[1], missiles[0]);
                           // Set up Obstacles
                           generateMap(map);
                           // The four 80-pixel boxes cover the border ring of tile 4 along the
                           // top, left, bottom and right edges.
                           obstacles.addElement(new Box(true, 0, 0, map.getColumns() * 80, 80));
                           obstacles.addElement(new Box(true, 0, 0, 80, map.getHeight()));
                           obstacles.addElement(new Box(true, 0, map.getHeight() - 80, map.getWidth(), 80));
                           obstacles.addElement(new Box(true, map.getWidth() - 80, 0, 80, map.getHeight()));
                           loader.setProgress(80);
                           break;
                        case 6:
                           // Create Ships //
                           playerShips[4] = new Ship(this, -1999, -1999, 0, sourceRegion.getOwner(), obstacles, fleets[0], fleets[1], missiles[0], missiles[1]);
                           cpuShips[4] = new Ship(this, -1999, -1999, 0, targetRegion.getOwner(), obstacles, fleets[1], fleets[0], missiles[1], missiles[0]);
                           // The map is appended after the ships are created but before their
                           // sprites are inserted, so it ends up as the bottom layer.
                           layers.append(map);
                           loader.setProgress(90);
                           randomHelper = new Placeholder();
                           break;
                        case 7:
                           insertShipSprites();
                           loader.setProgress(100);
                           break;
                        default:
                           break;
                     } // end switch
                  } // end if
                  // This only runs when the step did not throw, so a failed step is retried on the
                  // next frame.
                  loadStep++;
               } else {
                  loading = false;
               }
               paint(screenGraphics);
               flushGraphics();
            } catch (Exception e) {
            }
         } else if ((display.getCurrent() == this) && !uni.getPaused()) {
            try {
               // The counters can be left at 5 by the last spawn; they are wrapped here before any
               // array access.
               if (spawnCorner > 3) {
                  spawnCorner = 0;
               }
               if (nextPlayerSlot > 4) {
                  nextPlayerSlot = 0;
               }
               if (nextCpuSlot > 4) {
                  nextCpuSlot = 0;
               }
               // Held keys repeat every frame. Speed changes only when tryReload returns true,
               // which limits how fast holding up or down can change speed.
               if (selectedShip != null) {
                  if (keysHeld[2]) {
                     selectedShip.turn(false);
                  }
                  if (keysHeld[0]) {
                     selectedShip.turn(true);
                  }
                  if (keysHeld[3]) {
                     if (selectedShip.tryReload()) {
                        selectedShip.setSpeed(selectedShip.getSpeed() + 1);
                     }
                  }
                  if (keysHeld[1]) {
                     if (selectedShip.tryReload()) {
                        selectedShip.setSpeed(selectedShip.getSpeed() - 1);
                     }
                  }
                  if (keysHeld[4]) {
                     selectedShip.launchMissile();
                  }
               }
               // Spawning happens at most once per 4001 ms; each side gets one ship per tick while
               // its live fleet is smaller than the ships per team.
               if ((System.currentTimeMillis() - lastSpawnTime) >= 4001) {
                  if (fleets[0].size() < context.getShipsPerTeam()) {
                     spawnPlayerShip();
                  }
                  if (fleets[1].size() < context.getShipsPerTeam()) {
                     spawnCpuShip();
                  }
                  lastSpawnTime = System.currentTimeMillis();
               }
               // A fleet can shrink between frames, so the steering index is pulled back to 0 when
               // it runs past the end.
               if (playerIndex >= fleets[0].size()) {
                  playerIndex = 0;
               }
               if (cpuIndex >= fleets[1].size()) {
                  cpuIndex = 0;
               }
               // Every ship updates each frame, but only one per side is steered. With three
               // ships, indexes 0, 1, 2, 0 follow each other, so each ship gets an AI decision
               // every third frame.
               if (fleets[0].size() > 0) {
                  for (int i = 0; i < fleets[0].size(); i++) {
                     currentShip = (Ship) fleets[0].elementAt(i);
                     if (currentShip != null) {
                        currentShip.update();
                     }
                  }
                  if (playerIndex < fleets[0].size()) {
                     currentShip = (Ship) fleets[0].elementAt(playerIndex);
                     if (currentShip != null) {
                        steerPlayerShip(currentShip, fleets[1]);
                     }
                  }
               }
               if (fleets[1].size() > 0) {
                  for (int i = 0; i < fleets[1].size(); i++) {
                     currentShip = (Ship) fleets[1].elementAt(i);
                     if (currentShip != null) {
                        currentShip.update();
                     }
                  }
                  if (cpuIndex < fleets[1].size()) {
                     currentShip = (Ship) fleets[1].elementAt(cpuIndex);
                     if (currentShip != null) {
                        steerCpuShip(currentShip, fleets[0]);
                     }
                  }
               }
               if (missiles[0].size() > 0) {
                  for (int i = 0; i < missiles[0].size(); i++) {
                     currentMissile = (Bullet) missiles[0].elementAt(i);
                     if (currentMissile != null) {
                        currentMissile.update();
                     }
                  }
               }
               if (missiles[1].size() > 0) {
                  for (int i = 0; i < missiles[1].size(); i++) {
                     currentMissile = (Bullet) missiles[1].elementAt(i);
                     if (currentMissile != null) {
                        currentMissile.update();
                     }
                  }
               }
               playerIndex++;
               cpuIndex++;
               // A battle ends when a side has spawned its whole quota and has no live ships. The
               // checks run in order, so if both fleets are empty in the same frame, the first
               // check decides.
               if ((attackType != 0) && (attackType != 2)) {
                  if ((cpuDeployed >= (defenderCount - defenderRetreat)) && (fleets[1].size() == 0)) {
                     running = false;
                     new NextAlert("Region Defended", "The attack by " + targetRegion.getName() + " on your region has be thwarted!" + "\n\nThe Region of " + sourceRegion.getName() + " still remains under your control!", 3000, display, world);
                     // The attacker loses every ship it deployed. The player's region loses only
                     // the ships destroyed, for example 12 deployed with 5 alive costs 7.
                     targetRegion.takeDamage(defenderCount - defenderRetreat);
                     sourceRegion.takeDamage(playerDeployed - fleets[0].size());
                     world.start();
                     world.advanceTurn();
                     world.incRegionsDefended();
                     System.gc();
                     if (context.getSfxVolume() > 0) {
                        playVictorySound();
                     }
                  } else if ((playerDeployed >= (attackerCount - retreatCount)) && (fleets[0].size() == 0)) {
                     running = false;
                     new NextAlert("BATTLE LOST", "The attack by " + targetRegion.getName() + " was successful and destroyed all ships in your region." + "\n\nYou have lost control of " + sourceRegion.getName(), 3000, display, world);
                     // The region changes owner, and its new defence is what the attacker had
                     // left. For example, defenderCount 25, cpuDeployed 20 and 3 alive set the
                     // defence to 8.
                     world.setRegionFaction(sourceRegion, targetRegion.getOwner());
                     targetRegion.takeDamage(defenderCount - cpuDeployed - fleets[1].size());
                     sourceRegion.setDefense(defenderCount - cpuDeployed + fleets[1].size());
                     world.start();
                     world.advanceTurn();
                     world.incRegionsLost();
                     System.gc();
                     if (context.getSfxVolume() > 0) {
                        playDefeatSound();
                     }
                  }
               } else {
                  if ((playerDeployed >= (attackerCount - retreatCount)) && (fleets[0].size() == 0)) {
                     running = false;
                     new NextAlert("Attack Failed", "The attack on " + targetRegion.getName() + " using " + attackerCount + " ships has failed!" + "\n\nA total of " + retreatCount + " Ships have retreated back to your regions.", 3000, display, world);
                     // A failed attack costs the source every committed ship except the retreat;
                     // the target loses the CPU ships destroyed.
                     sourceRegion.takeDamage(attackerCount - retreatCount);
                     targetRegion.takeDamage(cpuDeployed - fleets[1].size());
                     world.start();
                     world.advanceTurn();
                     world.incAttacksFailed();
                     System.gc();
                     if (context.getSfxVolume() > 0) {
                        playDefeatSound();
                     }
                  } else if ((cpuDeployed >= (defenderCount - defenderRetreat)) && (fleets[1].size() == 0)) {
                     running = false;
                     // The message's retreated total is the player's retreat count.
                     new NextAlert("Region Conquered", "The attack on " + targetRegion.getName() + " using " + attackerCount + " ships has succeeded!" + "\nA total of " + retreatCount + " Ships have retreated back to your regions." + "\n\nYou have conquered the region of " + targetRegion.getName(), 3000, display, world);
                     world.setRegionFaction(targetRegion, world.getPlayerFaction());
                     // For example, attackerCount 20, playerDeployed 12 and 4 alive charge the
                     // source 4 and give the conquered region a defence of 12.
                     sourceRegion.takeDamage(attackerCount - playerDeployed - fleets[0].size());
                     targetRegion.setDefense(attackerCount - playerDeployed + fleets[0].size());
                     world.start();
                     world.advanceTurn();
                     world.incRegionsConquered();
                     System.gc();
                     if (context.getSfxVolume() > 0) {
                        playVictorySound();
                     }
                  }
               }
               // The translation is reset to the origin so the fill and text below use screen
               // coordinates whatever was drawn before.
               backGraphics.translate(0 - backGraphics.getTranslateX(), 0 - backGraphics.getTranslateY());
               try {
                  // Fill Background //
                  backGraphics.setColor(10, 10, 10);
                  backGraphics.fillRect(0, 0, width, height);
                  if ((selectedShip != null) && (layers != null) && (backGraphics != null)) {
                     // The view centres on the manual ship, else on the first player ship, else on
                     // a fixed spot. With viewWidth 240, the window's left edge is the ship's x
                     // minus 110.
                     layers.setViewWindow(selectedShip.getX() - (viewWidth / 2) + 10, selectedShip.getY() - (viewHeight / 2) + 10, viewWidth, viewHeight);
                  } else if ((fleets[0].size() > 0) && (layers != null) && (backGraphics != null)) {
                     Ship leader = (Ship) fleets[0].elementAt(0);
                     layers.setViewWindow(leader.getX() - (viewWidth / 2) + 10, leader.getY() - (viewHeight / 2) + 10, viewWidth, viewHeight);
                  } else if ((layers != null) && (backGraphics != null)) {
                     layers.setViewWindow(200, 200, viewWidth, viewHeight);
                  }
                  if ((layers != null) && (backGraphics != null)) {
                     layers.paint(backGraphics, offsetX, offsetY);
                  }
                  backGraphics.setColor(255, 255, 255);
                  // Paint Ship Count //
                  backGraphics.drawString("Ships Left: " + ((attackerCount - playerDeployed - retreatCount)), width / 2, 10, Graphics.TOP | Graphics.HCENTER);
                  if (selectedShip != null) {
                     // Paint Ship HP //
                     backGraphics.setColor(255, 255 - (120 - selectedShip.getHp()), 255 - (120 - selectedShip.getHp()));
                     backGraphics.fillRect((width / 2) - selectedShip.getHp(), height - 10, (selectedShip.getHp() * 2), 4);
                  } else {
                     backGraphics.setColor(0, 0, 0);
                     backGraphics.fillRect((width / 2) - (120), (height / 2) + 14, (240), 28);
                     backGraphics.setColor(255, 255, 255);
                     // Below rank 7 the player cannot take control, so the banner only says the
                     // ships are CPU controlled.
                     if (fleets[0].size() > 0) {
                        if (world.getRank() < 7) {
                           backGraphics.drawString("*CPU Controlled*", (width / 2), (height / 2) + 24, Graphics.TOP | Graphics.HCENTER);
                        } else {
                           backGraphics.drawString("*Press Fire*", (width / 2), (height / 2) + 24, Graphics.TOP | Graphics.HCENTER);
                        }
                     } else {
                        backGraphics.drawString("*Awaiting Spawn*", (width / 2), (height / 2) + 24, Graphics.TOP | Graphics.HCENTER);
                     }
                  }
               } catch (Exception e) {
               }

               backGraphics.translate(0 - backGraphics.getTranslateX(), 0 - backGraphics.getTranslateY());
               paint(screenGraphics);
               backGraphics.translate(0 - backGraphics.getTranslateX(), 0 - backGraphics.getTranslateY());
               flushGraphics();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
         try {
            Thread.sleep(frameDelay);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
   }

   // AI step for one player ship; ships under manual control are skipped
   private void steerPlayerShip(Ship ship, Vector enemies) {
      if (!ship.isStalled()) {
         int roll = randomBelow(12);
         if (enemies.size() >= 1) {
            Ship target = ship.findTarget();
            if (target != null) {
               int distance = ship.distanceTo(target);
               if ((roll < 5 - context.getAiSkill()) && ship.canFire() && (distance < 200)) {
                  ship.launchMissile();
               }
               if (!ship.isEvading()) {
                  if (roll < 5 + context.getAiSkill()) {
                     ship.aimAt(target);
                     ship.setThrust(true);
                  }
               }
            }
            // An evading ship keeps its current thrust; a ship not yet evading starts evading with
            // thrust on when it is near an obstacle.
            if (!ship.isEvading() && ship.isNearObstacle()) {
               ship.setEvading(true);
               ship.setThrust(true);
            } else if (!ship.isEvading()) {
               ship.setThrust(false);
               ship.setEvading(false);
            }
            // A roll of 0 changes course with thrust, and a roll of 1 changes course without it.
            if (roll < 2) {
               ship.changeCourse();
               if (roll < 1) {
                  ship.setThrust(true);
               } else {
                  ship.setThrust(false);
               }
            }
            if (roll < 7 - context.getAiSkill()) {
               ship.launchMissile();
            }
         }
      }
   }

   // AI step for one CPU ship
   private void steerCpuShip(Ship ship, Vector enemies) {
      int roll = randomBelow(12);
      if (enemies.size() >= 1) {
         Ship target = ship.findTarget();
         if (target != null) {
            int distance = ship.distanceTo(target);
            if ((roll < 3 + context.getAiSkill()) && ship.canFire() && (distance < 200)) {
               ship.launchMissile();
            }
            if (!ship.isEvading()) {
               if (roll < 5 + context.getAiSkill()) {
                  ship.aimAt(target);
                  ship.setThrust(true);
               }
            }
         }
         if (!ship.isEvading() && ship.isNearObstacle()) {
            ship.setEvading(true);
            ship.setThrust(true);
         } else if (!ship.isEvading()) {
            ship.setThrust(false);
            ship.setEvading(false);
         }
      }
      if (roll < 2) {
         ship.changeCourse();
         if (roll < 1) {
            ship.setThrust(true);
         } else {
            ship.setThrust(false);
         }
      }
      if (roll < 3 + context.getAiSkill()) {
         ship.launchMissile();
      }
   }

   public final Sprite getMissileSprite() {
      return missileSprite;
   }

   public final void commandAction(Command cmd, Displayable current) {
      // The pause flag lives on the MIDlet, and both branches of the battle loop check it, so
      // pausing also halts loading.
      if (cmd == pauseCommand) {
         if (uni.getPaused()) {
            uni.setPaused(false);
         } else {
            uni.setPaused(true);
         }
      }
      // The battle ends without changing any region, count or turn.
      if (cmd == quitToMenuCommand) {
         if (context.getSfxVolume() > 0) {
            playDefeatSound();
         }
         running = false;
         System.gc();
         display.setCurrent(context);
         world.stopTimer();
         context.startThread();
      }
      if (cmd == debugCommand) {
         Form con = new Form("DEBUG", null);
         con.append("Graphics:" + "\nXTrans: " + screenGraphics.getTranslateX() + "\nYTrans: " + screenGraphics.getTranslateY() + "\ntG-XTrans: " + backGraphics.getTranslateX() + "\ntG-YTrans: " + backGraphics.getTranslateY() + "\n\nScreen:" + "\nlW: " + viewWidth + "\nlH: " + viewHeight + "\nsW: " + offsetX + "\nsH: " + offsetY + "\nW: " + width + "\nH: " + height);
         System.gc();
         display.setCurrent(con);
      }
      // Control passes to the next ship in fleet order and wraps to the first. For example, in a
      // fleet of three, the ship at index 2 hands control to index 0. The old ship is unstalled so
      // the AI can steer it again.
      if (cmd == switchShipCommand) {
         if (selectedShip != null) {
            selectedShip.unstall();
            if (fleets[0].indexOf(selectedShip) + 1 < fleets[0].size()) {
               selectedShip = (Ship) fleets[0].elementAt(fleets[0].indexOf(selectedShip) + 1);
               selectedShip.stall();
            } else {
               selectedShip = (Ship) fleets[0].elementAt(0);
               selectedShip.stall();
            }
         }
      }
      if (cmd == simBattleCommand) {
         if (selectedShip != null) {
            selectedShip.unstall();
         }
         selectedShip = null;
      }
      // With both fleets empty, this sets the player's quota to what was left and marks it fully
      // deployed. For example, 30 committed and 10 deployed give attackerCount 20 and
      // playerDeployed 20. The next frame's end checks then treat the player side as spent and end
      // the battle through the normal path.
      if (cmd == quitToUniCommand) {
         System.gc();
         fleets[0].removeAllElements();
         fleets[1].removeAllElements();
         attackerCount -= playerDeployed;
         playerDeployed = attackerCount;
      }
      if (cmd == exitCommand) {
         System.gc();
         uni.destroyApp(true);
      }
   }

   /**
    * Each press acts once at once and sets the held flag, so the loop keeps repeating the action
    * every frame until the key is released.
    */
   protected final void keyPressed(int keyCode) {
      switch (getGameAction(keyCode)) {
         case Canvas.UP:
            keysHeld[3] = true;
            if (selectedShip != null) {
               if (selectedShip.tryReload()) {
                  selectedShip.setSpeed(selectedShip.getSpeed() + 1);
               }
            }
            break;
         case Canvas.LEFT:
            keysHeld[2] = true;
            if (selectedShip != null) {
               selectedShip.increaseSector();
               selectedShip.turn(false);
            }
            break;
         case Canvas.RIGHT:
            keysHeld[0] = true;
            if (selectedShip != null) {
               selectedShip.decreaseSector();
               selectedShip.turn(true);
            }
            break;
         case Canvas.DOWN:
            keysHeld[1] = true;
            if (selectedShip != null) {
               if (selectedShip.tryReload()) {
                  selectedShip.setSpeed(selectedShip.getSpeed() - 1);
               }
            }
            break;
         case Canvas.FIRE:
            keysHeld[4] = true;
            if (selectedShip != null) {
               try {
                  selectedShip.launchMissile();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } else {
               // At rank 7 and above, fire with no manual ship takes control of the first ship in
               // the fleet.
               if ((world.getRank() > 6) && (fleets[0].size() > 0)) {
                  selectedShip = (Ship) fleets[0].elementAt(0);
                  selectedShip.stall();
               }
            }
            break;
         default:
      }
   }

   protected final void keyReleased(int keyCode) {
      switch (getGameAction(keyCode)) {
         case Canvas.UP:
            keysHeld[3] = false;
            break;
         case Canvas.LEFT:
            keysHeld[2] = false;
            break;
         case Canvas.RIGHT:
            keysHeld[0] = false;
            break;
         case Canvas.DOWN:
            keysHeld[1] = false;
            break;
         case Canvas.FIRE:
            keysHeld[4] = false;
            break;
         default:
      }
   }

   public final LayerManager getLayers() {
      return layers;
   }

   /**
    * The resource name has no leading slash, so Class.getResourceAsStream resolves it relative to
    * this class's package. Callers check the sound-effect volume before calling.
    */
   private void playDefeatSound() {
      // Each sound makes a new Player that is not kept; playerUpdate closes it at its end, and
      // playback problems are only printed.
      InputStream inputStream = this.getClass().getResourceAsStream("sounds/bad.mid");
      Player player = null;
      try {
         player = javax.microedition.media.Manager.createPlayer(inputStream, "audio/midi");
         player.addPlayerListener(this);
         player.start();
      } catch (IOException e1) {
         e1.printStackTrace();
      } catch (MediaException e2) {
         e2.printStackTrace();
      }
      player = null;
   }

   /**
    * Played by both spawn methods, only when the sound-effect volume is above 0.
    */
   private void playSpawnSound() {
      InputStream inputStream = this.getClass().getResourceAsStream("sounds/spawn.mid");
      Player player = null;
      try {
         player = javax.microedition.media.Manager.createPlayer(inputStream, "audio/midi");
         player.addPlayerListener(this);
         player.start();
      } catch (IOException e1) {
         e1.printStackTrace();
      } catch (MediaException e2) {
         e2.printStackTrace();
      }
      player = null;
   }

   /**
    * Public and without its own volume check, unlike the other three sound methods, whose callers
    * check the volume.
    */
   public final void playExplodeSound() {
      InputStream inputStream = this.getClass().getResourceAsStream("sounds/explode.mid");
      Player player = null;
      try {
         player = javax.microedition.media.Manager.createPlayer(inputStream, "audio/midi");
         player.addPlayerListener(this);
         player.start();
      } catch (IOException e1) {
         e1.printStackTrace();
      } catch (MediaException e2) {
         e2.printStackTrace();
      }
      player = null;
   }

   /**
    * Played when the player defends a region or conquers one.
    */
   private void playVictorySound() {
      InputStream inputStream = this.getClass().getResourceAsStream("sounds/good.mid");
      Player player = null;
      try {
         player = javax.microedition.media.Manager.createPlayer(inputStream, "audio/midi");
         player.addPlayerListener(this);
         player.start();
      } catch (IOException e1) {
         e1.printStackTrace();
      } catch (MediaException e2) {
         e2.printStackTrace();
      }
      player = null;
   }
} // end BattleScreen
