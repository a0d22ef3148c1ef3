/*
 * Checks the game's resource files without running the game. Each file is read whole from the
 * classpath and parsed from a given offset with the SpriteAssets readers through Reader, whose
 * absolute position is compared with the offset tables of ActionTable. One test walks every block
 * to the end its table gives and demands that files end exactly where parsing stops. Another
 * checks each MIDI track's length. The third checks that frame, part, sprite and tile indices fall
 * inside the tables and images they point at.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

/**
 * The data files read at the offsets, and with the readers, that SpriteAssets, TileMap and
 * MainGameCanvas use, against the tables of ActionTable. No emulator: only readers and tables.
 */
public class DataTest {
    /**
     * Number of levels, used as the bound of every per-level loop and compared with the first byte
     * of mapedit.map.
     */
    private static final int LEVELS = ActionTable.levelCount;

    /**
     * Reads the whole resource one byte at a time until read returns -1; a resource that cannot be
     * found fails the test with its name instead of throwing later.
     */
    private static byte[] bytes(String name) throws IOException {
        InputStream in = DataTest.class.getResourceAsStream(name);
        assertNotNull(name, in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** A reader of a file from byte start on, that tells where it is. */
    private static final class Reader extends DataInputStream {
        /**
         * Length of the whole array, not of the slice, so that at() reports offsets from the start
         * of the file.
         */
        final int length;

        Reader(byte[] data, int start) {
            super(new ByteArrayInputStream(data, start, data.length - start));
            length = data.length;
        }

        /**
         * Absolute offset of the next byte, because available() counts what remains to the array's
         * end: for a 100-byte file started at 40 with 10 bytes read, available is 50 and at() is
         * 50.
         */
        int at() throws IOException {
            return length - available();
        }
    }

    /** The level's block of mapedit.level.bin, where SpriteAssets.loadSpriteTable starts it. */
    private static Reader levelBlock(int r) throws IOException {
        // Level 0 starts at the file's start; level r starts at entry 2r-1, the end of the
        // previous block, so level 2 starts at offsetTable[3].
        return new Reader(bytes("/res/mapedit.level.bin"), r == 0 ? 0 : ActionTable.offsetTable[2 * r - 1]);
    }

    /** The images of mapedit.spg, cut at ActionTable.mapOffsets. */
    private static List<BufferedImage> mapImages() throws IOException {
        byte[] spg = bytes("/res/mapedit.spg");
        // mapOffsets holds one more entry than there are images; image i spans at[i] up to
        // at[i+1].
        int[] at = ActionTable.mapOffsets;
        assertEquals("the last image ends the file", spg.length, at[at.length - 1]);
        List<BufferedImage> images = new ArrayList<>();
        for (int i = 0; i + 1 < at.length; i++) {
            // ImageIO.read returns null when no reader recognizes the bytes, and the next
            // assertion turns that into a failure naming the image.
            images.add(ImageIO.read(new ByteArrayInputStream(spg, at[i], at[i + 1] - at[i])));
            assertNotNull("image " + i + " of mapedit.spg", images.get(i));
        }
        return images;
    }

    @Test
    public void blocksEndWhereTheTablesSay() throws IOException {
        // mapedit.init.bin holds a matrix, a cube and a tesseract of shorts in that order, with
        // nothing after them.
        Reader init = new Reader(bytes("/res/mapedit.init.bin"), 0);
        SpriteAssets.readShortMatrix(init, false);
        SpriteAssets.readShortCube(init);
        SpriteAssets.readShortTesseract(init);
        assertEquals("mapedit.init.bin has bytes left", 0, init.available());

        byte[] pic = bytes("/res/picFile.bin");
        int images = mapImages().size();
        for (int r = 0; r < LEVELS; r++) {
            Reader in = levelBlock(r);
            // Since the reader started at entry 2r-1, this also requires entries 2r-1 and 2r to be
            // equal for every level above 0.
            assertEquals(ActionTable.offsetTable[2 * r], in.at());
            // A level block is a short array followed by a short matrix, and it must end at entry
            // 2r+1.
            SpriteAssets.readShortArray(in);
            SpriteAssets.readShortMatrix(in, false);
            assertEquals("end of level block " + r, ActionTable.offsetTable[2 * r + 1], in.at());

            // SpriteAssets.loadMapImages: the shared list, then the level's own
            in = new Reader(pic, 0);
            List<Short> used = new ArrayList<>();
            for (int block = 0; block < 2; block++) {
                // Image indices from the shared block and from the level's own block are pooled
                // and checked together below.
                for (short i : SpriteAssets.readShortArray(in)) {
                    used.add(i);
                }
                SpriteAssets.readShortMatrix(in, false);
                assertEquals(ActionTable.picOffsets[block == 0 ? 1 : 2 * r + 3], in.at());
                // After the shared block, which ends at picOffsets[1], this jumps to the level's
                // block at picOffsets[2r+1]: for level 1 it skips from picOffsets[1] to
                // picOffsets[3], and that block must end at picOffsets[5]. Level 0 and the second
                // pass skip nothing.
                in.skip(block == 0 ? ActionTable.picOffsets[2 * r + 1] - ActionTable.picOffsets[1] : 0);
            }
            for (short i : used) {
                assertTrue("image " + i + " of level " + r, i >= 0 && i < images);
            }
        }
        // The last level's block must end the file.
        assertEquals(pic.length, ActionTable.picOffsets[ActionTable.picOffsets.length - 1]);

        byte[] map = bytes("/res/mapedit.map");
        // Header size: one count byte plus a width byte and a height byte per level, since mapDims
        // holds width, height pairs.
        int end = 1 + ActionTable.mapDims.length;
        assertEquals(LEVELS, map[0]);
        for (int i = 0; i < ActionTable.mapDims.length; i += 2) {
            // Masked with 0xff because the dimensions are stored unsigned and Java bytes are
            // signed.
            assertEquals(ActionTable.mapDims[i], map[1 + i] & 0xff);
            assertEquals(ActionTable.mapDims[i + 1], map[2 + i] & 0xff);
            // Each level then takes three bytes per cell, so two levels of 10 by 5 and 20 by 4
            // after a 5-byte header make 5 + 150 + 240 = 395 bytes.
            end += 3 * ActionTable.mapDims[i] * ActionTable.mapDims[i + 1];
        }
        assertEquals("mapedit.map length", map.length, end);

        // MainGameCanvas.loadResources: a string, five counted lists (the second of ints), a flag
        Reader l1 = new Reader(bytes("/res/l1"), 0);
        l1.readUTF();
        for (int list = 0; list < 5; list++) {
            // Each list starts with its count; a count of zero or less reads no items.
            for (int n = l1.readInt(); n > 0; n--) {
                if (list == 1) {
                    l1.readInt();
                } else {
                    l1.readUTF();
                }
            }
        }
        l1.readBoolean();
        assertEquals("l1 has bytes left", 0, l1.available());
    }

    /** A track played once (the intro, the ending) must still play while its screen is up. */
    @Test
    public void eachTrackLastsTenMinutes() throws IOException, InvalidMidiDataException {
        for (String name : new String[] {"menu", "briefing", "M1", "M2", "M3", "M4", "M5", "over", "clear"}) {
            // The whole sequence is parsed with the Java Sound MIDI reader, and its length is
            // taken in microseconds.
            long length = MidiSystem.getSequence(new ByteArrayInputStream(bytes("/res/" + name + ".mid"))).getMicrosecondLength();
            // 600,000,000 microseconds is ten minutes.
            assertTrue(name + ".mid lasts " + length + " us", length >= 600000000L);
        }
    }

    @Test
    public void frameTablesPointAtFramesPartsAndPixelsThatExist() throws IOException {
        Reader init = new Reader(bytes("/res/mapedit.init.bin"), 0);
        short[][] defs = SpriteAssets.readShortMatrix(init, false);
        short[][][] rects = SpriteAssets.readShortCube(init);
        short[][][][] groups = SpriteAssets.readShortTesseract(init);
        List<BufferedImage> images = mapImages();
        for (short[] d : defs) {
            // A definition row is image index, x, y, width, height; an image index past the end of
            // the list fails through the exception thrown by get.
            BufferedImage img = images.get(d[0]);
            assertTrue("sprite outside its image", d[1] >= 0 && d[2] >= 0 && d[1] + d[3] <= img.getWidth() && d[2] + d[4] <= img.getHeight());
        }
        for (int o = 0; o < ActionTable.frames.length; o++) {
            for (int a = 0; a < ActionTable.frames[o].length; a++) {
                String at = "object " + o + " action " + a;
                // SpriteAssets.getFrameData falls back to the first rectangle, so one is enough
                assertTrue(at + " rectangles", rects[o][a].length >= 4 && rects[o][a].length % 4 == 0);
                for (byte f : ActionTable.frames[o][a]) {
                    assertTrue(at + " frame " + f, f >= 0 && f < groups[o][a].length);
                }
                // step counters are drawn as frame numbers too, up to one past the last step
                assertTrue(at + " has too few frames", groups[o][a].length > ActionTable.frames[o][a].length);
                for (short[] parts : groups[o][a]) {
                    // Parts are stored flattened in triples, and the first short of each triple is
                    // a definition index.
                    for (int p = 0; p < parts.length; p += 3) {
                        assertTrue(at + " part", parts[p] >= 0 && parts[p] < defs.length);
                    }
                }
            }
        }
        BufferedImage credits = ImageIO.read(DataTest.class.getResourceAsStream("/images/z_others.png"));
        for (int i = 0; i < ActionTable.animFrames.length; i++) {
            for (int a = 0; a < ActionTable.animFrames[i].length; a++) {
                for (byte f : ActionTable.animFrames[i][a]) {
                    // Only the first part of each credits frame is checked, and only its right and
                    // bottom edges.
                    short[] d = ActionTable.mapSpriteDefs[ActionTable.frameParts[i][a][f][0]];
                    assertTrue("credits sprite " + i, d[1] + d[3] <= credits.getWidth() && d[2] + d[4] <= credits.getHeight());
                }
            }
        }
        byte[] map = bytes("/res/mapedit.map");
        // at starts after the header and moves on by 3 * cells per level; only the first cells
        // bytes of each level are checked here.
        for (int r = 0, at = 1 + ActionTable.mapDims.length; r < LEVELS; r++) {
            short[] tiles = SpriteAssets.readShortArray(levelBlock(r));
            int cells = ActionTable.mapDims[2 * r] * ActionTable.mapDims[2 * r + 1];
            for (int i = at; i < at + cells; i++) {
                // A byte of 0 gives t = -1, an empty cell that passes; since the byte is read
                // signed, values of 128 and up also give t below 0. Otherwise tiles holds pairs
                // and tiles[2t] must be a definition index, so a byte of 3 needs tiles[4] to exist
                // and to be below defs.length.
                int t = map[i] - 1;
                assertTrue("level " + r + " tile " + t, t < 0 || 2 * t < tiles.length && tiles[2 * t] < defs.length);
            }
            at += 3 * cells;
        }
    }
}
