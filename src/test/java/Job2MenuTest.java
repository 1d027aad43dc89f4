/*
 * Drives the main menu with key presses and commands, then checks the arrow row and the Help
 * pages. The arrow starts on row 1, so two DOWN presses reach row 3, where FIRE opens Help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 2: the main menu's arrow, FIRE and the Help pages. */
public class Job2MenuTest {

    @Test
    public void fireOnTheThirdRowWalksTheHelpPagesBackToTheMenu() {
        GameScreen menu = Phone.newMenu();
        Phone.press(menu, Canvas.DOWN);
        Phone.press(menu, Canvas.DOWN);
        assertEquals(3, Phone.getInt(menu, "cursorRow"));
        Phone.press(menu, Canvas.FIRE);

        Phone.waitForTitle("Help", 3000);
        String[] pages = {"Current Stats", "About", "Ranking System"};
        for (int i = 0; i < pages.length; i++) {
            Phone.command("Next");
            Phone.waitForTitle(pages[i], 3000);
        }
        // The fourth Next, after the last Help page, returns to the same menu instance.
        Phone.command("Next");
        assertSame(menu, Phone.waitFor(menu, 3000));
    }

    @Test
    public void helpPickedFromTheHostsCommandListOpensTheHelpPages() {
        GameScreen menu = Phone.newMenu();
        // the host shows its own list of the commands, then hands the pick to the menu
        Phone.display().setCurrent(new List("Menu", List.IMPLICIT));
        Phone.flush();
        Phone.command(menu, "Help");
        Phone.waitForTitle("Help", 3000);
    }

    @Test
    public void theArrowStaysOnTheFiveRows() {
        GameScreen menu = Phone.newMenu();
        Phone.press(menu, Canvas.UP);
        assertEquals(1, Phone.getInt(menu, "cursorRow"));
        // Seven DOWN presses from row 1 would pass row 8, but the arrow stops at row 5; LEFT then
        // moves it up like UP.
        for (int i = 0; i < 7; i++) {
            Phone.press(menu, Canvas.DOWN);
        }
        assertEquals(5, Phone.getInt(menu, "cursorRow"));
        Phone.press(menu, Canvas.LEFT);
        assertEquals(4, Phone.getInt(menu, "cursorRow"));
    }
}
