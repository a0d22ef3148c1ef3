import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs GameMidlet in MicroEmulator, headless and in the test's JVM. The game's classes come from
 * the MIDlet class loader, so their state is read and written by reflection: a String owner names
 * a class (static members), any other owner is an instance.
 */
abstract class GameHarness {
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, OK = -6, BACK = -7;
    static DisplayAccess da;
    static Object canvas;

    interface Step<T> {
        T run() throws Throwable;
    }

    static <T> T unchecked(Step<T> step) {
        try {
            return step.run();
        } catch (Throwable e) {
            // AssertionErrors pass through unchanged, so JUnit shows their own message. Any other
            // Throwable, checked ones included, is wrapped, so callers need no throws clause.
            throw e instanceof AssertionError ? (AssertionError) e : new AssertionError(e);
        }
    }

    /** A fresh MIDlet (fresh statics) showing its first screen, with this record or none. */
    static void launch(byte[] record) {
        // Stops the previous game loop before a new MIDlet replaces it.
        if (canvas != null) {
            set(canvas, "running", false);
        }
        // Cleared so the wait below cannot accept the old canvas, and a timeout message prints
        // "-".
        canvas = null;
        // teleport's 120, 240, 10 and 230 all assume this 240-pixel width.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "GameMidlet"});
        // The store outlives a restart, and the old MIDlet saved into it as it was destroyed.
        MIDletBridge.getRecordStoreManager().deleteStores();
        if (record != null) {
            unchecked(() -> {
                // The store is created fresh here, so this first record gets id 1, which record()
                // reads.
                RecordStore rs = RecordStore.openRecordStore("game", true);
                rs.addRecord(record, 0, record.length);
                rs.closeRecordStore();
                return null;
            });
        }
        waitFor("the canvas", () -> {
            da = MIDletBridge.getMIDletAccess().getDisplayAccess();
            Object c = da == null ? null : da.getCurrent();
            // Matched by name, because the canvas's class comes from the MIDlet class loader, not
            // the test's.
            canvas = c != null && c.getClass().getName().equals("MainGameCanvas") ? c : null;
            return canvas != null;
        });
    }

    /** Boots up to the main menu with music off; the splash, credits and title slide-in cut short. */
    static void menu(byte[] record) {
        launch(record);
        set("MainGameCanvas", "selection", 10);
        // BACK at the music prompt (18) turns music off. Screen 15 is then cut short by
        // creditsDone, and 3 is the main menu.
        waitState(18);
        key(BACK);
        waitState(15);
        set("MainGameCanvas", "creditsDone", true);
        waitState(3);
        set("MainGameCanvas", "menuReady", true);
    }

    /** Boots with a save record, continues it, and waits until the player stands. */
    static Object play(byte[] record) {
        menu(record);
        key(DOWN);
        return resume();
    }

    /** Chooses Continue, already selected in the menu, and waits until the player stands. */
    static Object resume() {
        key(FIRE);
        waitState(9);
        Object p = player();
        // actionType 0 is standing.
        waitFor("the player to stand", 20000, () -> num(p, "actionType") == 0);
        return p;
    }

    /** A save record: weapon slots, lives, health, level (0-based), difficulty (-1, 0, 1). */
    static byte[] save(int level, int lives, int health, int difficulty, int... weapons) {
        // Bytes 0..4 are weapon slots, and slot 0 is always set. Each weapons value is a byte
        // index, so a value above 8 throws. Example: save(2, 7, 2, 0, 3, 4) gives
        // {1,0,0,1,1,7,2,2,0}.
        byte[] s = {1, 0, 0, 0, 0, (byte) lives, (byte) health, (byte) level, (byte) difficulty};
        for (int w : weapons) {
            s[w] = 1;
        }
        return s;
    }

    /** Record 1 of the store "game", or null if there is no store. */
    static byte[] record() {
        return unchecked(() -> {
            try {
                RecordStore rs = RecordStore.openRecordStore("game", false);
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                return data;
            } catch (RecordStoreNotFoundException e) {
                return null;
            }
        });
    }

    static Object player() {
        return get("GameWorld", "player");
    }

    static Object world() {
        return get("MainGameCanvas", "world");
    }

    static Object enemy(int kind) {
        for (Object e : (Object[]) get(world(), "enemies")) {
            if (num(e, "kind") == kind) {
                return e;
            }
        }
        throw new AssertionError("no enemy of kind " + kind);
    }

    @SuppressWarnings("unchecked")
    static Vector<int[]> shots() {
        return (Vector<int[]>) get("GameWorld", "projectiles");
    }

    /** Moves the player, and the camera so that x is mid-screen, between two frames. */
    static void teleport(Object p, int x, int y) {
        teleport(p, x, y, x - 120);
    }

