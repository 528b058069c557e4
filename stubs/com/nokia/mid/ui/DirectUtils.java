// Stand-in for the phone's Nokia UI API, which no registry serves: a DirectGraphics that draws on
// a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /**
     * The polygon is filled scanline by scanline: each row through the pixel centres is cut by the
     * edges, and the spans between pairs of cuts are filled (even-odd rule). The alpha byte is
     * dropped, as the game only passes opaque colours.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                    int nPoints, int argbColor) {
                int top = Integer.MAX_VALUE;
                int bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                final int oldColor = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                int[] cuts = new int[nPoints];
                for (int y = top; y < bottom; y++) {
                    int n = 0;
                    for (int i = 0; i < nPoints; i++) {
                        int j = (i + 1) % nPoints;
                        int x0 = xPoints[xOffset + i], y0 = yPoints[yOffset + i];
                        int x1 = xPoints[xOffset + j], y1 = yPoints[yOffset + j];
                        if ((y0 <= y) != (y1 <= y)) {
                            int cut = x0 + (x1 - x0) * (2 * y + 1 - 2 * y0) / (2 * (y1 - y0));
                            int k = n++;
                            for (; k > 0 && cuts[k - 1] > cut; k--) {
                                cuts[k] = cuts[k - 1];
                            }
                            cuts[k] = cut;
                        }
                    }
                    for (int k = 0; k + 1 < n; k += 2) {
                        g.fillRect(cuts[k], y, cuts[k + 1] - cuts[k], 1);
                    }
                }
                g.setColor(oldColor);
            }
        };
    }
}
