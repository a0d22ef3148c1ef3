/*
 * Drives the screens before play on a freshly launched MIDlet through GameHarness. Each test boots
 * with or without a save record and sends keys that wait for the event thread. It then reads
 * MainGameCanvas statics, the player and world by reflection, the painted screen, or record 1 of
 * the store. Screen states are plain screenState numbers: 0 right after launch, 18 the music
 * prompt, 15 the credits, 3 the main menu, 17 the intro, 9 play, and the option screens in
 * between.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens before play: start, main menu, new game, continue, settings, help, about, exit. */
public class MenuTest extends GameHarness {
    /**
     * Class name under which get, num and flag read MainGameCanvas statics.
     */
    private static final String C = "MainGameCanvas";

    @Test
    public void startShowsSplashThenMusicPromptThenCreditsThenMenu() {
        launch(null);
        assertEquals(0, state());
        // The splash is recognized by a white pixel near the top-left corner; the mask drops the
        // alpha byte.
        waitFor("the splash", () -> da.getCurrent() != null && (screen().getRGB(2, 2) & 0xffffff) == 0xffffff);
        waitState(18);
        // OK at the music prompt turns music on and moves to the credits at once; the second
        // launch below checks that BACK leaves music off.
        key(OK);
        assertTrue(flag(C, "musicEnabled"));
        assertEquals(15, state());
        waitState(3);
        waitFor("the title to settle", () -> flag(C, "menuReady"));

        launch(null);
        waitState(18);
        key(BACK);
        assertFalse(flag(C, "musicEnabled"));
        assertEquals(15, state());
    }

    @Test
    public void menuCursorWrapsAndSkipsContinueWithoutSave() {
        menu(null);
        assertTrue(flag(C, "firstRun"));
        // Without a save, Continue (entry 1) is skipped: UP from 0 wraps to 6, DOWN from 6 wraps
        // to 0, DOWN from 0 lands on 2, and UP from 2 returns to 0.
        for (int[] move : new int[][] {{UP, 6}, {DOWN, 0}, {DOWN, 2}, {UP, 0}}) {
            key(move[0]);
            assertEquals(move[1], selection());
        }

        menu(save(1, 5, 3, 0));
        key(DOWN);
        assertEquals(1, selection());
    }

    @Test
    public void newGameWithoutSaveStartsAtOnceAndTheIntroSkipsIntoLevelOne() {
        menu(null);
        // With no save, New Game goes straight to the intro, and BACK skips it into level 0.
        key(FIRE);
        waitState(17);
        assertEquals(0, num(world(), "gameRank"));
        key(BACK);
        waitState(9);
        assertEquals(0, num(world(), "gameRank"));
        assertEquals(32, num(player(), "actionType"));
    }

