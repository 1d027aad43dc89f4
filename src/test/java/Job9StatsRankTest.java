/*
 * Runs the real Uni MIDlet through the Phone helpers to check lifetime stats, rank and the ends of
 * a game. Each test seeds the Stats store with 13 counters and starts a map or menu. It then
 * pushes game events or commands, waits for a screen title, and checks the stored records or the
 * stats text. The @After step stops the map and deletes Stats so the next test starts from an
 * empty store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

/** Job 9: lifetime stats, points and rank, promotions and the ends of a game. */
public class Job9StatsRankTest {

    /**
     * Set by each test so that stop() can end the map's game loop afterwards.
     */
    private UniGameCanvas map;

    @After
    public void stop() {
        // Still null if a test fails before newGame returns.
        if (map != null) {
            Phone.stop(map);
        }
        Phone.delete("Stats");
    }

    @Test
    public void aFactionWithNoRegionLosesAndTheMenuShowsTheStats() {
        // All 13 counters start at zero, so the lost counter read back later is exactly "1".
        Phone.write("Stats", new int[13]);
        map = Phone.newGame(1, 7, false);
        // The test relies on regions 2 and 3 being the last ones faction 1 holds.
        map.releaseRegion(map.getRegion(2));
        map.releaseRegion(map.getRegion(3));
        Phone.waitForTitle("FACTION ELIMINATED", 3000);
        Phone.stop(map); // the map's last frame saves the stats
        // Record ids start at 1, so id 13 is the last counter, stored as the decimal text "1".
        assertEquals("one more Uni lost", "1", Phone.record("Stats", 13));
        // Dismissing the elimination alert lets the menu show its stats form.
        Phone.dismiss(Alert.class, 100);
        Form stats = (Form) Phone.waitForTitle("Show Stats", 5000);
        assertTrue(text(stats).indexOf("Uni Lost: 1    x10") != -1);
    }

    @Test
    public void earningTheNextRanksPointsShowsThePromotion() {
        Phone.write("Stats", new int[13]);
        map = Phone.newGame(0, 0, false);
        // this turn's control is settled, so no "General Speaks" roll at the new rank covers the alert
        Phone.set(map, "turnState", Integer.valueOf(0));
        // Each ship built is worth x1 (see the ships test below), so 50 builds give 50 points, the
        // boundary the rank table probes with 49 and 50.
        for (int i = 0; i < 50; i++) {
            map.incShipsBuilt();
        }
        Alert promotion = (Alert) Phone.waitForTitle("PROMOTION!", 3000);
        assertTrue(promotion.getString().startsWith("You are now a Sergeant!"));
        // The level field may change after the alert shows, so this polls instead of asserting
        // once.
        Phone.until(map, "promotionLevel", Integer.valueOf(1), 3000);
    }

    @Test
    public void onlyAlliesLeftIsAJointVictory() {
        Phone.write("Stats", new int[13]);
        map = Phone.newGame(0, 7, false);
        // Friendship comes first so that the alliance attempt between factions 1 and 0 can
        // succeed.
        map.getFaction(1).setFriendship(0);
        map.getFaction(1).tryAlliance(0, true);
        // Hands regions 4 to 9 to the ally, so only the player and its ally remain.
        for (int r = 4; r < 10; r++) {
            map.setRegionFaction(map.getRegion(r), 1);
        }
        Alert won = (Alert) Phone.waitForTitle("UNI CONQUERED!", 3000);
        assertTrue(won.getString().indexOf("with the help of SLIM (BLUE)") != -1);
        Phone.stop(map);
        // The 12th counter counts wins; the Global store stays empty.
        assertEquals("1", Phone.record("Stats", 12));
        assertEquals(0, Phone.records("Global"));
    }

