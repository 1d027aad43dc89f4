/*
 * Shows a timed alert with a title and message, then hands the screen to a chosen displayable. The
 * constructor fills in the alert and makes it current straight away. The follow-up screen is
 * passed to Display so that a timeout leads there, and any command switches to that same screen
 * through commandAction.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class NextAlert extends Alert 
    implements CommandListener {

  private Display display;
  private Displayable nextDisplayable;
  private boolean dismissed = false;

  NextAlert(String name,
            String message,
            int milli,
            Display disp,
            Displayable nextDisp)
  {
      super("");

      displayItems(name, message, milli, disp, nextDisp);

    }

    private final void displayItems(String name,
                                    String message,
                                    int milli,
                                    Display disp,
                                    Displayable nextDisp) 
    {
        this.display = disp;
        this.nextDisplayable = nextDisp;

        setTitle(name);
        setString(message);
        setTimeout(milli);
        // Registering itself replaces the alert's default dismiss handling, so commandAction has
        // to make the switch to the next screen.
        setCommandListener(this);

        // Go to the alert
        disp.setCurrent(this, nextDisp);

    }

    public final void commandAction(Command cmd, Displayable disp)
    {
        display.setCurrent(nextDisplayable);
   
    }

}
