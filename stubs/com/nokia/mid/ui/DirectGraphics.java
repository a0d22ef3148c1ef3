// Stands in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only drawImage with a manipulation is here; it is drawn with MIDP 2 drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    // MIDP transform for a clockwise turn of 0, 90, 180, 270 degrees, plain or mirrored first.
    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the whole image at (x, y, anchor). The manipulation is a counter-clockwise turn
     * (0, 90, 180 or 270) plus FLIP_HORIZONTAL and/or FLIP_VERTICAL.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
    }

    /**
     * The MIDP transform for a manipulation, e.g. 90 -> TRANS_ROT270, 8192 -> TRANS_MIRROR,
     * 16384 -> TRANS_MIRROR_ROT180, 8192+90 -> TRANS_MIRROR_ROT90, 8192+270 -> TRANS_MIRROR_ROT270.
     * A combined flip and turn is taken as the turn, then the flip: this is what the game's own
     * source-rectangle sums expect (they match its MIDP path, which uses the values above).
     */
    static int transform(int manipulation) {
        int ccw = (manipulation & 0xFFF) % 360 / 90;
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        // Turning then mirroring equals mirroring then turning the other way; a vertical flip is
        // a mirror plus a half turn, and both flips together are a half turn.
        int cw = h == v ? (4 - ccw + (v ? 2 : 0)) % 4 : (ccw + (v ? 2 : 0)) % 4;
        return h == v ? PLAIN[cw] : MIRRORED[cw];
    }
}
