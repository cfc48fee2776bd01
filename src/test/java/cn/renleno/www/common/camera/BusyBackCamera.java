package cn.renleno.www.common.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** A device whose back camera (id 0) is taken by another app while busyBack is set. */
@Implements(Camera.class)
public class BusyBackCamera extends ShadowCamera {
    static boolean busyBack;

    @Implementation
    protected static Camera open(int cameraId) {
        if (busyBack && cameraId == 0) {
            throw new RuntimeException("camera 0 is in use");
        }
        return ShadowCamera.open(cameraId);
    }
}
