/*
 * Frame layout that inflates the facepreview layout, which holds a TextureView for camera preview
 * and a FaceRectImp overlay for face boxes. When the TextureView's surface becomes available, the
 * listener stores it and passes it to the ICameraContrl given through setICameraContrl. That
 * controller must be set before the view is shown. drawRect sizes the DrawHelper to the overlay's
 * current size before each draw.
 */
package cn.renleno.www.common.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import cn.renleno.www.common.R;
import cn.renleno.www.common.camera.faceview.DrawHelper;
import cn.renleno.www.common.camera.faceview.DrawInfo;
import cn.renleno.www.common.camera.faceview.FaceRectImp;
import cn.renleno.www.common.camera.faceview.ICameraContrl;

import java.util.List;

public class FacePreviewView extends FrameLayout {
    Context context;
    private View facePreview;
    private TextureView textureView;
    private FaceRectImp faceRectView;
    private DisplayMetrics metrics;
    private int orientation;
    private FrameLayout.LayoutParams resetParams;
    private ICameraContrl iCameraContrl;

    public void setICameraContrl(ICameraContrl iCameraContrl) {
        this.iCameraContrl = iCameraContrl;
    }

    public FacePreviewView(Context context) {
        super(context);
        this.context = context;
        // Inflated with a null parent, so the layout root's layout_ attributes are not applied;
        // the view is then added as this layout's child.
        facePreview = LayoutInflater.from(context).inflate(R.layout.facepreview, null);
        faceRectView = (FaceRectImp) facePreview.findViewById(R.id.face_rect_view);
        textureView = facePreview.findViewById(R.id.facepreview_camera_2);
        textureView.setSurfaceTextureListener(new TextureListener());
        // The field is replaced by the listener whenever the surface becomes available or changes
        // size.
        surfaceTexture = textureView.getSurfaceTexture();
        orientation = context.getResources().getConfiguration().orientation;
        metrics = context.getResources().getDisplayMetrics();
        addView(facePreview);
    }

    public void setCameraView() {
        try {
            if (textureView != null) {
                // The listener removes itself on the first layout pass and does nothing else;
                // exceptions here are swallowed.
                textureView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    private SurfaceTexture surfaceTexture;

    /**
     * 绘制人脸框
     *
     * @param rotation
     * @param drawHelper
     * @param faceList
     */
    public void drawRect(int rotation, DrawHelper drawHelper, List<DrawInfo> faceList) {
        // The overlay's width and height are read at each call, so they are 0 until the view has
        // been laid out.
        drawHelper.setPreview(((View) faceRectView).getWidth(), ((View) faceRectView).getHeight());
        drawHelper.draw(rotation, faceRectView, faceList);
    }

    class TextureListener implements TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            surfaceTexture = surface;
            // iCameraContrl must already be set, or this call throws.
            iCameraContrl.startCameraSurface(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            surfaceTexture = surface;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The surface is released here and true is returned, so nothing may render into it
            // afterwards; the camera should stop preview before this.
            surface.release();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }
}
