// Stand-ins for devices: simulated PBOC and FeliCa cards (see README). Each computes its answers
// from its profile, in the standard commands' formats.
package nz.zentatia.nfcard.host

private val OK = hex("9000")
private val NOT_FOUND = hex("6A82")
private val NO_RECORD = hex("6A83")
private val NOT_SUPPORTED = hex("6D00")

/** A BER-TLV object: one- or two-byte tag, short or one-byte long length. */
fun tlv(tag: Int, vararg value: ByteArray): ByteArray {
    val v = value.fold(ByteArray(0)) { a, b -> a + b }
    val t = if (tag > 0xFF) byteArrayOf((tag shr 8).toByte(), tag.toByte()) else byteArrayOf(tag.toByte())
    val l = if (v.size < 0x80) byteArrayOf(v.size.toByte()) else byteArrayOf(0x81.toByte(), v.size.toByte())
    return t + l + v
}

/** [value] as [size] big-endian bytes. */
fun bin(value: Long, size: Int) = ByteArray(size) { (value shr (8 * (size - 1 - it))).toByte() }

/** Digits as BCD, left-padded with zeros to [size] bytes. */
fun bcd(digits: String, size: Int) = hex(digits.padStart(size * 2, '0'))

fun cents(amount: String) = Math.round(amount.toDouble() * 100)

/** An ISO 7816 command: header, data and whether it is a SELECT of [name]. */
class Apdu(val bytes: ByteArray) {
    val header = bytes.copyOf(4).hex()
    val data: ByteArray = if (bytes.size > 5) bytes.copyOfRange(5, 5 + (bytes[4].toInt() and 0xFF)) else ByteArray(0)
    val p1 = bytes[2].toInt() and 0xFF
    val p2 = bytes[3].toInt() and 0xFF
    fun selects(name: ByteArray) = header.startsWith("00A404") && data.contentEquals(name)
}

/** A PBOC e-purse (transit) card. */
class PurseCard(private val p: Profile) : SimulatedCard {
    private var selected = ""

    override fun process(command: ByteArray): ByteArray {
        val c = Apdu(command)
        val valid = p["valid"].split('-')
        return when {
            c.selects("1PAY.SYS.DDF01".toByteArray()) -> { selected = "DDF"; tlv(0x6F, tlv(0x84, c.data)) + OK }
            c.header == "00A40000" && c.data.hex() == "1001" && selected.isNotEmpty() -> { selected = "ADF"; OK }
            selected != "ADF" -> if (c.header.startsWith("00A4")) NOT_FOUND else NOT_SUPPORTED
            c.header == "00B09500" -> hex("A0000003") + bin(0, 4) + bin(1, 1) + bin(p["version"].toLong(), 1) +
                bcd(p["serial"], 10) + bcd(valid[0], 4) + bcd(valid[1], 4) + bin(0, 2) + OK
            c.header == "805C0002" -> bin(cents(p["balance"]), 4) + OK
            c.header.startsWith("00B2") && c.p2 == (0x18 shl 3 or 4) -> {
                val tx = p.list("tx").getOrNull(c.p1 - 1)?.split(' ') ?: return NO_RECORD
                bin(p["count"].toLong() - c.p1 + 1, 2) + bin(cents(p["overdraft"]), 3) + bin(cents(tx[3]), 4) +
                    bin(if (tx[2] == "load") 2 else 6, 1) + hex(tx[4].padStart(12, '0')) +
                    bcd(tx[0], 4) + bcd(tx[1], 3) + OK
            }
            else -> NOT_SUPPORTED
        }
    }
}

/** A PBOC bank card (debit, credit or quasi-credit) with e-cash. */
class BankCard(private val p: Profile) : SimulatedCard {
    private var selected = false

    // The log format: date, time, amount, currency, type, merchant
    private val logFormat = hex("9A039F21039F02065F2A029C019F4E14")

