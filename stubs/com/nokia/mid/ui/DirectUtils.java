// Stands in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only what the game calls is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    /** Wraps a MIDP Graphics so images can be drawn flipped or rotated. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
