/*
 * Drives the running game through GameHarness: each test starts play from a save array, then feeds
 * key presses or teleports the player. It then polls fields of the player, enemies and world by
 * name with waitFor until a condition holds. Positions are pixels with y growing downward and
 * 16-pixel tiles, so a smaller y is higher on screen. firstSolidRow reads the live tile map and
 * pit reads the map file, to pick spots to land on or fall through.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

/** Play on level 2 (rank 1), entered through Continue. */
public class PlayTest extends GameHarness {

    @Test
    public void walksBothWays() {
        Object p = play(save(1, 5, 3, 0));
        int x = num(p, "x");
        press(RIGHT);
        // Both checks must hold together, actionType 1 and more than 20 pixels covered, so a
        // single step does not pass.
        waitFor("walking right", () -> num(p, "actionType") == 1 && num(p, "x") > x + 20);
        release(RIGHT);
        waitFor("standing", () -> num(p, "actionType") == 0);
        int x2 = num(p, "x");
        press(LEFT);
        waitFor("walking left", () -> num(p, "x") < x2 - 20);
        release(LEFT);
        assertTrue(flag(p, "facingLeft"));
    }

    @Test
    public void jumpsAndLandsOnTheFirstSolidRow() {
        Object p = play(save(1, 5, 3, 0));
        int y = num(p, "y");
        // A one-element array lets the waitFor lambda keep the highest point reached, which is the
        // smallest y.
        int[] top = {y};
        key(FIRE);
        waitFor("the jump to end", () -> {
            top[0] = Math.min(top[0], num(p, "y"));
            return top[0] < y && num(p, "actionType") == 0;
        });
        assertTrue("jumped to " + top[0], top[0] <= y - 40);
        // Landing height is 4 pixels below the top of the first solid row under the player; e.g.
        // solid row 12 gives y 196, and the next assertion requires that to be where the jump
        // began.
        assertEquals(16 * firstSolidRow(num(p, "x"), 0) + 4, num(p, "y"));
        assertEquals(y, num(p, "y"));
    }

    @Test
    public void crouchesWhileDownIsHeld() {
        Object p = play(save(1, 5, 3, 0));
        int h = num(p, "frameHeight");
        press(DOWN);
        waitFor("crouching", () -> num(p, "actionType") == 24);
        // Gives the crouch frame time to load before its height is compared.
        sleep(200);
        assertTrue(num(p, "frameHeight") < h);
        release(DOWN);
        waitFor("standing", () -> num(p, "actionType") == 0);
    }

    @Test
    public void firesStraightUpAndDiagonally() {
        Object p = play(save(1, 5, 3, 0));
        // With no key held the player faces right, so the first shot must have dir 1 and velocity
        // (17, 0).
        waitForShot(1, 17, 0);
        // Each row is {key, expected dir, vx, vy}; the key is held only until a matching shot
        // appears.
        int[][] aims = {{UP, 1, 0, -17}, {51, 1, 13, -8}, {57, 1, 13, 9}, {49, -1, 13, -7}, {55, -1, 13, 9}};
        for (int[] aim : aims) {
            press(aim[0]);
            waitForShot(aim[1], aim[2], aim[3]);
            release(aim[0]);
        }
        waitFor("standing", () -> num(p, "actionType") == 0);
        // The last two aims face left, so after release the plain shot has dir -1.
        waitForShot(-1, 17, 0);
    }

    @Test
    public void switchesBetweenOwnedWeaponsWithStarAndHash() {
        Object p = play(save(1, 5, 3, 0, 2, 3));
        waitFor("the weapon mark", () -> flag(p, "hasExtraWeapon"));
        // Key 35 (MIDP KEY_POUND) steps forward through the owned weapons 0, 2, 3; key 42
        // (KEY_STAR) steps back, so from 0 it gives 3 then 2.
        int[] order = {2, 3, 0};
        for (int w : order) {
            key(35);
            assertEquals(w, num(p, "variant"));
        }
        key(42);
        assertEquals(3, num(p, "variant"));
        key(42);
        assertEquals(2, num(p, "variant"));
        waitFor("a laser shot", () -> shots().stream().anyMatch(s -> s[2] == 30));
    }

    @Test
    public void shotsKillAnEnemy() {
        Object p = play(save(1, 5, 3, 0));
        Object e = enemy(5);
        // Places the player 90 pixels left of the enemy, on the player's current row.
        teleport(p, num(e, "x") - 90, num(p, "y"));
        waitFor("the enemy to die", () -> num(e, "speedX") <= 0 && num(e, "actionType") >= 14);
    }

