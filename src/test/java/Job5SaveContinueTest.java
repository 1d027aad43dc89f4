/*
 * Saves a changed map, loads it through Continue, then compares the loaded map with the saved one.
 * The setup changes a region's owner, defence and ships, reinforces a region, sets an alliance
 * target and puts the turn counters mid-round, so any value the save drops shows up as a mismatch.
 */
import static org.junit.Assert.assertEquals;

import java.util.Timer;

import org.junit.Test;

/** Job 5: Save Game on the map, then Continue from the main menu. */
public class Job5SaveContinueTest {

    @Test
    public void continueRestoresWhatSaveGameWrote() {
        UniGameCanvas map = Phone.newGame(2, 3, false);
        map.setRegionFaction(map.getRegion(8), 2);
        map.getRegion(8).setDefense(33);
        map.getRegion(8).setShips(7);
        map.getRegion(4).reinforce();
        map.setRegionFaction(map.getRegion(7), 1);
        map.setTargetFaction(1);
        map.getFaction(1).tryAlliance(-1, true);
        Phone.set(map, "round", Integer.valueOf(4));
        Phone.set(map, "turn", Integer.valueOf(2));
        Phone.set(map, "activeFaction", Integer.valueOf(1));
        Phone.set(map, "turnsInRound", Integer.valueOf(1));

        Phone.command(map, "Save Game");
        // Waiting for loading to turn true first makes sure the save has begun; otherwise the
        // false check could pass before it starts.
        Phone.until(map, "loading", Boolean.TRUE, 3000);
        Phone.until(map, "loading", Boolean.FALSE, 10000);
        Phone.command(map, "Main Menu");
        Phone.stop(map);

        GameScreen menu = Phone.newMenu();
        Phone.command(menu, "Continue");
        UniGameCanvas loaded = (UniGameCanvas) Phone.waitFor(UniGameCanvas.class, 3000);
        ((Timer) Phone.get(loaded, "timer")).cancel();
        Phone.until(loaded, "loading", Boolean.FALSE, 10000);

        assertEquals(4, loaded.getRound());
        assertEquals(2, Phone.getInt(loaded, "turn"));
        assertEquals(1, Phone.getInt(loaded, "activeFaction"));
        assertEquals(2, loaded.getPlayerFaction());
        assertEquals("Show Info counts the player's faction", 2, Phone.getInt(loaded, "selectedFaction"));
        assertEquals(3, Phone.getInt(loaded, "promotionLevel"));
        assertEquals(map.getRank(), loaded.getRank());
        assertEquals(1, loaded.getTargetFaction());
        // All ten regions are compared by owner, defence, ships and ready flag, with the region
        // name as the failure message.
        for (int r = 0; r < 10; r++) {
            Region saved = map.getRegion(r);
            Region back = loaded.getRegion(r);
            assertEquals(saved.getName(), saved.getOwner(), back.getOwner());
            assertEquals(saved.getName(), saved.getDefense(), back.getDefense());
            assertEquals(saved.getName(), saved.getShips(), back.getShips());
            assertEquals(saved.getName(), saved.isReady(), back.isReady());
        }
        Phone.command(loaded, "Main Menu");
        Phone.stop(loaded);
    }
}
