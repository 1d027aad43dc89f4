/*
 * Tests the battle screen: spawning and firing, ship steps in whole pixels, turning, walls,
 * missiles, explosions and the ways a battle ends. Helpers build battles the way the game's flows
 * do: attack for the player's attack, defend for a computer attack on the player, and loaded for a
 * battle whose loop is halted so test ships can be stepped by hand. Each test keeps its battle in
 * a field so the @After can stop its loop. In fleets and missiles, index 0 is the player's side
 * and 1 the computer's.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Test;

/** Job 8: the battle screen, its ships, missiles, walls and ends. */
public class Job8BattleTest {

    private BattleScreen battle;

    @After
    public void stop() {
        if (battle != null) {
            Phone.set(battle, "running", Boolean.FALSE);
        }
    }

    @Test
    public void bothSidesSpawnMoveAndFire() {
        UniGameCanvas map = Phone.newGame(0, 0, false);
        battle = attack(map, 15, 0, 1, 2);
        Vector[] fleets = (Vector[]) Phone.get(battle, "fleets");
        Vector[] missiles = (Vector[]) Phone.get(battle, "missiles");
        waitForShips(fleets[0], fleets[1]);
        Ship mine = (Ship) Phone.get(battle, "selectedShip");
        Ship theirs = (Ship) fleets[1].elementAt(0);
        int[] start = {mine.getX(), mine.getY(), theirs.getX(), theirs.getY()};

        // FIRE launches the player's missile at once, before any tick.
        Phone.press(battle, Canvas.FIRE);
        assertTrue("the player's missile flies", missiles[0].size() > 0);
        // Holding UP keeps the player's ship under power while the loop waits up to 10 seconds for
        // a computer missile and for both ships to leave their start.
        Phone.key(battle, Canvas.UP, true);
        long end = System.currentTimeMillis() + 10000;
        boolean cpuFired = false;
        while (System.currentTimeMillis() < end && !(cpuFired && moved(mine, theirs, start))) {
            cpuFired |= missiles[1].size() > 0;
            Phone.sleep(10);
        }
        Phone.key(battle, Canvas.UP, false);
        assertTrue("the computer's ships fire", cpuFired);
        assertTrue("both sides move", moved(mine, theirs, start));
    }

    @Test
    public void shipsMoveByWholePixelsInTheirQuadrantAndCarryTheFraction() {
        battle = loaded(Phone.newGame(0, 0, false));
        // Each row is orientation, x step, y step: speed 4 on a diagonal gives 2 whole pixels on
        // each axis, 315 up and right, 225 up and left, 135 down and left, 45 down and right.
        int[][] cases = {{315, 2, -2}, {225, -2, -2}, {135, -2, 2}, {45, 2, 2}};
        for (int i = 0; i < cases.length; i++) {
            Ship s = ship(new Vector(), new Vector(), new Vector());
            Phone.set(s, "orientation", Integer.valueOf(cases[i][0]));
            s.setSpeed(4);
            s.update();
            assertEquals(cases[i][0] + " x", 400 + cases[i][1], s.getX());
            assertEquals(cases[i][0] + " y", 400 + cases[i][2], s.getY());
        }
        Ship slow = ship(new Vector(), new Vector(), new Vector());
        Phone.set(slow, "orientation", Integer.valueOf(315));
        // At speed 1 the fractions build up: x moves one pixel on the second update and y only on
        // the third.
        slow.setSpeed(1);
        slow.update();
        assertEquals(400, slow.getX());
        slow.update();
        assertEquals(401, slow.getX());
        assertEquals(400, slow.getY());
        slow.update();
        assertEquals(399, slow.getY());
    }

    @Test
    public void aShipTurnsTheShortWayAcrossNorth() {
        battle = loaded(Phone.newGame(0, 0, false));
        // Each row is orientation, target angle and the result after one update: 300 towards 10
        // rises to 304 across north instead of falling, and 10 towards 300 falls to 6.
        int[][] cases = {{300, 10, 304}, {10, 300, 6}};
        for (int i = 0; i < cases.length; i++) {
            Ship s = ship(new Vector(), new Vector(), new Vector());
            Phone.set(s, "orientation", Integer.valueOf(cases[i][0]));
            Phone.set(s, "targetAngle", Integer.valueOf(cases[i][1]));
            s.setEvading(true);
            // unstall undoes the stall the ship helper applied, so update turns this ship.
            s.unstall();
            s.update();
            assertEquals(cases[i][0] + " to " + cases[i][1], cases[i][2], Phone.getInt(s, "orientation"));
        }
    }

    @Test
    public void anExplosionStartedAgainPlaysOnlyOnce() {
        battle = loaded(Phone.newGame(0, 0, false));
        SpriteAnimator blast = new SpriteAnimator(new Sprite(battle.getExplosionSprite()), 0, 0, battle.getLayers());
        blast.start(10, 10);
        TimerTask first = (TimerTask) Phone.get(blast, "frameTask");
        blast.start(20, 20);
        // cancel returns false for a task with no runs left to stop, here because the second start
        // cancelled it.
        assertFalse("the first animation was stopped", first.cancel());
    }

