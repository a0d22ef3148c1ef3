import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Each level's boss, the way from one level to the next, the ending, and level 4's lift. Levels are
 * counted from 1 here; the game's gameRank (and a save's level byte) is one less.
 */
public class LevelTest extends GameHarness {
    /**
     * Enemy kinds of each level's boss, indexed by gameRank.
     */
    private static final int[] BOSS = {17, 18, 19, 20, 21};
    /** Actions in which GameWorld.checkCollisions lets shots pass through an enemy. */
    private static final int[] SHIELDED = {14, 15, 26, 28, 43, 44, 45, 48, 51, 52, 53, 54, 66, 70};

    @Test
    public void level1BossFallsAndLevel2Follows() {
        beatsBossIntoNextLevel(0);
    }

    @Test
    public void level2BossFallsAndLevel3Follows() {
        beatsBossIntoNextLevel(1);
    }

    @Test
    public void level3BossFallsAndLevel4Follows() {
        beatsBossIntoNextLevel(2);
    }

    @Test
    public void level4BossFallsAndLevel5Follows() {
        beatsBossIntoNextLevel(3);
    }

    @Test
    public void lastBossFallsThenTheEndingRunsAndTheMenuReturns() {
        beatBoss(4);
        waitFor("the ending", 40000, () -> state() == 16);
        int t = num(canvas, "introTimer");
        waitFor("the ending to run", () -> num(canvas, "introTimer") > t);
        set(canvas, "introTimer", 225);
        waitState(3);
        assertEquals(1, selection());
        assertEquals(0, num(world(), "gameRank"));
        // After the last level, the save goes back to level 0 with 5 lives, health 3 and only slot
        // 0.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 5, 3, 0, 0}, record());

        // In the same run, Continue at level 5 once more: the second ending runs its full time
        ((byte[]) get("MainGameCanvas", "saveData"))[7] = 4;
        call("MainGameCanvas", "saveRecord");
        beatBoss(4, resume());
        waitFor("the second ending", 40000, () -> state() == 16);
        sleep(1000);
        assertEquals(16, state());
        // A timer under 20 after one second shows the second ending started over rather than
        // keeping 225.
        assertTrue(num(canvas, "introTimer") < 20);
        key(BACK);
        waitState(3);
    }

    @Test
    public void level4PlatformCarriesThePlayer() {
        Object p = play(save(3, 5, 3, 0));
        Object lift = ((Object[]) get(world(), "pickups"))[0];
        frozen(() -> {
            set("TileMap", "cameraX", 0);
            set(p, "x", num(lift, "x"));
            set(p, "y", num(lift, "y") - num(lift, "height") / 2);
        });
        int[] range = {999, 0};
        int on = 0, samples = 0;
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; samples++) {
            int y = num(p, "y"), top = num(lift, "y") - num(lift, "height") / 2;
            // a sample taken between the lift's step and the player's may lag one step
            assertTrue("riding at " + y + ", lift top " + top, Math.abs(y - top) <= 2 && num(p, "actionType") == 0);
            on += y == top ? 1 : 0;
            range[0] = Math.min(range[0], y);
            range[1] = Math.max(range[1], y);
            sleep(40);
        }
        // More than half the samples must sit exactly on the lift's top.
        assertTrue(on + " of " + samples + " samples on the lift", on > samples / 2);
        // The lift must travel at least 48 pixels while the player rides it.
        assertTrue(Arrays.toString(range), range[1] - range[0] >= 48);
    }

    private static void beatsBossIntoNextLevel(int level) {
        beatBoss(level);
        waitFor("the next level", 40000, () -> state() == 9 && num(world(), "gameRank") == level + 1);
        assertEquals(level + 1, record()[7]);
    }

    /** Continues at the level, stands the player before its boss at the level's end and lets its shots end it. */
    private static void beatBoss(int level) {
        beatBoss(level, play(save(level, 5, 3, 0)));
    }

    private static void beatBoss(int level, Object p) {
        Object boss = enemy(BOSS[level]);
        // Level 4's boss is approached from 100 pixels left at its own height, with the camera at
        // 0. The others are approached from 60 pixels left on the player's ground, with the camera
        // as far right as it goes.
        teleport(p, num(boss, "x") - (level == 3 ? 100 : 60), level == 3 ? num(boss, "y") : num(p, "y"), level == 3 ? 0 : 9999);
        waitFor("the boss to wake", 20000, () -> Arrays.stream(SHIELDED).noneMatch(a -> a == num(boss, "actionType")));
        set(boss, "speedX", 1);
        waitFor("the boss to fall", 20000, () -> num(boss, "speedX") <= 0);
    }
}
