/*
 * Checks each rule by setting up the case directly. Inside frozen(...) it writes positions, the
 * camera and collision cells, then calls the game's own collision or movement step and checks the
 * result. The ledge test instead plays on level index 3 with keys. hit drops one projectile at a
 * point and runs checkCollisions, and cell writes one byte of the column-major collision map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The rules under play: which shots hurt which enemies, where patrollers turn, one-way ledges. */
public class RulesTest extends GameHarness {

    @Test
    public void shotsHurtEnemiesOnlyInViewAndNotWhileTheyDie() {
        Object p = play(save(1, 5, 3, 0));
        Object e = enemy(5);
        Vector<int[]> shots = shots();
        frozen(() -> {
            call(e, "loadFrame");
            // Aims at the middle of the enemy's current frame, after loadFrame has filled its
            // frame fields.
            int x = num(e, "x") + ((short[]) get(e, "drawPositions"))[2] + num(e, "frameWidth") / 2;
            int y = num(e, "y") + num(e, "frameTop") - num(e, "frameHeight") / 2;
            set(p, "x", x - 100);
            set("TileMap", "cameraX", x - 120);
            // With the camera 120 pixels left of the target the enemy is in view, and the list is
            // cleared so only the new shot is counted.
            shots.clear();
            hit(x, y);
            assertEquals(10, num(e, "speedX"));
            assertTrue("a hit uses the shot up", shots.isEmpty());
            set("TileMap", "cameraX", x + 300);
            hit(x, y);
            assertEquals("a shot out of view hits nothing", 10, num(e, "speedX"));
            set("TileMap", "cameraX", x - 120);
            // Cleared again so the later size of 1 counts only the shot fired at the dying enemy.
            shots.clear();
            hit(x, y);
            // This third hit puts the enemy in actionType 14 with speedX 0; the fourth shot then
            // stays in the list.
            assertEquals(14, num(e, "actionType"));
            hit(x, y);
            assertEquals("a dying enemy lets shots pass", 1, shots.size());
            assertEquals(0, num(e, "speedX"));
        });
    }

    @Test
    public void jumpsUpOntoAOneWayLedgeAndDropsBackDown() {
        Object p = play(save(3, 5, 3, 0));
        int floor = PlayTest.firstSolidRow(num(p, "x"), 0);
        Object lift = ((Object[]) get(world(), "pickups"))[0];
        // a column clear of the lift, which would carry the player instead
        int x = (num(lift, "x") + num(lift, "width") / 2 + 16) / 16 * 16 + 8;
        // x is the centre of the tile column holding the lift's centre plus 16 pixels: a lift at x
        // 100 with width 40 gives (100+20+16)/16*16+8 = 136. The loop moves right a tile at a time
        // until a column has a solid row at least two rows above the floor, failing at 704.
        while (PlayTest.firstSolidRow(x, 0) >= floor - 1) {
            x += 16;
            assertTrue("level 4 has no ledge over its floor", x < 704);
        }
        // Stands the player on the floor, 4 pixels below the top of that row.
        teleport(p, x, 16 * floor + 4);
        int[] top = {999};
        key(FIRE);
        waitFor("the jump to end", () -> {
            top[0] = Math.min(top[0], num(p, "y"));
            return top[0] < 16 * floor && num(p, "actionType") == 0;
        });
        // Searching from the row of the highest point finds the ledge the jump landed on.
        int ledge = PlayTest.firstSolidRow(x, top[0] / 16);
        assertTrue(ledge < floor);
        assertEquals(16 * ledge + 4, num(p, "y"));
        // DOWN held with FIRE makes the player drop through the ledge instead of jumping.
        press(DOWN);
        press(FIRE);
        waitFor("the drop", () -> num(p, "y") > 16 * ledge + 4);
        release(FIRE);
        release(DOWN);
        int below = 16 * PlayTest.firstSolidRow(x, ledge + 1) + 4;
        waitFor("landing at " + below, () -> num(p, "y") == below && num(p, "actionType") == 0);
    }

    @Test
    public void aPatrollerTurnsUnderACeilingAtItsOwnHeight() {
        Object p = play(save(1, 5, 3, 0));
        Object e = enemy(5);
        frozen(() -> {
            call(e, "loadFrame");
            int x = num(e, "x") + 2, y = num(e, "y"), h = num(e, "frameHeight");
            set(p, "frameHeight", h + 32);
            set(e, "facingLeft", false);
            // Blocks the cell just ahead at foot level, fills the cell above the head and clears
            // the one 32 pixels higher; after one step of 2 the patroller must face left.
            cell(x + 10, y, 1);
            cell(x, y - h - 1, 1);
            cell(x, y - h - 33, -1);
            call(e, "step", 2, 0);
            assertTrue(flag(e, "facingLeft"));
        });
    }

    /**
     * collisionMap is column-major: the index is the column times mapSize[1] plus the row, both
     * taken as pixels divided by 16.
     */
    private static void cell(int x, int y, int value) {
        ((byte[]) get("TileMap", "collisionMap"))[x / 16 * ((int[]) get(get("GameWorld", "viewport"), "mapSize"))[1] + y / 16] = (byte) value;
    }

    private static void hit(int x, int y) {
        call("GameWorld", "spawnEffect", x, y, 26, false, 0, 0, 3, 3, 0, 0, 0, get("GameWorld", "projectiles"), 10);
        call(world(), "checkCollisions");
    }
}
