/*
 * Runs the game's main menu screen: loads saved options and player stats from record stores, shows
 * a loading sequence, then draws and drives a five-row menu until the player starts, continues or
 * leaves a game. The constructor fills the back buffer, hands its Graphics to a LoadingScreen and
 * starts a thread running run(). run() first steps through four loading stages (images, sprites,
 * layer order, positions), raising the loader's progress. After that, each pass repeats held keys,
 * animates the arrow, paints the layers into the back buffer and copies it to the screen. Key
 * presses and soft commands both go through handleCommand, and starting a game clears running so
 * the loop ends.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends BaseCanvas implements Runnable,
		CommandListener {
	/**
	 * Obtained once in the constructor; paint copies the back buffer through it before each
	 * flushGraphics call.
	 */
	private Graphics screenGraphics;

	private LoadingScreen loader;

	private Thread gameThread;

	private Display display;

	private Uni midlet;

	/**
	 * Index of the next loading stage in run(); it advances only after a stage finishes without an
	 * IOException.
	 */
	private int introStep;

	/**
	 * Set in the constructor and cleared by run() once loader progress reaches 100; keyPressed
	 * ignores keys while it is set.
	 */
	private boolean introRunning = false;

	/**
	 * Loop flag for run(), set by startThread and cleared when a game is started, so the thread
	 * exits after its current pass.
	 */
	private boolean running = false;

	private int cursorRow = 1; // 1: New game, 2: Continue, 3: Help, 4: Options,
	// 5: Exit

	private int frameDelay;

	// options
	private int aiSkill;

	/**
	 * Zero means handleCommand plays no choice sound; setSfxVolume ignores negative values.
	 */
	private int sfxLevel;

	private int particles;

	private int shipsPerTeam;

	/**
	 * Fixed at 3; no setter changes it.
	 */
	private int maxTurns = 3;

	private int starBackground;

	// key handling
	private boolean keysDown[] = new boolean[5];

	// scaling
	private int screenWidth = getWidth();

	/**
	 * Width and height are read once when the object is built, and all offsets and sprite
	 * positions derive from them.
	 */
	private int screenHeight = getHeight();

	/**
	 * The offsets centre a 240x260 area, for example 320 px wide gives offsetX = (320 - 240) / 2 =
	 * 40; smaller screens keep 0.
	 */
	private int offsetX = 0;

	private int offsetY = 0;

	// building our layerManager
	private LayerManager layers;

	private Sprite menuItemSprites[] = new Sprite[7]; // only indices 1-5 used

	private Sprite mainMenuSprite;

	private Sprite iconSprite;

	private Sprite arrowSprite;

	private Image menuItemsImage;

	private Image mainMenuImage;

	private Image arrowImage;

	private Image iconImage;

	// commands
	private static Command newGameCommand = new Command("New Game",
			Command.SCREEN, 1);

	private static Command continueCommand = new Command("Continue",
			Command.SCREEN, 2);

	private static Command optionsCommand = new Command("Options",
			Command.SCREEN, 3);

	private static Command helpCommand = new Command("Help", Command.HELP, 5);

	private static Command aboutCommand = new Command("About", Command.SCREEN, 4);

	private static Command exitCommand = new Command("Exit Game", Command.STOP,
			6);

	/**
	 * Used only on the overwrite confirmation form; commandAction treats any command from that
	 * form other than noCommand as yes.
	 */
	private Command yesCommand = new Command("YES", Command.SCREEN, 0);

	private Command noCommand = new Command("NO", Command.SCREEN, 1);

	// record stores
	private RecordStore recordStore;

	/**
	 * Set when a new game is started, either directly or after the overwrite form's YES.
	 */
	private RankSelector gameSetup;

	// player stats
	private int shipsBuilt;

	private int unisConquered;

	private int unisLost;

	private int totalRounds;

	private int attacksFailed;

	private int regionsConquered;

	private int regionsDefended;

	private int regionsLost;

	private int playerShipsLost;

	private int opponentsDestroyed;

	private int shipsRallied;

	private int regionsSpied;

	private int emptyRegionsCaptured;

	/**
	 * Set by requestStatsDialog; the menu loop shows the stats form on its next drawn frame and
	 * then clears it.
	 */
	private boolean statsPending = false;

	// buffered graphics
	private Image backBuffer;

	/**
	 * Shared by the loader during the intro and by the menu loop, which paints the layers into it.
	 */
	private Graphics backBufferGraphics;

	/**
	 * Offsets and the back buffer are built before the loader receives the buffer's Graphics, and
	 * the settings are loaded before the thread starts, because run() sleeps frameDelay + 24 on
	 * every pass.
	 */
	GameScreen(Uni m, Display d) {
		display = d;
		midlet = m;
		screenGraphics = getGraphics();

		// adding commands
		addCommand(GameScreen.newGameCommand);
		addCommand(GameScreen.continueCommand);
		addCommand(GameScreen.helpCommand);
		addCommand(GameScreen.optionsCommand);
		addCommand(GameScreen.exitCommand);

		// assigning command listener
		setCommandListener(this);

		// getting offsets
		if (screenWidth > 240) {
			offsetX = (screenWidth - 240) / 2;
		}
		if (screenHeight > 260) {
			offsetY = (screenHeight - 260) / 2;
		}

		if (backBuffer == null) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
		}
		backBufferGraphics = backBuffer.getGraphics();

		// Both loaders reuse the recordStore field and close it before returning.
		this.loadSettings();
		this.loadStats();

		// starting loading screen
		loader = new LoadingScreen(m, true, screenWidth, screenHeight);
		loader.setGraphics(backBufferGraphics);
		loader.setProgress(0);
		loader.setStatus("Main Menu");
		// Set before startThread so the first pass of run() takes the loading branch rather than
		// the menu branch, whose sprites do not exist yet.
		introRunning = true;

		startThread();
		loader.start();
	}

	/**
	 * Single loop for both phases: loading stages while introRunning is set, menu frames
	 * afterwards, with a sleep at the end of every pass.
	 */
	public final void run() {
		while (running == true) {
			// While paused, the menu branch below also does nothing, so the loop only sleeps.
			if ((introRunning == true) && (midlet.getPaused() == false)) {
				// The stages set progress to 30, 60, 90 and 100; the pass after progress reaches
				// 100 clears introRunning, and the next pass draws the menu.
				if (loader.getProgress() < 100) {
					// a failed step is retried on the next pass
					try {
						switch (introStep) {

						// read images
							case 0:
								// Frees memory before the four images are loaded together.
								System.gc();
								menuItemsImage = Image
										.createImage("/sprites/spr_MenuItems.png");
								arrowImage = Image
										.createImage("/sprites/spr_Arrow.png");
								mainMenuImage = Image
										.createImage("/sprites/spr_MainMenu.png");
								iconImage = Image
										.createImage("/sprites/icon/icon.png");
								loader.setProgress(30);
								break;

							// create sprites
							case 1:
								// Each row sprite cuts 140x15 frames from one strip image; case 2
								// picks a different frame per row, and the arrow uses 15x15
								// frames.
								menuItemSprites[1] = new Sprite(menuItemsImage, 140, 15);
								arrowSprite = new Sprite(arrowImage, 15, 15);
								menuItemSprites[2] = new Sprite(menuItemsImage, 140, 15);
								menuItemSprites[4] = new Sprite(menuItemsImage, 140, 15);
								menuItemSprites[3] = new Sprite(menuItemsImage, 140, 15);
								menuItemSprites[5] = new Sprite(menuItemsImage, 140, 15);
								mainMenuSprite = new Sprite(mainMenuImage, mainMenuImage
										.getWidth(), mainMenuImage.getHeight());
								iconSprite = new Sprite(iconImage, iconImage
										.getWidth(), iconImage.getHeight());
								loader.setProgress(60);
								break;

							// append them all to a layerManager
							case 2:
								// LayerManager paints lower indexes on top, so the arrow is
								// appended first to stay above the rows, and mainMenuSprite last
								// so it is drawn behind everything.
								layers = new LayerManager();
								layers.append(arrowSprite);
								layers.append(menuItemSprites[1]);
								layers.append(menuItemSprites[2]);
								layers.append(menuItemSprites[3]);
								layers.append(menuItemSprites[4]);
								layers.append(menuItemSprites[5]);
								layers.append(iconSprite);
								layers.append(mainMenuSprite);
								// Frames 0 to 4 give rows 1 to 5 their labels, matching the
								// cursorRow numbering.
								menuItemSprites[1].setFrame(0);
								menuItemSprites[2].setFrame(1);
								menuItemSprites[3].setFrame(2);
								menuItemSprites[4].setFrame(3);
								menuItemSprites[5].setFrame(4);
								loader.setProgress(90);
								break;

							// setPosition
							case 3:
								// offsetX is subtracted here because the layers are painted at
								// +offsetX. The net screen x is therefore screenWidth/2 - 32. The
								// rows subtract offsetY, since the layers are painted at +offsetY.
								iconSprite.setPosition(((screenWidth / 2) - 32) - offsetX,
										(0 + 32));
								// Rows sit 18 px apart, from screenHeight - 120 down to
								// screenHeight - 48, the same step moveCursor uses; with a 260 px
								// screen and offsetY 0 that is y 140, 158, 176, 194 and 212.
								menuItemSprites[1]
										.setPosition(((screenWidth / 2) - 70) - offsetX,
												(screenHeight - 120) - offsetY);
								// The arrow starts on row 1, 30 px left of the rows (-100 against
								// -70); the arrow animation and moveCursor both use this x as its
								// home.
								arrowSprite.setPosition(((screenWidth / 2) - 100)
										- offsetX, (screenHeight - 120) - offsetY);
								menuItemSprites[2]
										.setPosition(((screenWidth / 2) - 70) - offsetX,
												(screenHeight - 102) - offsetY);
								menuItemSprites[3]
										.setPosition(((screenWidth / 2) - 70) - offsetX,
												(screenHeight - 84) - offsetY);
								menuItemSprites[4]
										.setPosition(((screenWidth / 2) - 70) - offsetX,
												(screenHeight - 66) - offsetY);
								menuItemSprites[5]
										.setPosition(((screenWidth / 2) - 70) - offsetX,
												(screenHeight - 48) - offsetY);
								// At layer origin, so the backdrop lands at (offsetX, offsetY) on
								// screen.
								mainMenuSprite.setPosition(0, 0);
								loader.setProgress(100);
								break;
							default:
								break;
						}
						// Skipped when an image fails to load, so the same stage runs again on the
						// next pass.
						introStep++;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					introRunning = false;
				}
				// The loader draws into the back buffer, so this copy shows its progress.
				paint(screenGraphics);
				flushGraphics();
			} else { // normal menu threading
				// Menu work runs only while this canvas is the current screen and the app is not
				// paused.
				if ((display.getCurrent() == this)
						&& (midlet.getPaused() == false)) {
					// Held keys repeat one step per frame on top of the step keyPressed already
					// made; only the first set flag, in index order 0 to 3, acts per frame.
					if (keysDown[0] == true) {
						moveCursor(0);
					} else if (keysDown[1] == true) {
						moveCursor(1);
					} else if (keysDown[2] == true) {
						moveCursor(2);
					} else if (keysDown[3] == true) {
						moveCursor(3);
					}

					// animating right arrow
					if (arrowSprite.getX() == (((screenWidth / 2) - 100) - offsetX)) {
						arrowSprite.move(16, 0);
					} else {
						arrowSprite.move(-16, 0);
					}

					// paint layer manager to back buffer
					backBufferGraphics.setColor(0, 0, 0);
					backBufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
					layers.paint(backBufferGraphics, 0 + offsetX, 0 + offsetY);

					// paint buffer to screen
					paint(screenGraphics);
					flushGraphics();

					// The stats form is opened from this thread, so requestStatsDialog only has to
					// set the flag.
					if (statsPending == true) {
						new InfoForm(display, this, buildStatsText(),
								(byte) 0);
						statsPending = false;
					}
				}
			}

			try {
				// With the default frameDelay of 24 this sleeps 48 ms per pass; the fastest
				// setting, 8, still sleeps 32 ms.
				Thread.sleep(frameDelay + 24);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}

		}
	}

	public final void paint(Graphics g) {
		if (backBuffer != null) {
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Commands from this canvas map to the same numbers as the menu rows; commands from any other
	 * displayable come from the overwrite confirmation form.
	 */
	public final void commandAction(Command c, Displayable d) {
		// game menu
		if (d == this) {
			if (c == exitCommand) {
				midlet.destroyApp(true);
				System.gc();
			} else if (c == newGameCommand) { // new game
				handleCommand(1);
			} else if (c == continueCommand) { // continue
				handleCommand(2);
			} else if (c == optionsCommand) { // options
				handleCommand(4);
			} else if (c == helpCommand) { // help
				handleCommand(3);
			}
		} else {
			if (c == noCommand) {
				display.setCurrent(this); // return to menu
			} else { // yes
				// Confirming the overwrite builds the game setup and stops the menu loop, the same
				// as a new game with no saved game.
				gameSetup = new RankSelector(midlet, this, display, this);
				running = false;
			}
		}
	}

	public final Display getDisplay() {
		return display;
	}

	public final int getFrameDelay() {
		return frameDelay;
	}

	// return the turns each faction gets in a round
	public final int getMaxTurns() {
		return maxTurns;
	}

	// deletes the saved player stats
	static void deleteStats() {
		try {
			RecordStore.deleteRecordStore("Stats");
		} catch (RecordStoreException rse) {
		}
	}

	/**
	 * Can be called from outside the menu thread; the form itself is shown later by run().
	 */
	final void requestStatsDialog() {
		statsPending = true;
	}

	// builds the game stats text
	private String buildStatsText() {
		// reload the stats
		this.loadStats();

		StringBuffer buf = new StringBuffer();

		buf.append("Your Total Stats");
		buf.append("\n----------------------");
		buf.append("\nOpponents Destroyed: ").append(opponentsDestroyed)
				.append("    x3");
		buf.append("\nPlayer Ship Lost: ").append(playerShipsLost).append(
				"    x1");
		buf.append("\nTimes Ships Rallied: ").append(shipsRallied).append(
				"    x1");
		buf.append("\nTimes Ships Built: ").append(shipsBuilt).append("    x1");
		buf.append("\nRegions Spied On: ").append(regionsSpied).append("    x2");
		buf.append("\nEmpty Regions Captured: ").append(emptyRegionsCaptured)
				.append("    x3");
		buf.append("\nRegions Conquered: ").append(regionsConquered).append(
				"    x5");
		buf.append("\nRegions Lost: ").append(regionsLost).append("    x1");
		buf.append("\nRegions Defended: ").append(regionsDefended).append(
				"    x4");
		buf.append("\nAttacks Failed: ").append(attacksFailed).append("    x1");
		buf.append("\nTotal Rounds: ").append(totalRounds).append("    x1");
		buf.append("\n-----------------------");
		buf.append("\nUni Conquered: ").append(unisConquered).append("    x20");
		buf.append("\nUni Lost: ").append(unisLost).append("    x10");
		buf.append("\n-----------------------");
		buf.append("\nTotal Points: ").append(getPoints());
		buf.append("\nPoints Until Promotion: ");

		// The shortfall is measured to the next threshold above the current points and is 0 at
		// GENERAL or above; for example, points between SERGEANT and MASTER_SERGEANT show
		// MASTER_SERGEANT - points.
		int points = getPoints();
		int level;

		if (points >= UniGameCanvas.GENERAL) {
			level = 0;
		} else if (points >= UniGameCanvas.COLONEL) {
			level = UniGameCanvas.GENERAL - points;
		} else if (points >= UniGameCanvas.MAJOR) {
			level = UniGameCanvas.COLONEL - points;
		} else if (points >= UniGameCanvas.CAPTAIN) {
			level = UniGameCanvas.MAJOR - points;
		} else if (points >= UniGameCanvas.LIEUTENANT) {
			level = UniGameCanvas.CAPTAIN - points;
		} else if (points >= UniGameCanvas.MASTER_SERGEANT) {
			level = UniGameCanvas.LIEUTENANT - points;
		} else if (points >= UniGameCanvas.SERGEANT) {
			level = UniGameCanvas.MASTER_SERGEANT - points;
		} else { // 0-50
			level = UniGameCanvas.SERGEANT - points;
		}

		buf.append(level);

		return buf.toString();
	}

	// get rank based upon total game points
	public final int getRank() {
		int points = 0;
		int rank;

		points = getPoints();

		if (points >= UniGameCanvas.GENERAL) {
			rank = 7;
		} else if (points >= UniGameCanvas.COLONEL) {
			rank = 6;
		} else if (points >= UniGameCanvas.MAJOR) {
			rank = 5;
		} else if (points >= UniGameCanvas.CAPTAIN) {
			rank = 4;
		} else if (points >= UniGameCanvas.LIEUTENANT) {
			rank = 3;
		} else if (points >= UniGameCanvas.MASTER_SERGEANT) {
			rank = 2;
		} else if (points >= UniGameCanvas.SERGEANT) {
			rank = 1;
		} else { // 0-50
			rank = 0;
		}

		return rank;
	}

	// loads player stats
	private void loadStats() {
		try {
			recordStore = RecordStore.openRecordStore("Stats", true);

			// A store with 11 or more records is read; otherwise every stat is zeroed and 13 zero
			// records are appended.
			if (recordStore.getNumRecords() > 10) {
				// traverse records and load stats
				byte[] data;

				for (int x = 1; x <= recordStore.getNumRecords(); x++) {
					data = recordStore.getRecord(x);
					String str = new String(data);

					switch (x) {
						case 1:
							shipsBuilt = Integer.parseInt(str);
							break;
						case 2:
							attacksFailed = Integer.parseInt(str);
							break;
						case 3:
							totalRounds = Integer.parseInt(str);
							break;
						case 4:
							regionsConquered = Integer.parseInt(str);
							break;
						case 5:
							regionsDefended = Integer.parseInt(str);
							break;
						case 6:
							regionsLost = Integer.parseInt(str);
							break;
						case 7:
							playerShipsLost = Integer.parseInt(str);
							break;
						case 8:
							opponentsDestroyed = Integer.parseInt(str);
							break;
						case 9:
							shipsRallied = Integer.parseInt(str);
							break;
						case 10:
							regionsSpied = Integer.parseInt(str);
							break;
						case 11:
							emptyRegionsCaptured = Integer.parseInt(str);
							break;
						case 12:
							unisConquered = Integer.parseInt(str);
							break;
						case 13:
							unisLost = Integer.parseInt(str);
							break;
						default:
							break;
					}
				}
			} else { // setting defaults
				shipsBuilt = 0;
				attacksFailed = 0;
				totalRounds = 0;
				regionsConquered = 0;
				regionsDefended = 0;
				regionsLost = 0;
				playerShipsLost = 0;
				opponentsDestroyed = 0;
				shipsRallied = 0;
				regionsSpied = 0;
				emptyRegionsCaptured = 0;
				unisConquered = 0;
				unisLost = 0;

				// populate stats
				byte[] temp = null;

				// Writes one "0" record per stat in the same order the read switch expects.
				for (int x = 1; x <= 13; x++) {
					temp = (String.valueOf(0).getBytes());
					recordStore.addRecord(temp, 0, temp.length);
				}
			}

			recordStore.closeRecordStore();

		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		}
	}

	// loads user options
	private void loadSettings() {
		try {
			recordStore = RecordStore.openRecordStore("Settings", true);

			if (recordStore.getNumRecords() == 6) {
				// traverse records and load settings
				// the records should be in order: 1-6 in order of things below
				byte[] data;

				for (int x = 1; x <= recordStore.getNumRecords(); x++) {
					data = recordStore.getRecord(x);

					String str = new String(data);

					// Order is AI skill, sfx, particles, frame delay, ships per team, stars. It must
					// match the write loop in the default branch.
					switch (x) {
						case 1:
							aiSkill = Integer.parseInt(str);
							break;

						case 2:
							sfxLevel = Integer.parseInt(str);
							break;

						case 3:
							particles = Integer.parseInt(str);
							break;

						case 4:
							frameDelay = Integer.parseInt(str);
							break;

						case 5:
							shipsPerTeam = Integer.parseInt(str);
							break;

						case 6:
							starBackground = Integer.parseInt(str);
							break;
						default:
							break;
					}
				}
			} else { // setting defaults
				// The default frameDelay of 24 equals setSpeedLevel's normal, and shipsPerTeam 3
				// equals setShipsPerTeam level 1.
				aiSkill = 1;
				sfxLevel = 0;
				particles = 1;
				frameDelay = 24;
				shipsPerTeam = 3;
				starBackground = 1;

				// populate settings
				byte[] temp = null;

				for (int x = 1; x <= 6; x++) {
					switch (x) {
						case 1:
							temp = (String.valueOf(aiSkill).getBytes());
							break;

						case 2:
							temp = (String.valueOf(sfxLevel).getBytes());
							break;

						case 3:
							temp = (String.valueOf(particles).getBytes());
							break;

						case 4:
							temp = (String.valueOf(frameDelay).getBytes());
							break;

						case 5:
							temp = (String.valueOf(shipsPerTeam).getBytes());
							break;

						case 6:
							temp = (String.valueOf(starBackground).getBytes());
							break;
					}

					recordStore.addRecord(temp, 0, temp.length);
				}
			}

			recordStore.closeRecordStore();

		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		}
	}

	/**
	 * Each call creates and starts a new Player on the bundled MIDI resource and keeps no
	 * reference to it; load or media errors are only printed. The relative name resolves against
	 * this class's package.
	 */
	public final void playVslMusic() {
		// get VS.L music
		InputStream iStream = getClass().getResourceAsStream("sounds/vsl.mid");
		Player player = null;

		try {
			player = Manager.createPlayer(iStream, "audio/midi");
			player.addPlayerListener(this);
			player.start();
		} catch (IOException ex1) {
			ex1.printStackTrace();
		} catch (MediaException ex1) {
			ex1.printStackTrace();
		}
	}

	public final void playBadMusic() {
		// get bad music
		InputStream iStream = getClass().getResourceAsStream("sounds/bad.mid");
		Player player = null;

		try {
			player = Manager.createPlayer(iStream, "audio/midi");
			player.addPlayerListener(this);
			player.start();
		} catch (IOException ex1) {
			ex1.printStackTrace();
		} catch (MediaException ex1) {
			ex1.printStackTrace();
		}
	}

	public final void playWonMusic() {
		// get Won music
		InputStream iStream = getClass().getResourceAsStream("sounds/won.mid");
		Player player = null;

		try {
			player = Manager.createPlayer(iStream, "audio/midi");
			player.addPlayerListener(this);
			player.start();
		} catch (IOException ex1) {
			ex1.printStackTrace();
		} catch (MediaException ex1) {
			ex1.printStackTrace();
		}
	}

	public final void playGoodMusic() {
		// get Good music
		InputStream iStream = getClass().getResourceAsStream("sounds/good.mid");
		Player player = null;

		try {
			player = Manager.createPlayer(iStream, "audio/midi");
			player.addPlayerListener(this);
			player.start();
		} catch (IOException ex1) {
			ex1.printStackTrace();
		} catch (MediaException ex1) {
			ex1.printStackTrace();
		}
	}

	/**
	 * Plays the same resource as playWonMusic.
	 */
	public final void playVictoryMusic() {
		// get winmusic
		InputStream iStream = getClass().getResourceAsStream("sounds/won.mid");
		Player player = null;

		try {
			player = Manager.createPlayer(iStream, "audio/midi");
			player.addPlayerListener(this);
			player.start();
		} catch (IOException ex1) {
			ex1.printStackTrace();
		} catch (MediaException ex1) {
			ex1.printStackTrace();
		}
	}

	// global points for rank
	private int getPoints() {
		return ((opponentsDestroyed * 3) + playerShipsLost + shipsRallied
				+ shipsBuilt + (regionsSpied << 1)
				+ (emptyRegionsCaptured * 3) + (regionsConquered * 5)
				+ regionsLost + (regionsDefended << 2) + attacksFailed
				+ totalRounds + (unisConquered * 20) + (unisLost * 10));
	}

	// moves cursor; the menu thread's key repeat and the key events may call it at once
	private synchronized void moveCursor(int direction) {
		// Directions 0 and 1 move down and 2 and 3 move up; the y limits allow four 18 px steps
		// below row 1, so cursorRow stays between 1 and 5 as long as it and the arrow move
		// together.
		if ((direction == 0) || (direction == 1)) { // down
			if (arrowSprite.getY() < ((screenHeight - 120 - offsetY) + 72)) {
				arrowSprite.move(0, 18);
				cursorRow++;
			}
		} else { // up
			if (arrowSprite.getY() > (screenHeight - 120 - offsetY)) {
				arrowSprite.move(0, -18);
				cursorRow--;
			}
		}
		// Restores the home x so a move made in the animation's shifted frame does not keep the
		// offset.
		arrowSprite.setPosition(((screenWidth / 2) - 100) - offsetX, arrowSprite
				.getY());
	}

	public final void playChoiceMusic() {
		// get choice music
		InputStream iStream = getClass().getResourceAsStream(
				"sounds/choice.mid");
		Player player = null;

		try {
			player = Manager.createPlayer(iStream, "audio/midi");
			player.addPlayerListener(this);
			player.start();
		} catch (IOException ex1) {
			ex1.printStackTrace();
		} catch (MediaException ex1) {
			ex1.printStackTrace();
		}
	}

	/**
	 * Row numbers match cursorRow: 1 new game, 2 continue, 3 help and stats, 4 options; any other
	 * value, such as row 5, exits.
	 */
	private void handleCommand(int command) {
		if (sfxLevel > 0) {
			playChoiceMusic();
		}

		if (command == 1) { // new game
			// verify that the user doesn't already have a game
			try {
				// A non-empty Global store means a game is in progress, so the player is asked
				// before it is overwritten.
				RecordStore recordStore = RecordStore.openRecordStore("Global",
						true);

				if (recordStore.getNumRecords() > 0) {
					Form verify = new Form("Overwrite Game?");
					verify.append("Starting a NEW GAME will overwrite the current game you have in progress. Are you sure you want to start a NEW GAME?");
					verify.addCommand(yesCommand);
					verify.addCommand(noCommand);
					verify.setCommandListener(this);
					display.setCurrent(verify);
				} else {
					// With no saved game, the setup is built and the stats help form is given
					// gameSetup rather than this menu, then the menu loop stops.
					gameSetup = new RankSelector(midlet, this, display, this);
					new InfoForm(display, gameSetup,
							buildStatsText(), "New Game Help");
					running = false;
				}

				recordStore.closeRecordStore();
			} catch (RecordStoreException rse) {
				rse.printStackTrace();
			}
		} else if (command == 2) { // continue
			// Continue opens the game canvas directly, reusing this screen's loader, and stops the
			// menu loop.
			UniGameCanvas game = new UniGameCanvas(midlet, loader, this, 0);
			display.setCurrent(game);
			running = false;
		} else if (command == 4) {
			new OptionsMenu(display, this);
		} else if (command == 3) {
			new InfoForm(display, this, buildStatsText());
		} else {
			midlet.destroyApp(true);
			System.gc();
		}
	}

	/**
	 * Sets running before starting, so the new thread enters its loop; each call creates a new
	 * thread.
	 */
	public final void startThread() {
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Moves the cursor once at once and marks the key held, so run() repeats the move on later
	 * frames until keyReleased.
	 */
	protected final void keyPressed(int keyCode) {
		int gameAction = this.getGameAction(keyCode);

		// The arrow and the rows exist only once the intro has loaded them.
		if (introRunning == true) {
			return;
		}

		switch (gameAction) {
			case UP:
				moveCursor(3);
				keysDown[3] = true;
				break;

			case DOWN:
				moveCursor(1);
				keysDown[1] = true;
				break;

			case RIGHT:
				moveCursor(0);
				keysDown[0] = true;
				break;

			case LEFT:
				moveCursor(2);
				keysDown[2] = true;
				break;

			case FIRE:
				// FIRE acts on the row under the arrow.
				handleCommand(cursorRow);
				keysDown[4] = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Clears the flags whether or not the intro is running, so no key stays marked held.
	 */
	protected final void keyReleased(int keyCode) {
		int gameAction = this.getGameAction(keyCode);

		switch (gameAction) {
			case UP:
				keysDown[3] = false;
				break;

			case DOWN:
				keysDown[1] = false;
				break;

			case RIGHT:
				keysDown[0] = false;
				break;

			case LEFT:
				keysDown[2] = false;
				break;

			case FIRE:
				keysDown[4] = false;
				break;
			default:
				break;
		}
	}

	/**
	 * Menu indexes 0 to 4 map to 8, 12, 24, 32 and 48 ms per frame; other indexes leave frameDelay
	 * unchanged.
	 */
	public final void setSpeedLevel(int index) {
		if (index == 0) { // fastest
			frameDelay = 8;
		} else if (index == 1) { // faster
			frameDelay = 12;
		} else if (index == 2) { // normal
			frameDelay = 24;
		} else if (index == 3) { // slower
			frameDelay = 32;
		} else if (index == 4) { // slowest
			frameDelay = 48;
		}
	}

	/**
	 * Returns the delay in milliseconds, not the menu index passed to setSpeedLevel.
	 */
	public final int getSpeedSetting() {
		return frameDelay;
	}

	public final LoadingScreen getLoader() {
		return loader;
	}

	public final void setSfxVolume(int level) {
		if (level >= 0) {
			sfxLevel = level;
		}
	}

	public final int getSfxVolume() {
		return sfxLevel;
	}

	public final void setAiSkill(int level) {
		// Negative values are ignored, as for sfx; 0 is Easy.
		if (level >= 0) {
			aiSkill = level;
		}
	}

	public final int getAiSkill() {
		return aiSkill;
	}

	public final void setShipsPerTeam(int level) {
		// Maps menu indices 0-3 to 2-5 ships per team. Other values leave it unchanged.
		if (level == 0) { // easiest
			shipsPerTeam = 2;
		} else if (level == 1) { // easier
			shipsPerTeam = 3;
		} else if (level == 2) { // harder
			shipsPerTeam = 4;
		} else if (level == 3) { // hardest
			shipsPerTeam = 5;
		}
	}

	public final int getShipsPerTeam() {
		return shipsPerTeam;
	}

	/**
	 * Negative values are ignored; there is no upper bound.
	 */
	public final void setStarBackground(int level) {
		if (level >= 0) {
			starBackground = level;
		}
	}

	public final int getStarBackground() {
		return starBackground;
	}

	/**
	 * Negative counts are ignored, the same as the other level setters.
	 */
	public final void setParticles(int particles) {
		if (particles >= 0) {
			this.particles = particles;
		}
	}

	public final int getParticles() {
		return particles;
	}
}
