/*
 * Contract for starting a camera preview onto a supplied SurfaceTexture and for stopping it.
 */
package cn.renleno.www.common.camera.faceview;

import android.graphics.SurfaceTexture;

public interface ICameraContrl {

    public void startCameraSurface(SurfaceTexture surfaceTexture);

    public void stopCameraSurface();
}
