/*
 * Opens the ActionMenu on chosen regions during the player's turn and checks each action's alert
 * and its effect on regions, turn and alliances. Each test keeps its map in a field so the @After
 * can stop the map's loop. The open helper forces the player's turn with control, selects the
 * region and presses FIRE, so each action starts from the same state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

/** Job 7: the player's actions on a selected region through the ActionMenu. */
public class Job7RegionActionsTest {

    private UniGameCanvas map;

    @After
    public void stop() {
        if (map != null) {
            Phone.stop(map);
        }
    }

    @Test
    public void buildInfoCaptureAndSpyFromTheActionMenu() {
        map = Phone.newGame(0, 7, false);
        open(0);
        Phone.choose("Build Ships");
        // Building marks region 0 ready and uses up the turn, moving turn from 2 to 3.
        assertEquals("Building Ships", Phone.dismiss(NextAlert.class, 3000));
        assertTrue(map.getRegion(0).isReady());
        assertEquals(3, Phone.getInt(map, "turn"));

        open(0);
        Phone.choose("Show Info");
        Form info = (Form) Phone.waitFor(RegionInfoForm.class, 3000);
        assertTrue(text(info).indexOf("Total Captured Regions: 2") != -1);
        Phone.command("Back");
        Phone.waitFor(ActionMenu.class, 3000);
        Phone.choose("Back");

        // Twelve ships on region 0 put it in the capture source list, which shows it by name and
        // ship count.
        map.getRegion(0).setShips(12);
        open(8);
        Phone.choose("Capture Region");
        Phone.waitForTitle("Conquer Region: ", 3000);
        Phone.choose("E. Causi - Ships: 12");
        assertEquals("Conquered Region", Phone.dismiss(NextAlert.class, 3000));
        assertEquals(0, map.getRegion(8).getOwner());
        // The captured region gets defence 10 and region 0 drops from 15 to 5, so a capture moves
        // 10 of defence.
        assertEquals(10, map.getRegion(8).getDefense());
        assertEquals(15 - 10, map.getRegion(0).getDefense());

        open(2);
        Phone.choose("Spy");
        assertEquals("Spying on Enemy", Phone.dismiss(NextAlert.class, 3000));
        assertSame(map.getRegion(2), map.getPendingRegion());
        // the result shows at the player's first turn of the next round
        Phone.set(map, "turn", Integer.valueOf(1));
        Form result = (Form) Phone.waitFor(RegionInfoForm.class, 3000);
        assertTrue(text(result).indexOf("Region: N. Zulax") != -1);
        // Once the spy result is shown, the pending order is cleared.
        assertFalse(map.isOrderPending());
    }

    @Test
    public void eachRefusalShowsItsAlert() {
        map = Phone.newGame(0, 7, false);
        // Reinforcing makes region 0 ready, and a ready region is refused both Build and Rally.
        map.getRegion(0).reinforce();
        open(0);
        Phone.choose("Build Ships");
        assertEquals("Build Failed", Phone.dismiss(NextAlert.class, 3000));
        Phone.choose("Rally Ships");
        assertEquals("Rally Failed", Phone.dismiss(NextAlert.class, 3000));

        open(8);
        Phone.choose("Capture Region");
        assertEquals("Conquer Failed", Phone.dismiss(NextAlert.class, 3000));

        // Emptying region 1 leaves nothing to attack region 2 from.
        map.getRegion(1).setShips(0);
        open(2);
        Phone.choose("Attack");
        assertEquals("Attack Failed", Phone.dismiss(NextAlert.class, 3000));
        Phone.choose("Spy");
        Phone.dismiss(NextAlert.class, 3000);
        // The first spy is accepted; a second one while that order is pending is refused.
        open(2);
        Phone.choose("Spy");
        assertEquals("Spy on Enemy Failed", Phone.dismiss(NextAlert.class, 3000));

        // With faction 3 already the player's target, an alliance with region 2's owner is
        // refused.
        map.setTargetFaction(3);
        open(2);
        Phone.choose("Create Alliance");
        assertEquals("Alliance Failed", Phone.dismiss(NextAlert.class, 3000));
    }

