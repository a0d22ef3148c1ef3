/*
 * Keeps the game's image cache, a fixed 400-slot sprite pool and the readers that fill ActionTable
 * from binary resources. Images are loaded lazily by index into imagePaths; map images are cut out
 * of one packed file using offsets from ActionTable and index lists from picFile.bin.
 * addEntitySprites splits a sprite group into parts and passes each part to addSprite, which
 * writes the slot at poolIndex and wraps back to 0 after 400. Each table reader takes a length
 * prefix and then that many shorts, so the order of the read calls must match the file layout
 * exactly.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite assets manager class
 * Loads and manages sprite/image resources
 */
public final class SpriteAssets {
   

    // Paths to sprite image files
   private static final String imagePaths[] = {"/images/logo", "/images/menu", "/images/title1", "/images/title2", "/images/title3", "/images/up", "/images/down", "/images/bg00", "/images/bg01", "/images/bg02", "/images/bg03_1", "/images/bg03_2", "/images/bg04_1", "/images/bg04_2", "/images/z_airship", "/images/z_fire1", "/images/z_fire2", "/images/z_earth", "/images/z_earth2", "/images/words", "/images/c1", "/images/c2", "/images/c3", "/images/c4", "/images/leftUI", "/images/rightUI", "/images/arm", "/images/yes", "/images/no"};
    // Loaded images, indexed like imagePaths
    protected static Image[] images = new Image[imagePaths.length];
    /**
     * Next pool slot to write; addSprite advances it and wraps from 399 back to 0, so the oldest
     * entries are overwritten in ring order.
     */
    private static int poolIndex = 0;

    // Static array to track active sprite slots
    public static int[] activeSlots = new int[400];

    // Count of active sprites in the game
    public static short activeCount = 0;

    // Arrays to store sprite properties
    private static short[] offsetX = new short[400];
    private static short[] offsetY = new short[400];
    private static short[] width = new short[400];
    private static short[] height = new short[400];
    static short[] posX = new short[400];
    static short[] posY = new short[400];
    static short[] extraX = new short[400];
    static short[] frameIndex = new short[400];
    static short[] spriteType = new short[400];
    static short[] spriteId = new short[400];
    static int[] lifetime = new int[400];
    static byte[] layer = new byte[400];
    static boolean[] visibleFlags = new boolean[400];
    static int[] timers = new int[400];
    static byte[] frameCount = new byte[400];

    // Data count for sprite data
    static short dataCount;

    /**
     * Index lists filled by loadMapImages; they stay null until that method has read picFile.bin,
     * and extraImageIndexes is null-checked before use.
     */
    private static short[] mapImageIndexes = null;
    private static short[] extraImageIndexes = null;
    static {
        short level2[] = {0, 1, 2, 3};
        short level1[][] = new short[1][];
        level1[0] = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    }
    /**
     * Gates the mapImageIndexes pass in loadMapImages; nothing in this class changes it from true.
     */
    private static boolean loadFlag = true;
    /**
     * N offsets bound N-1 images, because image i spans mapOffsets[i] to mapOffsets[i+1]; for
     * example, 5 offsets give 4 slots.
     */
    static Image[] mapImages = new Image[ActionTable.mapOffsets.length - 1];


    // Load image by index if not already loaded
    protected static final void loadImage(byte index) {
        // Loads only when the slot is empty; on failure the slot stays null and only the index is
        // printed, so a later call tries again.
        if (images[index] == null) {
            try {
                images[index] = Image.createImage(imagePaths[index] + ".png");
            } catch (Exception e) {
            	System.out.println("loadImage error ---  "+index);
            }
        }
    }

    // Get image by index, loading it if necessary
    protected static Image getImage(byte index) {
        // Same lazy load as loadImage, but the image is returned; the result is null if creation
        // failed.
        if (images[index] == null) {
            try {
                images[index] = Image.createImage(imagePaths[index] + ".png");
            } catch (Exception e) {
            	e.printStackTrace();
            	System.out.println("create error ---"+index);
            }
        }
        return images[index];
    }

