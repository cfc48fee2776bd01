package com.arcsoft.face;

import android.graphics.Rect;

/**
 * Stand-in for the vendor face SDK: one detected face, its box in the frame.
 */
public class FaceInfo {
    private final Rect rect;

    public FaceInfo(Rect rect) {
        this.rect = rect;
    }

    public Rect getRect() {
        return rect;
    }
}
