/*
 * Acts as the MIDlet entry point: it shows a splash screen on first start and keeps a paused flag
 * that the lifecycle callbacks update.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Uni extends MIDlet {

  public Display display;
 
  private boolean started = true;
  private boolean paused = false;
  /**
   * Never changed here, so isDemo and getDemo both return true.
   */
  private boolean demo = true;

  private SplashScreen menu;

  public void startApp() {
    if (started) {

      display = Display.getDisplay(this);

      // Only create the first screen on the initial start, not on resume
      menu = new SplashScreen(this, display);
      display.setCurrent(menu);
    }

    // Every start, including a resume, clears the paused flag.
    setPaused(false);
    started = false;
  }

  public void pauseApp() {
    // The flag is set before notifyPaused so readers see the paused state first.
    setPaused(true);
    System.gc();
    this.notifyPaused();
  }

  public boolean isDemo() {
    return demo;
  }

  public void destroyApp(boolean unconditional) {

    setPaused(true);
    System.gc();
    this.notifyDestroyed();
  }

  public void setPaused(boolean pre) {
    paused = pre;
  }

  public boolean getPaused() {
    return paused;
  }

  public boolean getDemo() {
    return demo;
  }

}