    // Unload image to free memory
    protected static final void unloadImage(byte index) {
        // Dropping the reference lets the next getImage or loadImage read the file again;
        // System.gc is only requested when something was actually released.
        if (images[index] != null) {
            images[index] = null;
            System.gc();
        }
    }

    // Add a sprite to the active sprite pool
    public static void addSprite(int spriteID, int x, int y, int offX, int offY, int w, int h, int life, byte layerID, int type, boolean force) {
        // anchor is fixed at 20, so the top-left overlap test in case 20 decides visibility.
        int anchor = 20;
        int tx = x, ty = y, tw = w, th = h;
        boolean visible;
        // Check whether the sprite overlaps the camera view for the given anchor
        switch (anchor) {
            case 3:
                visible = tx + (tw >> 1) + 1 > TileMap.cameraX && tx + tw >> 1 < 240 + TileMap.cameraX
                        && ty + (th >> 1) + 1 > TileMap.cameraY && ty - th >> 1 < 325 + TileMap.cameraY;
                break;
            // Top-left test against a 240 by 325 view: the sprite counts if any part of it is
            // inside. Example: cameraX 100, x 90, w 16 gives -10 > -16, so it is visible.
            case 20:
                visible = tx - TileMap.cameraX > -tw && tx - TileMap.cameraX < 240
                        && ty - TileMap.cameraY > -th && ty - TileMap.cameraY <= 325;
                break;
            case 36:
                visible = tx - TileMap.cameraX > -tw && tx - TileMap.cameraX < 240
                        && ty - TileMap.cameraY > 0 && ty - TileMap.cameraY < 325 + th;
                break;
            default:
                visible = false;
                break;
        }

        // force skips the view test. Whatever values are passed in, the stored offsets are 0,
        // lifetime is 20 and frameCount is 6.
        if (visible || force) {
            spriteId[poolIndex] = (short) spriteID;
            posX[poolIndex] = (short) x;
            posY[poolIndex] = (short) y;
            offsetX[poolIndex] = 0;
            offsetY[poolIndex] = 0;
            width[poolIndex] = (short) w;
            height[poolIndex] = (short) h;
            lifetime[poolIndex] = 20;
            layer[poolIndex] = layerID;
            spriteType[poolIndex] = (short) type;
            frameCount[poolIndex] = 6;

            // activeSlots stops growing at 400 entries, but poolIndex keeps advancing, so later
            // sprites still overwrite pool data without being listed again.
            if (activeCount < 400) {
                activeSlots[activeCount++] = poolIndex;
            }
             if (++poolIndex == 400) {
                  poolIndex = 0;
            }
        }
    }

