/*
 * Runs the launcher activity under Robolectric with a still picture as its camera input, then
 * saves a screenshot. launchApp sets up the device, and pictureFrame turns the named file into a
 * 640x480 NV21 frame. showFrames feeds that frame as preview callbacks while draining the main
 * looper, so the UI work the app posts gets run. Nothing is asserted.
 */
package cn.renleno.www.faceplug

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.view.TextureView
import cn.renleno.www.common.util.bitmapToNv21
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog
import java.io.FileOutputStream

/**
 * The device's part of the app's start: one back camera, the launcher activity from the manifest,
 * and the preview surface made available, as the display would (Robolectric never does).
 */
fun launchApp(): HongruanActivity {
    // Camera 0 is the only camera, and it faces back.
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    // setup runs create, start and resume, so the activity's own setup has run before the surface
    // is offered.
    val activity = Robolectric.buildActivity(HongruanActivity::class.java).setup().get()
    activity.facePreviewView.findViewById<TextureView>(R.id.facepreview_camera_2)
        .surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
    return activity
}

/** The picture named on the command line (-Dpicture=...). */
fun namedPicture(): String = System.getProperty("picture") ?: error("name a picture: -Dpicture=/path/to/face.jpg")

/** The picture as a camera frame: scaled to 640x480, in NV21. */
fun pictureFrame(picture: String): ByteArray =
    bitmapToNv21(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picture), 640, 480, true), 640, 480)!!

/** The camera's preview frames, while the main looper runs. */
fun showFrames(activity: HongruanActivity, frame: ByteArray, millis: Long) {
    val end = System.currentTimeMillis() + millis
    // Each pass delivers the frame, sleeps 50 ms and runs what the app posted, so 3000 ms gives
    // about 60 frames.
    while (System.currentTimeMillis() < end) {
        shadowOf(activity.cameraHelper.camera).invokePreviewCallback(frame)
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The app under Robolectric, its camera showing a picture, printing what the app logs and saving
 * what the window shows as target/hongruan.png:
 * mvn -B -q test -Dtest=AppStart -Dpicture=/path/to/face.jpg
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun run() {
        val frame = pictureFrame(namedPicture())
        ShadowLog.stream = System.out
        val activity = launchApp()
        showFrames(activity, frame, 3000)

        val window = activity.window.decorView
        // NATIVE graphics mode makes draw render real pixels into this bitmap, which is sized to
        // the laid-out window.
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        // The path is relative to the working directory, which is the module root under mvn.
        FileOutputStream("target/hongruan.png").use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/hongruan.png")
    }
}
