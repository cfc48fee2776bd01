/*
 * Holds one lazily built Gson that handles Date through UtilDateTypeAdapter and ByteArray through
 * ByteArrayToBase64TypeAdapter. typeToken keeps a full generic type, such as List<String>, for
 * Gson calls.
 */
package cn.renleno.www.common.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.util.Date

object GSONHelper {
    val gson: Gson by lazy {
        GsonBuilder().apply {
            registerTypeAdapter(Date::class.java, UtilDateTypeAdapter())
            registerTypeAdapter(ByteArray::class.java, ByteArrayToBase64TypeAdapter())
        }.create()
    }
}

inline fun <reified T> typeToken() = object : TypeToken<T>() {}.type
