/*
 * Helpers for reading a text file from external storage, appending timestamped debug lines,
 * formatting dates and turning a Bitmap into an NV21 byte array. logInfo2 builds a timestamp with
 * getDateFormat and outputYYYYMMDDHHMMSSformat, then passes the line to writeFile, which appends
 * it to a file. logInfo hands text to Log4 instead. bitmapToNv21 copies pixels out of the bitmap,
 * and argbToNv21 packs them into a full Y plane followed by interleaved V and U bytes.
 */
package cn.renleno.www.common.util

import android.graphics.Bitmap
import android.os.Environment

import cn.renleno.www.common.log4.Log4

import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Timestamp pattern for logInfo2, using a 24-hour clock.
 */
val outputYYYYMMDDHHMMSSformat = "yyyy-MM-dd HH:mm:ss"
/**
 * Returns the file's text from a path under the external storage root. It returns an empty string
 * when storage is not mounted or the file is missing, and whatever was read so far if an exception
 * occurs.
 */
fun readExternal(filename: String): String {
    val results = StringBuilder()
    if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
        val fullFileName = Environment.getExternalStorageDirectory().absolutePath + File.separator + filename
        val file = File(fullFileName)
        if (!file.exists()) {
            return ""
        }
        try {
            // Decoded as one stream, so a character split across two chunks reads whole.
            val inputstream = InputStreamReader(FileInputStream(fullFileName))
            val data = CharArray(1024)
            var len = inputstream.read(data)
            // read returns -1 at end of stream, which ends the loop.
            while (len > 0) {
                results.append(data, 0, len)
                len = inputstream.read(data)
            }
            inputstream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    return results.toString()
}

fun logInfo2(content: String) {
    try {
        // Each call appends one line made of the timestamp, two tabs, the content and CRLF.
        writeFile(Environment.getExternalStorageDirectory().path + "/southwingplayer/debug/faceLog", "facelog.txt", getDateFormat(outputYYYYMMDDHHMMSSformat, Date()) + "\t\t" + content + "\r\n")
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun logInfo(content: String) {
    try {
        Log4.logger.e("msg",content)
    } catch (e: Exception) {
        e.printStackTrace()
    }

}

/**
 * If the folder cannot be created, the content is dropped without error, while exceptions from
 * creating or writing the file reach the caller.
 */
private fun writeFile(dir: String, filename: String, content: String) {
    val folder = File(dir)
    if (!folder.exists()) {
        if (!folder.mkdirs()) {
            return
        }
    }
    val file = File(dir, filename)
    if (!file.exists()) {
        file.createNewFile()
    }
    var writer: FileWriter? = null
    try {
        // Opened in append mode, so earlier lines are kept.
        writer = FileWriter(file, true)
        writer.write(content)
    } finally {
        if (writer != null) {
            writer.flush()
            writer.close()
        }
    }

}

fun getDateFormat(format: String, date: Date): String {
    return SimpleDateFormat(format, Locale.getDefault()).format(date)
    //SimpleDateFormat工具类  1、yyyy:年份  2、MM：表示月份   3、dd：表示日期   4、HH：代表24小时内时间    5，hh：代表12小时时间  有上下午之分，需要加个a（上午or下午）   6、mm：分钟  7、ss：秒
}

/**
 * bitmap 转为 nv21 格式数据流
 */
fun bitmapToNv21(src: Bitmap?, width: Int, height: Int): ByteArray? {
    // The bitmap must be at least width by height. Only its top-left region of that size is
    // copied, with a row stride of width.
    if (src != null && src.width >= width && src.height >= height) {
        val argb = IntArray(width * height)
        src.getPixels(argb, 0, width, 0, 0, width, height)
        return argbToNv21(argb, width, height)
    }
    return null
}

private fun argbToNv21(argb: IntArray, width: Int, height: Int): ByteArray {
    // Y takes width*height bytes and the VU pairs take half that again. For example, 4x2 gives 8 Y
    // bytes plus 4 VU bytes, 12 in all.
    val yuv = ByteArray(width * height * 3 / 2)
    val frameSize = width * height

    var yIndex = 0
    var uvIndex = frameSize

    var index = 0
    for (j in 0 until height) {
        for (i in 0 until width) {
            val R = argb[index] and 0xff0000 shr 16
            val G = argb[index] and 0xff00 shr 8
            val B = argb[index] and 0xff
            // Integer arithmetic: adding 128 before shr 8 rounds the division by 256.
            val Y = (66 * R + 129 * G + 25 * B + 128 shr 8) + 16
            val U = (-38 * R - 74 * G + 112 * B + 128 shr 8) + 128
            val V = (112 * R - 94 * G - 18 * B + 128 shr 8) + 128

            yuv[yIndex++] = (if (Y < 0) 0 else if (Y > 255) 255 else Y).toByte()
            // One V,U pair is written per even row and even running index, so 4x2 writes pairs at
            // pixels 0 and 2 into bytes 8 to 11. The size check keeps writes inside the array.
            if (j % 2 == 0 && index % 2 == 0 && uvIndex <= yuv.size - 2) {
                yuv[uvIndex++] = (if (V < 0) 0 else if (V > 255) 255 else V).toByte()
                yuv[uvIndex++] = (if (U < 0) 0 else if (U > 255) 255 else U).toByte()
            }
            index++
        }
    }
    return yuv
}

/**
 * True only when t is null.
 */
fun <T> anyToNull(t: T?): Boolean {
    if (t == null)
        return true
    return false
}
