/*
 * Everything goes through one IsoDep connection. Commands go out through send, selectByName and
 * readRecord, and each answer is split into data and a status word. BER-TLV answers are searched
 * with find and findAll. The purse path reads files with a fixed layout; the bank path finds its
 * AID through the PPSE, then reads records, GET DATA values and a log whose layout the card itself
 * describes.
 */
package nz.zentatia.nfcard.nfc.reader.pboc

import android.nfc.tech.IsoDep
import nz.zentatia.nfcard.nfc.Util
import nz.zentatia.nfcard.nfc.bean.Application
import nz.zentatia.nfcard.nfc.bean.Card
import nz.zentatia.nfcard.spec.Spec
import java.util.Currency

/**
 * Reads the standard PBOC applications of an ISO-DEP card: the e-purse (transit) application and
 * the bank (debit / credit / quasi-credit) application with its e-cash. Each one found is added to
 * the card; a card with neither is left without applications.
 */
object StandardPboc {

    /**
     * Keys are uppercase hex AIDs, matching Util.toHexString output.
     */
    private val BANK_APPS = mapOf(
        "A000000333010101" to Spec.APP.DEBIT,
        "A000000333010102" to Spec.APP.CREDIT,
        "A000000333010103" to Spec.APP.QCREDIT,
    )

    /** A card's answer: data and the status word. */
    private class Response(raw: ByteArray) {
        // The status word is the last two bytes, big-endian; a reply under two bytes gives 0, so
        // ok is false.
        val sw = if (raw.size >= 2) Util.toInt(raw, raw.size - 2, 2) else 0
        val data: ByteArray = raw.copyOf(maxOf(raw.size - 2, 0))
        val ok get() = sw == 0x9000
    }

    fun readCard(tag: IsoDep, card: Card) {
        tag.connect()
        try {
            readPurse(tag)?.let(card::addApplication)
            readBank(tag)?.let(card::addApplication)
        } finally {
            // A failure in close is ignored so it cannot replace an exception from the reads.
            try { tag.close() } catch (_: Exception) {}
        }
    }

    private fun send(tag: IsoDep, vararg apdu: Int) =
        Response(tag.transceive(ByteArray(apdu.size) { apdu[it].toByte() }))