    @Test
    public void aShipTouchingAWallIsSetAgainstItAndTurnedBack() {
        battle = loaded(Phone.newGame(0, 0, false));
        Vector walls = new Vector();
        walls.addElement(new Box(true, 0, 200, 800, 80));
        Ship s = ship(walls, new Vector(), new Vector());
        // The ship starts 14 above the wall's top at y 200, and heading 135 moves it down towards
        // the wall.
        s.setPosition(100, 186);
        Phone.set(s, "orientation", Integer.valueOf(135));
        s.setSpeed(4);
        s.update();
        // The ship is set 24 above y 200, and its speed flips to -4, so it heads back the way it
        // came.
        assertEquals(200 - 24, s.getY());
        assertEquals(-4, s.getSpeed());
    }

    @Test
    public void missilesHitForTheirKindsDamageAndEndAtWallsOrTheirRange() {
        battle = loaded(Phone.newGame(0, 0, false));
        Vector walls = new Vector();
        Vector flying = new Vector();
        Ship shooter = ship(walls, flying, new Vector());
        Ship target = ship(walls, new Vector(), flying);
        shooter.update();
        shooter.launchMissile();
        Bullet missile = (Bullet) flying.elementAt(0);
        // The target's own update checks the incoming vector, takes 80 of its 100 hp and removes
        // the missile from the vector it shares with the shooter.
        target.update();
        assertEquals(100 - 80, target.getHp());
        assertTrue(flying.isEmpty());

        shooter.update();
        shooter.launchMissile();
        int updates = 1;
        // update returns 0 while the missile flies; starting the count at 1 includes the final
        // call, so updates is the total number of calls.
        while (missile.update() == 0) {
            updates++;
        }
        assertEquals("a kind 0 missile flies 300", 26, updates);
        assertTrue(flying.isEmpty());

        // With a wall near the top, the missile is put back into the vector and reset at (100,
        // 100), so the wall ends its flight instead of its range.
        walls.addElement(new Box(true, 0, 0, 800, 80));
        flying.addElement(missile);
        missile.reset(2, 100, 100);
        updates = 1;
        while (missile.update() == 0) {
            updates++;
        }
        assertEquals("stopped by the wall above", 3, updates);
        assertTrue(flying.isEmpty());
    }

    @Test
    public void aConquestReportsThePlayersRetreatAndTakesTheRegion() {
        UniGameCanvas map = Phone.newGame(0, 0, false);
        map.getRegion(2).setDefense(0);
        // With no defenders the attack is won, and the report counts the 10 ships set as the
        // retreat.
        battle = attack(map, 15, 10, 1, 2);
        Alert won = (Alert) Phone.waitForTitle("Region Conquered", 10000);
        assertTrue(won.getString(), won.getString().indexOf("A total of 10 Ships") != -1);
        Phone.ended(battle);
        assertEquals(0, map.getRegion(2).getOwner());
        assertEquals(1, Phone.getInt(map, "regionsConquered"));
    }

    @Test
    public void quitToUniEndsTheAttackAsFailed() {
        UniGameCanvas map = Phone.newGame(0, 0, false);
        battle = attack(map, 15, 10, 1, 2);
        Phone.until(battle, "loading", Boolean.FALSE, 10000);
        Phone.command(battle, "Quit to Uni");
        Alert failed = (Alert) Phone.waitForTitle("Attack Failed", 3000);
        // Quitting gives the same retreat count in its report as a won attack does.
        assertTrue(failed.getString().indexOf("A total of 10 Ships") != -1);
        Phone.ended(battle);
        assertEquals(1, Phone.getInt(map, "attacksFailed"));
        assertEquals(1, map.getRegion(2).getOwner());
    }

    @Test
    public void pauseHoldsTheBattleAndQuitToMainMenuLeavesIt() {
        UniGameCanvas map = Phone.newGame(0, 0, false);
        battle = attack(map, 15, 0, 1, 2);
        Phone.until(battle, "loading", Boolean.FALSE, 10000);
        Phone.command(battle, "Pause");
        assertTrue(Phone.start().getPaused());
        Phone.command(battle, "Pause");
        assertFalse(Phone.start().getPaused());
        Phone.command(battle, "Quit to Main Menu");
        assertSame(map.getHost(), Phone.waitFor(GameScreen.class, 3000));
        assertEquals(Boolean.FALSE, Phone.get(battle, "running"));
    }

    @Test
    public void aDefenceIsWonOrLostWhenOneSideHasNoShipsLeft() {
        UniGameCanvas map = Phone.newGame(0, 0, false);
        // A side with defence 0 has no ships, so the other side wins: first the player holds
        // region 0, then loses region 1 to faction 3.
        map.getRegion(7).setDefense(0);
        battle = defend(map, 0, 7);
        Phone.waitForTitle("Region Defended", 10000);
        Phone.ended(battle);
        assertEquals(0, map.getRegion(0).getOwner());

        map.getRegion(6).setDefense(15);
        map.getRegion(1).setDefense(0);
        battle = defend(map, 1, 6);
        Phone.waitForTitle("BATTLE LOST", 10000);
        Phone.ended(battle);
        assertEquals(3, map.getRegion(1).getOwner());
        assertEquals(1, Phone.getInt(map, "regionsLost"));
    }

