/*
 * Works the Options menu through its lists and checks what lands in the Settings record store and
 * what a fresh menu reads back. Records 1 to 6 hold AI skill, sfx, particles, frame delay, ships
 * per team and stars as text. Each setter takes the index picked in a submenu, and a -1 leaves the
 * old value in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Job 3: the Options menu, its six stored settings and Reset Stats. */
public class Job3OptionsTest {

    /**
     * Deleting Settings after each test lets the next menu start from the default settings again.
     */
    @After
    public void backToDefaults() {
        Phone.delete("Settings");
    }

    @Test
    public void backStoresTheSixChoicesAndTheNextMenuReadsThemBack() {
        GameScreen menu = Phone.newMenu();
        Phone.command("Options");
        Phone.waitFor(OptionsMenu.class, 3000);
        // option row, the title of its list, the value picked there
        String[][] picks = {{"Difficulty", "Difficulty", "Easy"}, {"Sound", "Sound", "On"},
            {"Particles", "Particles", "Off"}, {"Game Speed", "Game Speed", "32"},
            {"Ships per Team", "Ships Per Team", "5"}, {"Star Background", "Background Stars", "Off"}};
        // Each pick opens the setting's own list, whose title can differ from the row name, and
        // answering it returns to OptionsMenu before the next row is chosen.
        for (int i = 0; i < picks.length; i++) {
            Phone.choose(picks[i][0]);
            Phone.waitForTitle(picks[i][1], 3000);
            Phone.choose(picks[i][2]);
            Phone.waitFor(OptionsMenu.class, 3000);
        }
        // Back is what stores the choices, so the records are read only once the menu is current
        // again.
        Phone.choose("Back");
        assertSame(menu, Phone.waitFor(menu, 3000));

        // AI skill (Easy), sfx, particles, frame delay, ships per team, stars
        String[] stored = {"0", "1", "0", "32", "5", "0"};
        for (int i = 0; i < 6; i++) {
            assertEquals("record " + (i + 1), stored[i], Phone.record("Settings", i + 1));
        }
        GameScreen next = Phone.newMenu();
        assertEquals(0, next.getAiSkill());
        assertEquals(1, next.getSfxVolume());
        assertEquals(0, next.getParticles());
        assertEquals(32, next.getFrameDelay());
        assertEquals(5, next.getShipsPerTeam());
        assertEquals(0, next.getStarBackground());
    }

    @Test
    public void resetStatsYesDeletesTheStatsAndNoKeepsThem() {
        Phone.newMenu();
        Phone.command("Options");
        Phone.waitFor(OptionsMenu.class, 3000);
        Phone.choose("Reset Stats");
        Phone.waitForTitle("Reset Stats", 3000);
        Phone.choose("No");
        Phone.waitFor(OptionsMenu.class, 3000);
        // No leaves the Stats store in place; Yes below removes it, which statsStored sees as the
        // name missing from listRecordStores.
        assertTrue(statsStored());

        Phone.choose("Reset Stats");
        Phone.waitForTitle("Reset Stats", 3000);
        Phone.choose("Yes");
        Phone.waitFor(OptionsMenu.class, 3000);
        assertFalse(statsStored());
        Phone.choose("Back");
    }

    @Test
    public void eachSettingMapsItsMenuIndexAndKeepsItsValueWhenNotAnswered() {
        GameScreen s = Phone.newMenu();
        int[] delays = {8, 12, 24, 32, 48};
        for (int i = 0; i < delays.length; i++) {
            // Speed indexes 0 to 4 map to frame delays 8, 12, 24, 32 and 48, and ships index i
            // gives i + 2 ships, so index 3 gives 5.
            s.setSpeedLevel(i);
            assertEquals(delays[i], s.getSpeedSetting());
        }
        for (int i = 0; i < 4; i++) {
            s.setShipsPerTeam(i);
            assertEquals(i + 2, s.getShipsPerTeam());
        }
        s.setAiSkill(0);
        s.setSfxVolume(1);
        s.setParticles(0);
        s.setStarBackground(0);
        // -1: the submenu was not answered
        s.setSpeedLevel(-1);
        s.setShipsPerTeam(-1);
        s.setAiSkill(-1);
        s.setSfxVolume(-1);
        s.setParticles(-1);
        s.setStarBackground(-1);
        // The values set last survive the -1 calls: speed index 4 is still delay 48 and ships
        // index 3 is still 5.
        assertEquals(48, s.getSpeedSetting());
        assertEquals(5, s.getShipsPerTeam());
        assertEquals("Easy is AI skill 0", 0, s.getAiSkill());
        assertEquals(1, s.getSfxVolume());
        assertEquals(0, s.getParticles());
        assertEquals(0, s.getStarBackground());
    }

    private static boolean statsStored() {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, which counts as no Stats.
        return names != null && Arrays.asList(names).contains("Stats");
    }
}
