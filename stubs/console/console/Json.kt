// Part of the console, the stand-in for the Dart side (stubs/): JSON in and out, with numbers as
// Flutter's codec gives them (Integer where it fits, else Long) and {"$bytes":"hex"} for byte[];
// {"$file":"path"} in a line reads as that file's text.
package console

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.math.BigDecimal

/**
 * Converts JSON text to plain Kotlin values and back through Gson's element tree. toValue walks
 * elements recursively, and number gives a Double only for a true fraction: 2.50 gives 2.5, while
 * 2.0 gives Int 2. write sorts map keys by their string form, so the same map always prints the
 * same text, with bytes as lower-case hex.
 */
object Json {
    private val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()

    fun parse(text: String?): Any? =
        if (text.isNullOrBlank()) null else toValue(JsonParser.parseString(text))

    fun toValue(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element.isJsonArray -> element.asJsonArray.map { toValue(it) }.toMutableList()
        element.isJsonObject -> {
            val obj = element.asJsonObject
            val bytes = obj.get("\$bytes")
            val file = obj.get("\$file")
            if (obj.size() == 1 && bytes != null) hexToBytes(bytes.asString)
            else if (obj.size() == 1 && file != null) File(file.asString).readText()
            else obj.entrySet().associateTo(HashMap()) { it.key to toValue(it.value) }
        }
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        element.asJsonPrimitive.isNumber -> number(element.asBigDecimal)
        else -> element.asString
    }

    private fun number(value: BigDecimal): Any =
        if (value.scale() > 0 && value.stripTrailingZeros().scale() > 0) value.toDouble()
        else value.toBigInteger().let {
            if (it.bitLength() < 32) it.toInt() else it.toLong()
        }

    fun write(value: Any?): String = gson.toJson(toElement(value))

    private fun toElement(value: Any?): JsonElement = when (value) {
        null -> JsonNull.INSTANCE
        is ByteArray -> JsonObject().apply { addProperty("\$bytes", bytesToHex(value)) }
        is Map<*, *> -> JsonObject().apply {
            value.entries.sortedBy { it.key.toString() }.forEach { add(it.key.toString(), toElement(it.value)) }
        }
        is Iterable<*> -> JsonArray().apply { value.forEach { add(toElement(it)) } }
        is Array<*> -> toElement(value.toList())
        is IntArray -> toElement(value.toList())
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