    @Test
    public void aGeneralCanSwitchShipsSimulateAndTakeAShipWithFire() {
        UniGameCanvas map = Phone.newGame(0, 7, false);
        assertEquals(7, map.getRank());
        battle = attack(map, 15, 0, 1, 2);
        Vector labels = new Vector();
        // The labels of the battle's commands are gathered to look for the two General commands.
        Vector commands = (Vector) Phone.invoke(battle, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            labels.addElement(((Command) commands.elementAt(i)).getLabel());
        }
        assertTrue(labels.toString(), labels.contains("Switch Ship"));
        assertTrue(labels.toString(), labels.contains("SIM/PLAY Battle"));

        Vector[] fleets = (Vector[]) Phone.get(battle, "fleets");
        // Only the player's fleet matters here, so it is passed as both arguments.
        waitForShips(fleets[0], fleets[0]);
        Phone.command(battle, "SIM/PLAY Battle");
        // SIM/PLAY leaves no ship selected, and FIRE then takes the first ship of the player's
        // fleet.
        assertNull(Phone.get(battle, "selectedShip"));
        Phone.press(battle, Canvas.FIRE);
        assertSame(fleets[0].elementAt(0), Phone.get(battle, "selectedShip"));
    }

    @Test
    public void theGeneralsOrderedAttackKeepsItsRetreat() {
        UniGameCanvas map = Phone.newGame(0, 0, false);
        map.getRegion(7).setDefense(25);
        map.getRegion(0).setDefense(30);
        Phone.attackOnNextTurn(map, 0, 7, 25);
        Phone.waitForTitle("Attacking!", 3000);
        battle = (BattleScreen) Phone.waitFor(BattleScreen.class, 5000);
        assertEquals(25, Phone.getInt(battle, "defenderCount"));
        assertEquals(5, Phone.getInt(battle, "retreatCount"));
    }

    /** The player's attack, started the way ActionMenu starts one. */
    private static BattleScreen attack(UniGameCanvas map, int ships, int retreat, int from, int on) {
        BattleScreen b = new BattleScreen(map.getHost(), map, -1);
        b.setPlayerAttack(ships);
        b.setPlayerRetreat(retreat);
        b.setPlayerRegion(map.getRegion(from));
        b.setOpponentRegion(map.getRegion(on));
        b.prepareBattle();
        // Attack type 0 is the player's attack; defend below uses 1 for a computer attack.
        b.setAttackType(0);
        show(map, b);
        return b;
    }

    /** A computer faction's attack on the player's region, set up as ComputerPlayer does. */
    private static BattleScreen defend(UniGameCanvas map, int mine, int theirs) {
        BattleScreen b = new BattleScreen(map.getHost(), map, -1);
        b.setAttackType(1);
        b.setPlayerRegion(map.getRegion(mine));
        b.setOpponentRegion(map.getRegion(theirs));
        b.prepareBattle();
        show(map, b);
        return b;
    }

    /** Shows the battle, then stops the map behind it, which then leaves the screen alone. */
    private static void show(UniGameCanvas map, BattleScreen b) {
        Phone.display().setCurrent(b);
        Phone.waitFor(b, 3000);
        map.stopRunning();
    }

    /** A battle whose loading is done and whose loop is stopped, to build test ships on. */
    private static BattleScreen loaded(UniGameCanvas map) {
        BattleScreen b = new BattleScreen(map.getHost(), map, -1);
        b.setPlayerRegion(map.getRegion(1));
        b.setOpponentRegion(map.getRegion(2));
        b.prepareBattle();
        Phone.stop(map);
        Phone.until(b, "loading", Boolean.FALSE, 10000);
        Phone.set(b, "running", Boolean.FALSE);
        return b;
    }

    /** A still type 0 ship at (400, 400) that only the test moves. */
    private Ship ship(Vector walls, Vector ownMissiles, Vector incoming) {
        Ship s = new Ship(battle, -1999, -1999, 0, 0, walls, new Vector(), new Vector(), ownMissiles, incoming);
        s.setPosition(400, 400);
        s.stall();
        return s;
    }

    /** Waits until both fleets have a ship on the field. */
    private static void waitForShips(Vector a, Vector b) {
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds for both vectors to fill, then fails if either is still empty.
        while ((a.isEmpty() || b.isEmpty()) && System.currentTimeMillis() < end) {
            Phone.sleep(10);
        }
        assertTrue("ships spawned", !a.isEmpty() && !b.isEmpty());
    }

    private static boolean moved(Ship mine, Ship theirs, int[] start) {
        // A ship counts as moved if either coordinate differs from its start, and both ships must
        // have moved.
        return (mine.getX() != start[0] || mine.getY() != start[1])
                && (theirs.getX() != start[2] || theirs.getY() != start[3]);
    }
}