    // Add sprites from a combined sprite group
    public static void addEntitySprites(int groupType, int groupAction, int x, int y, byte layerID, boolean unmirrored, int type) {
        byte frameId = layerID;
        int actionId = groupAction;
        int typeId = groupType;
        int entityIndex = x;
        int spriteIndex = y;

        int sprite;

        // Each part takes three shorts: spriteDefs index, x offset and y offset. A length of 9
        // gives 3 parts; fewer than 3 entries gives 0, which is raised to 1 so one part is still
        // drawn.
        if ((sprite = ActionTable.spriteGroups[typeId][actionId][frameId].length / 3) == 0) {
            sprite = 1;
        }

        byte curFrame = layerID;
        int curAction = groupAction;
        int curType = groupType;
        int s = 0; int tx=0;int ty = 0;
        int tw = 0;
        int th = 0;
        for (int part = 0; part < sprite; part++){
            // A single-entry group has no offsets, so the part sits at (x, y) with zero size and
            // uses entry 0 as its sprite id.
            if (ActionTable.spriteGroups[curType][curAction][curFrame].length == 1) {
                ty = th = s = tw = tx = 0;
            } else {
                // Mirrored parts are offset by their negated position and width
                if (!unmirrored) {
                    // For a def with six fields whose sixth is 1 or 3, the mirrored x subtracts
                    // field 4 instead of field 3. Example: offset 5 with field 3 equal to 12 gives
                    // tx = -17 on the else path.
                    if (ActionTable.spriteDefs[ActionTable.spriteGroups[curType][curAction][curFrame][part * 3]].length == 6 && (ActionTable.spriteDefs[ActionTable.spriteGroups[curType][curAction][curFrame][part * 3]][5] == 1 || ActionTable.spriteDefs[ActionTable.spriteGroups[curType][curAction][curFrame][part * 3]][5] == 3)) {
                        tx = (-ActionTable.spriteGroups[curType][curAction][curFrame][part * 3 + 1] - ActionTable.spriteDefs[ActionTable.spriteGroups[curType][curAction][curFrame][part * 3]][4]);
                    } else {
                        tx = (-ActionTable.spriteGroups[curType][curAction][curFrame][part * 3 + 1] - ActionTable.spriteDefs[ActionTable.spriteGroups[curType][curAction][curFrame][part * 3]][3]);
                    }
                } else {
                    // Unmirrored parts use the stored offset unchanged.
                    tx = ActionTable.spriteGroups[curType][curAction][curFrame][part * 3 + 1];
                }

                ty = ActionTable.spriteGroups[curType][curAction][curFrame][part * 3 + 2];
                // Size always comes from def fields 3 and 4, even when field 5 changed which of
                // them the mirrored offset used.
                tw = ActionTable.spriteDefs[ActionTable.spriteGroups[curType][curAction][curFrame][part * 3]][3];
                th = ActionTable.spriteDefs[ActionTable.spriteGroups[curType][curAction][curFrame][part * 3]][4];
            }

            // A part's absolute position is the entity position plus the part's offset.
            entityIndex = x + tx;
            spriteIndex = y + ty;

            // Layer 1 marks mirrored parts. Every part is forced into the pool only when
            // screenState is 17 (the game view).
            addSprite(ActionTable.spriteGroups[curType][curAction][curFrame][part * 3], entityIndex, spriteIndex, s, s, tw, th, 20, unmirrored ? (byte) 0 : (byte) 1, type, (MainGameCanvas.screenState == 17));
        }
    }

