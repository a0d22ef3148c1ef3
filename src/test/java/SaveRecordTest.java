/*
 * Checks saveRecord and loadRecord against the record that record() reads back, and the defaults
 * used when no store exists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The save record in the RecordStore "game". */
public class SaveRecordTest extends GameHarness {
    private static final String C = "MainGameCanvas";

    @Test
    public void whatIsSavedIsLoadedAgain() {
        menu(null);
        byte[] data = (byte[]) get(C, "saveData");
        // Two different 9-byte sets are saved in turn, so the record read back must follow the
        // latest save.
        byte[] first = {1, 0, 1, 1, 0, 9, 2, 3, -1};
        System.arraycopy(first, 0, data, 0, 9);
        call(C, "saveRecord");
        assertArrayEquals(first, record());
        byte[] second = {1, 1, 0, 0, 1, 2, 1, 4, 1};
        System.arraycopy(second, 0, data, 0, 9);
        call(C, "saveRecord");
        assertArrayEquals(second, record());
        // Zeroing saveData first shows that loadRecord refilled it.
        java.util.Arrays.fill(data, (byte) 0);
        call(canvas, "loadRecord");
        assertArrayEquals(second, data);
        assertFalse(flag(C, "firstRun"));
    }

    @Test
    public void aMissingStoreGivesTheDefaults() {
        launch(null);
        waitFor("the record to be looked for", () -> flag(C, "firstRun"));
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 5, 3, 0, 0}, (byte[]) get(C, "saveData"));
        assertNull(record());
        assertTrue(flag(C, "firstRun"));
    }
}
