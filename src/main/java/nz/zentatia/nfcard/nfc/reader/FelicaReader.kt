/*
 * The connection stays open only while blocks are read. The history blocks, newest first, feed
 * both the balance and the log lines, and each amount is worked out from two neighbouring blocks.
 */
package nz.zentatia.nfcard.nfc.reader

import android.nfc.tech.NfcF
import nz.zentatia.nfcard.nfc.Util
import nz.zentatia.nfcard.nfc.bean.Application
import nz.zentatia.nfcard.nfc.bean.Card
import nz.zentatia.nfcard.spec.Spec

/**
 * Reads a FeliCa transit purse (system code 0x0003): its history service, newest block first,
 * gives the balance and the transactions. A card of another system code adds no application.
 */
object FelicaReader {

    private const val SYSTEM_TRANSIT = 0x0003
    private const val SERVICE_HISTORY = 0x090F
    private const val MAX_BLOCKS = 20

    fun readCard(tag: NfcF, card: Card) {
        // Checked before connecting, so a card with another system code never opens a connection.
        if (Util.toInt(tag.systemCode, 0, 2) != SYSTEM_TRANSIT) return
        val idm = tag.tag.id
        tag.connect()
        try {
            val blocks = ArrayList<ByteArray>()
            // Reads at most 20 blocks and stops at the first failed read.
            for (i in 0 until MAX_BLOCKS) blocks += readBlock(tag, idm, i) ?: break
            if (blocks.isEmpty()) return

            val app = Application()
            app.setProperty(Spec.PROP.ID, Spec.APP.FELICA)
            app.setProperty(Spec.PROP.SERIAL, Util.toHexString(*idm))
            app.setProperty(Spec.PROP.PARAM, Util.toHexString(*tag.manufacturer))
            app.setProperty(Spec.PROP.CURRENCY, "JPY")
            app.setProperty(Spec.PROP.BALANCE, balance(blocks[0]).toFloat())
            // Each block holds the balance after its transaction: the amount is the change from
            // the older block.
            app.setProperty(Spec.PROP.TRANSLOG, blocks.mapIndexed { i, b ->
                val older = blocks.getOrNull(i + 1)
                // The oldest block read has no older neighbour, so it gets no amount; a balance of
                // 900 after 1100 gives "-200 ".
                val amount = if (older == null) "" else "%+d ".format(balance(b) - balance(older))
                "%s %s%s %d".format(date(b), amount, kind(b[1].toInt() and 0xFF), balance(b))
            }.toTypedArray())
            card.addApplication(app)
        } finally {
            try { tag.close() } catch (_: Exception) {}
        }
    }

    /** Read Without Encryption of one block of the history service; null past the last one. */
    private fun readBlock(tag: NfcF, idm: ByteArray, index: Int): ByteArray? {
        // Layout: length, command 0x06, IDm, one service with its code low byte first, one block
        // whose list element 0x80 marks the two-byte form, then the block number.
        val cmd = byteArrayOf(0, 0x06) + idm + byteArrayOf(
            1, (SERVICE_HISTORY and 0xFF).toByte(), (SERVICE_HISTORY shr 8).toByte(),
            1, 0x80.toByte(), index.toByte(),
        )
        // The length byte counts itself, so it is filled in after the command is built.
        cmd[0] = cmd.size.toByte()
        val res = tag.transceive(cmd)
        // length, 0x07, IDm (8), status 1, status 2, block count, blocks
        if (res.size < 29 || res[1].toInt() != 0x07 || res[10].toInt() != 0) return null
        return res.copyOfRange(13, 29)
    }

    /**
     * Little-endian at bytes 10-11: 0x10, 0x27 gives 10000.
     */
    private fun balance(b: ByteArray) = (b[10].toInt() and 0xFF) or ((b[11].toInt() and 0xFF) shl 8)

    /** Bytes 4-5: seven bits of year since 2000, four of month, five of day. */
    private fun date(b: ByteArray): String {
        val d = Util.toInt(b, 4, 2)
        return "%04d-%02d-%02d".format(2000 + (d shr 9), (d shr 5) and 0x0F, d and 0x1F)
    }

    private fun kind(process: Int) = when (process) {
        0x01 -> "fare"
        0x02 -> "charge"
        0x46 -> "purchase"
        else -> "%02X".format(process)
    }
}