    @Test
    public void picksUpAShotDownItem() {
        Object p = play(save(1, 5, 3, 0));
        // UP is held so shots go upward while the player is moved past the first flyer threshold.
        press(UP);
        teleport(p, ((short[][]) get(world(), "flyerThresholds"))[1][0] + 30, num(p, "y"));
        Vector<?> flyers = (Vector<?>) get("GameWorld", "flyers");
        // As this test reads a flyer's short[], field 4 becomes 1 once shot down, field 6 once
        // landed, field 2 is its x and field 0 the slot it fills.
        waitFor("an item shot down", () -> !flyers.isEmpty() && ((short[]) flyers.get(0))[4] == 1);
        release(UP);
        short[] item = (short[]) flyers.get(0);
        waitFor("the item to land", () -> item[6] == 1);
        int dir = item[2] > num(p, "x") ? RIGHT : LEFT;
        press(dir);
        waitFor("the pick-up", () -> ((byte[]) get(p, "slotFlags"))[item[0]] == 1);
        release(dir);
        assertEquals(item[0], num(p, "variant"));
        assertTrue(flyers.isEmpty());
    }

    @Test
    public void hitsCostHealthThenBlinkThenALife() {
        Object p = play(save(1, 5, 2, 0));
        shootPlayer(p);
        // speedX is read as health here: the save gives 2, the first hit leaves 1, a hit during
        // the blink still leaves 1, the third takes a life (lives 5 to 4), and the respawn sets it
        // to 3.
        waitFor("the hit", () -> num(p, "speedX") == 1);
        assertTrue(flag(p, "blinking"));
        assertTrue(flag(p, "hurt"));
        shootPlayer(p);
        sleep(300);
        assertEquals(1, num(p, "speedX"));
        waitFor("the blink to end", () -> !flag(p, "blinking"));
        shootPlayer(p);
        waitFor("a life lost", () -> num(p, "lives") == 4);
        assertEquals(14, num(p, "actionType"));
        waitFor("the respawn", () -> num(p, "actionType") == 5);
        assertEquals(3, num(p, "speedX"));
        assertTrue(flag(p, "blinking"));
    }

    @Test
    public void fallingOffCostsALifeAndRespawnsOnGround() throws IOException {
        int[] pit = pit();
        Object p = play(save(pit[0], 5, 3, 0));
        // Puts the player 24 pixels left of the pit column's left edge, so walking right drops
        // into it.
        teleport(p, pit[1] * 16 - 24, num(p, "y"));
        press(RIGHT);
        waitFor("the fall", () -> flag(p, "fellOff"));
        release(RIGHT);
        assertEquals(4, num(p, "lives"));
        waitFor("the respawn", () -> num(p, "actionType") == 0);
        // The respawn point must lie less than 288 pixels below the camera top, not down in the
        // pit.
        assertTrue(num(p, "y") < num("TileMap", "cameraY") + 288);
    }

    @Test
    public void gameOverReturnsToTheMenu() {
        // One life and one health point, so a single hit ends the game.
        Object p = play(save(1, 1, 1, 0));
        shootPlayer(p);
        waitFor("the last life lost", () -> num(p, "lives") == 0);
        waitState(3);
        assertFalse(flag("MainGameCanvas", "firstRun"));
        assertEquals(1, record()[7]);
    }

    private static void waitForShot(int dir, int vx, int vy) {
        waitFor("a shot " + dir + " " + vx + "," + vy, () -> shots().stream().anyMatch(s -> s[3] == dir && s[4] == vx && s[5] == vy));
    }

    /** The first row at or below row that the game's tile map does not let a body fall through. */
    static int firstSolidRow(int x, int row) {
        Object map = get("GameWorld", "viewport");
        // Stops at row 18 when every row down to there is walkable, so 18 means nothing solid was
        // found.
        while (row < 18 && (Boolean) call(map, "isWalkable", x, row * 16)) {
            row++;
        }
        return row;
    }

    /** {level, column}: a column with nothing to land on, from the map file (level 4 has a lift). */
    private static int[] pit() throws IOException {
        DataInputStream in = new DataInputStream(PlayTest.class.getResourceAsStream("/res/mapedit.map"));
        // Skips the header: one byte plus one byte per entry of mapDims.
        in.skipBytes(1 + ActionTable.mapDims.length);
        for (int level = 0; level < ActionTable.levelCount; level++) {
            int w = ActionTable.mapDims[2 * level], h = ActionTable.mapDims[2 * level + 1], row = h;
            byte[] layers = new byte[3 * w * h];
            // Every level's three layers are read, even level index 3, which is not scanned, so
            // the stream stays aligned for the next level.
            in.readFully(layers);
            // Columns start at 12 and stop 16 short of the right edge; level index 3 is skipped.
            for (int col = 12; level != 3 && col < w - 16 && row > 0; col++) {
                // The collision layer starts at offset 2*w*h and is stored column by column. Rows
                // are scanned bottom up while each cell lets a body fall, so reaching row 0 means
                // the whole column is open.
                for (row = h; row > 0 && layers[2 * w * h + col * h + row - 1] % 3 == 0; row--) {
                    // collision 0 (none) and 3 (wall only) let a body fall
                }
                if (row == 0) {
                    return new int[] {level, col};
                }
            }
        }
        // fail throws, so the return after it is never reached; Java still needs one.
        fail("no level has a pit to fall into");
        return null;
    }
}
