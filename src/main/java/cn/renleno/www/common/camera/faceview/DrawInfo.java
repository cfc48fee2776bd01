/*
 * One box's rect plus its track id, colour, state and name; DrawHelper reads the package-private
 * fields directly to copy them onto the mapped box.
 */
package cn.renleno.www.common.camera.faceview;

import android.graphics.Rect;

/**
 * One face box to draw. A null rect stands for nobody and draws no box.
 */
public class DrawInfo {
    private Rect rect;
    int trackId;
    int color;
    int state;
    String name;

    public DrawInfo(Rect rect, int trackId, int color, int state, String name) {
        this.rect = rect;
        this.trackId = trackId;
        this.color = color;
        this.state = state;
        this.name = name;
    }

    public Rect getRect() {
        return rect;
    }
}
