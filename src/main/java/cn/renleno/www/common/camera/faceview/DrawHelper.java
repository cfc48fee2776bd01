/*
 * Turns face rects found in camera frames into rects on the overlay view. draw walks the DrawInfo
 * list and maps each rect through adjustRect with the display orientation plus the caller's
 * rotation; adjustRect turns, then scales, then mirrors, and draw hands the copies to the view.
 * setPreview changes the canvas size that later calls use, so it must run before draw when the
 * overlay is resized.
 */
package cn.renleno.www.common.camera.faceview;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps face rects from the camera frame (previewWidth x previewHeight) onto the overlay that draws
 * them (canvasWidth x canvasHeight), turned by the display orientation and mirrored as asked. The
 * mirror flags already say how the camera (cameraId) shows its frames.
 */
public class DrawHelper {
    private int previewWidth;
    private int previewHeight;
    private int canvasWidth;
    private int canvasHeight;
    private int displayOrientation;
    private boolean mirrorHorizontal;
    private boolean mirrorVertical;

    public DrawHelper(int previewWidth, int previewHeight, int canvasWidth, int canvasHeight, int displayOrientation,
                      int cameraId, boolean mirrorHorizontal, boolean mirrorVertical) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.displayOrientation = displayOrientation;
        this.mirrorHorizontal = mirrorHorizontal;
        this.mirrorVertical = mirrorVertical;
    }

    /**
     * The overlay's size, which the rects are mapped to.
     */
    public void setPreview(int canvasWidth, int canvasHeight) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    /**
     * Replaces the boxes on the view with the mapped rects; infos without a rect add none.
     * rotation turns the boxes further than the display orientation, in degrees.
     */
    public void draw(int rotation, FaceRectImp faceRectView, List<DrawInfo> drawInfoList) {
        List<DrawInfo> mapped = new ArrayList<>();
        for (DrawInfo drawInfo : drawInfoList) {
            if (drawInfo.getRect() != null) {
                // The sum is taken modulo 360 but keeps its sign, so a negative angle or one that
                // is not a right angle reaches the default case and is not turned.
                Rect rect = adjustRect(drawInfo.getRect(), (displayOrientation + rotation) % 360);
                // Everything but the rect is copied unchanged.
                mapped.add(new DrawInfo(rect, drawInfo.trackId, drawInfo.color, drawInfo.state, drawInfo.name));
            }
        }
        // Cleared even when nothing was mapped, so a list of only null rects empties the overlay.
        faceRectView.clearFaceInfo();
        faceRectView.addFaceInfo(mapped);
    }

    private Rect adjustRect(Rect rect, int orientation) {
        // The frame turned clockwise by the orientation, then scaled to the canvas.
        boolean sideways = orientation == 90 || orientation == 270;
        // Turned by 90 or 270 degrees the frame is previewHeight wide, so the axes swap before
        // scaling.
        float scaleX = (float) canvasWidth / (sideways ? previewHeight : previewWidth);
        float scaleY = (float) canvasHeight / (sideways ? previewWidth : previewHeight);
        Rect turned;
        switch (orientation) {
            case 90:
                // Clockwise turn: in a 640x480 frame, rect (100, 60, 300, 240) becomes (240, 100,
                // 420, 300) in the 480x640 turned frame.
                turned = new Rect(previewHeight - rect.bottom, rect.left, previewHeight - rect.top, rect.right);
                break;
            case 180:
                turned = new Rect(previewWidth - rect.right, previewHeight - rect.bottom,
                        previewWidth - rect.left, previewHeight - rect.top);
                break;
            case 270:
                turned = new Rect(rect.top, previewWidth - rect.right, rect.bottom, previewWidth - rect.left);
                break;
            default:
                turned = new Rect(rect);
        }
        // Truncated to int. At orientation 0, a 640x480 frame on a 320x240 canvas maps (100, 60,
        // 300, 240) to (50, 30, 150, 120).
        Rect result = new Rect((int) (turned.left * scaleX), (int) (turned.top * scaleY),
                (int) (turned.right * scaleX), (int) (turned.bottom * scaleY));
        if (mirrorHorizontal) {
            // Mirroring is about the canvas and comes after scaling: (50, 30, 150, 120) on a
            // 320-wide canvas becomes (170, 30, 270, 120).
            result.set(canvasWidth - result.right, result.top, canvasWidth - result.left, result.bottom);
        }
        if (mirrorVertical) {
            result.set(result.left, canvasHeight - result.bottom, result.right, canvasHeight - result.top);
        }
        return result;
    }
}
