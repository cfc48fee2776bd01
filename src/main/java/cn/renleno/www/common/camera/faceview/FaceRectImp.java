/*
 * Contract for a view that collects face boxes to draw and switches between the animated and
 * static frame images.
 */
package cn.renleno.www.common.camera.faceview;

import java.util.List;

public interface FaceRectImp {
    void addFaceInfo(DrawInfo drawInfo);
    void addFaceInfo(List<DrawInfo> faceInfo);
    void clearFaceInfo();
    void showAnimation();
    void stopAnimation();
}
