/*
 * Checks how the map runs turns and rounds, how the player's rank sets control, the map commands,
 * and the computer factions' moves. Most tests use a TIAN game with its loop stopped: they set
 * activeFaction, turn and turnState, then call updateTurn and updateAi through Phone.invoke.
 * turnState 1 means the player has control, and -1 means the General plays the player's faction.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 6: the computer factions' turns on the map, rounds, control by rank and the map commands. */
public class Job6MapTurnsTest {

    @Test
    public void theFactionsTakeTurnsOnTheTicksUntilTheRoundEnds() {
        // Here the loop keeps running, and the test only watches it for up to 60 seconds until
        // round 2.
        UniGameCanvas map = Phone.newGame(0, 0, true);
        boolean[] active = new boolean[4];
        long end = System.currentTimeMillis() + 60000;
        while (map.getRound() < 2 && System.currentTimeMillis() < end) {
            // Every faction seen as active in a sample is marked, and all four must show up before
            // the round ends.
            active[Phone.getInt(map, "activeFaction")] = true;
            if (Phone.current() instanceof NextAlert) {
                Phone.dismiss(NextAlert.class, 100);
            }
            Phone.sleep(20);
        }
        assertEquals(2, map.getRound());
        for (int f = 0; f < 4; f++) {
            assertTrue("faction " + f + " had its turn", active[f]);
        }
        Phone.stop(map);
    }

    @Test
    public void aComputerAttackOnThePlayersRegionOpensTheBattleAfterItsAlert() {
        UniGameCanvas map = Phone.newGame(0, 7, false);
        // The attack set up for the next turn carries 15 ships, which the battle must report as
        // its attacker count after the ATTACK!!! alert.
        Phone.attackOnNextTurn(map, 3, 0, 15);

        Phone.waitForTitle("ATTACK!!!", 3000);
        BattleScreen battle = (BattleScreen) Phone.waitFor(BattleScreen.class, 5000);
        assertEquals(15, Phone.getInt(battle, "attackerCount"));
        // Setting running to false stops the battle loop so it does not outlive the test.
        Phone.set(battle, "running", Boolean.FALSE);
    }

    @Test
    public void theActiveFactionPlaysUnlessThePlayerHasControl() {
        UniGameCanvas map = stopped(7);
        Phone.set(map, "activeFaction", Integer.valueOf(0));
        Phone.set(map, "turnState", Integer.valueOf(1));
        // While turnState is 1, requestAiTurn alone does not move the turn.
        map.requestAiTurn();
        Phone.invoke(map, UniGameCanvas.class, "updateAi");
        assertEquals("the player has control", 1, Phone.getInt(map, "turn"));

        // With turnState -1 the same tick plays the player's faction, and turn goes from 1 to 2.
        Phone.set(map, "turnState", Integer.valueOf(-1));
        Phone.invoke(map, UniGameCanvas.class, "updateAi");
        assertEquals("the General plays the player's faction", 2, Phone.getInt(map, "turn"));

        Phone.set(map, "activeFaction", Integer.valueOf(2));
        map.requestAiTurn();
        Phone.invoke(map, UniGameCanvas.class, "updateAi");
        assertEquals(3, Phone.getInt(map, "turn"));
        // A second updateAi without a new requestAiTurn leaves turn at 3, so each request yields
        // one turn.
        Phone.invoke(map, UniGameCanvas.class, "updateAi");
        assertEquals("one turn per tick", 3, Phone.getInt(map, "turn"));
    }

    @Test
    public void theRankDecidesThePlayersControl() {
        // Rank 3 has control only on turn 1, rank 5 only with three regions, and rank 6 even on
        // turn 2.
        assertEquals("Lieutenant, first turn", 1, control(3, 1, 2));
        assertEquals("Lieutenant, later turn", -1, control(3, 2, 2));
        assertEquals("Major with two regions", -1, control(5, 1, 2));
        assertEquals("Major with three regions", 1, control(5, 1, 3));
        assertEquals("Colonel", 1, control(6, 2, 2));
    }

