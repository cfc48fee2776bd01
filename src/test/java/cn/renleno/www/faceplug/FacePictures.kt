/*
 * Builds test pictures as bitmaps, NV21 frames or PNG files from one pixel rule, so every test
 * sees the same face in the same place for a given size.
 */
package cn.renleno.www.faceplug

import android.graphics.Bitmap
import cn.renleno.www.common.util.bitmapToNv21
import java.io.File
import java.io.FileOutputStream

/**
 * Pictures for the tests, drawn pixel by pixel in proportion to their size: a plain grey frame, a
 * face (a dark oval with light eyes and mouth) or another face (a dark square with light bars).
 */
object FacePictures {
    const val PLAIN = 0
    const val FACE = 1
    const val OTHER_FACE = 2

    fun bitmap(kind: Int, width: Int = 640, height: Int = 480): Bitmap {
        val pixels = IntArray(width * height) {
            val x = (it % width).toFloat() / width
            val y = (it / width).toFloat() / height
            // The oval's radii are 0.18 of the width and 0.3 of the height, so at 640x480 the face
            // spans x 204.8..435.2 and y 96..384.
            val dx = (x - 0.5f) / 0.18f
            val dy = (y - 0.5f) / 0.3f
            val grey = when {
                kind == FACE && dx * dx + dy * dy <= 1 ->
                    if ((y in 0.38f..0.45f && (x in 0.42f..0.46f || x in 0.54f..0.58f)) ||
                        (y in 0.62f..0.66f && x in 0.45f..0.55f)) 230 else 60
                kind == OTHER_FACE && x in 0.3f..0.7f && y in 0.25f..0.75f ->
                    if (((y - 0.25f) / 0.1f).toInt() % 2 == 0) 50 else 240
                else -> 200
            }
            (0xff shl 24) or (grey shl 16) or (grey shl 8) or grey
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * 640x480 matches the bitmap's default size, so the conversion returns a frame.
     */
    fun nv21(kind: Int): ByteArray = bitmapToNv21(bitmap(kind), 640, 480)!!

    fun file(kind: Int, file: File, width: Int = 640, height: Int = 480): String {
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap(kind, width, height).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }
}
