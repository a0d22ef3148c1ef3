import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main tile map class for rendering and managing game levels
 * Handles map loading, rendering, and collision detection
 */
public final class TileMap {

    // Screen dimensions
    static int screenWidth;
    static int screenHeight;

    // Map dimensions array
    int[] mapSize = new int[2];

    // Camera position
    static int cameraX;
    static int cameraY;

    // Arrays for different map layers and properties
    static byte[] tileTypes,
            tileLayer,
            collisionMap;

    // Current map index
    private byte mapIndex;

    // Array of tile images
    public static Image[] tileImages;

    // Center coordinates
    static int centerX = 120;
    static int centerY = 164;

    static boolean scrollBackAllowed = false;

    // Scrolling offset
    static int scrollOffset;

    // Map dimensions
    int mapHeight;
    private int mapWidth;

    // Counter for screen repaints
    protected static short repaintCount;

    // Constructor - initialize with screen dimensions
    public TileMap(int width, int height) {
        // The constructor arguments are not used; the screen is fixed at 240x288.
        screenWidth = 240;
        screenHeight = 288;
    }

    // Load map data
    public final void loadMap(int mapIndex) {
        this.mapIndex = (byte) mapIndex;

        InputStream mapFile = null;
        byte index = this.mapIndex;
        TileMap tileMap = this;

        // Load map file
        mapFile = "/res/mapedit.map".getClass().getResourceAsStream("/res/mapedit.map");

        // Get map dimensions
        tileMap.mapWidth = ActionTable.mapDims[index << 1];
        tileMap.mapHeight = ActionTable.mapDims[(index << 1) + 1];

        // Set map size
        tileMap.mapSize[0] = tileMap.mapWidth;
        tileMap.mapSize[1] = tileMap.mapHeight;

        // Initialize map layers
        tileTypes = new byte[tileMap.mapSize[0] * tileMap.mapSize[1]];
        tileLayer = new byte[tileMap.mapSize[0] * tileMap.mapSize[1]];
        collisionMap = new byte[tileMap.mapSize[0] * tileMap.mapSize[1]];

        // Calculate offset in map file
        long offset = 0L;

        // Each earlier map holds 3 layers of width*height bytes. Example: a 10x20 map takes up 600
        // bytes.
        for (int i = 1; i <= index; i++) {
            offset += 3 * ActionTable.mapDims[2 * (i - 1)] *
                    ActionTable.mapDims[2 * (i - 1) + 1];
        }

        // The header is 1 byte plus one byte for each mapDims entry, and it is skipped too.
        offset = offset + 1 + ActionTable.mapDims.length;

        // Skip to the correct position in the map file
        try {
            // skip may stop short, so it is repeated until the offset is reached or nothing moves.
            long skipped;
            while (offset > 0 && (skipped = mapFile.skip(offset)) > 0) {
                offset -= skipped;
            }
        } catch (IOException e) {
            System.out.println("loadMap-1" + e.toString());
        }

        // Read map data
        for (int i = 0; i < 3 * tileTypes.length; i++) {
            try {
                // If read returns -1 at the end of the stream, it becomes the byte -1 and is
                // stored as an empty tile.
                byte data = (byte) mapFile.read();
                if (i < tileTypes.length) {
                    // Stored values are 1-based and 0 means empty, so tile and layer values go
                    // down by one and 0 becomes -1.
                    tileTypes[i] = data < 1 ? (byte) -1 : (byte) (data - 1);
                } else if (i < 2 * tileTypes.length) {
                    tileLayer[i - tileTypes.length] = data < 1 ? (byte) -1 : (byte) (data - 1);
                } else {
                    // Collision values keep their raw value, apart from 0 becoming -1.
                    collisionMap[i - 2 * tileTypes.length] = data < 1 ? (byte) -1 : data;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            mapFile.close();
        } catch (IOException e) {
            System.out.println("loadMap-2" + e.toString());
        }

        // Update screen display
        refreshScreen();

        // Load sprite data for this map
        byte level = this.mapIndex;
        tileMap = this;
        SpriteAssets.loadSpriteTable("/res/mapedit.level.bin", level);

        // Load map-specific images
        try {
            SpriteAssets.loadMapImages(level);
        } catch (Exception e) {
            e.toString();
        }

        // Set initial camera position
        if (tileMap.mapIndex == 0) {
            // startPositions are in tiles, and << 4 turns them into pixels (16 px per tile).
            // Example: tile 10 gives x 160-35 = 125.
            cameraX = (short) ((ActionTable.startPositions[tileMap.mapIndex << 1] << 4) - 35);
            cameraY = (short) ((ActionTable.startPositions[(tileMap.mapIndex << 1) + 1] << 4) - screenHeight + 10);
        } else if (tileMap.mapIndex == 1 || tileMap.mapIndex == 2) {
            cameraX = (short) ((ActionTable.startPositions[tileMap.mapIndex << 1] << 4) - 35);
            cameraY = (short) ((ActionTable.startPositions[(tileMap.mapIndex << 1) + 1] << 4) - screenHeight + 60);
        } else {
            cameraX = (short) ((ActionTable.startPositions[tileMap.mapIndex << 1] << 4) - 35);
            cameraY = (short) ((ActionTable.startPositions[(tileMap.mapIndex << 1) + 1] << 4) - screenHeight + 30);
        }

        // Update screen display again after camera position changed
        refreshScreen();
    }

    // Check if a position is walkable
    public final boolean isWalkable(int i, int j) {
        if (tileTypes == null) {
            return false;
        }
        // Collision 1 or 2 blocks walking, and 1 or 3 blocks flying in canFly.
        if (getTileAt(i, j) == 1 || getTileAt(i, j) == 2) {
            return false;
        }
        return true;
    }

    // Check if a position can be flown over
    public final boolean canFly(int i, int j) {
        if (tileTypes == null) {
            return false;
        }
        if (getTileAt(i, j) == 1 || getTileAt(i, j) == 3) {
            return false;
        }
        return true;
    }

    // Get tile type at specified position
    private byte getTileAt(int x, int y) {
        int col = x / 16;
        int row = y / 16;
        // The map is stored column-major, so the index is col*height + row.
        int index = col * mapSize[1] + row;
        // Out-of-range positions give -1, which counts as walkable and flyable.
        if (row >= 0 && row < mapSize[1] && index >= 0 && index < collisionMap.length) {
            return collisionMap[index];
        }
        return -1;
    }

    // Draw the game stage
    public static void drawStage(Graphics g, int offsetX, int offsetY, GameWorld gameWorld) {
        Image bg;

        // Clear screen with black background
        g.setColor(0x000000);
        g.fillRect(offsetX, offsetY, 240, 320);

        int x = 7;

        // Select appropriate background image based on game mode
        if (gameWorld.gameRank != 4) {
            x += gameWorld.gameRank;
            bg = SpriteAssets.getImage((byte) x);
        } else {
            // Rank 4 uses image 12; ranks 0 to 3 use images 7 to 10.
            bg = SpriteAssets.getImage((byte) (7 + 5));
        }

        // Draw the background image
        if (gameWorld.gameRank == 0 || gameWorld.gameRank == 1) {
            g.drawImage(bg, offsetX, offsetY, 0);
        } else if (gameWorld.gameRank == 3) {
            g.drawImage(bg, offsetX, offsetY, 0);
        } else {
            if (MainGameCanvas.fadeInDone) {
                g.drawImage(bg, offsetX, offsetY, 0);
            } else {
                // Draws the background a second time to the side, so the scrolled image wraps
                // across screenWidth with no gap.
                g.drawImage(bg, offsetX - scrollOffset, offsetY, 0);

                if (scrollOffset > 0) {
                    g.drawImage(bg, offsetX + screenWidth - scrollOffset, offsetY, 0);
                } else if (scrollOffset < 0) {
                    g.drawImage(bg, offsetX - screenWidth - scrollOffset, offsetY, 0);
                }
            }
        }
    }

    // Refresh screen display
    protected static final void refreshScreen() {
        // serviceRepaints blocks until the paint has finished, so loading screens show while the
        // loading code is running.
        repaintCount++;
        ((Canvas) GameMidlet.canvas).repaint();
        ((Canvas) GameMidlet.canvas).serviceRepaints();
    }

    // Update loading progress indicator
    static void updateProgress(boolean reset) {
        if (reset) {
            // Reset puts the progress counter at 80; each step after that adds 3.
            MainGameCanvas.counter = 80;
        } else {
            MainGameCanvas.counter += 3;
        }
        ((Canvas) GameMidlet.canvas).repaint();
        ((Canvas) GameMidlet.canvas).serviceRepaints();
    }
}
