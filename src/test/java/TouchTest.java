/*
 * Each test taps screen points and checks that menu buttons, the soft-key labels at the bottom
 * corners and zones around the player act like keys. Game zones are placed relative to the player
 * through the camera position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Taps act as the keys of the button or zone under them. */
public class TouchTest extends GameHarness {

    @Test
    public void menuButtonsMoveAndChoose() {
        menu(null);
        // Taps at y 285 and y 255 move the selection to 2 and back to 0.
        tap(100, 285);
        assertEquals(2, selection());
        tap(100, 255);
        assertEquals(0, selection());
        tap(100, 285);
        tap(40, 270);
        assertEquals(4, state());
        // The first tap on a button selects it; a second tap on the same button chooses it.
        tap(120, 184);
        assertEquals(2, selection());
        tap(120, 184);
        assertEquals(3, state());
        assertEquals(1, ((byte[]) get("MainGameCanvas", "saveData"))[8]);
        key(DOWN, FIRE);
        tap(120, 135);
        // (15, 310) is the left soft-key label and (225, 310) is the right one.
        tap(15, 310);
        assertEquals("the left label is OK", 3, state());
        assertEquals(-1, ((byte[]) get("MainGameCanvas", "saveData"))[8]);
    }

    @Test
    public void softKeyLabelsAnswerThePromptAndSkipTheIntro() {
        launch(null);
        waitState(18);
        tap(15, 310);
        assertTrue(flag("MainGameCanvas", "musicEnabled"));
        set("MainGameCanvas", "creditsDone", true);
        waitState(3);
        set("MainGameCanvas", "menuReady", true);
        key(FIRE);
        waitState(17);
        tap(225, 310);
        waitState(9);
    }

    @Test
    public void gameZonesWalkAndPause() {
        Object p = play(save(1, 5, 3, 0));
        int x = num(p, "x");
        // Screen point 40 pixels right of the player and 20 above its feet; holding it there walks
        // the player right.
        int sx = x - num("TileMap", "cameraX") + 40, sy = num(p, "y") - num("TileMap", "cameraY") - 20;
        da.pointerPressed(sx, sy);
        waitFor("walking right", () -> num(p, "x") > x + 20);
        da.pointerReleased(sx, sy);
        waitFor("standing", () -> num(p, "actionType") == 0);
        // Releasing the pointer must also clear the held key entry.
        assertEquals(0, ((byte[]) get("Player2", "keys"))[1]);
        tap(225, 10);
        assertEquals(11, state());
        tap(120, 132);
        assertEquals(0, selection());
        tap(120, 132);
        assertEquals(9, state());
    }
}