    /**
     * SELECT with P1 0x04 and Lc set to the name length, then Le 0x00.
     */
    private fun selectByName(tag: IsoDep, name: ByteArray) = Response(
        tag.transceive(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, name.size.toByte()) + name + 0x00)
    )

    /**
     * P2 is the SFI shifted left 3, or 4, which picks record number P1 of that SFI; SFI 0x18 gives
     * 0xC4.
     */
    private fun readRecord(tag: IsoDep, sfi: Int, index: Int) =
        send(tag, 0x00, 0xB2, index, (sfi shl 3) or 4, 0x00)

    // ── e-purse ────────────────────────────────────────────────────────────

    private fun readPurse(tag: IsoDep): Application? {
        if (!selectByName(tag, "1PAY.SYS.DDF01".toByteArray()).ok) return null
        // The e-purse ADF, file 1001
        if (!send(tag, 0x00, 0xA4, 0x00, 0x00, 0x02, 0x10, 0x01).ok) return null

        val app = Application()
        app.setProperty(Spec.PROP.ID, Spec.APP.EPURSE)
        app.setProperty(Spec.PROP.CURRENCY, "CNY")

        // Public information (SFI 0x15): issuer 8, type 1, version 1, serial 10, start 4, end 4
        val info = send(tag, 0x00, 0xB0, 0x80 or 0x15, 0x00, 0x00)
        // The READ BINARY above used P1 0x80 or SFI at offset 0; 28 bytes reach the end of the end
        // date.
        if (info.ok && info.data.size >= 28) {
            val d = info.data
            app.setProperty(Spec.PROP.SERIAL, Util.toHexString(*d.copyOfRange(10, 20)))
            app.setProperty(Spec.PROP.VERSION, d[9].toInt() and 0xFF)
            app.setProperty(
                Spec.PROP.DATE,
                "${bcdDate(d.copyOfRange(20, 24))} - ${bcdDate(d.copyOfRange(24, 28))}"
            )
        }

        // A balance the card will not give is present but unreadable.
        val balance = send(tag, 0x80, 0x5C, 0x00, 0x02, 0x04)
        // GET BALANCE gives four big-endian bytes in cents, so 0x000003E8 is 10.00; NaN marks the
        // balance as unreadable, and Card.toPlainText shows that as the ACCESS label.
        app.setProperty(
            Spec.PROP.BALANCE,
            if (balance.ok && balance.data.size >= 4) Util.toInt(balance.data, 0, 4) / 100f else Float.NaN
        )

        // Transaction records (SFI 0x18), newest first: number 2, overdraft limit 3, amount 4,
        // type 1, terminal 6, date 4, time 3
        val logs = ArrayList<String>()
        // At most ten records; the first failure or short record ends the log.
        for (i in 1..10) {
            val r = readRecord(tag, 0x18, i)
            if (!r.ok || r.data.size < 23) break
            val d = r.data
            // Count and overdraft limit come from the newest record only.
            if (i == 1) {
                app.setProperty(Spec.PROP.COUNT, Util.toInt(d, 0, 2))
                app.setProperty(Spec.PROP.OLIMIT, Util.toInt(d, 2, 3) / 100f)
            }
            // Loads (type 1 and 2) add to the balance; other types spend.
            val sign = if (d[9].toInt() == 1 || d[9].toInt() == 2) "+" else "-"
            // The amount is bytes 5-8 in cents; the date is bytes 16-19 and the time bytes 20-22,
            // both in BCD.
            logs += "%s %s %s%.2f".format(
                bcdDate(d.copyOfRange(16, 20)), bcdTime(d.copyOfRange(20, 23)), sign,
                Util.toInt(d, 5, 4) / 100f,
            )
        }
        if (logs.isNotEmpty()) app.setProperty(Spec.PROP.TRANSLOG, logs.toTypedArray())
        // Returned even if nothing but ID and currency was read.
        return app
    }

    // ── bank card ──────────────────────────────────────────────────────────

    private fun readBank(tag: IsoDep): Application? {
        val ppse = selectByName(tag, "2PAY.SYS.DDF01".toByteArray())
        if (!ppse.ok) return null
        // Takes the first AID under tag 0x4F, in PPSE order, that BANK_APPS knows; if there is
        // none, there is no bank application.
        val (aid, type) = findAll(ppse.data, 0x4F)
            .firstNotNullOfOrNull { aid -> BANK_APPS[Util.toHexString(*aid)]?.let { aid to it } } ?: return null
        val fci = selectByName(tag, aid)
        if (!fci.ok) return null

        val app = Application()
        app.setProperty(Spec.PROP.ID, type)

        // Records of SFI 1 hold the PAN and the dates.
        for (i in 1..10) {
            // Up to ten records; a later record with the same tags overwrites the earlier values.
            val r = readRecord(tag, 1, i)
            if (!r.ok) break
            find(r.data, 0x5A)?.let {
                // The PAN's trailing F padding is dropped: "12345F" becomes "12345".
                app.setProperty(Spec.PROP.SERIAL, Util.toHexString(*it).trimEnd('F'))
            }
            val from = find(r.data, 0x5F25)
            val to = find(r.data, 0x5F24)
            if (from != null && to != null) {
                // Dates are YYMMDD, given the "20" century.
                app.setProperty(Spec.PROP.DATE, "${bcdDate(from, "20")} - ${bcdDate(to, "20")}")
            }
        }

        getData(tag, 0x9F36)?.let { app.setProperty(Spec.PROP.COUNT, Util.toInt(it, 0, it.size)) }
        // The currency code is BCD read as decimal: 0x01 0x56 gives 156, which maps to CNY; an
        // unknown code sets nothing.
        getData(tag, 0x9F51)?.let { code -> currency(Util.toHexString(*code).toInt())?.let {
            app.setProperty(Spec.PROP.CURRENCY, it)
        } }
        // BCD amounts are in cents: 00 00 00 01 23 45 gives 12345, that is 123.45.
        getData(tag, 0x9F79)?.let { app.setProperty(Spec.PROP.ECASH, bcdAmount(it)) }
        getData(tag, 0x9F78)?.let { app.setProperty(Spec.PROP.TLIMIT, bcdAmount(it)) }
        getData(tag, 0x9F77)?.let { app.setProperty(Spec.PROP.DLIMIT, bcdAmount(it)) }

        // The log entry (SFI, count) sits in the FCI; the log format lists each record's fields.
        val entry = find(fci.data, 0x9F4D)
        val format = getData(tag, 0x9F4F)
        // The log entry must be exactly two bytes: the SFI, then the number of records to read.
        if (entry != null && entry.size == 2 && format != null) {
            val logs = ArrayList<String>()
            for (i in 1..(entry[1].toInt() and 0xFF)) {
                val r = readRecord(tag, entry[0].toInt(), i)
                if (!r.ok) break
                logs += logLine(format, r.data)
            }
            if (logs.isNotEmpty()) app.setProperty(Spec.PROP.TRANSLOG, logs.toTypedArray())
        }
        return app
    }

    /**
     * GET DATA with the tag split over P1 and P2; the reply is itself TLV, so the value is taken
     * out with find.
     */
    private fun getData(tag: IsoDep, t: Int): ByteArray? {
        val r = send(tag, 0x80, 0xCA, t shr 8, t and 0xFF, 0x00)
        return if (r.ok) find(r.data, t) else null
    }

    /** One log record, split by the log format's tag-length list. */
    private fun logLine(format: ByteArray, record: ByteArray): String {
        // The format lists a tag and a length for each field but no values, so fields are cut from
        // the record back to back in that order.
        val fields = HashMap<Int, ByteArray>()
        var f = 0
        var off = 0
        while (f < format.size) {
            var t = format[f++].toInt() and 0xFF
            // A tag whose low five bits are all set takes one more byte, so 9F 02 becomes 0x9F02.
            if ((t and 0x1F) == 0x1F) t = (t shl 8) or (format[f++].toInt() and 0xFF)
            val len = format[f++].toInt() and 0xFF
            // A field running past the record ends the split; the fields already cut are kept.
            if (off + len > record.size) break
            fields[t] = record.copyOfRange(off, off + len)
            off += len
        }
        // Transaction types 0x20, 0x60 and 0x63 show as +; any other type, or no type field, shows
        // as -.
        val sign = if (fields[0x9C]?.let { it[0].toInt() } in listOf(0x20, 0x60, 0x63)) "+" else "-"
        // Missing fields are left out, so a line may hold only some of date, time, amount,
        // currency and name.
        return listOfNotNull(
            fields[0x9A]?.let { bcdDate(it, "20") },
            fields[0x9F21]?.let { bcdTime(it) },
            fields[0x9F02]?.let { "%s%.2f".format(sign, bcdAmount(it)) },
            fields[0x5F2A]?.let { currency(Util.toHexString(*it).toInt()) },
            fields[0x9F4E]?.let { String(it, Charsets.UTF_8).trim { c -> c <= ' ' } },
        ).joinToString(" ")
    }

    // ── BER-TLV ────────────────────────────────────────────────────────────

    private fun find(data: ByteArray, tag: Int): ByteArray? = findAll(data, tag).firstOrNull()

    /** The values of every [tag] in [data], searching constructed objects too. */
    private fun findAll(data: ByteArray, tag: Int): List<ByteArray> {
        val found = ArrayList<ByteArray>()
        var i = 0
        // Walks one level of TLV objects; values are copied out and constructed ones searched
        // recursively, so results come depth first.
        while (i < data.size) {
            val first = data[i].toInt() and 0xFF
            // 0x00 and 0xFF between objects are skipped as padding.
            if (first == 0x00 || first == 0xFF) { i++; continue }
            var t = data[i++].toInt() and 0xFF
            if ((t and 0x1F) == 0x1F) {
                // Further tag bytes are added while bit 0x80 is set, so 9F 4D gives 0x9F4D.
                do { t = (t shl 8) or (data[i].toInt() and 0xFF) } while ((data[i++].toInt() and 0x80) != 0)
            }
            var len = data[i++].toInt() and 0xFF
            if (len > 0x80) {
                val n = len and 0x7F
                len = Util.toInt(data, i, n)
                i += n
            }
            // A value that overruns the data ends the search; results found so far are kept.
            if (i + len > data.size) break
            val value = data.copyOfRange(i, i + len)
            // A matching object is not searched inside; bit 0x20 of the first tag byte marks a
            // constructed object.
            if (t == tag) found += value
            else if ((first and 0x20) != 0) found += findAll(value, tag)
            i += len
        }
        return found
    }

    // ── values ─────────────────────────────────────────────────────────────

    private fun bcdDate(d: ByteArray, century: String = ""): String {
        val s = Util.toHexString(*d)
        // The last four digits are month and day and the rest is the year: 20230514 gives
        // 2023-05-14, and 230514 with "20" gives the same.
        return "$century${s.dropLast(4)}-${s.substring(s.length - 4, s.length - 2)}-${s.takeLast(2)}"
    }

    private fun bcdTime(d: ByteArray): String = Util.toHexString(*d).chunked(2).joinToString(":")

    /**
     * The hex digits are read as a decimal number of cents.
     */
    private fun bcdAmount(d: ByteArray): Float = Util.toHexString(*d).toLong() / 100f

    /**
     * Null when no currency the runtime knows has that ISO 4217 numeric code.
     */
    private fun currency(numeric: Int): String? =
        Currency.getAvailableCurrencies().firstOrNull { it.numericCode == numeric }?.currencyCode
}
