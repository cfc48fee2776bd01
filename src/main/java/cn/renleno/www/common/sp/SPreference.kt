/*
 * Keeps one value under the key name in the private "face_sp" preferences file and exposes it as a
 * Kotlin property delegate. Reads and writes choose a storage call from the runtime type of the
 * default or of the new value. Long, String, Int, Boolean and Float use native preference entries,
 * and any other type is Java-serialized into a URL-encoded string.
 */
package cn.renleno.www.common.sp

import android.content.Context
import android.content.SharedPreferences

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.URLDecoder
import java.net.URLEncoder

import kotlin.reflect.KProperty

/**
 *
 * @param context 上下文
 * @param name 保存的key
 * @param default 默认值
 */
class SPreference<T>(val context: Context, val name: String, val default: T) : ISpProperty<Any?, T> {

    // 懒加载SP文件，不用逐个key加载
    val prefs: SharedPreferences by lazy {
        // Every instance opens this same file, so name only selects the key inside it.
        context.getSharedPreferences("face_sp", Context.MODE_PRIVATE)
    }

    override fun getValue(ref: Any?, pro: KProperty<*>): T = getSPreference(name, default)

    @Throws(IOException::class)
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        putSPreference(name, value)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <A> getSPreference(name: String, obj: A): A {
        return with(obj) {
            // The default's runtime type picks the getter, so a default of 0L reads through
            // getLong and a missing key returns 0L.
            when (this) {
                is Long -> prefs.getLong(name, this) as A
                is String -> prefs.getString(name, this) as A
                is Int -> prefs.getInt(name, this) as A
                is Boolean -> prefs.getBoolean(name, this) as A
                is Float -> prefs.getFloat(name, this) as A
                else -> deserialize(prefs.getString(name, serialize(obj)).toString())
            }
        }
    }

    private fun <A> putSPreference(name: String, obj: A) {
        with(prefs.edit()) {
            // Branches on the written value's type, which should match the default's so later
            // reads take the same branch; apply() saves asynchronously.
            when (obj) {
                is Long -> putLong(name, obj)
                is String -> putString(name, obj)
                is Int -> putInt(name, obj)
                is Boolean -> putBoolean(name, obj)
                is Float -> putFloat(name, obj)
                else -> putString(name, serialize(obj))
            }.apply()
        }
    }

    //清除所有数据
    fun clearSPreference(){
        // Removes every key in the shared file, not only this instance's name, and commit() blocks
        // until the write finishes.
        prefs.edit().clear().commit()
    }

    /**
     * 序列化对象
     * @param obj <A>
     * @return String
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun <A> serialize(obj: A): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
        objectOutputStream.writeObject(obj)
        // ISO-8859-1 maps each byte to exactly one char, so byte 0xE9 becomes U+00E9, URL-encodes
        // to %C3%A9 and later decodes back to the same byte.
        val serStr = byteArrayOutputStream.toString("ISO-8859-1")
        //对序列化的内容进行编码
        val serStrNew = URLEncoder.encode(serStr, "UTF-8")
        objectOutputStream.close()
        byteArrayOutputStream.close()
        return serStrNew
    }

    /**
     * 反序列化对象
     * @param str String
     * @return A
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Throws(IOException::class, ClassNotFoundException::class)
    @Suppress("UNCHECKED_CAST")
    private fun <A> deserialize(str: String): A {
        // Reverses serialize by URL-decoding and then encoding as ISO-8859-1 to get the original
        // object bytes back.
        val redStr = URLDecoder.decode(str, "UTF-8")
        val byteArrayInputStream = ByteArrayInputStream(redStr.toByteArray(charset("ISO-8859-1")))
        val objectInputStream = ObjectInputStream(byteArrayInputStream)
        val obj = objectInputStream.readObject()
        objectInputStream.close()
        byteArrayInputStream.close()
        return obj as A
    }
}
