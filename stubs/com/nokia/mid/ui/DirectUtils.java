/*
 * Stand-in for the phone's Nokia UI API (no registry serves it): a DirectGraphics that draws
 * through a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            /**
             * Format 1 only: one bit a pixel, rows packed with no padding, most significant bit
             * first; a set bit is black, a clear one white. A clear mask bit leaves the target
             * as it was. Runs of one colour go out as fillRect, so the Graphics' clip holds.
             */
            public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
            {
                int colour = g.getColor();

                for (int j = 0; j < height; j++)
                {
                    int start = 0;
                    int runColour = -1;

                    for (int i = 0; i <= width; i++)
                    {
                        int bit = offset + j * scanlength + i;
                        // -1 for a transparent pixel and for the end of the row.
                        int c = i == width || (transparencyMask != null && !isSet(transparencyMask, bit)) ? -1 : isSet(pixels, bit) ? 0 : 0xFFFFFF;

                        if (c != runColour)
                        {
                            if (runColour != -1)
                            {
                                g.setColor(runColour);
                                g.fillRect(x + start, y + j, i - start, 1);
                            }

                            start = i;
                            runColour = c;
                        }
                    }
                }

                g.setColor(colour);
            }

            /* The closed outline through the points. */
            public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
            {
                int colour = g.getColor();

                g.setColor(argbColor & 0xFFFFFF);

                for (int i = 0; i < nPoints; i++)
                {
                    int k = (i + 1) % nPoints;

                    g.drawLine(xPoints[xOffset + i], yPoints[yOffset + i], xPoints[xOffset + k], yPoints[yOffset + k]);
                }

                g.setColor(colour);
            }
        };
    }

    private static boolean isSet(byte[] bits, int bit)
    {
        return (bits[bit >> 3] & (0x80 >> (bit & 7))) != 0;
    }
}
