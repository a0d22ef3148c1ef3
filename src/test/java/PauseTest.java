/*
 * Checks the pause menu and how the game reacts to being hidden or paused by the platform. Tests
 * enter play through GameHarness. They then open the pause menu with OK, hide the canvas behind
 * another Canvas, or call pauseApp and startApp directly. Screen state, the held-key bytes of
 * Player2 and the record store are read by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The pause menu, and what the phone does to a running game. */
public class PauseTest extends GameHarness {
    private static final String C = "MainGameCanvas";

    @Test
    public void pauseMenuResumesShowsHelpSetsMusicAndSavesOnTheWayOut() {
        menu(save(3, 2, 1, 0, 2));
        key(FIRE, OK);
        waitState(17);
        key(BACK);
        waitState(9);
        Object p = player();
        waitFor("the level to open", () -> !flag(C, "transitionActive"));
        // OK pauses on entry 1 and stops the player's frame counter. FIRE there opens help and
        // BACK returns to the pause menu, while UP then FIRE resumes play.
        key(OK);
        assertEquals(11, state());
        assertEquals(1, selection());
        int frame = num(p, "frameCounter");
        sleep(400);
        assertEquals(frame, num(p, "frameCounter"));
        key(FIRE);
        assertEquals(5, state());
        key(BACK);
        assertEquals(11, state());
        key(UP, FIRE);
        assertEquals(9, state());
        waitFor("play to go on", () -> num(p, "frameCounter") != frame);

        key(OK, DOWN, FIRE);
        assertEquals(20, state());
        key(DOWN, FIRE);
        assertEquals(11, state());
        assertTrue(flag(C, "musicEnabled"));
        // Entry 3 leaves for the menu, saving the new game and clearing the world's enemies.
        key(DOWN, DOWN, FIRE);
        waitState(3);
        assertEquals(1, selection());
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 5, 3, 0, 0}, record());
        assertNull(get(world(), "enemies"));
    }

    @Test
    public void hidingTheGamePausesItAndDropsHeldKeys() {
        play(save(1, 5, 3, 0));
        press(RIGHT);
        assertEquals(1, ((byte[]) get("Player2", "keys"))[1]);
        // Showing another Canvas hides the game, which pauses (state 11) and clears the held RIGHT
        // key.
        da.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        waitState(11);
        assertEquals(0, ((byte[]) get("Player2", "keys"))[1]);
        release(RIGHT);
        da.setCurrent((Canvas) canvas);
        waitFor("the game shown again", () -> da.getCurrent() == canvas);
        // Showing the game again does not resume it.
        sleep(300);
        assertEquals(11, state());
    }

    @Test
    public void pauseAppClearsHeldKeysAndStartAppResumesTheSameGame() throws Exception {
        Object p = play(save(2, 5, 3, 0));
        press(LEFT);
        assertEquals(1, ((byte[]) get("Player2", "keys"))[0]);
        MIDletAccess app = MIDletBridge.getMIDletAccess();
        app.pauseApp();
        assertEquals(0, ((byte[]) get("Player2", "keys"))[0]);
        app.startApp();
        assertTrue(da.getCurrent() == canvas);
        assertEquals(2, num(world(), "gameRank"));
        assertTrue(player() == p);
        assertFalse(state() == 3);
    }
}