    /** Moves the camera as far toward cameraX as the level lets it go, and the player into view. */
    static void teleport(Object p, int x, int y, int cameraX) {
        frozen(() -> {
            // The camera is clamped to [cameraLeftLimit, cameraRightLimit - 240], and the player
            // to 10..230 pixels inside the view. Example: right limit 2000 and cameraX 9999 give
            // cam 1760 and x at most 1990.
            int cam = Math.max(num(world(), "cameraLeftLimit"), Math.min(num(world(), "cameraRightLimit") - 240, cameraX));
            set("TileMap", "cameraX", cam);
            set(p, "x", Math.max(cam + 10, Math.min(cam + 230, x)));
            set(p, "y", y);
        });
    }

    /** Runs r while the game loop is held, as it is while a key is handled. */
    static void frozen(Runnable r) {
        set(canvas, "handlingKey", true);
        // Gives a loop step already under way time to end before the fields change.
        sleep(200);
        try {
            r.run();
        } finally {
            set(canvas, "handlingKey", false);
        }
    }

    /** An enemy bullet (hazard) of one damage point at the player's middle. */
    static void shootPlayer(Object p) {
        call("GameWorld", "spawnEffect", num(p, "x"), num(p, "y") - 20, 21, true, 0, 0, 15, 15, 0, 0, 0, get("GameWorld", "hazards"), 1);
    }

    private static Class<?> cls(Object owner) {
        // A class name is resolved through the canvas's loader, so a canvas must already be
        // launched. The test's own copy of the class would be a different class.
        return owner instanceof String ? unchecked(() -> canvas.getClass().getClassLoader().loadClass((String) owner)) : owner.getClass();
    }

    private static Field field(Object owner, String name) {
        // Superclasses are searched too, and the most derived declaration wins.
        for (Class<?> c = cls(owner); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new AssertionError("no field " + name);
    }

    static Object get(Object owner, String name) {
        return unchecked(() -> field(owner, name).get(owner instanceof String ? null : owner));
    }

    static int num(Object owner, String name) {
        Object v = get(owner, name);
        // Booleans read as 0 or 1, so they can be compared like numbers.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static boolean flag(Object owner, String name) {
        return (Boolean) get(owner, name);
    }

    static void set(Object owner, String name, Object value) {
        Field f = field(owner, name);
        // Field.set does not narrow an Integer, so byte and short fields are narrowed here.
        // Example: 400 stored into a byte becomes -112.
        Object v = f.getType() == byte.class ? (Object) ((Integer) value).byteValue()
                : f.getType() == short.class ? (Object) ((Integer) value).shortValue() : value;
        unchecked(() -> {
            f.set(owner instanceof String ? null : owner, v);
            return null;
        });
    }

    /**
     * Calls a game method through a method handle: Method.invoke soon makes an accessor class that
     * the MIDlet class loader cannot load.
     */
    static Object call(Object owner, String name, Object... args) {
        for (Method m : cls(owner).getDeclaredMethods()) {
            // Takes the first method with this name and argument count, so same-arity overloads
            // cannot be told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                MethodHandle h = unchecked(() -> MethodHandles.lookup().unreflect(m));
                // invokeWithArguments unboxes and adapts the arguments. An instance method is
                // bound to its owner first.
                return unchecked(() -> owner instanceof String ? h.invokeWithArguments(args) : h.bindTo(owner).invokeWithArguments(args));
            }
        }
        throw new AssertionError("no method " + name);
    }

    static int state() {
        return num("MainGameCanvas", "screenState");
    }

    static int selection() {
        return num("MainGameCanvas", "selection");
    }

    static void waitFor(String what, BooleanSupplier cond) {
        waitFor(what, 10000, cond);
    }

    static void waitFor(String what, long ms, BooleanSupplier cond) {
        // The condition is tested before each 20 ms sleep. The assertion fails only once the
        // deadline has passed.
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); sleep(20)) {
            assertTrue("timed out waiting for " + what + " (screenState " + (canvas == null ? "-" : "" + state()) + ")",
                    System.currentTimeMillis() < end);
        }
    }

    static void waitState(int s) {
        waitFor("screenState " + s, 15000, () -> state() == s);
    }

    static void sleep(long ms) {
        unchecked(() -> {
            Thread.sleep(ms);
            return null;
        });
    }

    /** Waits until the event thread has handled every key and pointer event sent so far. */
    static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch trips only when they are
        // handled.
        da.getDisplay().callSerially(done::countDown);
        assertTrue("the event thread is stuck", unchecked(() -> done.await(5, TimeUnit.SECONDS)));
    }

    static void press(int key) {
        da.keyPressed(key);
        sync();
    }

    static void release(int key) {
        da.keyReleased(key);
        sync();
    }

    static void key(int... keys) {
        for (int k : keys) {
            press(k);
            release(k);
        }
    }

    static void tap(int x, int y) {
        da.pointerPressed(x, y);
        // Press and release are both queued before a single sync.
        da.pointerReleased(x, y);
        sync();
    }

    /** A copy of the screen as last painted. */
    static BufferedImage screen() {
        BufferedImage src = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // A copy, so later painting cannot change an image a test is still comparing.
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }
}
