import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone the tests play on: MicroEmulator's Headless host started once per test JVM with the
 * real Uni MIDlet, and the player's hands (keys, soft-key commands, list rows) on what it shows.
 */
final class Phone {

    /**
     * Static, so the one emulator and MIDlet are shared by every test in the JVM.
     */
    private static Uni uni;
    private static GameScreen firstMenu;

    private Phone() {
    }

    /** Starts Uni the way the phone does, once, and returns the running MIDlet. */
    static synchronized Uni start() {
        if (uni == null) {
            // Record stores are kept in memory, so they last only as long as the JVM and tests
            // clean up their own.
            Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader", "Uni"});
            uni = (Uni) MIDletBridge.getCurrentMIDlet();
            // The splash has up to 20 seconds to hand over to the main menu.
            firstMenu = (GameScreen) waitFor(GameScreen.class, 20000);
        }
        return uni;
    }

    static Display display() {
        return Display.getDisplay(start());
    }

    /** The main menu the splash handed over to, once its loading has finished. */
    static GameScreen firstMenu() {
        start();
        return firstMenu;
    }

    /** A fresh main menu, built the way SplashScreen builds one, shown once it has loaded. */
    static GameScreen newMenu() {
        Uni midlet = start();
        // A running alert timeout would dismiss whatever the new menu shows, so it is waited out
        // first.
        settle();
        GameScreen menu = new GameScreen(midlet, display());
        until(menu, "introRunning", Boolean.FALSE, 10000);
        display().setCurrent(menu);
        waitFor(menu, 5000);
        return menu;
    }

    /**
     * A new game set up the way RankSelector sets one up, shown once its map has loaded. Without
     * ticks the timer is stopped, so that only the test moves the computer factions.
     */
    static UniGameCanvas newGame(int faction, int rank, boolean ticks) {
        GameScreen menu = newMenu();
        set(menu, "running", Boolean.FALSE);
        UniGameCanvas map = new UniGameCanvas(start(), menu.getLoader(), menu, -1);
        map.setFaction(faction);
        map.setPromotionLevel(rank);
        if (!ticks) {
            ((java.util.Timer) get(map, "timer")).cancel();
        }
        display().setCurrent(map);
        until(map, "loading", Boolean.FALSE, 10000);
        return map;
    }

    /**
     * Stops a map and waits for its loop to end; a map that is still on the screen then hands it
     * to its host, so later screens are set only after that.
     */
    static void stop(UniGameCanvas map) {
        map.stopRunning();
        ended(map);
    }

    /** Waits for the loop of a map or battle that has stopped to finish its last frame. */
    static void ended(Object screen) {
        try {
            ((Thread) get(screen, "gameThread")).join(5000);
        } catch (InterruptedException e) {
            // The interrupt is restored so that the caller can still see it.
            Thread.currentThread().interrupt();
        }
        flush();
    }

