/*
 * Builds a read-only text summary of one region and the player's conquered regions, shows it at
 * once, and returns to the previous screen when Back is pressed. The constructor sums ship counts
 * over the conquered regions, builds one string and appends it to the form. It then registers the
 * Back command and itself as listener before making the form current. commandAction reacts only to
 * that command.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class RegionInfoForm extends Form 
    implements CommandListener {

    private Display display;
    /**
     * Shared by every instance; commandAction compares the incoming command against this object by
     * identity.
     */
    private static Command backCommand
        = new Command
          ("Back", Command.OK, 0);
    private Displayable previous;

    RegionInfoForm(Display disp,
              Displayable previous,
              Region region,
              Vector conqueredRegions,
              String domSide,
              int owner)
    {
        super("Show Info", null);

        this.display = disp;
        this.previous = previous; 

        int i;
        String defending;
        String deploying;
        int allReg = 0;

        // Sums getDefense over every conquered region, so regions holding 3 and 5 ships give 8; an
        // empty vector gives 0.
        for (i = 0; i < conqueredRegions.size(); ++i)
            allReg += ((Region) conqueredRegions.elementAt(i)).getDefense();
            
        // Rallying stays NO for every region, while building turns YES when the region reports
        // ready.
        defending = "NO";
        deploying = "NO";

        if (region.isReady())
            deploying = "YES";

        // Owner 0 to 3 picks an alliance name, any negative owner gives None, and values above 3
        // give an empty string.
        append((new StringBuffer().append(domSide)
                                  .append("\n----------------")
                                  .append("\nRegion: ")
                                  .append(region.getName())
                                  .append("\nShips in Region: ")
                                  .append(region.getDefense())
                                  .append("\nBuilding Ships: ")
                                  .append(deploying)
                                  .append("\nRallying Ships: ")
                                  .append(defending)
                                  .append("\n----------------")
                                  .append("\nTotal Ships in Regions: ")
                                  .append(allReg)
                                  .append("\nTotal Captured Regions: ")
                                  .append(conqueredRegions.size())
                                  .append("\n----------------")
                                  .append("\nAlliance: ")
                                  .append(
                                          owner == 0 ? 
                                          "TIAN (RED)" : 
                                          owner == 1 ?
                                          "SLIM (BLUE)" :
                                          owner == 2 ?
                                          "IZM (GREEN)" :
                                          owner == 3 ?
                                          "EUW (YELLOW)" :
                                          owner < 0 ?
                                          "None" : "")
                                  .toString()));

        addCommand(backCommand);
        setCommandListener(this);
        disp.setCurrent(this);
    }

    public final void commandAction(Command cmd, Displayable disp)
    {
        
        if (cmd == backCommand)
            display.setCurrent(previous);

    }

}
