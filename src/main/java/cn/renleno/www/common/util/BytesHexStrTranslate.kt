/*
 * Converts both ways. %02x formats a negative byte as unsigned, so -1 gives "ff", and HextoBytes
 * turns "ff" back into -1; an odd final digit is dropped and non-hex text throws.
 */
package cn.renleno.www.common.util

/**
 * Byte arrays as hex text and back, two lower-case digits a byte.
 */
object BytesHexStrTranslate {

    fun bytesToHexUsingFormat(bytes: ByteArray): String {
        val hex = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            hex.append(String.format("%02x", b))
        }
        return hex.toString()
    }

    fun HextoBytes(hex: String): ByteArray {
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