    // Check if two rectangles overlap
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Treats x and y as centres: the rectangles overlap when the centres are at most half the
        // summed sizes apart on both axes. Example: x1 0, x2 10, w1 and w2 10 gives 10 <= 10, so
        // touching counts as overlap. Integer division rounds odd sums down.
        return Math.abs(x1 - x2) <= (w1 + w2) / 2 && Math.abs(y1 - y2) <= (h1 + h2) / 2;
    }

    // Draw text horizontally centered on the screen at the given y
    public static void drawCenteredText(Graphics g, String text, int x, int y, int w, int color) {
        // x and w are not used; the text is always centred at 120, half of the 240-pixel width.
        g.setColor(color);
        g.drawString(text,  120, y, Graphics.HCENTER | Graphics.TOP);
    }

    // Get frame data for a sprite
    public static short[] getFrameData(int spriteType, int actionType, int frameIndex) {
        // A frame number past the end of the action's list falls back to frame 0.
        if (frameIndex >= ActionTable.frames[spriteType][actionType].length) {
            frameIndex = 0;
        }

        // frames maps a frame number to a record index; each record is four shorts, so record 3
        // starts at element 12.
        byte frameStartIndex = ActionTable.frames[spriteType][actionType][frameIndex];

        // A record that would start past the end of frameData falls back to record 0.
        if (frameStartIndex << 2 >= ActionTable.frameData[spriteType][actionType].length) {
            frameStartIndex = 0;
        }

        short[] frameInfo = new short[5];
        frameInfo[0] = ActionTable.frameData[spriteType][actionType][frameStartIndex << 2];
        frameInfo[1] = ActionTable.frameData[spriteType][actionType][(frameStartIndex << 2) + 1];
        frameInfo[2] = ActionTable.frameData[spriteType][actionType][(frameStartIndex << 2) + 2];
        frameInfo[3] = ActionTable.frameData[spriteType][actionType][(frameStartIndex << 2) + 3];
        // Element 4 is element 0 plus element 2; for example, 10 and 6 give 16.
        frameInfo[4] = (short) (frameInfo[0] + frameInfo[2]);

        return frameInfo;
    }

    // Load level data from a binary file
    public static void loadLevelData(String filePath) {
        DataInputStream dis = null;
        try {
            // Each call adds 3 to the loading counter and forces a repaint, so the five calls in
            // this method add 15 in total.
            TileMap.updateProgress(false);
            dis = new DataInputStream("".getClass().getResourceAsStream(filePath));
            TileMap.updateProgress(false);
            // Read order is spriteDefs (2D), frameData (3D), then spriteGroups (4D); swapping any
            // two misreads every following table.
            ActionTable.spriteDefs = readShortMatrix(dis, false);
            TileMap.updateProgress(false);
            ActionTable.frameData = readShortCube(dis);
            TileMap.updateProgress(false);
            ActionTable.spriteGroups = readShortTesseract(dis);
            TileMap.updateProgress(false);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Close failures are ignored, including the case where dis is still null because
                // opening threw.
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    // Load sprite table from a binary file
    public static void loadSpriteTable(String filePath, byte levelID) {
        DataInputStream dis = null;
        long l0;
        if (levelID == 0) {
            l0 = 0;
        } else {
            // Level n starts at offsetTable[2n-1], so level 2 skips offsetTable[3] bytes; level 0
            // starts at the file's beginning.
            l0 = ActionTable.offsetTable[(levelID << 1) - 1];
        }
        try {
            dis = new DataInputStream("".getClass().getResourceAsStream(filePath));
            dis.skip(l0);
            ActionTable.levelData = readShortArray(dis);
            readShortMatrix(dis, false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    // Read a 2D array of short values from an input stream
    public static short[][]readShortMatrix(DataInputStream disIn, boolean count)
            throws IOException {
        short as[][] = null;
        as = new short[disIn.readShort()][];
        for (int i = 0; i < as.length; i++) {
            as[i] = new short[disIn.readShort()];
            for (int j = 0; j < as[i].length; j++) {
                as[i][j] = disIn.readShort();

                if (count)
                    dataCount++;
            }
        }
        return as;
    }

    // Read a 1D array of short values from an input stream
    public static short[] readShortArray(DataInputStream disIn) throws IOException {
        short as[] = null;
        as = new short[disIn.readShort()];
        for (int i = 0; i < as.length; i++) {
            as[i] = disIn.readShort();
        }
        return as;
    }

    // Read a 3D array of short values from an input stream
    public static short[][][] readShortCube(DataInputStream disIn) throws IOException {
        short as[][][] = null;
        as = new short[disIn.readShort()][][];
        for (int i = 0; i < as.length; i++) {
            as[i] = new short[disIn.readShort()][];
            for (int j = 0; j < as[i].length; j++) {
                as[i][j] = new short[disIn.readShort()];
                for (int k = 0; k < as[i][j].length; k++) {
                    as[i][j][k] = disIn.readShort();
                }
            }
        }
        return as;
    }

    // Read a 4D array of short values from an input stream
    public static short[][][][] readShortTesseract(DataInputStream disIn)
            throws IOException {
        short as[][][][] = null;
        as = new short[disIn.readShort()][][][];
        for (int i = 0; i < as.length; i++) {
            as[i] = new short[disIn.readShort()][][];
            for (int j = 0; j < as[i].length; j++) {
                as[i][j] = new short[disIn.readShort()][];
                for (int k = 0; k < as[i][j].length; k++) {
                    as[i][j][k] = new short[disIn.readShort()];
                    for (int l = 0; l < as[i][j][k].length; l++) {
                        as[i][j][k][l] = disIn.readShort();
                    }
                }
            }
        }
        return as;
    }

    // Load map images for a specific map
    public static void loadMapImages(byte mapID) {
        DataInputStream indexStream = null;
        DataInputStream imageStream = null;

        try {
            indexStream = new DataInputStream("".getClass().getResourceAsStream("/res/picFile.bin"));
            // Map 0's extra block follows the shared block directly; other maps skip ahead by
            // picOffsets[2n+1] - picOffsets[1] bytes to reach their own block, for example
            // picOffsets[5] - picOffsets[1] for map 2.
            if (mapID == 0) {
                mapImageIndexes = readShortArray(indexStream);
                // These matrices are read to move the stream past them, with each value counted
                // into dataCount.
                readShortMatrix(indexStream, true);
                extraImageIndexes = readShortArray(indexStream);
                readShortMatrix(indexStream, true);
            } else {
                mapImageIndexes = readShortArray(indexStream);
                readShortMatrix(indexStream, true);
                indexStream.skip(ActionTable.picOffsets[(mapID << 1) + 1] - ActionTable.picOffsets[1]);
                extraImageIndexes = readShortArray(indexStream);
                readShortMatrix(indexStream, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                indexStream.close();
            } catch (IOException e) {
            }
        }
        boolean loaded = false;
        try {
            imageStream = new DataInputStream("".getClass().getResourceAsStream("/res/mapedit.spg"));

            // The file holds the images back to back and is read sequentially, so each image has
            // to be read or skipped in turn for the stream to stay aligned with mapOffsets.
            for (int i = 0; i < mapImages.length; i++) {
                long size = (ActionTable.mapOffsets[i + 1] - ActionTable.mapOffsets[i]);
                byte[] data;
                if (loadFlag) {
                    for (int j = 0; j < mapImageIndexes.length; j++) {
                        if (i == mapImageIndexes[j]) {
                            if (mapImages[i] == null) {
                                data = new byte[(int) size];
                                for (int k = 0; k < data.length; k++)
                                    data[k] = imageStream.readByte();
                                mapImages[i] = Image.createImage(data, 0, data.length);
                            }
                            loaded = true;
                        }
                    }
                }

                if (extraImageIndexes != null) {
                    for (int j = 0; j < extraImageIndexes.length; j++) {
                        if (i == extraImageIndexes[j]) {
                            if (mapImages[i] == null) {
                                data = new byte[(int) size];
                                for (int k = 0; k < data.length; k++)
                                    data[k] = imageStream.readByte();
                                mapImages[i] = Image.createImage(data, 0, data.length);
                            }
                            loaded = true;
                            break;
                        }
                    }
                }

                // Skip images not needed by this map
                if (!loaded) {
                    // skip is called once with the whole image size.
                    imageStream.skip(size);
                }
                // Reset so the next image starts out as not needed.
                loaded = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // After a failure, images already created stay in mapImages; the finally block still
            // closes the stream.
            return;
        } finally {
            try {
                imageStream.close();
            } catch (IOException e) {
            }
        }
    }

    // Load menu image
    static void loadMenuImage() {
        try {
            // Puts the menu image in map slot 0, replacing any map image held there.
            mapImages[0] = Image.createImage("/images/z_others.png");
        } catch (Exception e) {
            System.out.println("load image error :beforeMenu ");
        }
        System.gc();
    }

    // Unload all map images
    public static void unloadMapImages() {
        // Only the references are dropped; the array keeps its length for the next loadMapImages
        // call.
        for (int i = 0; i < mapImages.length; i++) {
            if (mapImages[i] != null) {
                mapImages[i] = null;
            }
        }
        System.gc();
    }

    // Clear all sprites
    static void clearSprites() {
        // Zeros each property array over all 400 slots; visibleFlags, timers, activeCount and
        // poolIndex keep their values.
        for (int i = 0; i < 400; i++) {
            activeSlots[i] = 0;
            offsetX[i] = 0;
            offsetY[i] = 0;
            width[i] = 0;
            height[i] = 0;
            posX[i] = 0;
            posY[i] = 0;
            extraX[i] = 0;
            frameIndex[i] = 0;
            spriteType[i] = 0;
            spriteId[i] = 0;
            lifetime[i] = 0;
            layer[i] = 0;
            frameCount[i] = 0;
        }
    }
}