    @Test
    public void theRoundEndsAfterFourFactionsAndResetsRegionsAndFactions() {
        UniGameCanvas map = stopped(0);
        Region r = map.getRegion(0);
        r.setShips(5);
        r.reinforce();
        map.getFaction(1).setSpying(true);
        Phone.set(map, "turnsInRound", Integer.valueOf(4));
        // turnsInRound at 4 means all four factions have played, so this single tick closes the
        // round.
        Phone.invoke(map, UniGameCanvas.class, "updateTurn");
        assertEquals(2, map.getRound());
        assertEquals(15 + 9, r.getDefense());
        assertEquals(1, r.getShips());
        assertFalse(r.isReady());
        assertFalse(map.getFaction(1).isSpying());
    }

    @Test
    public void theCursorMovesAndWrapsOnlyWhileThePlayerHasControl() {
        UniGameCanvas map = stopped(7);
        Phone.set(map, "activeFaction", Integer.valueOf(1));
        Phone.set(map, "selectedRegion", Integer.valueOf(0));
        // With faction 1 active the player has no control, so DOWN is ignored.
        Phone.press(map, Canvas.DOWN);
        assertEquals("not the player's turn", 0, Phone.getInt(map, "selectedRegion"));

        Phone.set(map, "activeFaction", Integer.valueOf(0));
        Phone.set(map, "turnState", Integer.valueOf(1));
        Phone.press(map, Canvas.DOWN);
        // DOWN from region 0 wraps to 9, UP wraps back to 0 and LEFT steps to 1.
        assertEquals(9, Phone.getInt(map, "selectedRegion"));
        Phone.press(map, Canvas.UP);
        Phone.press(map, Canvas.LEFT);
        assertEquals(1, Phone.getInt(map, "selectedRegion"));
        // the cursor takes W. Causi's place (x 92) on one frame; the camera follows 4 a frame
        Phone.invoke(map, UniGameCanvas.class, "updateTurn");
        Phone.invoke(map, UniGameCanvas.class, "updateTurn");
        assertEquals(160 - 4, Phone.getInt(map, "cameraX"));
    }

    @Test
    public void skipTurnPauseAndStatsActOnThePlayersMap() {
        UniGameCanvas map = stopped(7);
        Phone.set(map, "activeFaction", Integer.valueOf(0));
        Phone.set(map, "turnState", Integer.valueOf(1));
        Phone.display().setCurrent(map);
        Phone.waitFor(map, 3000);
        Phone.command(map, "Skip Turn");
        Phone.waitForTitle("Turn Skipped", 3000);
        assertEquals(2, Phone.getInt(map, "turn"));

        Phone.command(map, "Pause");
        assertTrue(Phone.start().getPaused());
        Phone.command(map, "Pause");
        assertFalse(Phone.start().getPaused());

        Phone.command(map, "Stats");
        Phone.waitForTitle("Show Stats", 3000);
    }

    @Test
    public void mainMenuPickedFromTheHostsCommandListLeadsBackToTheMainMenu() {
        UniGameCanvas map = Phone.newGame(0, 7, true);
        GameScreen menu = (GameScreen) Phone.get(map, "host");
        // the host shows its own list of the commands, then hands the pick to the map
        Phone.display().setCurrent(new List("Menu", List.IMPLICIT));
        Phone.flush();
        Phone.command(map, "Main Menu");
        // Main Menu ends the map and shows the host menu; scheduling on a cancelled
        // java.util.Timer throws IllegalStateException, which shows the tick timer stopped.
        Phone.ended(map);
        Phone.waitFor(menu, 3000);
        try {
            ((Timer) Phone.get(map, "timer")).schedule(new TimerTask() {
                public void run() {
                }
            }, 1000);
            fail("the map's tick timer still runs after the map was left");
        } catch (IllegalStateException cancelled) {
            // stopped with the map
        }
    }

