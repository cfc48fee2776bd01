/*
 * Bitmap helpers for NV21: one crops a bitmap to even sides, the other forwards to the common
 * converter.
 */
package cn.renleno.www.faceplug.util

import android.graphics.Bitmap

object ImageUtil {

    /**
     * NV21 needs an even width and height: the bitmap cropped to them, or null when nothing is left.
     */
    fun alignBitmapForNv21(bitmap: Bitmap): Bitmap? {
        // Clearing the low bit rounds down to even: 641 gives 640, and 1 gives 0.
        val width = bitmap.width and 1.inv()
        val height = bitmap.height and 1.inv()
        if (width == 0 || height == 0) {
            return null
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height)
    }

    fun bitmapToNv21(bitmap: Bitmap, width: Int, height: Int): ByteArray? =
        cn.renleno.www.common.util.bitmapToNv21(bitmap, width, height)
}
