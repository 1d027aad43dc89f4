/*
 * Runs one game of a four-faction conquest over a ten-region map on a MIDP canvas. A background
 * thread in run() first works through a staged load, new-game or save sequence, one step per
 * frame; after that, each frame advances turn state in updateTurn, draws the map into an
 * off-screen buffer and lets the active computer player act. Key presses and soft-key commands
 * move the selected region and open action menus, while ComputerPlayer objects, regions and
 * dialogs call back through the public getters, counters and ownership methods. Region ownership
 * is held both in each Region's owner and in the per-faction vectors, and the ownership methods
 * keep the two in step and refresh the flag sprites after every change. Saved games and lifetime
 * stats live in record stores with a fixed record order, so each save method and its loader must
 * agree record by record.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas is its own Runnable for the game thread and its own CommandListener, so soft keys and
 * FIRE, which calls commandAction directly, share one dispatch path.
 */
public final class UniGameCanvas extends BaseCanvas implements Runnable,
		CommandListener {
	/**
	 * Loop flag for run(). It is cleared by stopRunning, the Main Menu command, end-of-game
	 * handling and the demo limits, after which run() leaves its loop at the next check.
	 */
	private boolean running;
	/**
	 * Set only by the Main Menu command; it lets run() switch back to the host screen even when
	 * another displayable is current.
	 */
	private boolean menuChosen;
	private static Command selectCommand = new Command("Select",
			Command.SCREEN, 0);
	private static Command saveCommand = new Command("Save Game",
			Command.SCREEN, 1);
	private static Command statsCommand = new Command("Stats",
			Command.SCREEN, 2);
	private static Command pauseCommand = new Command("Pause",
			Command.SCREEN, 3);
	private static Command skipCommand = new Command("Skip Turn",
			Command.SCREEN, 4);
	private static Command menuCommand = new Command("Main Menu",
			Command.SCREEN, 5);
	private static final Command exitCommand = new Command("Exit Game",
			Command.STOP, 4);
	/**
	 * The map view is at most 240 by 260 pixels. The constructor centres it on larger screens, and
	 * smaller screens use their full size.
	 */
	private static final int DEFAULT_BUFFER_WIDTH = 240;
	private static final int DEFAULT_BUFFER_HEIGHT = 260;
	/**
	 * Point thresholds for ranks 1 to 7. getRank compares points earned since pointsBase against
	 * them, so 375 to 524 new points is rank 4.
	 */
	static final int SERGEANT = 50, MASTER_SERGEANT = 150, LIEUTENANT = 250,
			CAPTAIN = 375, MAJOR = 525, COLONEL = 675, GENERAL = 875;
	private Thread gameThread;
	private Graphics gfx;
	private LoadingScreen loader;
	private Display display;
	private Uni midlet;
	private GameScreen host;
	/**
	 * turn counts the active faction's turns and returns to 1 on each hand-off, and turnsInRound
	 * counts hand-offs, ending a round when it goes above 3. attacksFailed through uniLost are
	 * lifetime counters kept in the Stats store. pointsBase is subtracted from the point total
	 * before ranking, previousLevel is the rank computed on the last frame, and loadStep is the
	 * next staged load step. cameraX and cameraY trail the cursor, and viewX to viewHeight place
	 * the map view on screen.
	 */
	private int mode, frameDelay, round, turn, promotionLevel, pointsBase,
			previousLevel, activeFaction, targetFaction, selectedFaction,
			selectedRegion, turnsInRound, attacksFailed,
			regionsConquered, unisConquered, regionsDefended, shipsBuilt,
			shipsLost, opponentsDestroyed, regionsLost, totalRounds,
			shipsRallied, emptyCaptured, regionsSpied, playerFaction, uniLost,
			loadStep, cameraX, cameraY, moveDelay, viewX, viewY, viewWidth,
			viewHeight;
	/**
	 * Read once during construction; the back buffer, the view size and the centred banner all use
	 * these, and nothing in this class updates them afterwards.
	 */
	private int screenHeight = getHeight(), screenWidth = getWidth();
	private RecordStore store;
	/**
	 * loading selects the load branch of run(). orderPending and pendingRegion hold a region whose
	 * info form is shown on the player's next first turn. canMove gates the repeat step of a held
	 * key.
	 */
	private boolean loading, orderPending, canMove;
	private Region pendingRegion;
	/**
	 * One Vector of Region per faction 0..3, created in load step 0. moveRegion, setRegionFaction
	 * and releaseRegion keep it in step with each region's owner.
	 */
	private Vector[] factionRegions;
	/**
	 * Scratch list shared by canAttackSelection and canRallyToSelection and read back through
	 * getCandidates; both fill it with the player's own regions that can act on the selected
	 * region.
	 */
	private Vector candidates;

	/**
	 * Holds the cursor, flags, units and the optional star background in append order; it is
	 * filled in load step 4.
	 */
	private LayerManager layers;
	private ComputerPlayer[] factions;
	private Region[] regions;
	/**
	 * Ten images, one per region's unit sprite, loaded from sprite files in load step 1.
	 */
	private Image[] unitFrames;
	private Image flagsImage;
	private Image haloImage;
	private Image starsImage;
	private Sprite[] unitSprites;
	private Sprite[] flagSprites;
	private Sprite cursor;
	private TiledLayer background;
	private String factionName;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Held-key flags, indexed 0 RIGHT, 1 DOWN, 2 LEFT, 3 UP and 4 FIRE; updateTurn repeats a step
	 * for each held direction.
	 */
	private boolean[] keyHeld;
	/**
	 * Whole-screen back buffer. The loader and the game frame both draw into bufferGraphics, and
	 * paint copies the buffer out.
	 */
	private Image buffer;
	private Graphics bufferGraphics;
	/**
	 * Set by requestAiTurn and cleared by updateAi after one computer turn, so each request yields
	 * at most one takeTurn.
	 */
	private boolean aiPending = false;

	/**
	 * -1 means the player's control for this turn is still to be decided in updateTurn, and 1
	 * means the player has control. Any other value from randomBelow leaves the turn to the
	 * computer.
	 */
	private int turnState = -1;

	/**
	 * Input counts only on the player's faction while turnState is 1. DOWN and RIGHT step the
	 * selection down and UP and LEFT step it up, wrapping between 0 and 9. Resetting moveDelay
	 * makes a held key wait ten frames before updateTurn repeats the step on the eleventh.
	 */
	protected final void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case Canvas.DOWN: {
			if (activeFaction == playerFaction && turnState == 1) {
				keyHeld[1] = true;
				selectedRegion--;
				wrapSelection();
				moveDelay = 0;
			}
		}
			break;

		case Canvas.UP: {
			if (activeFaction == playerFaction && turnState == 1) {
				keyHeld[3] = true;
				selectedRegion++;
				wrapSelection();
				moveDelay = 0;
			}
		}
			break;

		case Canvas.LEFT: {
			if (activeFaction == playerFaction && turnState == 1) {
				keyHeld[2] = true;
				selectedRegion++;
				wrapSelection();
				moveDelay = 0;
			}
		}
			break;

		case Canvas.RIGHT: {
			if (activeFaction == playerFaction && turnState == 1) {
				keyHeld[0] = true;
				selectedRegion--;
				wrapSelection();
				moveDelay = 0;
			}
		}
			break;

		case Canvas.FIRE: {
			if (activeFaction == playerFaction && turnState == 1) {
				keyHeld[4] = true;

				if (host.getSfxVolume() > 0) {
					host.playChoiceMusic();
				}

				// selectCommand is never added to the canvas, so FIRE is the only way it is issued
				// here.
				commandAction(selectCommand, this);
			}
		}
			break;
		}
	}

	/**
	 * Releases clear the held flag whatever the turn state, so releasing a key always stops its
	 * repeat, even after control has passed.
	 */
	protected final void keyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {
		case Canvas.UP: {
			keyHeld[3] = false;
		}
			break;

		case Canvas.LEFT: {
			keyHeld[2] = false;
		}
			break;

		case Canvas.DOWN: {
			keyHeld[1] = false;
		}
			break;

		case Canvas.RIGHT: {
			keyHeld[0] = false;
		}
			break;

		case Canvas.FIRE: {
			keyHeld[4] = false;
		}
			break;
		}
	}

	/**
	 * Mode -1 starts a new game, 0 continues the saved game and 1 saves the current one. The
	 * constructor reads the lifetime stats before anything else, because the points base that
	 * setPromotionLevel takes depends on them.
	 */
	UniGameCanvas(Uni a, LoadingScreen ls, GameScreen gs, int m) {
		super();

		// Fixed sizes of four factions and ten regions; the region, unit sprite, flag sprite and
		// frame arrays all use index i for region i.
		factionRegions = new Vector[4];
		unitFrames = new Image[10];
		unitSprites = new Sprite[10];
		flagSprites = new Sprite[10];
		regions = new Region[10];
		keyHeld = new boolean[5];
		factions = new ComputerPlayer[4];
		selectedRegion = 0;
		loadStep = 0;
		viewX = 0;
		viewY = 0;
		viewWidth = 0;
		viewHeight = 0;
		moveDelay = 0;
		canMove = true;
		cameraX = 0;
		cameraY = 0;
		targetFaction = -1;
		mode = m;
		midlet = a;
		loader = ls;
		host = gs;
		// loadStats fills the lifetime counters. promotionLevel is still 0 at this point, so
		// previousLevel starts at 0 and the first updateTurn sets it from getRank.
		loadStats();
		previousLevel = promotionLevel;

		turn = 1;
		round = 1;
		turnsInRound = 0;

		// A one-second fixed-rate task bound to this canvas; it keeps running until stopTimer
		// cancels it.
		timer = new Timer();
		timerTask = new GameTickTask(this);
		timer.scheduleAtFixedRate(timerTask, 1000, 1000);

		// A 320-pixel-wide screen gives viewX = (320 - 240) / 2 = 40 and a 240-pixel view. A
		// 176-pixel screen gives viewX 0 and a 176-pixel view.
		if (screenWidth > DEFAULT_BUFFER_WIDTH) {
			viewX = (screenWidth - DEFAULT_BUFFER_WIDTH) / 2;
			viewWidth = DEFAULT_BUFFER_WIDTH;
		} else {
			viewWidth = screenWidth;
		}

		if (screenHeight > DEFAULT_BUFFER_HEIGHT) {
			viewY = (screenHeight - DEFAULT_BUFFER_HEIGHT) / 2;
			viewHeight = DEFAULT_BUFFER_HEIGHT;
		} else {
			viewHeight = screenHeight;
		}

		// The buffer matches the full screen rather than the view, so the header bar and the turn
		// banner can span the whole width.
		if (buffer == null) {
			buffer = Image.createImage(screenWidth, screenHeight);
		}

		bufferGraphics = buffer.getGraphics();

		addCommand(saveCommand);
		addCommand(statsCommand);
		addCommand(pauseCommand);
		addCommand(skipCommand);
		addCommand(menuCommand);
		addCommand(exitCommand);
		setCommandListener(this);
		// gfx is the canvas's own graphics; it is used only as the target of paint(), which copies
		// the buffer onto it.
		gfx = getGraphics();
		// The loader draws its progress into the back buffer, and run() copies the buffer to the
		// screen on each load frame.
		loader.setGraphics(bufferGraphics);
		display = host.getDisplay();
		frameDelay = host.getFrameDelay();
		loader.setProgress(0);
		loader.setStatus("Loading Uni");
		// loading must be set before start(), because the new thread checks it on its first pass.
		loading = true;
		start();
		loader.start();
	}

	public final int getRound() {
		return round;
	}

	public final String getActiveFactionName() {
		return factionName;
	}

	public final void setSelectedRegion(int sel) {
		selectedRegion = sel;
	}

	/**
	 * pointsBase becomes the current total minus the threshold of the given rank, so getRank
	 * returns that same rank at once and further points count toward the next one. For example,
	 * 400 points at level 3 gives pointsBase 400 - 250 = 150, and getRank then sees 250, which is
	 * rank 3. Levels outside 0..7 leave pointsBase at 0, so ranking uses the full total.
	 */
	public final void setPromotionLevel(int level) {
		promotionLevel = level;

		int basePoints = computePoints();

		switch (promotionLevel) {
		case 7:
			basePoints -= GENERAL;
			break;
		case 6:
			basePoints -= COLONEL;
			break;
		case 5:
			basePoints -= MAJOR;
			break;
		case 4:
			basePoints -= CAPTAIN;
			break;
		case 3:
			basePoints -= LIEUTENANT;
			break;
		case 2:
			basePoints -= MASTER_SERGEANT;
			break;
		case 1:
			basePoints -= SERGEANT;
			break;
		case 0:
			break;

		default:
			basePoints = 0;
			break;
		}

		pointsBase = basePoints;
	}

	public final void setFaction(int faction) {
		playerFaction = faction;
		selectedFaction = faction;
	}

	/**
	 * Indexed by slot. initFactions gives slot i faction id i, but loadFaction can set a different
	 * id from a save.
	 */
	public final ComputerPlayer getFaction(int f) {
		return factions[f];
	}

	public final int getTargetFaction() {
		return targetFaction;
	}

	/**
	 * wrapSelection keeps selectedRegion in 0..9, but setSelectedRegion stores any value as given.
	 */
	public final Region getSelectedRegion() {
		return regions[selectedRegion];
	}

	public final Display getDisplay() {
		return display;
	}

	public final Uni getMidlet() {
		return midlet;
	}

	public final GameScreen getHost() {
		return host;
	}

	public final LoadingScreen getLoader() {
		return loader;
	}

	/**
	 * Only the finished back buffer reaches the screen.
	 */
	public final void paint(Graphics g) {
		if (buffer != null) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	final int getSfxVolume() {
		return host.getSfxVolume();
	}

	public final void playVictoryMusic() {
		host.playVictoryMusic();
	}

	public final void playGoodMusic() {
		host.playGoodMusic();
	}

	/**
	 * Each inc method adds one to a lifetime counter that computePoints weighs and saveStats
	 * writes to the Stats store.
	 */
	final void incAttacksFailed() {
		attacksFailed++;
	}

	final void incEmptyCaptured() {
		emptyCaptured++;
	}

	final void incRegionsConquered() {
		regionsConquered++;
	}

	final void incRegionsDefended() {
		regionsDefended++;
	}

	final void incRegionsLost() {
		regionsLost++;
	}

	final void incShipsBuilt() {
		shipsBuilt++;
	}

	final void incShipsRallied() {
		shipsRallied++;
	}

	final void incRegionsSpied() {
		regionsSpied++;
	}

	final void playBadMusic() {
		host.playBadMusic();
	}

	final void playVslMusic() {
		host.playVslMusic();
	}

	final void incShipsLost() {
		shipsLost++;
	}

	final void setTargetFaction(int t) {
		targetFaction = t;
	}

	public final int getPlayerFaction() {
		return playerFaction;
	}

	/**
	 * Only raises the flag. The computer turn itself runs on the game thread in updateAi, after
	 * the next frame has been drawn.
	 */
	public final void requestAiTurn() {
		aiPending = true;
	}

	final void incOpponentsDestroyed() {
		opponentsDestroyed++;
	}

	/**
	 * run() checks the flag once per pass, so the thread ends only after it finishes its current
	 * frame and sleep.
	 */
	final void stopRunning() {
		running = false;
	}

	// The tick timer is stopped once the map is left for the main menu for good.
	final void stopTimer() {
		timer.cancel();
	}

	/**
	 * Weights are 3 for destroyed opponents, 2 for spied regions, 3 for empty captures, 5 for
	 * conquests, 4 for defences, 20 for Uni conquered and 10 for Uni lost. Ships lost, rallied and
	 * built, regions lost, failed attacks and rounds count 1 each. For example, 2 conquests, 1
	 * defence and 3 rounds give 10 + 4 + 3 = 17. The stats dialog lists the same weights, so the
	 * two must change together.
	 */
	private int computePoints() {
		int points = 0;

		points = (opponentsDestroyed * 3) + shipsLost + shipsRallied
				+ shipsBuilt + (regionsSpied << 1) + (emptyCaptured * 3)
				+ (regionsConquered * 5) + regionsLost + (regionsDefended << 2)
				+ attacksFailed + totalRounds + (unisConquered * 20)
				+ (uniLost * 10);

		return points;
	}

	/**
	 * Ranks only the points earned since pointsBase, not the whole total. With pointsBase 150 and
	 * a total of 500 the new points are 350, which reaches LIEUTENANT but not CAPTAIN, so the rank
	 * is 3.
	 */
	public final int getRank() {
		int newPoints = computePoints() - pointsBase;

		if (newPoints >= GENERAL) {
			return 7;
		} else if (newPoints >= COLONEL) {
			return 6;
		} else if (newPoints >= MAJOR) {
			return 5;
		} else if (newPoints >= CAPTAIN) {
			return 4;
		} else if (newPoints >= LIEUTENANT) {
			return 3;
		} else if (newPoints >= MASTER_SERGEANT) {
			return 2;
		} else if (newPoints >= SERGEANT) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Removes the four AI slot stores and the Player store. A missing store throws
	 * RecordStoreException, which is ignored, so the call also works on a first run. The Global
	 * and Stats stores are left in place.
	 */
	private static void deleteUnitRecords() {
		System.out.println("-Deleting Records");

		try {
			RecordStore.deleteRecordStore("AI0");
		} catch (RecordStoreException ex) {
		}
		try {
			RecordStore.deleteRecordStore("AI1");
		} catch (RecordStoreException ex) {
		}
		try {
			RecordStore.deleteRecordStore("AI2");
		} catch (RecordStoreException ex) {
		}
		try {
			RecordStore.deleteRecordStore("AI3");
		} catch (RecordStoreException ex) {
		}
		try {
			RecordStore.deleteRecordStore("Player");
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Called together with deleteUnitRecords when a game is won or reaches a demo limit, so no
	 * saved game remains to continue.
	 */
	private static void deleteGlobalRecord() {
		try {
			RecordStore.deleteRecordStore("Global");
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Record IDs 1 to 13 each hold one counter as decimal text, in the order saveStats writes
	 * them. A newly created store has no records, so every counter stays 0, and records above 13
	 * are ignored. Only RecordStoreException is caught, so a record that is not a number throws
	 * out of the constructor.
	 */
	private void loadStats() {
		System.out.println("::Loading Stats::");

		try {
			// Opening with create set to true makes the store if it is absent, so a first launch
			// reads nothing instead of failing.
			store = RecordStore.openRecordStore("Stats", true);

			// Record IDs double as slot numbers. This holds because saveStats deletes and
			// recreates the store, so the IDs restart at 1.
			for (int i = 1; i <= store.getNumRecords(); i++) {
				byte[] recData = store.getRecord(i);
				String str = new String(recData);

				switch (i) {
				case 13:
					uniLost = Integer.parseInt(str);

					break;

				case 12:
					unisConquered = Integer.parseInt(str);

					break;

				case 11:
					emptyCaptured = Integer.parseInt(str);

					break;

				case 10:
					regionsSpied = Integer.parseInt(str);

					break;

				case 9:
					shipsRallied = Integer.parseInt(str);

					break;

				case 8:
					opponentsDestroyed = Integer.parseInt(str);

					break;

				case 7:
					shipsLost = Integer.parseInt(str);

					break;

				case 6:
					regionsLost = Integer.parseInt(str);

					break;

				case 5:
					regionsDefended = Integer.parseInt(str);

					break;

				case 4:
					regionsConquered = Integer.parseInt(str);

					break;

				case 3:
					totalRounds = Integer.parseInt(str);

					break;

				case 2:
					attacksFailed = Integer.parseInt(str);

					break;

				case 1:
					shipsBuilt = Integer.parseInt(str);

					break;

				default:
					break;
				}
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes and recreates Stats before adding, because addRecord appends and loadStats reads
	 * counters by record ID; keeping the old store would push the new records past ID 13.
	 */
	private void saveStats() {
		try {
			RecordStore.deleteRecordStore("Stats");
		} catch (RecordStoreException ex) {
		}

		System.out.println("::Saving Stats::");

		try {
			store = RecordStore.openRecordStore("Stats", true);

			for (int i = 1; i <= 13; i++) {
				byte[] recData = null;

				switch (i) {
				case 13:
					recData = String.valueOf(uniLost).getBytes();

					break;

				case 12:
					recData = String.valueOf(unisConquered).getBytes();

					break;

				case 11:
					recData = String.valueOf(emptyCaptured).getBytes();

					break;

				case 10:
					recData = String.valueOf(regionsSpied).getBytes();

					break;

				case 9:
					recData = String.valueOf(shipsRallied).getBytes();

					break;

				case 8:
					recData = String.valueOf(opponentsDestroyed).getBytes();

					break;

				case 7:
					recData = String.valueOf(shipsLost).getBytes();

					break;

				case 6:
					recData = String.valueOf(regionsLost).getBytes();

					break;

				case 5:
					recData = String.valueOf(regionsDefended).getBytes();

					break;

				case 4:
					recData = String.valueOf(regionsConquered).getBytes();

					break;

				case 3:
					recData = String.valueOf(totalRounds).getBytes();

					break;

				case 2:
					recData = String.valueOf(attacksFailed).getBytes();

					break;

				case 1:
					recData = String.valueOf(shipsBuilt).getBytes();

					break;

				default:
					break;
				}

				// Each pass appends one record, so record i holds the counter from case i.
				store.addRecord(recData, 0, recData.length);
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a ComputerPlayer only for empty slots, giving slot i faction id i and that faction's
	 * region vector, then picks which faction moves first. factionRegions must already exist,
	 * which load step 0 ensures.
	 */
	private void initFactions() {
		for (int i = 0; i < factions.length; i++) {
			if (factions[i] == null) {
				factions[i] = new ComputerPlayer(this, factionRegions[i], i);
			}
		}

		// nextInt() % 4 lies in -3..3, and negating negative results gives 0..3. For example, -7 %
		// 4 is -3, which becomes 3.
		activeFaction = 0
				+ (new Random(System.currentTimeMillis()).nextInt() % 4);

		if (activeFaction < 0) {
			activeFaction = 0 - activeFaction;
		}

		if (activeFaction > 3) {
			activeFaction = 3;
		}
	}

	/**
	 * Indices 0..7 start owned in pairs by factions 0..3. Regions 8 and 9 start unowned. The last
	 * argument of each Region is its index, which getIndex() returns and the rest of the class
	 * uses as an index into regions[].
	 */
	private void initRegions() {
		regions[0] = new Region("E. Causi", 168, 12, 0);
		regions[1] = new Region("W. Causi", 100, 12, 1);
		regions[0].setOwner(0);
		regions[1].setOwner(0);
		regions[2] = new Region("N. Zulax", 4, 80, 2);
		regions[3] = new Region("S. Zulax", 4, 156, 3);
		regions[2].setOwner(1);
		regions[3].setOwner(1);
		regions[4] = new Region("W. Lunarica", 98, 208, 4);
		regions[5] = new Region("E. Lunarica", 174, 208, 5);
		regions[4].setOwner(2);
		regions[5].setOwner(2);
		regions[6] = new Region("S. Mirken", 232, 156, 6);
		regions[7] = new Region("N. Mirken", 232, 80, 7);
		regions[6].setOwner(3);
		regions[7].setOwner(3);
		regions[8] = new Region("E. Tar Ja Mone", 164, 116, 8);
		regions[9] = new Region("W. Tar Ja Mone", 104, 116, 9);

		// Every link is listed on both sides; for example, 0 names 1 and 1 names 0. Code in this
		// class uses getNeighborE, getNeighborA and getNeighborB directly but checks getNeighborC
		// and getNeighborD for null, and only 8 and 9 are given five links.
		regions[0].linkNeighbors(regions[8], regions[7], regions[1]);

		regions[1].linkNeighbors(regions[9], regions[2], regions[0]);

		regions[2].linkNeighbors(regions[9], regions[1], regions[3]);

		regions[3].linkNeighbors(regions[9], regions[4], regions[2]);

		regions[4].linkNeighbors(regions[9], regions[3], regions[5]);

		regions[5].linkNeighbors(regions[8], regions[6], regions[4]);

		regions[6].linkNeighbors(regions[8], regions[5], regions[7]);

		regions[7].linkNeighbors(regions[8], regions[0], regions[6]);

		regions[8].linkNeighbors(regions[0], regions[7], regions[6], regions[5],
				regions[9]);

		regions[9].linkNeighbors(regions[1], regions[2], regions[3], regions[4],
				regions[8]);

		// Clearing first lets this run again over existing vectors without doubling entries. The
		// same Vector objects are kept because each ComputerPlayer is given them.
		for (int i = 0; i < 4; i++) {
			factionRegions[i].removeAllElements();
		}

		factionRegions[0].addElement(regions[0]);
		factionRegions[0].addElement(regions[1]);
		factionRegions[1].addElement(regions[2]);
		factionRegions[1].addElement(regions[3]);
		factionRegions[2].addElement(regions[4]);
		factionRegions[2].addElement(regions[5]);
		factionRegions[3].addElement(regions[6]);
		factionRegions[3].addElement(regions[7]);

		// flagSprites must exist, so this can run only after load step 2.
		refreshRegionSprites();
	}

	// Moves r into the faction that currently owns captor.
	public final void moveRegion(Region r, Region captor) {
		int oldF = r.getOwner();
		int newF = captor.getOwner();

		factionRegions[oldF].removeElement(r);
		factionRegions[newF].addElement(r);
		regions[r.getIndex()].setOwner(newF);
		refreshRegionSprites();
	}

	/**
	 * Unlike moveRegion, this accepts an unowned region (owner -1) and skips the removal for it; f
	 * must be in 0..3.
	 */
	public final void setRegionFaction(Region r, int f) {
		int oldFaction = -1;

		if ((oldFaction = r.getOwner()) != -1) {
			factionRegions[oldFaction].removeElement(r);
		}

		factionRegions[f].addElement(r);
		regions[r.getIndex()].setOwner(f);
		refreshRegionSprites();
	}

	/**
	 * Leaves the region unowned (-1), which hides its flag; r must currently be owned.
	 */
	public final void releaseRegion(Region r) {
		int oldFaction = r.getOwner();

		factionRegions[oldFaction].removeElement(r);
		regions[r.getIndex()].setOwner(-1);
		refreshRegionSprites();
	}

	/**
	 * Fills candidates with f's regions next to the selected region that could send ships into it.
	 * Neighbours E, A, B and C need defence above 10, and D needs defence above 5, and the outer
	 * loop matches only when the selection is one of f's regions. For example, selection 0 owned
	 * by f, with region 1 also owned at defence 12, adds region 1. Returns true when candidates is
	 * non-empty afterwards, so the caller must clear it first.
	 */
	private boolean canRallyToSelection(int f) {
		boolean hasTargets = false;

		for (int i = 0; i < factionRegions[f].size(); i++) {
			Region region = (Region) factionRegions[f].elementAt(i);

			if (selectedRegion == region.getIndex()) {
				if ((region.getNeighborE().getOwner() == f)
						&& (region.getNeighborE().getDefense() > 10)) {
					candidates.addElement(region.getNeighborE());
				}

				if ((region.getNeighborA().getOwner() == f)
						&& (region.getNeighborA().getDefense() > 10)) {
					candidates.addElement(region.getNeighborA());
				}

				if ((region.getNeighborB().getOwner() == f)
						&& (region.getNeighborB().getDefense() > 10)) {
					candidates.addElement(region.getNeighborB());
				}

				if (region.getNeighborC() != null) {
					if ((region.getNeighborC().getOwner() == f)
							&& (region.getNeighborC().getDefense() > 10)) {
						candidates.addElement(region.getNeighborC());
					}
				}

				if (region.getNeighborD() != null) {
					if ((region.getNeighborD().getOwner() == f)
							&& (region.getNeighborD().getDefense() > 5)) {
						candidates.addElement(region.getNeighborD());
					}
				}
			}
		}

		if (candidates.size() > 0) {
			hasTargets = true;
		}

		return hasTargets;
	}

	/**
	 * Wraps one step past either end, turning -1 into 9 and 10 into 0; callers only ever move by
	 * one.
	 */
	private void wrapSelection() {
		if (selectedRegion < 0) {
			selectedRegion = 9;
		} else if (selectedRegion > 9) {
			selectedRegion = 0;
		}
	}

	/**
	 * Opens the rally menu (type 1) for the selected region and returns true when f owns it.
	 * Returns false when f owns nothing or the selection belongs to another owner.
	 */
	private boolean canRallyFrom(int f)

	{
		for (int i = 0; i < factionRegions[f].size(); i++) {
			Region region = (Region) factionRegions[f].elementAt(i);

			if (regions[selectedRegion].getOwner() != f) {
				continue;
			}

			if (selectedRegion == region.getIndex()) {
				new ActionMenu(display, this, 1, selectedFaction,
						region.getIndex());

				return true;
			}
		}

		return false;
	}

	public final Vector getFactionRegions(int f) {
		return factionRegions[f];
	}

	public final int getRegionFaction(int selection) {
		return regions[selection].getOwner();
	}

	/**
	 * Uses the same labels as the switch in updateTurn that sets factionName.
	 */
	public static String factionNameOf(int f) {
		if (f == 0) {
			return "TIAN (RED)";
		} else if (f == 1) {
			return "SLIM (BLUE)";
		} else if (f == 2) {
			return "IZM (GREEN)";
		} else if (f == 3) {
			return "EUW (YELLOW)";
		} else {
			return "";
		}
	}

	/**
	 * Adds to candidates each of f's regions that borders the selected region, provided the
	 * selection is not f's. For example, if f owns 1 and selection 2 belongs to another faction,
	 * region 1 links to 2 and is added. Returns true even with no candidates when f is the current
	 * targetFaction. A false result leaves candidates empty, which canRallyToSelection relies on
	 * in commandAction.
	 */
	private boolean canAttackSelection(int f) {
		for (int i = 0; i < factionRegions[f].size(); i++) {
			Region region = (Region) factionRegions[f].elementAt(i);
			int selection = regions[selectedRegion].getIndex();

			if (region.getNeighborE().getIndex() == selection) {
				if (region.getNeighborE().getOwner() != f) {
					candidates.addElement(region);
				}
			}

			if (region.getNeighborA().getIndex() == selection) {
				if (region.getNeighborA().getOwner() != f) {
					candidates.addElement(region);
				}
			}

			if (region.getNeighborB().getIndex() == selection) {
				if (region.getNeighborB().getOwner() != f) {
					candidates.addElement(region);
				}
			}

			if (region.getNeighborC() != null) {
				if (region.getNeighborC().getIndex() == selection) {
					if (region.getNeighborC().getOwner() != f) {
						candidates.addElement(region);
					}
				}
			}

			if (region.getNeighborD() != null) {
				if (region.getNeighborD().getIndex() == selection) {
					if (region.getNeighborD().getOwner() != f) {
						candidates.addElement(region);
					}
				}
			}
		}

		if (candidates.size() > 0) {
			return true;
		} else if (targetFaction == f) {
			return true;
		}

		return false;
	}

	/**
	 * Fills every cell with tile 1, 2 or 3 at random. nextInt() % 3 + 1 ranges over -1..3, and
	 * values below 1 become 3 because tile 0 would leave a TiledLayer cell empty; a remainder of
	 * -2, for example, gives -1, which is stored as 3. setCell takes the column first, then the
	 * row.
	 */
	private static void randomizeMap(TiledLayer m) {
		Random gen = new Random(System.currentTimeMillis());

		for (int i = 0; i < m.getRows(); i++) {
			for (int j = 0; j < m.getColumns(); j++) {
				int val = 0;

				val = (gen.nextInt() % 3) + 1;

				if (val > 3) {
					val = 3;
				} else if (val < 1) {
					val = 3;
				}

				m.setCell(j, i, val);
			}
		}
	}

	/**
	 * Runs once per drawn frame on the game thread. It checks for promotion and game end, hands
	 * the turn to the next faction, decides whether the player controls the turn and closes
	 * rounds, then eases the camera and places the cursor. Held keys are applied last, so their
	 * effect shows on the following frame.
	 */
	private void updateTurn() {
		wrapSelection();

		// previousLevel holds the rank getRank gave on the last frame, so a rise since then is
		// announced once and adopted as promotionLevel. This path never lowers the rank.
		if (promotionLevel < previousLevel) {
			switch (previousLevel) {
			case 1:
				new NextAlert(
						"PROMOTION!",
						"You are now a Sergeant! \n\nYour General may at times allow you to control owned regions.",
						5000, display, this);

				break;

			case 2:
				new NextAlert(
						"PROMOTION!",
						"You are now a Master Sergeant! \n\nYour General may at times allow you to interact with other regions.",
						5000, display, this);

				break;

			case 3:
				new NextAlert(
						"PROMOTION!",
						"You are now a Lieutenant! \n\nYour General gives you control of your faction every first turn.",
						5000, display, this);

				break;

			case 4:
				new NextAlert(
						"PROMOTION!",
						"You are now a Captain! \n\nYour General may at times give you control of the faction for the rest of the round.",
						5000, display, this);

				break;

			case 5:
				new NextAlert(
						"PROMOTION!",
						"You are now a Major! \n\nYour General gives you full control of the faction as long as there are more than two owned regions.",
						5000, display, this);

				break;

			case 6:
				new NextAlert(
						"PROMOTION!",
						"You are now a Colonel! \n\nYou are now the General's right hand man. He gives you full control over your faction.",
						5000, display, this);

				break;

			case 7:
				new NextAlert(
						"PROMOTION!",
						"You are now the General! \n\nYour General has retired. You may now switch ships when battling or choose not to battle at all and watch the battle play out.",
						5000, display, this);

				break;

			default:
				break;
			}

			promotionLevel = previousLevel;
		}

		// Holding no regions loses the game. The saved game is kept, so the alert can offer
		// Continue from the main menu.
		if (factionRegions[playerFaction].size() == 0) {
			new NextAlert(
					"FACTION ELIMINATED",
					"It seems as if your faction has been defeated."
							+ "\n\n "
							+ factionNameOf(playerFaction)
							+ " no longer has control over any regions in Uni.\n"
							+ "Uni will now be captured by another Faction and ruled by its Supreme General."
							+ "\n\n You may choose to CONTINUE from the MAIN MENU and try again, or start a NEW GAME",
					7000, display, host);

			if (host.getSfxVolume() > 0) {
				host.playVslMusic();
			}

			// Every ending here updates the lifetime stats, stops the timer, restarts the host's
			// thread and clears running, so run() leaves its loop after this frame.
			uniLost++;
			saveStats();
			host.requestStatsDialog();
			stopTimer();
			host.startThread();
			running = false;
		} else if (factionRegions[playerFaction].size() == 10) {
			// Holding all ten regions is outright victory; the unit and Global records are deleted
			// so the finished game cannot be continued.
			if (host.getSfxVolume() > 0) {
				host.playWonMusic();
			}

			new NextAlert(
					"UNI CONQUERED!",
					"It seems as if your faction has defeated all other factions! \n\n"
							+ factionNameOf(playerFaction)
							+ " is now the Supreme Ruler over Uni and its regions!"
							+ "\nCongratulations! \nA promotion may now be in order for you! \n\nStart a NEW GAME and see if you can conquer Uni again!",
					7000, display, host);
			deleteUnitRecords();
			deleteGlobalRecord();

			incUnisConquered();
			saveStats();
			host.requestStatsDialog();
			stopTimer();
			host.startThread();
			running = false;
		} else {
			// The loop looks for any other faction that still holds regions and whose
			// getAllyTarget is not the player; i only serves to end the loop once one is found. If
			// no such faction exists and at least one ally remains, the player shares the win with
			// the last ally seen.
			boolean hostileRemaining = false;
			int f = 0;
			int allyFaction = -1;

			for (int i = 0; (i < 2) && (f < 4); f++) {
				if (factionRegions[f].size() != 0) {
					if (f != playerFaction) {
						if (factions[f].getAllyTarget() != playerFaction) {
							hostileRemaining = true;
							i = 2;
						} else {
							allyFaction = f;
						}
					}
				}
			}

			if ((hostileRemaining != true) && (allyFaction != -1)) {
				if (host.getSfxVolume() > 0) {
					host.playVslMusic();
				}

				new NextAlert(
						"UNI CONQUERED!",
						"It seems as if your faction has defeated all other hostile factions! \n\n"
								+ factionNameOf(playerFaction) + " with the help of " + factionNameOf(allyFaction) + " have managed to conquer all regions in Uni!"
								+ "\nThese factions will now joint rule over Uni! \nCongratulations! A promotion may now be in order for you!"
								+ "\n\nStart a NEW GAME and see if you can conquer Uni again!",
						7000, display, host);
				deleteUnitRecords();
				deleteGlobalRecord();

				incUnisConquered();
				saveStats();
				host.requestStatsDialog();
				stopTimer();
				host.startThread();
				running = false;
			}
		}

		// Taken after the end checks, so the next frame's promotion comparison sees this frame's
		// points.
		previousLevel = getRank();

		// A faction with no regions uses up its remaining turns at once: advanceTurn runs until
		// turn passes the host's maximum, which triggers the hand-off below.
		while (factionRegions[activeFaction].size() <= 0) {
			if (turn > host.getMaxTurns()) {
				break;
			}

			advanceTurn();
		}

		// For example, with a maximum of 3, turn 4 on faction 3 passes play to faction 0 at turn
		// 1, adds one hand-off toward the round end and selects the new faction's first region.
		if (turn > host.getMaxTurns()) {
			activeFaction++;
			turnsInRound++;
			turn = 1;

			if (activeFaction > 3) {
				activeFaction = 0;
			}

			if (factionRegions[activeFaction].size() > 0) {
				Region r = (Region) factionRegions[activeFaction].elementAt(0);

				selectedRegion = r.getIndex();
			}
		}

		// Decided only while turnState is -1. Levels 1, 2 and 4 give control when randomBelow(4)
		// returns 1, level 3 gives it on the faction's first turn, level 5 while the player owns
		// more than two regions, and levels 6 and 7 always. At level 0 nothing is set and the
		// computer plays for the player. advanceTurn resets turnState for levels 1 to 3, so those
		// are decided again each turn; the others keep the decision until the round ends.
		if (turnState == -1) // Starting New Turn
		{
			if (activeFaction == playerFaction) {
				if (promotionLevel == 1) {
					turnState = randomBelow(4);

					if (turnState == 1) {
						new NextAlert(
								"General Speaks",
								"Your General is allowing you to control your faction's regions for one turn.\n\n You may build, or rally to regions. ",
								5000, display, this);
					}
				} else if (promotionLevel == 2) {
					turnState = randomBelow(4);

					if (turnState == 1) {
						new NextAlert(
								"General Speaks",
								"Your General is allowing you to interact with enemy faction's region for one turn.\n\n You may build, or rally to regions, or Spy, Attack, and Ask Alliances with enemy regions. ",
								5000, display, this);
					}
				} else if (promotionLevel == 3) {
					if (turn != 1) {
						turnState = -1;
					} else {
						turnState = 1;
					}
				} else if (promotionLevel == 4) {
					turnState = randomBelow(4);

					if (turnState == 1) {
						new NextAlert(
								"General Speaks",
								"Your General is allowing you to control your entire faction for the rest of the round.\n\n You may build, or rally to regions, or Spy, Attack, and Ask Alliances with enemy regions. ",
								5000, display, this);
					}
				} else if (promotionLevel == 5) {
					if (factionRegions[playerFaction].size() <= 2) {
						turnState = -1;
					} else {
						turnState = 1;
					}
				} else if ((promotionLevel == 6) || (promotionLevel == 7)) {
					turnState = 1;
				}
			}
		}

		// A pending order's info form appears at the start of the player's first turn, and the
		// request is then cleared so the form shows only once.
		if ((activeFaction == playerFaction) && (turn == 1)) {
			if (orderPending) {
				new RegionInfoForm(display, this, pendingRegion,
						factionRegions[pendingRegion.getOwner()],
						factionNameOf(pendingRegion.getOwner()),
						factions[pendingRegion.getOwner()].getAllyTarget());
				pendingRegion = null;
				orderPending = false;
			}
		}

		// A round closes after four hand-offs. Every region and computer player is reset for the
		// new round, and turnState returns to -1.
		if (turnsInRound > 3) {
			turnsInRound = 0;
			round++;
			turnState = -1;
			totalRounds++;

			for (int i = 0; i < regions.length; i++) {
				regions[i].endTurn();
			}

			for (int i = 0; i < factions.length; i++) {
				factions[i].resetTurn();
			}
		}

		switch (activeFaction) {
		case 0:
			factionName = "TIAN (RED)";

			break;

		case 1:
			factionName = "SLIM (BLUE)";

			break;

		case 2:
			factionName = "IZM (GREEN)";

			break;

		case 3:
			factionName = "EUW (YELLOW)";

			break;
		}

		// Repeat gate for held keys. After a step resets moveDelay to 0, ten frames pass with
		// canMove false and the eleventh allows the next step.
		if (moveDelay < 10) {
			moveDelay++;
			canMove = false;
		} else {
			canMove = true;
		}

		// The camera chases the cursor by 4 pixels a frame horizontally and 2 vertically, snapping
		// once it is within 4. Moving from x 160 to a cursor at 92 takes 68 / 4 = 17 frames.
		if (cameraX > cursor.getX()) {
			cameraX -= 4;
		} else if (cameraX < cursor.getX()) {
			cameraX += 4;
		}

		if (abs(cameraX - cursor.getX()) < 4) {
			cameraX = cursor.getX();
		}

		if (abs(cameraY - cursor.getY()) < 4) {
			cameraY = cursor.getY();
		}

		if (cameraY > cursor.getY()) {
			cameraY -= 2;
		} else if (cameraY < cursor.getY()) {
			cameraY += 2;
		}

		// Fixed cursor spots per region. The 56-pixel halo sits 4 pixels up and to the left of the
		// 48-pixel unit when they share a centre; region 0's unit is at 164,16 and its halo at
		// 160,12.
		if (selectedRegion == 0) {
			cursor.setPosition(160, 12);
		} else if (selectedRegion == 1) {
			cursor.setPosition(92, 6);
		} else if (selectedRegion == 2) {
			cursor.setPosition(0, 72);
		} else if (selectedRegion == 3) {
			cursor.setPosition(0, 148);
		} else if (selectedRegion == 4) {
			cursor.setPosition(88, 220);
		} else if (selectedRegion == 5) {
			cursor.setPosition(164, 220);
		} else if (selectedRegion == 6) {
			cursor.setPosition(240, 148);
		} else if (selectedRegion == 7) {
			cursor.setPosition(240, 70);
		} else if (selectedRegion == 8) {
			cursor.setPosition(160, 108);
		} else if (selectedRegion == 9) {
			cursor.setPosition(96, 118);
		}

		// Held keys step the same way as keyPressed. These checks run whatever the turn state, but
		// keyHeld is set only during the player's controlled turn.
		if (keyHeld[2] && canMove) {
			selectedRegion++;
			wrapSelection();
			moveDelay = 0;
		}

		if (keyHeld[0] && canMove) {
			selectedRegion--;
			wrapSelection();
			moveDelay = 0;
		}

		if (keyHeld[3] && canMove) {
			selectedRegion++;
			wrapSelection();
			moveDelay = 0;
		}

		if (keyHeld[1] && canMove) {
			selectedRegion--;
			wrapSelection();
			moveDelay = 0;
		}
	}

	/**
	 * Appends five records to an open store: index, defence, ships, ready flag and acted flag,
	 * with each flag written as 1 or 0. The caller opens and closes the store and must write its
	 * header first, because loadRegion finds each region by record offset.
	 */
	private void saveRegion(int r, RecordStore store) {
		System.out.println("     *Saving " + regions[r].getName() + " Settings");

		try {
			byte[] recData = null;

			for (int i = 1; i <= 5; i++) {
				switch (i) {
				case 1:
					recData = String.valueOf(regions[r].getIndex()).getBytes();

					break;

				case 2:
					recData = String.valueOf(regions[r].getDefense()).getBytes();

					break;

				case 3:
					recData = String.valueOf(regions[r].getShips()).getBytes();

					break;

				case 4:

					if (regions[r].isReady()) {
						recData = String.valueOf(1).getBytes();
					} else {
						recData = String.valueOf(0).getBytes();
					}

					break;

				case 5:

					if (regions[r].isActed()) {
						recData = String.valueOf(1).getBytes();
					} else {
						recData = String.valueOf(0).getBytes();
					}

					break;

				default:
					break;
				}

				store.addRecord(recData, 0, recData.length);
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the five records after offset, matching i - offset to saveRegion's order; later
	 * records fall into default and are skipped. Record 1 has to come first, because it sets regID
	 * for the rest and moves the region to factionId. For example, the second region in an AI
	 * store uses offset 15 and records 16 to 20.
	 */
	private void loadRegion(int factionId, RecordStore store, int offset) {
		try {
			int regID = -1;

			for (int i = offset + 1; i <= store.getNumRecords(); i++) {
				byte[] recData = store.getRecord(i);
				String str = new String(recData);

				switch (i - offset) {
				case 5:

					if (Integer.parseInt(str) == 1) {
						regions[regID].setActed(true);
					} else {
						regions[regID].setActed(false);
					}

					break;

				case 4:

					if (Integer.parseInt(str) == 1) {
						regions[regID].setReady(true);
					} else {
						regions[regID].setReady(false);
					}

					break;

				case 3:
					regions[regID].setShips(Integer.parseInt(str));

					break;

				case 2:
					regions[regID].setDefense(Integer.parseInt(str));

					break;

				case 1:
					regID = Integer.parseInt(str);
					System.out.println("     *Loading " + regions[regID].getName()
							+ " Settings");
					setRegionFaction(regions[regID], factionId);

					break;

				default:
					break;
				}
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the store named AI plus slot from scratch. It writes ten header records (faction
	 * id, ally target, aggression, friendship, rally, spy target, attack target, pending target,
	 * spying flag and region count), then five records per owned region. slot names the store and
	 * f is the faction written; run() passes slot k with the id of factions[k].
	 */
	public final void saveFaction(int f, int slot) {
		System.out.println("-Saving " + ComputerPlayer.factionName(f)
				+ " Settings");

		try {
			// Deleting first matters because addRecord appends. The catch covers the usual case of
			// no earlier save.
			RecordStore.deleteRecordStore("AI" + slot);
		} catch (RecordStoreException ex) {
			System.out.println("   :New Save");
		}

		try {
			store = RecordStore.openRecordStore("AI" + slot, true);

			byte[] recData = null;

			for (int i = 1; i <= 10; i++) {
				switch (i) {
				case 10:
					recData = String.valueOf(factionRegions[f].size()).getBytes();

					break;

				case 9:

					if (factions[f].isSpying()) {
						recData = String.valueOf(1).getBytes();
					} else {
						recData = String.valueOf(0).getBytes();
					}

					break;

				case 8:
					recData = String.valueOf(factions[f].getPendingTarget())
							.getBytes();

					break;

				case 7:
					recData = String.valueOf(factions[f].getAttackTarget())
							.getBytes();

					break;

				case 6:
					recData = String.valueOf(factions[f].getSpyTarget()).getBytes();

					break;

				case 5:
					recData = String.valueOf(factions[f].getRally()).getBytes();

					break;

				case 4:
					recData = String.valueOf(factions[f].getFriendship()).getBytes();

					break;

				case 3:
					recData = String.valueOf(factions[f].getAggression()).getBytes();

					break;

				case 2:
					recData = String.valueOf(factions[f].getAllyTarget()).getBytes();

					break;

				case 1:
					recData = String.valueOf(f).getBytes();

					break;

				default:
					break;
				}

				store.addRecord(recData, 0, recData.length);
			}

			for (int i = 0; i < factionRegions[f].size(); i++) {
				Region reg = (Region) factionRegions[f].elementAt(i);

				saveRegion(reg.getIndex(), store);
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the store named AI plus num into slot num. Header records 1 to 10 set the player's
	 * fields, and record 2 restores the alliance through tryAlliance with true. Region blocks
	 * start at offset 10 and go to the faction id read from record 1 rather than to num. An absent
	 * store is created empty and leaves the fields as they were.
	 */
	private void loadFaction(int num) {
		int regCount = 0;

		try {
			store = RecordStore.openRecordStore("AI" + num, true);

			for (int i = 1; i <= store.getNumRecords(); i++) {
				byte[] recData = store.getRecord(i);
				String str = new String(recData);

				switch (i) {
				case 10:
					regCount = Integer.parseInt(str);

					break;

				case 9:

					if (Integer.parseInt(str) == 1) {
						factions[num].setSpying(true);
					} else {
						factions[num].setSpying(false);
					}

					break;

				case 8:
					factions[num].setPendingTarget(Integer.parseInt(str));

					break;

				case 7:
					factions[num].setAttackTarget(Integer.parseInt(str));

					break;

				case 6:
					factions[num].setSpyTarget(Integer.parseInt(str));

					break;

				case 5:
					factions[num].setRally(Integer.parseInt(str));

					break;

				case 4:
					factions[num].setFriendship(Integer.parseInt(str));

					break;

				case 3:
					factions[num].setAggression(Integer.parseInt(str));

					break;

				case 2:
					factions[num].tryAlliance(Integer.parseInt(str), true);

					break;

				case 1:
					factions[num].setFaction(Integer.parseInt(str));
					System.out.println("-Loading AI[" + num + "] ("
							+ factionNameOf(factions[num].getFaction())
							+ ") Settings");

					break;

				default:
					break;
				}
			}

			for (int i = 0; i < regCount; i++) {
				loadRegion(factions[num].getFaction(), store, 10 + (i * 5));
			}

			store.closeRecordStore();
			// Gives the player the vector for its loaded faction id, which is the id written in
			// record 1.
			factions[num].setRegions(factionRegions[factions[num].getFaction()]);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a five-record header (promotion level, player faction, target faction, order flag and
	 * region count), then the player's regions. Only the order flag is stored, not pendingRegion.
	 */
	public final void savePlayer() {
		try {
			RecordStore.deleteRecordStore("Player");
		} catch (RecordStoreException ex) {
			System.out.println("   :New Save");
		}

		System.out.println("-Saving Player Settings");

		try {
			store = RecordStore.openRecordStore("Player", true);

			byte[] recData = null;

			for (int i = 1; i <= 5; i++) {
				switch (i) {
				case 5:
					recData = String.valueOf(factionRegions[playerFaction].size())
							.getBytes();

					break;

				case 4:

					if (orderPending) {
						recData = String.valueOf(1).getBytes();
					} else {
						recData = String.valueOf(0).getBytes();
					}

					break;

				case 3:
					recData = String.valueOf(targetFaction).getBytes();

					break;

				case 2:
					recData = String.valueOf(playerFaction).getBytes();

					break;

				case 1:
					recData = String.valueOf(promotionLevel).getBytes();

					break;

				default:
					break;
				}

				store.addRecord(recData, 0, recData.length);
			}

			for (int i = 0; i < factionRegions[playerFaction].size(); i++) {
				Region reg = (Region) factionRegions[playerFaction].elementAt(i);

				saveRegion(reg.getIndex(), store);
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors savePlayer, with region blocks starting at offset 5. Setting playerFaction here also
	 * resets selectedFaction, as setFaction does.
	 */
	private void loadPlayer() {
		System.out.println("-Loading Player Settings");

		int regCount = 0;

		try {
			store = RecordStore.openRecordStore("Player", true);

			for (int i = 1; i <= store.getNumRecords(); i++) {
				byte[] recData = store.getRecord(i);
				String str = new String(recData);

				switch (i) {
				case 5:
					regCount = Integer.parseInt(str);

					break;

				case 4:

					if (Integer.parseInt(str) == 1) {
						orderPending = true;

					} else {
						orderPending = false;
					}

					break;

				case 3:
					targetFaction = Integer.parseInt(str);

					break;

				case 2:
					playerFaction = Integer.parseInt(str);
					selectedFaction = playerFaction;

					break;

				case 1:
					promotionLevel = Integer.parseInt(str);

					break;

				default:
					break;
				}
			}

			for (int i = 0; i < regCount; i++) {
				loadRegion(playerFaction, store, 5 + (i * 5));
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes five records: active faction, hand-offs in the round, turn, round and pointsBase. The
	 * rank base is kept here, while the rank itself is in Player.
	 */
	public final void saveGlobal() {
		System.out.println("-Saving Global Settings");

		try {
			RecordStore.deleteRecordStore("Global");
		} catch (RecordStoreException ex) {
		}

		try {
			store = RecordStore.openRecordStore("Global", true);

			byte[] recData = null;

			for (int i = 1; i <= 5; i++) {
				switch (i) {
				case 5:
					recData = String.valueOf(pointsBase).getBytes();

					break;

				case 4:
					recData = String.valueOf(round).getBytes();

					break;

				case 3:
					recData = String.valueOf(turn).getBytes();

					break;

				case 2:
					recData = String.valueOf(turnsInRound).getBytes();

					break;

				case 1:
					recData = String.valueOf(activeFaction).getBytes();

					break;

				default:
					break;
				}

				store.addRecord(recData, 0, recData.length);
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overrides the turn counters set in the constructor and the random first faction chosen by
	 * initFactions, which is why it runs in load step 5, after initFactions.
	 */
	private void loadGlobal() {
		System.out.println("-Loading Global Settings");

		try {
			store = RecordStore.openRecordStore("Global", true);

			for (int i = 1; i <= store.getNumRecords(); i++) {
				byte[] recData = store.getRecord(i);
				String str = new String(recData);

				switch (i) {
				case 5:
					pointsBase = Integer.parseInt(str);

					break;

				case 4:
					round = Integer.parseInt(str);

					break;

				case 3:
					turn = Integer.parseInt(str);

					break;

				case 2:
					turnsInRound = Integer.parseInt(str);

					break;

				case 1:
					activeFaction = Integer.parseInt(str);

					break;

				default:
					break;
				}
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Game thread loop. While loading, each pass performs one step of the current mode, advances
	 * loadStep and redraws the loader, until the loader reports 100. After that, each pass runs
	 * one game frame when this canvas is on screen and the game is not paused. Every pass ends
	 * with a sleep of frameDelay milliseconds, including passes that are paused or behind a
	 * dialog.
	 */
	public final void run() {
		while (running) {
			if (loading == true && !midlet.getPaused()) {
				try {
					if (loader.getProgress() < 100) {
						// mode -1: new game, 0: continue saved game, 1: save current game
						switch (mode) {
						// Continue: steps 0 to 4 build the images, sprites, layers and starting
						// map, and step 5 overwrites that map and the counters from the saved
						// stores.
						case 0: {
							switch (loadStep) {
							case 5: {
								System.out.println("::Now Loading::");
								loadGlobal();
								loadPlayer();
								loadFaction(0);
								loadFaction(1);
								loadFaction(2);
								loadFaction(3);
								System.out.println("::Finished Loading Settings::");
								loader.setProgress(100);
							}
								break;

							case 4: {
								// Append order is draw order, with the first appended on top: the
								// cursor over everything, each flag over its unit, and the star
								// background last, at the bottom.
								layers.append(cursor);

								for (int i = 0; i < unitFrames.length; i++) {
									layers.append(flagSprites[i]);
									layers.append(unitSprites[i]);
								}

								if (host.getStarBackground() > 0) {
									layers.append(background);
								}

								loader.setProgress(80);
							}
								break;

							case 3: {
								if (host.getStarBackground() > 0) {
									// The background is only built when the host's star background is
									// above 0, so every use of it is guarded the same way.
									background.setPosition(-64, -64);
								}

								// Unit sprites are indexed like regions. The camera starts on the
								// cursor, so the first frame needs no easing.
								unitSprites[0].setPosition(164, 16);
								unitSprites[1].setPosition(96, 10);
								unitSprites[2].setPosition(0, 76);
								unitSprites[3].setPosition(3, 152);
								unitSprites[4].setPosition(94, 225);
								unitSprites[5].setPosition(169, 225);
								unitSprites[6].setPosition(245, 152);
								unitSprites[7].setPosition(243, 76);
								unitSprites[8].setPosition(159, 118);
								unitSprites[9].setPosition(100, 122);
								cursor.setPosition(160, 12);
								cameraX = 160;
								cameraY = 12;
								// initRegions must come before initFactions, because each
								// ComputerPlayer is built with the region vectors that initRegions
								// fills.
								initRegions();
								initFactions();
								loader.setProgress(65);
							}
								break;

							case 2: {
								for (int i = 0; i < unitFrames.length; i++) {
									// Each unit image is cut into 48-pixel frames and the flags
									// image into 16-pixel frames, whose indices 0..4
									// refreshRegionSprites picks by owner.
									unitSprites[i] = new Sprite(unitFrames[i], 48, 48);
									flagSprites[i] = new Sprite(flagsImage, 16, 16);
								}

								if (host.getStarBackground() > 0) {
									randomizeMap(background);
								}

								loader.setProgress(50);
							}
								break;

							case 1: {
								int frameNum = 0;

								try {
									// Loads ten unit images into frame index (j - 1) * 2 + (i -
									// 1); j 3 and i 2, for example, loads spr_R3_2.png into index
									// 5.
									for (int j = 1; j <= 5; j++) {
										for (int i = 1; i <= 2; i++) {
											unitFrames[frameNum] = Image
													.createImage("/sprites/spr_R" + String.valueOf(j) + "_"
															+ String.valueOf(i) + ".png");
											frameNum++;
										}
									}

									flagsImage = Image.createImage("/sprites/spr_Flags.png");
								} catch (IOException e) {
									e.printStackTrace();
								}

								if (host.getStarBackground() > 0) {
									// A 5 by 5 grid of 80-pixel tiles covers 400 pixels square and
									// is placed at -64,-64 in step 3. The cursor halo has 56-pixel
									// frames.
									background = new TiledLayer(5, 5, starsImage, 80, 80);
								}

								cursor = new Sprite(haloImage, 56, 56);
								loader.setProgress(35);
							}
								break;

							case 0: {
								System.gc();

								layers = new LayerManager();

								// The vectors and candidates are created here, before initRegions
								// and the select checks use them.
								for (int i = 0; i < 4; i++) {
									factionRegions[i] = new Vector();
								}

								candidates = new Vector();

								try {
									if (host.getStarBackground() > 0) {
										starsImage = Image.createImage("/backgrounds/bk_Stars.png");
									}

									haloImage = Image.createImage("/sprites/spr_Halo.png");
								} catch (IOException e) {
									e.printStackTrace();
								}

								loader.setProgress(20);
							}
								break;
							}
						}
							break;

						// Save during play. The map already exists, so these steps only rewrite
						// stores: step 0 deletes the unit stores, then come stats and Global,
						// Player with slot 0, slot 1, and finally slots 2 and 3, where step 4
						// reports 100.
						case 1: {
							switch (loadStep) {
							case 5: {
								saveFaction(factions[3].getFaction(), 3);
								System.out.println("::Finished Saving Settings::");
								loader.setProgress(100);
							}
								break;

							case 4: {
								saveFaction(factions[2].getFaction(), 2);
								loader.setProgress(90);
								saveFaction(factions[3].getFaction(), 3);
								System.out.println("::Finished Saving Settings::");
								loader.setProgress(100);
							}
								break;

							case 3: {
								saveFaction(factions[1].getFaction(), 1);
								loader.setProgress(75);
							}
								break;

							case 2: {
								savePlayer();
								saveFaction(factions[0].getFaction(), 0);
								loader.setProgress(55);
							}
								break;

							case 1: {
								System.out.println("::Now Saving::");
								saveStats();
								saveGlobal();
								loader.setProgress(30);
							}
								break;

							case 0: {
								System.gc();

								deleteUnitRecords();
								loader.setProgress(10);
							}
								break;
							}
						}
							break;

						// New game: like Continue, except that step 0 also clears the saved unit
						// stores and step 5 saves the fresh game at once so it can be continued.
						case -1: {
							switch (loadStep) {
							case 5: {
								System.out.println("::Now Saving::");
								saveGlobal();
								savePlayer();
								saveFaction(factions[0].getFaction(), 0);
								saveFaction(factions[1].getFaction(), 1);
								saveFaction(factions[2].getFaction(), 2);
								saveFaction(factions[3].getFaction(), 3);
								System.out.println("::Finished Saving Settings::");
								loader.setProgress(100);
							}
								break;

							case 4: {
								layers.append(cursor);

								for (int i = 0; i < unitFrames.length; i++) {
									layers.append(flagSprites[i]);
									layers.append(unitSprites[i]);
								}

								if (host.getStarBackground() > 0) {
									layers.append(background);
								}

								loader.setProgress(90);
							}
								break;

							case 3: {
								if (host.getStarBackground() > 0) {
									background.setPosition(-64, -64);
								}

								unitSprites[0].setPosition(164, 16);
								unitSprites[1].setPosition(96, 10);
								unitSprites[2].setPosition(0, 76);
								unitSprites[3].setPosition(3, 152);
								unitSprites[4].setPosition(94, 225);
								unitSprites[5].setPosition(169, 225);
								unitSprites[6].setPosition(245, 152);
								unitSprites[7].setPosition(243, 76);
								unitSprites[8].setPosition(159, 118);
								unitSprites[9].setPosition(100, 122);
								cursor.setPosition(160, 12);
								cameraX = 160;
								cameraY = 12;
								initRegions();
								initFactions();
								loader.setProgress(80);
							}
								break;

							case 2: {
								for (int i = 0; i < unitFrames.length; i++) {
									unitSprites[i] = new Sprite(unitFrames[i], 48, 48);
									flagSprites[i] = new Sprite(flagsImage, 16, 16);
								}

								if (host.getStarBackground() > 0) {
									randomizeMap(background);
								}

								loader.setProgress(65);
							}
								break;

							case 1: {
								int frameNum = 0;

								try {
									for (int j = 1; j <= 5; j++) {
										for (int i = 1; i <= 2; i++) {
											unitFrames[frameNum] = Image
													.createImage("/sprites/spr_R" + String.valueOf(j) + "_"
															+ String.valueOf(i) + ".png");
											frameNum++;
										}
									}

									flagsImage = Image.createImage("/sprites/spr_Flags.png");
								} catch (IOException e) {
									e.printStackTrace();
								}

								if (host.getStarBackground() > 0) {
									background = new TiledLayer(5, 5, starsImage, 80, 80);
								}

								cursor = new Sprite(haloImage, 56, 56);
								loader.setProgress(50);
							}
								break;

							case 0: {
								System.gc();

								deleteUnitRecords();
								layers = new LayerManager();

								for (int i = 0; i < 4; i++) {
									factionRegions[i] = new Vector();
								}

								candidates = new Vector();

								try {
									if (host.getStarBackground() > 0) {
										starsImage = Image.createImage("/backgrounds/bk_Stars.png");
									}

									haloImage = Image.createImage("/sprites/spr_Halo.png");
								} catch (IOException e) {
									e.printStackTrace();
								}

								loader.setProgress(30);
							}
								break;
							}
						}
							break;

						default:
							break;
						}

						// Skipped when a step throws, because the catch below swallows the
						// exception; that step then runs again on the next pass.
						loadStep++;
					} else {
						// Progress at 100 ends loading, and the next pass starts game frames.
						loading = false;
					}

					// During loading, only the buffer the loader draws into is copied to the
					// screen.
					paint(gfx);
					flushGraphics();
				} catch (Exception e) {
				}
			} else if ((display.getCurrent() == this) && !midlet.getPaused()) {
				// Game frames run only while this canvas is current, so alerts, menus and forms
				// halt turns and computer play until they close.
				try {
					updateTurn();
					bufferGraphics.setColor(10, 10, 10);
					bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
					// The 28 is half of the 56-pixel halo, so the view centres on the middle of
					// the cursor; cameraX 160 with a 240-wide view gives a left edge of 160 - 120
					// + 28 = 68.
					layers.setViewWindow(cameraX - (viewWidth / 2) + 28, cameraY
							- (viewHeight / 2) + 28, viewWidth, viewHeight);
					layers.paint(bufferGraphics, viewX, viewY);
					bufferGraphics.setColor(0, 0, 0);
					// A 40-pixel bar drawn over the map, holding three text lines at y 0, 12 and
					// 24.
					bufferGraphics.fillRect(0, 0, screenWidth, 40);
					bufferGraphics.setColor(255, 255, 255);
					bufferGraphics.drawString("Faction: " + factionName, 0, 0, Graphics.TOP | Graphics.LEFT);
					bufferGraphics.drawString("Round: " + round + " - Turn: " + turn,
							0, 12, Graphics.TOP | Graphics.LEFT);
					bufferGraphics.drawString("Region: "
							+ regions[selectedRegion].getName(), 0, 24, Graphics.TOP | Graphics.LEFT);

					// A banner in the active faction's colour, shown whenever the player does not
					// have control.
					if (turnState != 1) {
						bufferGraphics.setColor(0, 0, 0);
						bufferGraphics.fillRect((screenWidth / 2) - 120,
								(screenHeight / 2) + 14, 240, 28);

						if (activeFaction == 0) {
							bufferGraphics.setColor(255, 0, 0);
						} else if (activeFaction == 1) {
							bufferGraphics.setColor(0, 0, 255);
						} else if (activeFaction == 2) {
							bufferGraphics.setColor(0, 255, 0);
						} else {
							bufferGraphics.setColor(255, 255, 0);
						}

						if (activeFaction != playerFaction) {
							// The text is centred on the screen width.
							bufferGraphics.drawString("*"
									+ factionNameOf(activeFaction) + "'s " + turn
									+ " Turn*", screenWidth / 2, (screenHeight / 2) + 24,
									Graphics.TOP | Graphics.HCENTER);
						} else {
							bufferGraphics.drawString("*Your General's " + turn
									+ " Turn*", screenWidth / 2, (screenHeight / 2) + 24,
									Graphics.TOP | Graphics.HCENTER);
						}
					}

					paint(gfx);
					flushGraphics();
					// Computer play runs after the frame is shown, so the state it changes is
					// drawn on the next pass.
					updateAi();

					// Demo builds end the game after round 10 or once the player holds more than
					// three regions, deleting the saved game but keeping lifetime stats.
					if (midlet.isDemo()) {
						if (round > 10) {
							new NextAlert(
									"Please Purchase Uni!",
									"You have reached the maximum amount of rounds for the *FREE* version of Uni (Galaxy Wars).\nPlease support the developers of this app and purchase Uni at shop.example. Only $5.99! Buy it NOW!",
									7000, display, host);
							deleteUnitRecords();
							deleteGlobalRecord();
							saveStats();
							running = false;
							stopTimer();
							host.startThread();
						} else if (factionRegions[playerFaction].size() > 3) {
							new NextAlert(
									"Please Purchase Uni!",
									"You have reached the maximum amount of regions conquered for the *FREE* version of Uni (Galaxy Wars).\nPlease support the developers of this app and purchase Uni at shop.example. Only $5.99! Buy it NOW!",
									7000, display, host);
							deleteUnitRecords();
							deleteGlobalRecord();
							saveStats();
							running = false;
							stopTimer();
							host.startThread();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				// frameDelay is read from the host once, at construction.
				Thread.sleep(frameDelay);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		// This only switches back to the host screen if this canvas is still showing, so a dialog
		// opened on exit is not replaced. Main Menu switches back even while the phone still shows
		// its own list of the commands.
		if ((display.getCurrent() == this) || menuChosen) {
			stopTimer();
			host.startThread();
			display.setCurrent(host);
		}
	}

	/**
	 * Handles the soft-key commands, and FIRE through keyPressed as selectCommand. Each command is
	 * tested in its own if, so only the matching block runs.
	 */
	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == pauseCommand) {
			// Toggling the midlet's pause flag freezes both the loading branch and the game branch
			// of run().
			if (midlet.getPaused()) {
				midlet.setPaused(false);
			} else {
				midlet.setPaused(true);
			}
		}

		if (cmd == skipCommand) {
			if (host.getSfxVolume() > 0) {
				host.playChoiceMusic();
			}

			// A skip counts only during the player's controlled turn. It adds one to turn, and
			// updateTurn passes play on when turn goes past the maximum.
			if (turnState == 1) {
				if (activeFaction == playerFaction) {
					advanceTurn();
					new NextAlert("Turn Skipped",
							"---You have skipped 1 Turn---", 1500, display, this);
				}
			}
		}

		if (cmd == menuCommand) {
			if (host.getSfxVolume() > 0) {
				host.playChoiceMusic();
			}

			System.gc();

			// run() sees running false, leaves its loop and, because menuChosen is set, switches
			// back to the host screen.
			menuChosen = true;
			running = false;
		}

		if (cmd == saveCommand) {
			if (host.getSfxVolume() > 0) {
				host.playChoiceMusic();
			}

			// Restarting the loader in mode 1 reuses run()'s loading branch for saving, so the
			// game branch pauses until saving finishes.
			loadStep = 0;
			mode = 1;
			display.setCurrent(this);
			loader.setGraphics(bufferGraphics);
			loader.setProgress(0);
			loader.setStatus("Saving");
			loading = true;
			loader.start();
		}

		if (cmd == statsCommand) {
			if (host.getSfxVolume() > 0) {
				host.playChoiceMusic();
			}

			String a = null, rank = "";

			// The counters were loaded from storage when the map was made, and hold this game's
			// points on top, so the dialog shows them as they are.

			switch (promotionLevel) {
			case 0:
				rank = "Airman";

				break;

			case 1:
				rank = "Sergeant";

				break;

			case 2:
				rank = "Master Sergeant";

				break;

			case 3:
				rank = "Lieutenant";

				break;

			case 4:
				rank = "Captain";

				break;

			case 5:
				rank = "Major";

				break;

			case 6:
				rank = "Colonel";

				break;

			case 7:
				rank = "General";

				break;

			default:
				break;
			}

			a = "Your Total Stats - " + rank + "\n" + "----------------------"
					+ "\nOpponents Destroyed: " + opponentsDestroyed + "    x3"
					+ "\nPlayer Ship Lost: " + shipsLost + "    x1"
					+ "\nTimes Ships Rallied: " + shipsRallied + "    x1"
					+ "\nTimes Ships Built: " + shipsBuilt + "    x1"
					+ "\nRegions Spied On: " + regionsSpied + "    x2"
					+ "\nEmpty Regions Captured: " + emptyCaptured + "    x3"
					+ "\nRegions Conquered: " + regionsConquered + "    x5"
					+ "\nRegions Lost: " + regionsLost + "    x1"
					+ "\nRegions Defended: " + regionsDefended + "    x4"
					+ "\nAttacks Failed: " + attacksFailed + "    x1"
					+ "\nTotal Rounds: " + totalRounds + "    x1"
					+ "\n-----------------------"
					+ "\nUni Conquered: " + unisConquered + "    x20"
					+ "\nUni Lost: " + uniLost + "    x10"
					+ "\n-----------------------" + "\nTotal Points: "
					+ computePoints() + "\nPoints Until Promotion: ";

			// Points to promotion are the next threshold minus the new points. For example, 300
			// new points in the Lieutenant range leaves 375 - 300 = 75, and a General shows 0.
			int newPoints = computePoints() - pointsBase;
			int pointsToPromote = 0;

			if (newPoints >= GENERAL) {
				pointsToPromote = 0;
			} else if (newPoints >= COLONEL) {
				pointsToPromote = (GENERAL - newPoints);
			} else if (newPoints >= MAJOR) {
				pointsToPromote = (COLONEL - newPoints);
			} else if (newPoints >= CAPTAIN) {
				pointsToPromote = (MAJOR - newPoints);
			} else if (newPoints >= LIEUTENANT) {
				pointsToPromote = (CAPTAIN - newPoints);
			} else if (newPoints >= MASTER_SERGEANT) {
				pointsToPromote = (LIEUTENANT - newPoints);
			} else if (newPoints >= SERGEANT) {
				pointsToPromote = (MASTER_SERGEANT - newPoints);
			} else {
				pointsToPromote = (SERGEANT - newPoints);
			}

			a += pointsToPromote;
			new InfoForm(display, this, a, (byte) 0);
		}

		if (cmd == exitCommand) {
			System.gc();

			if (host.getSfxVolume() > 0) {
				host.playChoiceMusic();
			}

			midlet.destroyApp(true);
		}

		// candidates is shared between canAttackSelection and canRallyToSelection, so it is cleared
		// first. The order of the checks matters: an unowned region wins, then attack, then rally to
		// it, then the own region's menu.
		if (cmd == selectCommand) {
			candidates.removeAllElements();

			if (host.getSfxVolume() > 0) {
				host.playChoiceMusic();
			}

			// Level 2 and above may act on unowned or enemy regions, level 1 and above only on
			// their own; at level 0, Select does nothing.
			if ((promotionLevel >= 2)
					&& (regions[selectedRegion].getOwner() == -1)) {
				new ActionMenu(display, this, -1, selectedFaction, selectedRegion);
			} else if ((promotionLevel >= 2) && canAttackSelection(playerFaction)) {
				new ActionMenu(display, this, 2, selectedFaction, selectedRegion);
			} else if ((promotionLevel >= 1) && canRallyToSelection(playerFaction)) {
				new ActionMenu(display, this, 0, selectedFaction, selectedRegion);
			} else if ((promotionLevel >= 1) && canRallyFrom(playerFaction)) {
				// canRallyFrom has already opened its own menu when it returns true.
				new ActionMenu(display, this, 0, selectedFaction, selectedRegion);
			}
		}
	}

	public final Vector getRegionsOfFaction(int faction) {
		return factionRegions[faction];
	}

	public final void setPendingRegion(Region r) {
		pendingRegion = r;
		orderPending = true;
	}

	public final Region getPendingRegion() {
		return pendingRegion;
	}

	public final boolean isOrderPending() {
		return orderPending;
	}

	/**
	 * Sets running before starting the thread, so the thread's first check passes.
	 */
	public final void start() {
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
		loader.start();
	}

	public final Vector getCandidates() {
		return candidates;
	}

	/**
	 * Only moves the turn counter; faction hand-off and the round end happen in updateTurn on the
	 * next frame. Levels 1 to 3 reset turnState, so the player's control is decided again for the
	 * new turn.
	 */
	public final void advanceTurn() {
		if ((promotionLevel == 1) || (promotionLevel == 2)
				|| (promotionLevel == 3)) {
			turnState = -1;
		}

		turn++;
	}

	public final Region getRegion(int r) {
		return regions[r];
	}

	private void incUnisConquered() {
		unisConquered++;
	}

	/**
	 * Consumes at most one pending request per call. On a computer faction's turn, the slot whose
	 * faction id matches takes the turn. On the player's faction, the computer plays at level 0,
	 * and at higher levels only when turnState is not 1.
	 */
	private void updateAi() {
		if (activeFaction != playerFaction) {
			for (int i = 0; i < factions.length; i++) {
				if ((factions[i].getFaction() == activeFaction) && aiPending) {
					// Clearing the flag inside the loop stops a second slot with the same id from
					// also acting.
					factions[i].takeTurn();
					aiPending = false;
				}
			}
		} else {
			if (promotionLevel == 0) {
				if ((factions[playerFaction].getFaction() == activeFaction)
						&& aiPending) {
					factions[playerFaction].takeTurn();
					aiPending = false;
				}
			} else {
				if (promotionLevel >= 1) {
					if ((factions[playerFaction].getFaction() == activeFaction)
							&& aiPending && (turnState != 1)) {
						factions[playerFaction].takeTurn();
						aiPending = false;
					}
				}
			}
		}
	}

	/**
	 * Flag positions come from each region's getFlagX and getFlagY values. Owners 0..3
	 * select frames 0..3, and an unowned region gets frame 4 and a hidden flag.
	 */
	public final void refreshRegionSprites() {
		// Called after each ownership change. It expects all ten regions and flag sprites to
		// exist, which holds from load step 3 on.
		for (int rs = 0; rs < 10; rs++) {
			flagSprites[rs].setPosition(regions[rs].getFlagX(),
					regions[rs].getFlagY());

			switch (regions[rs].getOwner()) {
			case 0:
				flagSprites[rs].setFrame(0);
				flagSprites[rs].setVisible(true);

				break;

			case 1:
				flagSprites[rs].setFrame(1);
				flagSprites[rs].setVisible(true);

				break;

			case 2:
				flagSprites[rs].setFrame(2);
				flagSprites[rs].setVisible(true);

				break;

			case 3:
				flagSprites[rs].setFrame(3);
				flagSprites[rs].setVisible(true);

				break;

			default:
				flagSprites[rs].setFrame(4);
				flagSprites[rs].setVisible(false);

				break;
			}
		}
	}
}