    @Test
    public void aFactionBorderingNoOtherFactionNeitherSpiesNorAttacks() {
        UniGameCanvas map = stopped(0);
        ComputerPlayer tian = map.getFaction(0);
        // TIAN borders only vacant regions now
        map.setRegionFaction(map.getRegion(7), 0);
        map.setRegionFaction(map.getRegion(2), 0);
        map.releaseRegion(map.getRegion(6));
        map.releaseRegion(map.getRegion(3));
        // candidates is filled with regions 0 and 8 so that spyOnRegion and randomAttack have
        // regions to pick from.
        Vector left = (Vector) Phone.get(tian, "candidates");
        left.addElement(map.getRegion(0));
        left.addElement(map.getRegion(8));
        Phone.invoke(tian, ComputerPlayer.class, "spyOnRegion");
        assertEquals(-1, tian.getSpyTarget());
        assertFalse(tian.isSpying());
        Phone.invoke(tian, ComputerPlayer.class, "randomAttack");
        // Four is TIAN's two regions plus the two given above, so randomAttack took nothing.
        assertEquals(4, map.getRegionsOfFaction(0).size());
    }

    @Test
    public void aFactionConquersAVacantRegionOnlyFromABorderingRegionWithShipsToSpare() {
        UniGameCanvas map = stopped(0);
        ComputerPlayer slim = map.getFaction(1);
        map.getRegion(2).setDefense(10);
        map.getRegion(3).setDefense(10);
        Phone.invoke(slim, ComputerPlayer.class, "conquerVacant");
        assertEquals("no region of SLIM has more than 10 ships", -1, map.getRegion(9).getOwner());

        map.getRegion(3).setDefense(15);
        Phone.invoke(slim, ComputerPlayer.class, "conquerVacant");
        assertEquals(1, map.getRegion(9).getOwner());
        assertEquals(10, map.getRegion(2).getDefense());
        // Region 3 at 15 sends the 10 and keeps 5, while region 2 at 10 is left alone.
        assertEquals(15 - 10, map.getRegion(3).getDefense());
    }

    @Test
    public void anAcceptedProposalAlliesBothComputerFactions() {
        UniGameCanvas map = stopped(0);
        ComputerPlayer slim = map.getFaction(1);
        ComputerPlayer izm = map.getFaction(2);
        map.releaseRegion(map.getRegion(1)); // SLIM now borders IZM alone
        slim.setFriendship(0);
        izm.setFriendship(0);
        // After both friendships are set to 0, SLIM's proposal is accepted, and each side records
        // the other as its ally target.
        Phone.invoke(slim, ComputerPlayer.class, "proposeAlliance");
        assertEquals(1, izm.getAllyTarget());
        assertEquals(2, slim.getAllyTarget());
    }

    @Test
    public void aFightBetweenComputerFactionsLeavesAConqueredRegionWithItsCaptor() {
        UniGameCanvas map = stopped(0);
        ComputerPlayer slim = map.getFaction(1);
        ComputerPlayer izm = map.getFaction(2);
        slim.setAggression(10);
        izm.setAggression(1);
        map.getRegion(3).setDefense(100);
        map.getRegion(4).setDefense(0);
        // The resolver acts in its constructor; SLIM's aggression of 10 and defence of 100 against
        // IZM's 1 and 0 make SLIM the captor, and the region keeps defence 0.
        new ConquestResolver(map, map.getRegion(3), map.getRegion(4), slim, izm);
        assertEquals(1, map.getRegion(4).getOwner());
        assertTrue(map.getRegionsOfFaction(1).contains(map.getRegion(4)));
        assertEquals(0, map.getRegion(4).getDefense());
    }

    /** Control as updateTurn decides it at the start of the player's turn. */
    private static int control(int rank, int turn, int regions) {
        UniGameCanvas map = stopped(rank);
        // For three regions the loop runs once and gives region 8 to TIAN; for two it adds none.
        for (int r = 2; r < regions; r++) {
            map.setRegionFaction(map.getRegion(r + 6), 0);
        }
        Phone.set(map, "activeFaction", Integer.valueOf(0));
        Phone.set(map, "turn", Integer.valueOf(turn));
        Phone.invoke(map, UniGameCanvas.class, "updateTurn");
        return Phone.getInt(map, "turnState");
    }

    /** A new TIAN game whose map loop has stopped, so the test alone moves it. */
    private static UniGameCanvas stopped(int rank) {
        UniGameCanvas map = Phone.newGame(0, rank, false);
        Phone.stop(map);
        return map;
    }
}
