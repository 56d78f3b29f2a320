/*
 * Stand-in for the phone's Nokia UI API (no registry serves it): the drawing calls the game
 * makes beyond MIDP's Graphics.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
    void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
