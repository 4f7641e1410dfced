// Stand-in for the Nokia UI API (com.nokia.mid.ui), which a Nokia phone supplies and no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /**
     * A DirectGraphics that draws onto g.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
