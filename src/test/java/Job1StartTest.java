import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 1: Uni starts on the splash, hands over to the main menu and creates its stores. */
public class Job1StartTest {

    @Test
    public void startShowsTheMainMenuAfterTheSplashAndCreatesTheStores() {
        GameScreen menu = Phone.firstMenu();
        // Waits up to 10 seconds for the splash to finish before checking the menu.
        Phone.until(menu, "introRunning", Boolean.FALSE, 10000);
        assertSame(menu, Phone.current());
        assertNotNull(Phone.get(menu, "arrowSprite"));
        // Rows count from 1, and the arrow starts on the first.
        assertEquals(1, Phone.getInt(menu, "cursorRow"));

        // AI skill, sfx, particles, frame delay, ships per team, stars
        String[] defaults = {"1", "0", "1", "24", "3", "1"};
        assertEquals(6, Phone.records("Settings"));
        for (int i = 0; i < 6; i++) {
            // Record IDs start at 1, so setting i is record i + 1.
            assertEquals(defaults[i], Phone.record("Settings", i + 1));
        }
        // A fresh Stats store holds 13 records.
        assertEquals(13, Phone.records("Stats"));
    }
}
