/*
 * Gson adapter that writes byte arrays as Base64 JSON strings and turns those strings back into
 * byte arrays.
 */
package cn.renleno.www.common.util

import android.util.Base64

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

/**
 * 字节数组和Base64字符串的类型适配器
 */
class ByteArrayToBase64TypeAdapter : JsonSerializer<ByteArray?>, JsonDeserializer<ByteArray?> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ByteArray {
        // Decodes with the same NO_WRAP flag the serializer uses, so round trips give back
        // identical bytes.
        return Base64.decode(json.asString, Base64.NO_WRAP)
    }

    override fun serialize(src: ByteArray?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // NO_WRAP leaves out line breaks, so 3 bytes become exactly 4 Base64 characters in one
        // JSON string.
        return JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP))
    }
}
