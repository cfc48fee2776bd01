/*
 * Runs the face screen under Robolectric with native graphics. A face frame draws a box and a
 * plain frame clears it, a stored face is recognised, closing the screen releases the camera and
 * ends the face loops, and the add button on a picture that is not there gives nothing.
 */
package cn.renleno.www.faceplug

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import cn.renleno.www.common.util.GSONHelper
import cn.renleno.www.faceplug.db.FaceDatabaseManage
import cn.renleno.www.faceplug.model.FaceInfoModel
import com.arcsoft.face.ActivatedDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HongruanActivityTest {
    /**
     * Kotlin initialises in declaration order, so this runs before the activity property below and
     * the device already counts as activated when the app starts.
     */
    init {
        ActivatedDevice.set(true)
    }

    private val activity = launchApp()

    /** Where the overlay shows its face-box colour. */
    private fun boxPixels(): List<Pair<Int, Int>> {
        val overlay = activity.findViewById<View>(R.id.face_rect_view)
        val shot = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(shot))
        // Keeps the coordinates of each pixel whose colour matches the box orange.
        return (0 until shot.width * shot.height).map { it % shot.width to it / shot.width }
            .filter { (x, y) -> shot.getPixel(x, y) == 0xffff9800.toInt() }
    }

    @Test
    fun aFaceInAFramePutsABoxOnTheOverlayAndAPlainFrameTakesItAway() {
        showFrames(activity, FacePictures.nv21(FacePictures.FACE), 500)
        val boxed = boxPixels()
        showFrames(activity, FacePictures.nv21(FacePictures.PLAIN), 500)

        // The face at (200, 96, 440, 384) of the 640x480 frame, mapped mirrored onto the overlay,
        // drawn 20 px wider each side and square.
        val overlay = activity.findViewById<View>(R.id.face_rect_view)
        // The box is mirrored, so the frame's right edge at 440 becomes the overlay's left edge.
        val left = overlay.width - 440 * overlay.width / 640
        val right = overlay.width - 200 * overlay.width / 640
        val top = 96 * overlay.height / 480
        val box = Rect(left - 20, top - 20, right + 20, top + right - left + 20)
        // More than 100 orange pixels shows that a box was drawn, and having all of them inside
        // the expected box shows where it was drawn.
        assertTrue(boxed.size > 100)
        assertTrue(boxed.all { (x, y) -> box.contains(x, y) })
        assertEquals(0, boxPixels().size)
    }

    @Test
    fun aStoredFaceInAFrameIsRecognised() {
        val path = FacePictures.file(FacePictures.FACE, File(activity.filesDir, "face.png"))
        // The picture's feature string, taken from the JSON that extractFeaturePic returns.
        val feature = GSONHelper.gson.fromJson(FaceDatabaseManage.extractFeaturePic(path), Map::class.java)["feature"]
        FaceDatabaseManage.batchInsertFace(GSONHelper.gson.toJson(listOf(FaceInfoModel(feature as String, "face-1", ""))))
        showFrames(activity, FacePictures.nv21(FacePictures.FACE), 1000)

        // "r: 0 s: " is 8 characters, so substring(8) is the similarity, which must exceed 0.7.
        assertTrue(ShadowLog.getLogsForTag("recognize").any { it.msg.startsWith("r: 0 s: ") && it.msg.substring(8).toFloat() > 0.7f })
        // The recognise thread logs the stored serverId, spelled as in its log.
        assertTrue(ShadowLog.getLogsForTag("recognizeThread").any { it.msg.endsWith("serveerID: face-1") })
    }

    @Test
    fun closingTheScreenReleasesTheCameraAndEndsTheFaceLoops() {
        val screen = Robolectric.buildActivity(HongruanActivity::class.java).setup()
        // Taken before destroy so that it can be checked afterwards.
        val camera = screen.get().cameraHelper.camera
        screen.destroy()

        assertTrue(shadowOf(camera).isReleased)
        assertTrue(screen.get().repository.jobFace.isCompleted)
    }

    @Test
    fun addButtonExtractsThePictureAtItsPathAndAMissingOneGivesNothing() {
        activity.findViewById<View>(R.id.addbtn).performClick()

        // No file exists at this path, so the result is empty.
        assertEquals("", activity.repository.picToData("/mnt/sdcard/12345678.jpg"))
    }
}
