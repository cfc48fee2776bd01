/*
 * Wraps the legacy android.hardware.Camera API. It opens camera id 0 and falls back to id 1, sets
 * the preview size, turns on the torch and records the preview callback, display orientation and
 * preview surface. onError uses those recorded values to reopen the other camera and restart
 * preview. It also turns NV21 preview frames into Bitmaps sized by cameraSize. cameraSize is
 * filled only by getFuturePreviewSize, so that call must come before any frame conversion, and
 * openCamera must come before the setters.
 */
package cn.renleno.www.common.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraHelper implements Camera.ErrorCallback {
    private Camera camera;
    /**
     * Id passed to Camera.open, 0 or 1, also used for Camera.getCameraInfo and returned by
     * getCameraFacing.
     */
    private int currentCameraID;
    /**
     * The reset fields hold the last values given to the setters so onError can apply them again
     * to the reopened camera.
     */
    private Camera.PreviewCallback resetCallback;
    private int resetRotateAngle;
    private SurfaceHolder resetSurfaceHolder;
    private SurfaceTexture resetSurfaceTexture;
    private Activity activity;
    private String tag = getClass().getSimpleName();
    /**
     * Preview width and height, written by getFuturePreviewSize and read by all three bitmap
     * methods to size the NV21 buffer.
     */
    public int[] cameraSize = new int[2];
    /**
     * Set only after a successful open and cleared only by onDestory; onError does not change it.
     */
    private boolean isOpen = false;

    public CameraHelper(Activity activity) {
        this.activity = activity;
    }

    public int getCurrentCameraID() {
        return currentCameraID;
    }

    public boolean openCamera() {
        // A repeated call returns at once without reopening or checking that the camera is still
        // held.
        if (isOpen) {
            return true;
        }
        int numberOfCameras = Camera.getNumberOfCameras();
        //没有相机设备
        if (numberOfCameras <= 0) {
            Log.e("camera", "没有相机设备");
            return false;
        }
        try {
            // If id 0 throws, id 1 is tried; if that also throws, anything still held is released
            // and false is returned.
            camera = Camera.open(0); //默认打开后置
            camera.setErrorCallback(this);
            currentCameraID = 0;
        } catch (Exception e) {
            try {
                camera = Camera.open(1); //后置打开失败，打开前置
                camera.setErrorCallback(this);
                currentCameraID = 1;
            } catch (Exception e2) {
                e2.printStackTrace();
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                Log.e(tag, "openCamera : 开启摄像头失败");
                return false;
            }
        }
        isOpen = true;
        Log.e(tag, "openCamera : 开启摄像头成功： " + currentCameraID);
        return true;
    }


    /**
     * Needs an open camera. A size the driver does not list falls back to whichever size the
     * driver lists last. The torch is switched on in the same setParameters call where the camera
     * lists it.
     */
    public void setPreviewSize(int width, int height) {
        List<Camera.Size> svSizes = camera.getParameters().getSupportedPreviewSizes();
        if (!isIn(width, height, svSizes)) {
            Camera.Size size = svSizes.get(svSizes.size() - 1);
            width = size.width;
            height = size.height;
        }
        //设置预览尺寸
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        //闪光灯
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);//开启
        }
        camera.setParameters(parameters);
    }


    private static boolean isIn(int width, int height, List<Camera.Size> svSizes) {
        for (Camera.Size s : svSizes) {
            if (width == s.width && height == s.height) {
                return true;
            }
        }
        return false;
    }

    /**
     * 预览回调
     *
     * @param callback 回调
     */
    public void setCameraPreviewCallback(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setPreviewCallback(callback);
            // Remembered only when a camera exists, so a callback set before opening is not
            // restored by onError.
            resetCallback = callback;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    @Override
    public void onError(int error, Camera camera) {
        try {

            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
            if (currentCameraID == 0) {
                this.camera = Camera.open(1);
                currentCameraID = 1;
            } else if (currentCameraID == 1){
                this.camera = Camera.open(0);
                currentCameraID = 0;
            }
            // The new camera previews on the same display, with the same callbacks and orientation.
            resetCamera();
            // A texture, once recorded, is preferred even if a holder was recorded later.
            if (resetSurfaceTexture != null) {
                this.camera.setPreviewTexture(resetSurfaceTexture);
            } else {
                this.camera.setPreviewDisplay(resetSurfaceHolder);
            }
            this.camera.startPreview();
        } catch (Exception e) {
            onDestory();
            e.printStackTrace();
        }
    }


    /**
     * 停止相机
     */
    public void onDestory() {
        // A second call finds camera null and only clears isOpen.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        isOpen = false;

    }

    public void startCameraPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void setCameraPreviewDisplay(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            try {
                Log.e(tag, "setCameraPreviewDisplay : 开启预览");
                camera.setPreviewDisplay(surfaceHolder);
                resetSurfaceHolder = surfaceHolder;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setCameraPreviewDisplay(SurfaceTexture surfaceTexture) {
        if (camera != null) {
            try {
                Log.e(tag, "setCameraPreviewDisplay : 开启预览");
                camera.setPreviewTexture(surfaceTexture);
                resetSurfaceTexture = surfaceTexture;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopPreviewDisplay() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns the id used to open the camera, not the facing read from CameraInfo, and -1 when no
     * camera is held.
     */
    public int getCameraFacing() {
        if (camera == null) {
            return -1;
        } else {
            return currentCameraID;
        }
    }


    /**
     * Reads the current preview size and checks it against the supported list, using the last
     * listed size if it is not there. The pair is stored into cameraSize and a new array is
     * returned; without a camera it returns null and leaves cameraSize as it was.
     */
    public int[] getFuturePreviewSize() {
        if (camera != null) {
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            int w = previewSize.width;
            int h = previewSize.height;
            //适配处理
            List<Camera.Size> svSizes = camera.getParameters().getSupportedPreviewSizes();
            if (!isIn(w, h, svSizes)) {
                Camera.Size size = svSizes.get(svSizes.size() - 1);
                w = size.width;
                h = size.height;
            }
            int[] cameraSize = new int[]{w, h};
            this.cameraSize[0] = w;
            this.cameraSize[1] = h;
            return cameraSize;
        }
        return null;
    }


    /**
     * Turns a Surface.ROTATION_* constant into degrees, with any other value counting as 0, and
     * combines it with the sensor orientation into the value for setDisplayOrientation. Front
     * example: orientation 270, rotation 90 gives (270+90)%360=0, then (360-0)%360=0. Back
     * example: orientation 90, rotation 0 gives (90-0+360)%360=90. Returns -1 when no camera is
     * open.
     */
    public int getDisplayRotation(int rotation) {
        //计算显示方向
        int result = -1;
        if (camera != null) {

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(currentCameraID, info);

            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                // The front preview is mirrored, so the summed angle is negated modulo 360.
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }

        }
        return result;
    }

    public void setDisplayOrientation(int rotation) {
        if (camera != null) {
            camera.setDisplayOrientation(rotation);
            // Stored so that resetCamera can apply the same orientation after onError.
            resetRotateAngle = rotation;
        }

    }

    public void resetCamera() {
        // Expects a non-null camera; onError calls it right after opening the replacement.
        camera.setDisplayOrientation(resetRotateAngle);
        camera.setPreviewCallback(resetCallback);
        camera.setErrorCallback(this);
    }

    /**
     * data must be an NV21 frame of cameraSize dimensions. It is encoded to JPEG at quality 100,
     * decoded, copied to a mutable ARGB_8888 bitmap and cropped around rect. Any exception, such
     * as a crop outside the bitmap, is printed and null is returned.
     */
    public Bitmap getBitmapByRect(byte[] data, Rect rect) {
        try {
            //NV21 转 JPEG
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, cameraSize[0], cameraSize[1], null);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, cameraSize[0], cameraSize[1]), 100, bos);
            // 获取转换后图片
            byte[] bArr = bos.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bArr, 0, bArr.length);
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            System.out.println("rect.left:" + rect.left + "-rect.top:" + rect.top + "-rect.right:" + rect.right + "-rect.bottom:" + rect.bottom);
            System.out.println("bitmap width:" + bitmap.getWidth() + "-bitmap height:" + bitmap.getHeight());
            int left = rect.left;
            int top = rect.top;
            // From here on, right and bottom hold the crop width and height, not edge coordinates.
            int right = rect.right - rect.left;
            int bottom = rect.bottom - rect.top;
            System.out.println("left:" + left + "-top:" + top + "-right:" + right + "-bottom:" + bottom);

            int needRight = 20;
            int needTop = 20;
            int bottomOffset = 20;

            Bitmap faceBitmap = null;
            // Each side grows by 20 only where that stays inside the frame. Example: rect
            // (100,100,300,300) in 640x480 gives left 80, top 80, width 200+20=220, height 220, so
            // the crop spans x 80 to 300.
            if (left - needRight > 0) {
                left -= needRight;
            }
            if (top - needTop > 0) {
                top -= needTop;
            }
            if (rect.right + needRight < cameraSize[0]) {
                right += bottomOffset;
            }
            if (rect.bottom + bottomOffset < cameraSize[1]) {
                bottom += bottomOffset;
            }
            if (null != bitmap) {
                faceBitmap = Bitmap.createBitmap(bitmap, left, top, right, bottom);
            }
            return faceBitmap;


        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }


    /**
     * Same conversion as getBitmapByRect, but with a 40 px margin on every side, clamped to the
     * frame.
     */
    public Bitmap getBitmapByRectNotExpand(byte[] data, Rect rect) {
        try {
            //NV21 转 JPEG
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, cameraSize[0], cameraSize[1], null);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, cameraSize[0], cameraSize[1]), 100, bos);
            // 获取转换后图片
            byte[] bArr = bos.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bArr, 0, bArr.length);
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            int width = rect.right - rect.left;
            int height = rect.bottom - rect.top;
            int left = rect.left - 40;
            int top = rect.top - 40;
            int right = width + 80;
            int bottom = height + 80;

            // 裁剪区域限制在图像范围内
            if (left <= 0) {
                left = 0;
            }
            if (top <= 0) {
                top = 0;
            }
            if (right + left >= cameraSize[0]) {
                right = cameraSize[0] - left;
            }
            if (bottom + top >= cameraSize[1]) {
                bottom = cameraSize[1] - top;
            }

            if (null != bitmap) {
                return Bitmap.createBitmap(bitmap, left, top, right, bottom);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts the full frame with no cropping and no catch, so decoding exceptions reach the
     * caller.
     */
    public Bitmap getBitmapByCamera(byte[] data) {
        //NV21 转 JPEG

        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, cameraSize[0], cameraSize[1], null);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, cameraSize[0], cameraSize[1]), 100, bos);
        // 获取转换后图片
        byte[] bArr = bos.toByteArray();
        return BitmapFactory.decodeByteArray(bArr, 0, bArr.length);
    }
}
