/*
 * Shows a yes/no form telling the player that another faction, named with the number of regions it
 * holds, proposes an alliance. The constructor builds the text, adds both commands, listens to
 * them itself and makes the form current. On YES, the proposer becomes the target faction, which
 * then tries an alliance with the player faction; either answer moves on through a NextAlert.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class AllianceOffer extends Form implements CommandListener {

    private Display display;
    /**
     * Both commands are static and shared by every instance; commandAction tells them apart by
     * reference.
     */
    private static Command yesCommand = new Command("YES", Command.OK, 0);
    private static Command noCommand = new Command("NO", Command.OK, 1);
    private UniGameCanvas game;
    private int proposerId;
    private String proposerName;

    AllianceOffer(int proposer, int regionCount, Display d,
            final UniGameCanvas c) {

        super("Alliance Proposal", null);

        display = d;
        game = c;

        proposerId = proposer;

        proposerName = UniGameCanvas.factionNameOf(proposer);

        append(proposerName + " has proposed an Alliance treaty with you.\n\n" +
                "They have control of a total of " + regionCount +
                " regions." + "\n\nWould you like to accept this proposal?");

        this.addCommand(yesCommand);
        this.addCommand(noCommand);

        this.setCommandListener(this);

        display.setCurrent(this);

    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == yesCommand) {

            // This must come first, since the next line reads the target back to find the faction.
            game.setTargetFaction(proposerId);
            game.getFaction(game.getTargetFaction()).tryAlliance(
                    game.getPlayerFaction(), true);

            // Notify the user of this alliance.
            new NextAlert("Alliance Accepted",
                    "You have accepted the alliance proposal made by " +
                    proposerName, 3000, display, game);

        } else if (cmd == noCommand) {

            new NextAlert("Alliance Rejected",
                    "You have rejected the alliance proposal.", 2000,
                    display, game);

        }
    }
}