    @Test
    public void theDemoEndsAfterRoundTenOrPastThreeRegionsAndKeepsTheStats() {
        Phone.write("Stats", new int[13]);
        map = Phone.newGame(0, 7, false);
        // Round 11 is past the ten-round limit, so the purchase alert appears.
        Phone.set(map, "round", Integer.valueOf(11));
        Alert rounds = (Alert) Phone.waitForTitle("Please Purchase Uni!", 3000);
        assertTrue(rounds.getString().indexOf("maximum amount of rounds") != -1);
        Phone.stop(map);
        assertEquals(0, Phone.records("Global"));
        assertEquals(0, Phone.records("AI0"));
        // The demo end still leaves all 13 Stats records in place.
        assertEquals(13, Phone.records("Stats"));

        map = Phone.newGame(0, 7, false);
        // Two more regions take the player past three.
        map.setRegionFaction(map.getRegion(8), 0);
        map.setRegionFaction(map.getRegion(9), 0);
        Alert regions = (Alert) Phone.waitForTitle("Please Purchase Uni!", 3000);
        assertTrue(regions.getString().indexOf("maximum amount of regions") != -1);
    }

    @Test
    public void theMenuAndTheMapCountPointsAndRanksAlike() {
        GameScreen menu = Phone.newMenu();
        map = Phone.newGame(0, 0, false);
        Phone.stop(map);
        int[] mixed = new int[13];
        for (int i = 0; i < 13; i++) {
            mixed[i] = i + 1;
        }
        // rounds(n) puts n in counter index 2, which counts one point each (totals 0 to 875).
        // mixed fills counters with 1 to 13, which the weights sum to 515.
        int[][] cases = {rounds(0), rounds(49), rounds(50), rounds(374), mixed, rounds(874), rounds(875)};
        int[] totals = {0, 49, 50, 374, 515, 874, 875};
        for (int i = 0; i < cases.length; i++) {
            Phone.write("Stats", cases[i]);
            String menuText = (String) Phone.invoke(menu, GameScreen.class, "buildStatsText");
            Phone.invoke(map, UniGameCanvas.class, "loadStats");
            map.setPromotionLevel(-1); // a base of 0: the map counts all the points
            Phone.display().setCurrent(map);
            Phone.waitFor(map, 3000);
            Phone.command(map, "Stats");
            String mapText = text((Form) Phone.waitForTitle("Show Stats", 3000));
            assertTrue(menuText, menuText.indexOf("Total Points: " + totals[i] + "\n") != -1);
            // Compares everything from the total line on, which includes the rank text.
            assertEquals(tail(menuText, "Total Points: "), tail(mapText, "Total Points: "));
            assertEquals(menu.getRank(), map.getRank());
        }
    }

    @Test
    public void theStatsCommandKeepsThePointsEarnedSinceTheLastSave() {
        Phone.write("Stats", new int[13]);
        map = Phone.newGame(0, 7, false);
        map.incShipsBuilt();
        Phone.command(map, "Stats");
        Form stats = (Form) Phone.waitForTitle("Show Stats", 3000);
        assertTrue(text(stats).indexOf("Times Ships Built: 1    x1") != -1);
        // Opening Stats does not reset the session's count.
        assertEquals(1, Phone.getInt(map, "shipsBuilt"));
    }

    @Test
    public void theChosenRankIsTheMapsRank() {
        Phone.write("Stats", rounds(900));
        map = Phone.newGame(0, 0, false);
        Phone.stop(map);
        // With the level set directly, getRank follows it even though 900 points would count
        // higher.
        for (int level = 0; level <= 7; level++) {
            map.setPromotionLevel(level);
            assertEquals(level, map.getRank());
        }
    }

    private static int[] rounds(int points) {
        int[] stats = new int[13];
        stats[2] = points;
        return stats;
    }

    private static String tail(String text, String from) {
        // Throws StringIndexOutOfBoundsException if from is absent, because indexOf returns -1.
        return text.substring(text.indexOf(from));
    }

    private static String text(Form form) {
        // The stats form holds its text in a single StringItem at index 0.
        return ((StringItem) form.get(0)).getText();
    }
}
