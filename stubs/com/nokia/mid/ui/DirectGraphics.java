// Stand-in for the phone's Nokia UI API, which no registry serves: only the member the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Fills the polygon of nPoints points, read from xPoints and yPoints at the given offsets, in
     * an ARGB colour.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor);
}
