// Stand-in for the Nokia UI API (com.nokia.mid.ui), which a Nokia phone supplies and no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws images onto a Graphics, mirrored left to right on request.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 1;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws image at x, y with the anchor as Graphics.drawImage does, mirrored when manipulation is
     * FLIP_HORIZONTAL and as it is when manipulation is 0.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