    @Test
    public void newGameOverASaveAsksFirstAndStartsFromTheBeginning() {
        menu(save(3, 2, 1, 0, 2));
        key(FIRE);
        // With a save, New Game first asks (state 19); BACK cancels it, and FIRE then OK confirms.
        assertEquals(19, state());
        key(BACK);
        assertEquals(3, state());
        key(FIRE, OK);
        waitState(17);
        Object p = player();
        assertEquals(0, num(world(), "gameRank"));
        // The new game ignores the saved 2 lives, 1 health and extra weapon, and starts with 5
        // lives, health 3 in speedX, and only slot 0.
        assertEquals(5, num(p, "lives"));
        assertEquals(3, num(p, "speedX"));
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, (byte[]) get(p, "slotFlags"));
    }

    @Test
    public void continueResumesTheSavedLevelLivesHealthAndWeapons() {
        // save sets slot bytes 3 and 4 to 1, so the player's slot flags read 1, 0, 0, 1, 1; the
        // saved health of 2 is read back from speedX.
        Object p = play(save(2, 7, 2, 0, 3, 4));
        assertEquals(2, num(world(), "gameRank"));
        assertEquals(7, num(p, "lives"));
        assertEquals(2, num(p, "speedX"));
        assertArrayEquals(new byte[] {1, 0, 0, 1, 1}, (byte[]) get(p, "slotFlags"));
    }

    @Test
    public void difficultyIsSavedAndRaisesEnemyHealth() {
        menu(null);
        // Without a save, DOWN from entry 0 lands on 2; its screen (state 4) opens on entry 1, and
        // choosing entry 2 writes 1 into byte 8 of saveData.
        key(DOWN, FIRE);
        assertEquals(4, state());
        assertEquals(1, selection());
        key(DOWN, FIRE);
        assertEquals(3, state());
        assertEquals(1, ((byte[]) get(C, "saveData"))[8]);
        key(FIRE);
        waitState(17);
        short[][] stats = (short[][]) get("ActionTable", "enemyStats");
        for (Object e : (Object[]) get(world(), "enemies")) {
            for (short[] row : stats) {
                if (row[0] == num(e, "kind")) {
                    // Enemy health in speedX is the table's base plus 400 for kinds above 16 other
                    // than 31, and plus 3 for the rest.
                    assertEquals(row[2] + (row[0] > 16 && row[0] != 31 ? 400 : 3), num(e, "speedX"));
                }
            }
        }
        key(BACK);
        waitState(9);
        waitFor("the level to open", () -> !flag(C, "transitionActive"));
        // Pauses, moves to the pause menu's exit entry and leaves, which writes the record checked
        // next.
        key(OK, DOWN, DOWN, FIRE);
        waitState(3);
        assertEquals(1, record()[8]);
    }

    @Test
    public void continueKeepsTheSavedDifficulty() {
        play(save(1, 5, 3, 1));
        // Kind 18 is the level 2 boss in LevelTest's table; on hard its 800 health grows by 400.
        assertEquals("the boss's health on hard", 800 + 400, num(enemy(18), "speedX"));
    }

    @Test
    public void musicSettingFromTheMenu() {
        menu(null);
        // Entry 3 opens the music screen on entry 0, and choosing entry 1 returns to the menu with
        // music turned on. BACK after moving the cursor leaves the setting unchanged.
        key(DOWN, DOWN, FIRE);
        assertEquals(20, state());
        assertEquals(0, selection());
        key(DOWN, FIRE);
        assertEquals(3, state());
        assertTrue(flag(C, "musicEnabled"));
        key(DOWN, DOWN, FIRE);
        assertEquals(1, selection());
        key(UP, BACK);
        assertEquals(3, state());
        assertTrue(flag(C, "musicEnabled"));
    }

    @Test
    public void helpPagesWrapBothWaysAndBackReturnsToTheMenu() {
        menu(null);
        key(DOWN, DOWN, DOWN, FIRE);
        assertEquals(5, state());
        sleep(300);
        BufferedImage first = screen();
        key(RIGHT);
        assertEquals(1, selection());
        sleep(300);
        // Screens are compared pixel by pixel, after a pause that lets the new page be painted.
        assertFalse("page 2 looks like page 1", Arrays.equals(pixels(first), pixels(screen())));
        int pages = num(canvas, "helpPageCount");
        assertTrue(pages > 2);
        // From page 1, pages - 1 more RIGHT presses pass the last page and wrap around to 0.
        for (int i = 1; i < pages; i++) {
            key(RIGHT);
        }
        assertEquals(0, selection());
        key(LEFT);
        assertEquals(pages - 1, selection());
        key(BACK);
        assertEquals(3, state());
    }

    @Test
    public void aboutScrollsAndStopsAtTheEnd() {
        menu(null);
        String[] about = (String[]) get(C, "aboutTexts");
        StringBuilder text = new StringBuilder(about[0]);
        // Sixteen extra lines, each appended after a /r marker, make the text long enough to
        // scroll.
        for (int i = 0; i < 16; i++) {
            text.append("/rline ").append(i);
        }
        about[0] = text.toString();
        key(UP, UP, FIRE);
        assertEquals(6, state());
        // Expected scroll limit: 20 pixels per laid-out line, less 248. Each DOWN scrolls 10, so
        // the presses below overshoot by five, and the position must stop within one step of the
        // limit.
        int end = ((java.util.Vector<?>) get(C, "aboutLineStarts")).size() * 20 - 248;
        key(DOWN);
        assertEquals(10, num(C, "aboutScrollY"));
        for (int i = 0; i < end / 10 + 5; i++) {
            key(DOWN);
        }
        int y = num(C, "aboutScrollY");
        assertTrue("stopped at " + y + ", end " + end, y >= end && y < end + 10);
        assertEquals(y / 20, num(C, "aboutLine"));
        key(UP);
        assertEquals(y - 10, num(C, "aboutScrollY"));
        key(BACK);
        assertEquals(3, state());
    }

    @Test
    public void exitSavesAndDestroysTheMidlet() {
        menu(null);
        assertNull(record());
        key(UP);
        // Pressed without sync, since the display goes away while the key is being handled.
        da.keyPressed(FIRE);
        // notifyDestroyed shows the launcher before the key handler goes on to clear instance
        waitFor("the MIDlet to go", () -> MIDletBridge.getMIDletAccess().midlet.getClass().getName().equals("org.microemu.app.launcher.Launcher")
                && get("GameMidlet", "instance") == null);
        assertFalse(flag(canvas, "running"));
        // Leaving writes saveData into the store, which held no record before.
        assertArrayEquals((byte[]) get(C, "saveData"), record());
    }

    /**
     * Every pixel, row by row as ints, for comparing two screens.
     */
    private static int[] pixels(BufferedImage img) {
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }
}
