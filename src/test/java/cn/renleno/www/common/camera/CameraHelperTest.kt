/*
 * Tests CameraHelper against BusyBackCamera, with a back camera 0 at 90 degrees and a front camera
 * 1 at 270. It covers opening with fallback, the reported sizes and rotations, setting the preview
 * size, and recovery after a camera error, whether that swaps cameras or reopens the same one.
 */
package cn.renleno.www.common.camera

import android.app.Activity
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BusyBackCamera::class])
class CameraHelperTest {
    /**
     * Built on a fully set-up Activity, which getDisplayRotation needs; with a null Activity it
     * gives -1.
     */
    private val helper = CameraHelper(Robolectric.buildActivity(Activity::class.java).setup().get())

    @Before
    fun twoCameras() {
        // Reset first, since the flag is static.
        BusyBackCamera.busyBack = false
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
    }

    @Test
    fun openFallsBackToTheFrontCameraAndRotatesForIt() {
        BusyBackCamera.busyBack = true

        assertTrue(helper.openCamera())
        assertEquals(1, helper.currentCameraID)
        // 90 is what the usual front-camera formula gives on an unturned screen: (360 - (270 + 0)
        // % 360) % 360.
        assertEquals(90, helper.getDisplayRotation(Surface.ROTATION_0))
    }

    @Test
    fun backCameraGivesItsPreviewSizeAndRotation() {
        helper.openCamera()
        // The helper reports the last supported size, not the 123x45 set here.
        helper.camera.parameters = helper.camera.parameters.apply { setPreviewSize(123, 45) }
        val last = helper.camera.parameters.supportedPreviewSizes.last()

        assertArrayEquals(intArrayOf(last.width, last.height), helper.futurePreviewSize)
        assertArrayEquals(intArrayOf(last.width, last.height), helper.cameraSize)
        assertEquals(0, helper.currentCameraID)
        // Back camera at 90 with the screen turned by 90: (90 - 90 + 360) % 360 = 0.
        assertEquals(0, helper.getDisplayRotation(Surface.ROTATION_90))
        assertEquals(-1, CameraHelper(null).getDisplayRotation(Surface.ROTATION_0))
    }

    @Test
    fun setPreviewSizeSetsTheSizeOnACameraWithoutATorch() {
        helper.openCamera()
        val size = helper.camera.parameters.supportedPreviewSizes.first()
        // This passes only if the helper sets no unlisted flash mode, which BusyBackCamera would
        // refuse.
        helper.setPreviewSize(size.width, size.height)

        assertEquals(size, helper.camera.parameters.previewSize)
    }

    @Test
    fun anErrorSwapsToTheOtherCameraAndPreviewsAgainOnTheSameTextureAndCallback() {
        val texture = SurfaceTexture(0)
        val frames = ArrayList<ByteArray>()
        helper.openCamera()
        helper.setCameraPreviewDisplay(texture)
        helper.setCameraPreviewCallback { data, _ -> frames.add(data) }
        helper.setDisplayOrientation(90)
        // The error moves the helper to camera 1, which must preview on the same texture, with the
        // same callback and orientation.
        helper.onError(Camera.CAMERA_ERROR_SERVER_DIED, helper.camera)
        // The frame is fired on the new camera, so receiving it shows that the callback moved
        // over.
        shadowOf(helper.camera).invokePreviewCallback(byteArrayOf(7))

        assertEquals(1, helper.currentCameraID)
        assertTrue(shadowOf(helper.camera).isPreviewing)
        assertSame(texture, Shadow.extract<BusyBackCamera>(helper.camera).previewTexture)
        assertEquals(90, shadowOf(helper.camera).displayOrientation)
        assertEquals(listOf(7.toByte()), frames.map { it.single() })
    }

    @Test
    fun anErrorOnTheOnlyFreeCameraClosesItSoThatItOpensAgain() {
        BusyBackCamera.busyBack = true
        helper.openCamera()
        // With camera 0 busy, camera 1 is the only one, and the error must release it so that the
        // next open succeeds.
        helper.onError(Camera.CAMERA_ERROR_SERVER_DIED, helper.camera)

        assertTrue(helper.openCamera())
        assertNotNull(helper.camera)
    }
}
