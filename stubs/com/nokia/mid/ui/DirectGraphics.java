package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API DirectGraphics (no registry serves that API): draws with
 * MIDP 2.0's drawRegion and the transform that matches the manipulation.
 */
public class DirectGraphics {

    private Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** manipulation 8192 (FLIP_HORIZONTAL) mirrors the image; 0 draws it as it is. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = manipulation == 8192 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