    /**
     * Waits until the screen changes asked for so far have been made: Display.setCurrent only
     * queues them, and callSerially runs after them.
     */
    static void flush() {
        final boolean[] done = {false};
        // Runs after the screen changes already queued, so done marks that they have been made.
        display().callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        // Gives up quietly after 3 seconds; the caller's own checks then fail.
        long end = System.currentTimeMillis() + 3000;
        synchronized (done) {
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Plays a faction's turn in an early round with nothing left to build or conquer, so that it
     * attacks the region it spied on.
     */
    static void attackOnNextTurn(UniGameCanvas map, int faction, int spied, int seenDefense) {
        ComputerPlayer f = map.getFaction(faction);
        f.setAggression(1);
        f.setSpyTarget(spied);
        f.setAttackTarget(seenDefense);
        // Every own region is reinforced so that the faction has nothing left to build.
        java.util.Vector own = map.getRegionsOfFaction(faction);
        for (int i = 0; i < own.size(); i++) {
            ((Region) own.elementAt(i)).reinforce();
        }
        set(f, "conquestOrdered", Boolean.TRUE);
        f.takeTurn();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /**
     * An alert's timeout dismisses whatever alert shows when it runs out, so a test starts only
     * once the timeouts of earlier alerts have run out.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 10000;
        while (alertTimeoutRunning() && System.currentTimeMillis() < end) {
            sleep(50);
        }
    }

    private static boolean alertTimeoutRunning() {
        Iterator stacks = Thread.getAllStackTraces().values().iterator();
        while (stacks.hasNext()) {
            StackTraceElement[] stack = (StackTraceElement[]) stacks.next();
            for (int i = 0; i < stack.length; i++) {
                // The emulator runs each alert timeout in a Display$AlertTimeout, which shows in
                // some thread's stack while it waits.
                if (stack[i].getClassName().endsWith("Display$AlertTimeout")) {
                    return true;
                }
            }
        }
        return false;
    }

    static Displayable waitFor(Class type, long millis) {
        // A flush first, so that a setCurrent just asked for is seen.
        flush();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (type.isInstance(d)) {
                return d;
            }
            sleep(20);
        }
        throw new AssertionError("expected a " + type.getName() + " on the screen, saw " + describe(current()));
    }

    static Displayable waitFor(Displayable screen, long millis) {
        flush();
        long end = System.currentTimeMillis() + millis;
        while (current() != screen && System.currentTimeMillis() < end) {
            sleep(20);
        }
        if (current() != screen) {
            throw new AssertionError("expected " + describe(screen) + " on the screen, saw " + describe(current()));
        }
        return screen;
    }

    /** Waits for a screen with this title, as a player reads it. */
    static Displayable waitForTitle(String title, long millis) {
        flush();
        long end = System.currentTimeMillis() + millis;
        String seen = "";
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            // Only a change of screen is added, so the failure lists the screens in the order they
            // showed.
            if (!seen.endsWith(describe(d))) {
                seen += " / " + describe(d);
            }
            sleep(20);
        }
        throw new AssertionError("expected \"" + title + "\" on the screen, saw" + seen);
    }

    static String describe(Displayable d) {
        return d == null ? "nothing" : d.getClass().getName() + " \"" + d.getTitle() + "\"";
    }

    /** Presses and releases the key of a game action (Canvas.UP, FIRE, ...) on a canvas. */
    static void press(Canvas screen, int gameAction) {
        key(screen, gameAction, true);
        key(screen, gameAction, false);
    }

    /** Holds a key down, or lets it go. */
    static void key(Canvas screen, int gameAction, boolean down) {
        // The protected key methods are called with the key code the canvas maps to the action, as
        // a real key would send.
        invoke(screen, down ? "keyPressed" : "keyReleased", screen.getKeyCode(gameAction));
    }

    /** Picks the soft-key command with this label on the screen now shown. */
    static void command(String label) {
        command(current(), label);
    }

    static void command(Displayable d, String label) {
        Vector commands = (Vector) invoke(d, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                // The listener runs on the test thread, and returns before the test goes on.
                listener(d).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command \"" + label + "\" on " + describe(d));
    }

    /** Selects the list row with this text on the list now shown, as FIRE on it does. */
    static void choose(String row) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no row \"" + row + "\" on " + describe(list));
    }

    static void choose(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        // Selecting the row and sending SELECT_COMMAND is what FIRE on a list does.
        listener(list).commandAction(List.SELECT_COMMAND, list);
    }

    static CommandListener listener(Displayable d) {
        return (CommandListener) invoke(d, Displayable.class, "getCommandListener");
    }

    /** Dismisses the alert now shown through its own command, and returns its title. */
    static String dismiss(Class alertType, long millis) {
        Displayable alert = waitFor(alertType, millis);
        // A null command is sent, so the alert's listener must accept one.
        listener(alert).commandAction(null, alert);
        long end = System.currentTimeMillis() + 3000;
        while (current() == alert && System.currentTimeMillis() < end) {
            sleep(20);
        }
        // The title is returned even if the alert still shows after 3 seconds.
        return alert.getTitle();
    }

    static int records(String store) {
        start();
        try {
            // A missing store is created empty, so records counts 0 for a store never written.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            int n = rs.getNumRecords();
            rs.closeRecordStore();
            return n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String record(String store, int id) {
        start();
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // Record ids start at 1, so id 13 is the thirteenth record added.
            String s = new String(rs.getRecord(id));
            rs.closeRecordStore();
            return s;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void delete(String store) {
        start();
        try {
            // Deleting a store that is not there throws, and that is ignored.
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
            // not there
        }
    }

    /** Replaces a store with these records, in order (Stats: the 13 lifetime counters). */
    static void write(String store, int[] values) {
        start();
        // The store is deleted first so that the new records get the ids 1, 2, 3 and on.
        delete(store);
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            for (int i = 0; i < values.length; i++) {
                // Each counter is stored as its decimal text.
                byte[] b = String.valueOf(values[i]).getBytes();
                rs.addRecord(b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            Field f = field(target.getClass(), name);
            return f.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        // Walks up the superclasses, so fields declared on a parent class are found too.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Waits until a field of the game holds a value. */
    static void until(Object target, String name, Object value, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The value must not be null; the field is read at least once before the timeout is
        // checked.
        while (!value.equals(get(target, name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + get(target, name) + ", expected " + value);
            }
            sleep(20);
        }
    }

    static Object invoke(Object target, String name, int arg) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // Walks up the superclasses; only a missing method moves on, any other failure
                // ends the search.
                Method m = c.getDeclaredMethod(name, new Class[] {int.class});
                m.setAccessible(true);
                return m.invoke(target, new Object[] {Integer.valueOf(arg)});
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + name + "(int) on " + target.getClass().getName());
    }

    static Object invoke(Object target, Class owner, String name) {
        try {
            // Looks only at the owner's own methods, so owner must be the class that declares the
            // method.
            Method m = owner.getDeclaredMethod(name, new Class[0]);
            m.setAccessible(true);
            return m.invoke(target, new Object[0]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is restored, and the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }
}