    @Test
    public void rallyTakesShipsFromTheListedRegion() {
        map = Phone.newGame(0, 7, false);
        map.setRegionFaction(map.getRegion(7), 0);
        map.getRegion(1).setShips(5);
        map.getRegion(7).setShips(12);
        open(0);
        Phone.choose("Rally Ships");
        Phone.waitForTitle("Rally from region: ", 3000);
        Phone.choose("N. Mirken");
        assertEquals("Rallying Ships", Phone.dismiss(NextAlert.class, 3000));
        // N. Mirken is region 7 here: 10 of its ships go to region 0, its defence drops from 15 to
        // 5, and region 1 keeps 15.
        assertEquals(15 - 10, map.getRegion(7).getDefense());
        assertEquals(15, map.getRegion(1).getDefense());
        assertEquals(10, map.getRegion(0).getShips());
    }

    @Test
    public void alliancesAreSetOnTheMapAndOnTheFaction() {
        map = Phone.newGame(0, 7, false);
        ComputerPlayer slim = map.getFaction(1);
        slim.setFriendship(0);
        open(2);
        Phone.choose("Create Alliance");
        assertEquals("Create Alliance", Phone.dismiss(NextAlert.class, 3000));
        assertEquals(1, map.getTargetFaction());
        assertEquals(0, slim.getAllyTarget());

        open(2);
        // Once allied, the second menu entry reads Disband Alliance instead of Create Alliance.
        assertEquals("Disband Alliance", ((ActionMenu) Phone.current()).getString(1));
        Phone.choose("Disband Alliance");
        assertEquals("Disband Alliance", Phone.dismiss(NextAlert.class, 3000));
        assertEquals(-1, map.getTargetFaction());
        assertEquals(-1, slim.getAllyTarget());

        ComputerPlayer euw = map.getFaction(3);
        euw.setFriendship(0);
        // The computer faction's offer opens as its own screen, and YES makes EUW and the player
        // allies on both sides.
        new AllianceOffer(3, 2, Phone.display(), map);
        Phone.waitForTitle("Alliance Proposal", 3000);
        Phone.command("YES");
        assertEquals("Alliance Accepted", Phone.dismiss(NextAlert.class, 3000));
        assertEquals(3, map.getTargetFaction());
        assertEquals(0, euw.getAllyTarget());
    }

    @Test
    public void attackGoesFromSourceShipsAndRetreatToTheBattle() {
        map = Phone.newGame(0, 7, false);
        map.getRegion(1).setShips(20);
        map.getRegion(1).setDefense(26);
        open(2);
        Phone.choose("Attack");
        Phone.waitForTitle("Attack using Region: ", 3000);
        Phone.choose("W. Causi - Ships: 20");
        Phone.waitForTitle("Attack Using __ Ships:", 3000);
        Phone.choose("15");
        Phone.waitForTitle("Set Retreat Limit:", 3000);
        Phone.choose("10");
        BattleScreen battle = (BattleScreen) Phone.waitFor(BattleScreen.class, 3000);
        // The ship and retreat counts picked in the lists reach the battle unchanged.
        assertEquals(15, Phone.getInt(battle, "attackerCount"));
        assertEquals(10, Phone.getInt(battle, "retreatCount"));
        assertEquals(15, Phone.getInt(battle, "defenderCount"));
        assertSame(map.getRegion(1), Phone.get(battle, "sourceRegion"));
        assertSame(map.getRegion(2), Phone.get(battle, "targetRegion"));
        // Stopping the battle loop keeps it from running on after the test.
        Phone.set(battle, "running", Boolean.FALSE);
    }

    /** Puts the cursor on a region on the player's own turn and presses FIRE. */
    private void open(int region) {
        Phone.set(map, "activeFaction", Integer.valueOf(0));
        // Turn 2 with turnState 1 makes it the player's own turn with control, so FIRE opens the
        // menu instead of being ignored.
        Phone.set(map, "turn", Integer.valueOf(2));
        Phone.set(map, "turnState", Integer.valueOf(1));
        map.setSelectedRegion(region);
        Phone.display().setCurrent(map);
        Phone.waitFor(map, 3000);
        Phone.press(map, Canvas.FIRE);
        Phone.waitFor(ActionMenu.class, 3000);
    }

    private static String text(Form form) {
        // The form's first item holds the region summary that the tests search.
        return ((StringItem) form.get(0)).getText();
    }
}
