/*
 * Robolectric tests of the common utilities: SPreference delegates backed by the face_sp
 * preferences, GSONHelper's date and byte-array formats, reading files and appending log lines on
 * external storage, NV21 conversion, and the face-box overlay drawn through DrawHelper. Settings
 * uses SPreference as a property delegate, with a default for each key.
 */
package cn.renleno.www.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Environment
import android.view.View
import cn.renleno.www.common.camera.FacePreviewView
import cn.renleno.www.common.camera.faceview.DrawHelper
import cn.renleno.www.common.camera.faceview.DrawInfo
import cn.renleno.www.common.sp.SPreference
import cn.renleno.www.common.util.GSONHelper
import cn.renleno.www.common.util.bitmapToNv21
import cn.renleno.www.common.util.logInfo2
import cn.renleno.www.common.util.readExternal
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.util.Date

class Settings(context: Context) {
    var threshold by SPreference(context, "faceThoThreshold", 70f)
    var names by SPreference(context, "names", arrayListOf("none"))
}

@RunWith(RobolectricTestRunner::class)
class CommonTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun sPreferenceKeepsTypedAndSerializedValuesInFaceSpUntilCleared() {
        // Written through one Settings and read through a fresh one, so the values come from
        // storage, not from the instance.
        Settings(app).apply { threshold = 82f; names = arrayListOf("7", "9") }

        val again = Settings(app)
        assertEquals(82f, again.threshold)
        assertEquals(listOf("7", "9"), again.names)
        // Floats are stored as floats under the property's key.
        assertEquals(82f, app.getSharedPreferences("face_sp", Context.MODE_PRIVATE).getFloat("faceThoThreshold", 0f))

        // Clearing through any SPreference empties the whole file, so both properties fall back to
        // their defaults.
        SPreference(app, "names", 0).clearSPreference()
        assertEquals(70f, again.threshold)
        assertEquals(listOf("none"), again.names)
    }

    @Test
    fun gsonHelperWritesAndReadsDatesWithTheirZoneAndByteArraysAsBase64() {
        val gson = GSONHelper.gson
        // A Date is written as "/Date(millis±hhmm)/" with the local zone offset.
        val json = gson.toJson(Date(1500000000000))

        assertTrue(json, json.matches(Regex("\"/Date\\(1500000000000[+-]\\d{4}\\)/\"")))
        assertEquals(Date(1500000000000), gson.fromJson(json, Date::class.java))
        // The offset does not shift the instant: the millis alone decide the Date, with or without
        // an offset.
        assertEquals(Date(1500000000000), gson.fromJson("\"/Date(1500000000000+0800)/\"", Date::class.java))
        assertEquals(Date(123), gson.fromJson("\"/Date(123)/\"", Date::class.java))
        // Byte arrays are written as Base64: bytes 1, 2, 3 give "AQID".
        assertEquals("\"AQID\"", gson.toJson(byteArrayOf(1, 2, 3)))
        assertArrayEquals(byteArrayOf(1, 2, 3), gson.fromJson("\"AQID\"", ByteArray::class.java))
    }

    @Test
    fun fileUtilReadsExternalFilesAppendsLogLinesAndMakesNv21() {
        // Storage is marked mounted before any file is written or read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        File(Environment.getExternalStorageDirectory(), "face.cfg").writeText("threshold=80")
        assertEquals("threshold=80", readExternal("face.cfg"))
        // A missing file reads as an empty string, not as an error.
        assertEquals("", readExternal("missing.cfg"))
        // Over 1024 bytes, with three-byte characters across the chunk boundary.
        val names = "ab" + "人脸".repeat(300)
        File(Environment.getExternalStorageDirectory(), "names.txt").writeText(names)
        assertEquals(names, readExternal("names.txt"))

        logInfo2("first")
        logInfo2("second")
        // logInfo2 appends to this fixed path under external storage.
        val log = File(Environment.getExternalStorageDirectory(), "southwingplayer/debug/faceLog/facelog.txt").readText()
        // Each line is a time to the second, two tabs, the message and CRLF.
        assertTrue(log, log.matches(Regex("(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\t\t(first|second)\r\n){2}")))
        assertTrue(log.indexOf("first") < log.indexOf("second"))

        val bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)
        // A 4x2 bitmap gives 8 luma bytes and 4 interleaved chroma bytes: 12 = 4 * 2 * 3 / 2.
        assertEquals(12, bitmapToNv21(bitmap, 4, 2)!!.size)
        // A size that does not match the bitmap gives null.
        assertNull(bitmapToNv21(bitmap, 6, 2))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawRectPutsTheMappedBoxOnTheOverlayAndANullRectTakesItAway() {
        val preview = FacePreviewView(app)
        preview.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY))
        preview.layout(0, 0, 320, 240)
        // Mirrored horizontally only. The expected box below holds only for a 320x240 canvas, the
        // view's size, not the 100x100 passed here.
        val drawHelper = DrawHelper(640, 480, 100, 100, 0, 0, true, false)

        // (100, 60, 300, 240) in the 640x480 frame: halved and mirrored it is (170, 30, 270, 120),
        // drawn 20 px wider each side and square: (150, 10, 290, 150).
        preview.drawRect(0, drawHelper, listOf(DrawInfo(Rect(100, 60, 300, 240), 0, 0, 0, null)))
        val boxed = snapshot(preview)
        preview.drawRect(0, drawHelper, listOf(DrawInfo(null, 0, 0, 0, null)))
        val cleared = snapshot(preview)

        // Orange on the left edge (x 154) and the bottom edge (y 146) of (150, 10, 290, 150).
        assertEquals(0xffff9800.toInt(), boxed.getPixel(154, 80))
        assertEquals(0xffff9800.toInt(), boxed.getPixel(220, 146))
        // The inside stays clear, because the box is outlined, not filled.
        assertEquals(0, boxed.getPixel(220, 80))
        assertEquals(0, boxed.getPixel(100, 80))
        assertEquals(0, cleared.getPixel(154, 80))
    }

    /**
     * Draws only the overlay child into a bitmap, leaving the preview out.
     */
    private fun snapshot(preview: View): Bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        .also { preview.findViewById<View>(R.id.face_rect_view).draw(android.graphics.Canvas(it)) }
}