    /**
     * A real EMV card must answer GET PROCESSING OPTIONS, but here that command falls through to
     * 6D00, like every other command besides SELECT, READ RECORD and GET DATA.
     */
    override fun process(command: ByteArray): ByteArray {
        val c = Apdu(command)
        val aid = p.bytes("aid")
        val valid = p["valid"].split('-')
        val tx = p.list("tx")
        return when {
            c.selects("2PAY.SYS.DDF01".toByteArray()) -> tlv(0x6F, tlv(0x84, c.data), tlv(0xA5, tlv(0xBF0C,
                tlv(0x61, tlv(0x4F, aid), tlv(0x50, p["label"].toByteArray()), tlv(0x87, bin(1, 1)))))) + OK
            c.selects(aid) -> {
                selected = true
                tlv(0x6F, tlv(0x84, aid), tlv(0xA5, tlv(0x50, p["label"].toByteArray()),
                    tlv(0xBF0C, tlv(0x9F4D, bin(0x0B, 1), bin(tx.size.toLong(), 1))))) + OK
            }
            !selected -> if (c.header.startsWith("00A4")) NOT_FOUND else NOT_SUPPORTED
            c.header == "00B2010C" -> tlv(0x70, tlv(0x5A, hex(p["pan"].let { if (it.length % 2 == 1) it + "F" else it })),
                tlv(0x5F24, bcd(valid[1], 3)), tlv(0x5F25, bcd(valid[0], 3))) + OK
            c.header.startsWith("00B2") && c.p2 == (0x0B shl 3 or 4) -> {
                val t = tx.getOrNull(c.p1 - 1)?.split(' ', limit = 6) ?: return NO_RECORD
                bcd(t[0], 3) + bcd(t[1], 3) + bcd(cents(t[3]).toString(), 6) + bcd(t[4], 2) +
                    bin(if (t[2] == "load") 0x63 else 0x00, 1) + t[5].toByteArray().copyOf(20) + OK
            }
            c.header.startsWith("00B2") -> NO_RECORD
            c.header.startsWith("80CA") -> {
                val tag = c.p1 shl 8 or c.p2
                val value = when (tag) {
                    0x9F36 -> bin(p["atc"].toLong(), 2)
                    0x9F51 -> bcd(p["currency"], 2)
                    0x9F79 -> bcd(cents(p["ecash"]).toString(), 6)
                    0x9F78 -> bcd(cents(p["single_limit"]).toString(), 6)
                    0x9F77 -> bcd(cents(p["balance_limit"]).toString(), 6)
                    0x9F4F -> logFormat
                    else -> return hex("6A88")
                }
                tlv(tag, value) + OK
            }
            else -> NOT_SUPPORTED
        }
    }
}

/** A FeliCa transit card: its history service (090F) answers Read Without Encryption. */
class FelicaCard(private val p: Profile, private val idm: ByteArray) : SimulatedCard {

    override fun process(command: ByteArray): ByteArray {
        // length, 0x06, IDm, 1 service, service code (little-endian), 1 block, block element
        if (command.size < 16 || command[1].toInt() != 0x06 || command.copyOfRange(11, 13).hex() != "0F09") {
            return byteArrayOf(2, 0)
        }
        // Only the block number at byte 15 is read, so a command that asks for several blocks gets
        // a single block back, where a real card returns every block it is asked for.
        val block = command[15].toInt() and 0xFF
        val entry = p.list("tx").getOrNull(block)?.split(' ')
        val body = if (entry == null) byteArrayOf(0x01, 0xA8.toByte()) else {
            val date = entry[0]
            val days = ((date.substring(0, 4).toInt() - 2000) shl 9) or (date.substring(4, 6).toInt() shl 5) or
                date.substring(6, 8).toInt()
            val process = when (entry[1]) { "fare" -> 0x01; "charge" -> 0x02; else -> 0x46 }
            val balance = entry[2].toInt()
            byteArrayOf(0, 0, 1) + byteArrayOf(0x16, process.toByte(), 0, 0) + bin(days.toLong(), 2) +
                bin(0, 4) + byteArrayOf(balance.toByte(), (balance shr 8).toByte()) + bin(block.toLong(), 3) + bin(0, 1)
        }
        val res = byteArrayOf(0, 0x07) + idm + body
        res[0] = res.size.toByte()
        return res
    }
}
