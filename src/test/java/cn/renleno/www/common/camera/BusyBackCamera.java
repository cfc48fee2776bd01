/*
 * A Robolectric shadow of Camera for CameraHelperTest. open fails for camera 0 while the static
 * busyBack flag is set, setPreviewTexture keeps the texture so tests can check it, and
 * setParameters throws on a flash mode the camera does not list.
 */
package cn.renleno.www.common.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * A device whose back camera (id 0) is taken by another app while busyBack is set, and whose
 * driver refuses a flash mode that the camera does not list.
 */
@Implements(Camera.class)
public class BusyBackCamera extends ShadowCamera {
    /**
     * Static, so it outlives a test; CameraHelperTest resets it before each one.
     */
    static boolean busyBack;

    @Implementation
    protected static Camera open(int cameraId) {
        if (busyBack && cameraId == 0) {
            throw new RuntimeException("camera 0 is in use");
        }
        return ShadowCamera.open(cameraId);
    }

    SurfaceTexture previewTexture;

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        String flash = parameters.getFlashMode();
        // A missing supported list counts as supporting no mode, so any flash mode then throws.
        if (flash != null && (parameters.getSupportedFlashModes() == null || !parameters.getSupportedFlashModes().contains(flash))) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }
}
