/*
 * Byte helpers for the readers: uppercase hex text and big-endian integers from card responses.
 */
package nz.zentatia.nfcard.nfc

object Util {

    fun toHexString(vararg bytes: Byte): String =
        bytes.joinToString("") { "%02X".format(it) }

    /** Big-endian unsigned value of [len] bytes from [off]. */
    fun toInt(b: ByteArray, off: Int, len: Int): Int {
        var v = 0
        // Bytes 0x01, 0x2C give 300.
        for (i in off until off + len) v = (v shl 8) or (b[i].toInt() and 0xFF)
        return v
    }
}
