/**
 * The game's tables: the ones loaded at run time by SpriteAssets, and the static data of the levels.
 */
public final class ActionTable {
    // Sprite definitions {image, srcX, srcY, w, h[, transform]}, loaded from /res/mapedit.init.bin
    static short[][] spriteDefs;
    // Collision rectangles {left, top, width, height} per object, action and frame, loaded from mapedit.init.bin
    static short[][][] frameData;
    // Frame compositions, triples {def, dx, dy} per object, action and frame, loaded from mapedit.init.bin
    static short[][][][] spriteGroups;
    // Tile type -> sprite definition (at index 2 * type) of the current level, loaded from mapedit.level.bin
    static short[] levelData;

    // Number of levels
    static final int levelCount = 5;
    // Frame numbers per object and action, one entry per animation step
    static byte[][][] frames = new byte[48][1][1];
    // Draw order keys, lowest drawn first
    static short[] layers = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
    // Player start tile {x, y} per level
    static short[] startPositions = new short[10];
    // End tile x and fall limit tile y per level
    static short[] boundTiles = new short[10];
    // Map size {width, height} in tiles per level
    static short[] mapDims = {1, 18, 1, 18, 1, 18, 1, 18, 1, 18};
    // Byte boundaries of the images in /res/mapedit.spg
    static int[] mapOffsets = {0, 0};
    // {start, end} byte pairs of the blocks in /res/picFile.bin
    static int[] picOffsets = new int[12];
    // {start, end} byte pairs of the level blocks in /res/mapedit.level.bin
    static int[] offsetTable = new int[10];
    // Enemies per level {kind, variant, tile x, tile y, patrol range}
    static short[][][] enemySpawns = new short[5][0][];
    // Per kind {kind, facing, health, step}
    static short[][] enemyStats = new short[0][];
    // Level 3 moving platforms {x, y, speed, direction, range, kind, delay}
    static short[][] platformSpawns = new short[0][];
    // Item flyers per level {item, direction, state, frame}
    static short[][][] spawnData = new short[5][0][];
    // Credits screen: frame numbers, frame parts {def, dx, dy} and sprite definitions in z_others.png
    static byte[][][] animFrames = new byte[5][2][1];
    static short[][][][] frameParts = new short[5][2][1][];
    static short[][] mapSpriteDefs = new short[0][];
}
