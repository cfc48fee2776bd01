package cn.renleno.www.common.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.regex.Pattern

class UtilDateTypeAdapter : JsonDeserializer<Date>, JsonSerializer<Date> {

    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        // The first digit run, with its minus sign, is epoch millis and the second is the offset,
        // so "/Date(1500000000000+0800)/" gives 1500000000000 and GMT+0800. Missing runs default
        // to 0 and +0800.
        val m = Pattern.compile("-?\\d+").matcher(json.asJsonPrimitive.asString)
        val dateval = if (m.find()) {m.group()} else {"0"}
        val sign = if (m.find()) {"+" + m.group()} else {"+0800"}
        // The zone only sets up the Calendar; the returned Date is the same instant whatever the
        // zone.
        val tz = TimeZone.getTimeZone("GMT$sign")//e.g. GMT+0800
        val cal = Calendar.getInstance(tz)
        cal.timeInMillis = dateval.toLong()
        return cal.time
    }

    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // The default zone offset, such as "+0800", follows the millis.
        val sign = SimpleDateFormat("Z").format(src)
        return JsonPrimitive("/Date(${src.time}$sign)/")
    }
}
