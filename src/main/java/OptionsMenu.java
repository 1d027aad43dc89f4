/*
 * Presents a settings menu as an implicit list, where selecting an entry builds a sub-list for
 * that setting and shows it. The single commandAction handler decides which list fired by checking
 * which displayable is current. Chosen indices are kept in int fields until the user picks Back on
 * the main menu. Only then are they pushed into the GameScreen through its setters and written as
 * six records into a freshly recreated "Settings" record store. After that, the GameScreen becomes
 * both the current display and this list's command listener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Class: OptionsMenu.java
 * 
 * Description: OptionsMenu class, which handles changing options settings
 * for the game, such as difficulty, game speed, etc..
 * 
 */
final class OptionsMenu
    extends List implements CommandListener {



    
    /* BEGIN CONSTRUCTOR */

  /**
   * Constructor
   */
  OptionsMenu(Display disp, GameScreen m) {
    // IMPLICIT makes a selection fire the list's select command to the listener, so no explicit
    // Command objects are added.
    super("Options", List.IMPLICIT);
    display = disp;
    settings = m;
    
    // The append order fixes indices 0 to 7, which commandAction matches by number, so reordering
    // items means changing those checks too.
    append("Difficulty", null);
    append("Sound", null);
    append("Particles", null);
    append("Game Speed", null);
    append("Ships per Team", null);
    append("Star Background", null);
    append("Reset Stats", null);
    append("Back", null);
    
    setCommandListener(this);
    display.setCurrent(this);
  }

  /* END CONSTRUCTOR */

  /* BEGIN COMMANDACTION() */

  /**
   * Handles user input from this menu
   * 
   * @param c
   *            the command
   * @param d
   *            the Displayable object
   */
  public final void commandAction(Command c, Displayable d) {

    // Dispatch uses whichever displayable is current; the c and d arguments are not consulted.
    if (display.getCurrent() == this) {
      if (getSelectedIndex() == 0) {
        // Each sub-list is rebuilt on every visit, so its highlighted item starts at the top
        // rather than at the stored choice.
        difficultyList = new List("Difficulty",
                                  List.IMPLICIT);
        difficultyList.append("Easy", null);
        difficultyList.append("Normal", null);
        difficultyList.append("Hard", null);
        difficultyList.append("Back", null);
        display.setCurrent(difficultyList);
        difficultyList.setCommandListener(this);
      } else if (getSelectedIndex() == 1) {
        soundList = new List("Sound", List.IMPLICIT);
        soundList.append("Off", null);
        soundList.append("On", null);
        soundList.append("Back", null);
        display.setCurrent(soundList);
        soundList.setCommandListener(this);
      } else if (getSelectedIndex() == 2) {
        particlesList = new List("Particles", 
                                 List.IMPLICIT);
        particlesList.append("Off", null);
        particlesList.append("On", null);
        particlesList.append("Back", null);
        display.setCurrent(particlesList);
        particlesList.setCommandListener(this);
      } else if (getSelectedIndex() == 3) {
        gameSpeedList = new List("Game Speed",
                                 List.IMPLICIT);
        gameSpeedList.append("8 - Fastest",
                             null);
        gameSpeedList.append("12 - Default",
                             null);
        // The stored value is the item index, not the label: picking "24" stores 2, and "8 -
        // Fastest" stores 0.
        gameSpeedList.append("24", null);
        gameSpeedList.append("32", null);
        gameSpeedList.append("48 - Slowest",
                             null);
        gameSpeedList.append("Back", null);
        display.setCurrent(gameSpeedList);
        gameSpeedList.setCommandListener(this);
      } else if (getSelectedIndex() == 4) {
        shipsList = new List("Ships Per Team", 
                             List.IMPLICIT);
        // Here too the index is stored, so "2" is saved as 0 and "3 - Default" as 1.
        shipsList.append("2", null);
        shipsList.append("3 - Default", null);
        shipsList.append("4", null);
        shipsList.append("5", null);
        shipsList.append("Back", null);
        display.setCurrent(shipsList);
        shipsList.setCommandListener(this);
      } else if (getSelectedIndex() == 5) {
        starsList = new List("Background Stars",
                             List.IMPLICIT);
        starsList.append("Off", null);
        starsList.append("On", null);
        starsList.append("Back", null);
        display.setCurrent(starsList);
        starsList.setCommandListener(this);
      } else if (getSelectedIndex() == 6) {
        resetStatsList = new List("Reset Stats",
                                  List.IMPLICIT);
        // This list has no Back item; picking "No" (index 0) just returns to the main menu.
        resetStatsList.append("No", null);
        resetStatsList.append("Yes", null);
        display.setCurrent(resetStatsList);
        resetStatsList.setCommandListener(this);
      } else if (getSelectedIndex() == 7) {
        // Back is the only path that saves, and handing the listener to the GameScreen means later
        // selections on this list go there instead.
        saveSettings();
        setCommandListener(settings);
        display.setCurrent(settings);
      }
    } else if (display.getCurrent() == difficultyList) {
      // Index 3 is Back here, so the field keeps its old value; every branch then returns to the
      // main menu.
      if (difficultyList.getSelectedIndex() != 3) {
        //Back was not chosen
        difficulty = 
            difficultyList.getSelectedIndex();
      }

      display.setCurrent(this);
    } else if (display.getCurrent() == particlesList) {
      if (particlesList.getSelectedIndex() != 2) {
        //Back was not chosen
        particles = 
            particlesList.getSelectedIndex();
      }

      display.setCurrent(this);
    } else if (display.getCurrent() == soundList) {
      if (soundList.getSelectedIndex() != 2) {
        //Back was not chosen
        sound = 
            soundList.getSelectedIndex();
      }

      display.setCurrent(this);
    } else if (display.getCurrent() == gameSpeedList) {
      // Back sits at index 5 in this list, after the five speed entries.
      if (gameSpeedList.getSelectedIndex() != 5) {
        //Back was not chosen
        gameSpeed =
            gameSpeedList.getSelectedIndex();
      }

      display.setCurrent(this);
    } else if (display.getCurrent() == shipsList) {
      // Back sits at index 4 in this list, after the four ship counts.
      if (shipsList.getSelectedIndex() != 4) {
        //Back was not chosen
        shipsPerTeam =
            shipsList.getSelectedIndex();
      }

      display.setCurrent(this);
    } else if (display.getCurrent() == starsList) {
      if (starsList.getSelectedIndex() != 2) {
        //Back was not chosen
        stars =
            starsList.getSelectedIndex();
      }

      display.setCurrent(this);
    } else if (display.getCurrent() == resetStatsList) {
      // Only "Yes" at index 1 deletes stats; anything else leaves them alone.
      if (resetStatsList.getSelectedIndex() == 1) {
        //Yes was chosen
        GameScreen.deleteStats();
      }

      display.setCurrent(this);
    }
  }

  /* END COMMANDACTION() */

  /* BEGIN SAVESETTINGS() */

  /**
   * Saves settings to record store.
   */
  private void saveSettings() {

    try {

      // Dropping the sub-list references lets them be collected, and commandAction rebuilds them
      // on the next visit.
      difficultyList = null;
      soundList = null;
      particlesList = null;
      gameSpeedList = null;
      resetStatsList = null;
      shipsList = null;
      starsList = null;

      // A setting never chosen since this menu was built is still -1 and is passed as -1.
      settings.setSpeedLevel(gameSpeed);
      settings.setSfxVolume(sound);
      settings.setParticles(particles);
      settings.setAiSkill(difficulty);
      settings.setShipsPerTeam(shipsPerTeam);
      settings.setStarBackground(stars);

      // Clear record store first
      RecordStore.deleteRecordStore("Settings");

      // Recreating the store means record IDs start at 1 in loop order: 1 difficulty, 2 sound, 3
      // particles, 4 speed, 5 ships, 6 stars.
      recordStore = RecordStore.openRecordStore("Settings",
                                                true);

      byte[] b = null;
      // Values are read back through the GameScreen getters, so what is stored is what GameScreen
      // holds after the setters ran.
      for (int i = 1; i <= 6; i++) {
        switch (i) {
          case 1:
            b = String.valueOf(settings.getAiSkill())
                .getBytes();
            break;
          case 2:
            b = String.valueOf(settings.getSfxVolume())
                .getBytes();
            break;
          case 3:
            b = String.valueOf(settings.getParticles())
                .getBytes();
            break;
          case 4:
            b = String.valueOf(settings
                               .getSpeedSetting()).getBytes();
            break;
          case 5:
            b = String.valueOf(settings.getShipsPerTeam()).
                getBytes();
            break;
          case 6:
            b = String.valueOf(settings.getStarBackground())
                .getBytes();
            break;
        }

        // Each record is the decimal text of the value in the default encoding; a skill of 2
        // becomes the single byte for '2'.
        recordStore.addRecord(b, 0, b.length);
      }

      recordStore.closeRecordStore();
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
      // A failed write still closes the store, so the next save can delete it.
      try {
        // Null check covers a failure that happens before any store was ever opened.
        if (recordStore != null) {
          recordStore.closeRecordStore();
        }
      } catch (RecordStoreException ex2) {
      }
    }

  }

  /* END SAVESETTINGS() */


    
    /* BEGIN VARIABLES */

  private Display display;
  /**
   * The GameScreen both receives the settings and, after Back, becomes the current screen and this
   * list's listener.
   */
  private GameScreen settings;

  /**
   * Sub-lists are compared by reference in commandAction and are null after a save until
   * revisited.
   */
  private List difficultyList;
  private List soundList;
  private List particlesList;
  private List gameSpeedList;
  private List resetStatsList;
  private List shipsList;
  private List starsList;

  /**
   * -1 means not chosen in this menu instance; otherwise each holds the index picked in its
   * sub-list.
   */
  private int difficulty = -1;
  private int sound = -1;
  private int particles = -1;
  private int gameSpeed = -1;
  private int shipsPerTeam = -1;
  private int stars = -1;

  /**
   * Kept as a field so the catch block in saveSettings can close it.
   */
  private RecordStore recordStore;

  /* END VARIABLES */

}
