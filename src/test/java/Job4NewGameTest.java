/*
 * Runs New Game through its help pages, the rank list and the faction list, and checks both the
 * saved map and the overwrite question. The ranks offered follow the lifetime points in the Stats
 * store, so the @After removes Stats to keep one test's ranks out of the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/** Job 4: New Game, its overwrite question, the rank and faction lists and the new map. */
public class Job4NewGameTest {

    @After
    public void clearStats() {
        Phone.delete("Stats");
    }

    @Test
    public void aNewGameGoesThroughHelpRankAndFactionToASavedMap() {
        // Without a Global store there is no saved game, so New Game goes straight to its help
        // instead of asking to overwrite.
        Phone.delete("Global");
        Phone.write("Stats", new int[13]);
        Phone.newMenu();
        Phone.command("New Game");
        Phone.waitForTitle("New Game Help", 3000);
        Phone.command("Next");
        Phone.waitForTitle("Ranking System", 3000);
        Phone.command("Next");
        List ranks = (List) Phone.waitFor(RankSelector.class, 3000);
        // Thirteen zero stats give no points, so Airman is the only rank.
        assertEquals(1, ranks.size());
        Phone.choose("Airman");
        Phone.waitForTitle("Choose your faction", 3000);
        Phone.choose("SLIM (BLUE)");

        UniGameCanvas map = (UniGameCanvas) Phone.waitFor(UniGameCanvas.class, 3000);
        Phone.until(map, "loading", Boolean.FALSE, 10000);
        assertEquals(1, map.getPlayerFaction());
        assertEquals(0, map.getRank());
        assertEquals(5, Phone.records("Global"));
        assertEquals(5 + 2 * 5, Phone.records("Player"));
        for (int i = 0; i < 4; i++) {
            assertEquals("AI" + i, 10 + 2 * 5, Phone.records("AI" + i));
        }
        Phone.command(map, "Main Menu");
        Phone.stop(map);
    }

    @Test
    public void aSavedGameIsOverwrittenOnlyOnYesAndTheRanksFollowTheLifetimePoints() {
        Phone.write("Global", new int[] {0, 0, 1, 1, 0});
        int[] stats = new int[13];
        stats[2] = 300; // total rounds, one point each: Lieutenant
        Phone.write("Stats", stats);
        GameScreen menu = Phone.newMenu();
        Phone.command("New Game");
        Phone.waitForTitle("Overwrite Game?", 3000);
        // NO returns to the same menu and keeps the saved game; YES goes on to the rank list.
        Phone.command("NO");
        assertSame(menu, Phone.waitFor(menu, 3000));

        Phone.command("New Game");
        Phone.waitForTitle("Overwrite Game?", 3000);
        Phone.command("YES");
        List ranks = (List) Phone.waitFor(RankSelector.class, 3000);
        // With 300 points four ranks are listed, and index 3 is Lieutenant.
        assertEquals(4, ranks.size());
        assertEquals("Lieutenant", ranks.getString(3));
    }
}
