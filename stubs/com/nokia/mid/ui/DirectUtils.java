package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API DirectUtils (no registry serves that API), done through
 * MIDP 2.0. A MIDP mutable image is opaque, so the colour's alpha byte is not kept.
 */
public class DirectUtils {

    /** A mutable image of the given size filled with the colour. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
