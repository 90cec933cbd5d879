// Stand-in for a device: the phone's NFC controller and the cards it touches (see README). A real
// android.nfc.Tag is built on this implementation of the hidden android.nfc.INfcTag, so the app's
// IsoDep and NfcF code runs unchanged and reaches a simulated card.
package nz.zentatia.nfcard.host

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcF
import android.os.Bundle
import java.io.File
import java.util.Properties
import org.robolectric.annotation.Implements

/** A simulated card: computes the answer to each command. */
fun interface SimulatedCard {
    fun process(command: ByteArray): ByteArray
}

/** Robolectric's own IsoDep and BasicTagTechnology shadows answer canned data: these empty ones let the real code run. */
@Implements(IsoDep::class)
class PassThroughIsoDep

@Implements(className = "android.nfc.tech.BasicTagTechnology")
class PassThroughBasicTagTechnology

/**
 * A profile file (stubs/profiles/NAME.properties, or any path to such a file) holds what a card
 * contains: its type (purse, bank, felica, passport), its tag ID and its data. Beside those,
 * any profile may hold `fail=<CLA INS hex>:<status hex>` (that command is answered with that
 * status) and `lost=<n>` (the card leaves the field after n commands).
 */
class Profile(name: String) {
    private val file = File(name).takeIf { it.isFile } ?: File("stubs/profiles/$name.properties")
    val dir: File = file.absoluteFile.parentFile
    private val props = Properties().apply { file.reader().use { load(it) } }

    operator fun get(key: String): String = props.getProperty(key) ?: ""
    fun bytes(key: String): ByteArray = hex(this[key])
    fun list(key: String): List<String> = this[key].split(';').map { it.trim() }.filter { it.isNotEmpty() }
}

/** The NFC controller's tag service for one card in the field. */
class TagService(private val profile: Profile, private val card: SimulatedCard) : INfcTag.Stub() {
    private val fail = profile["fail"].split(':').takeIf { it.size == 2 }
    private var left = profile["lost"].toIntOrNull() ?: Int.MAX_VALUE
    private val present get() = left > 0

    override fun connect(nativeHandle: Int, technology: Int) = if (present) 0 else -5
    override fun transceive(nativeHandle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        if (left-- <= 0) return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
        if (fail != null && data.hex().startsWith(fail[0])) {
            return TransceiveResult(TransceiveResult.RESULT_SUCCESS, hex(fail[1]))
        }
        return TransceiveResult(TransceiveResult.RESULT_SUCCESS, card.process(data))
    }
    override fun isPresent(nativeHandle: Int) = present
    /**
     * reconnect always reports success, even after the card has left the field. The platform's NFC
     * service fails a reconnect to a lost tag.
     */
    override fun reconnect(nativeHandle: Int) = 0
    /**
     * getTechList gives an empty array, whereas the platform's service returns the tag's
     * technologies; the Tag built here takes its list from its constructor.
     */
    override fun getTechList(nativeHandle: Int): IntArray = intArrayOf()
    override fun isNdef(nativeHandle: Int) = false
    override fun ndefRead(nativeHandle: Int): NdefMessage? = null
    override fun ndefWrite(nativeHandle: Int, msg: NdefMessage?) = -1
    override fun ndefMakeReadOnly(nativeHandle: Int) = -1
    override fun ndefIsWritable(nativeHandle: Int) = false
    override fun formatNdef(nativeHandle: Int, key: ByteArray?) = -1
    override fun rediscover(nativeHandle: Int): Tag? = null
    /**
     * setTimeout ignores its value and getTimeout always gives 1000. The platform's NFC service
     * instead keeps each technology's timeout until resetTimeouts.
     */
    override fun setTimeout(technology: Int, timeout: Int) = 0
    override fun getTimeout(technology: Int) = 1000
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(ndefType: Int) = false
    override fun getMaxTransceiveLength(technology: Int) = if (technology == NFC_F) 252 else 65279
    override fun getExtendedLengthApdusSupported() = true
    override fun isTagUpToDate(cookie: Long) = true

    companion object {
        // android.nfc.tech.TagTechnology's hidden codes
        private const val NFC_A = 1
        private const val ISO_DEP = 3
        private const val NFC_F = 4

        /** The Tag that the NFC controller reports when the profile's card is tapped. */
        fun tag(name: String): Tag {
            val profile = Profile(name)
            val id = profile.bytes("id")
            return when (val type = profile["type"]) {
                "felica" -> Tag(
                    id, intArrayOf(NFC_F),
                    arrayOf(Bundle().apply {
                        putByteArray("systemcode", profile.bytes("system"))
                        putByteArray("pmm", profile.bytes("pmm"))
                    }),
                    2, 2L, TagService(profile, FelicaCard(profile, id)),
                )
                else -> {
                    val card = when (type) {
                        "purse" -> PurseCard(profile)
                        "bank" -> BankCard(profile)
                        "passport" -> PassportChip(profile)
                        else -> error("unknown card type '$type' in profile $name")
                    }
                    Tag(
                        id, intArrayOf(NFC_A, ISO_DEP),
                        arrayOf(
                            Bundle().apply { putShort("sak", 0x20); putByteArray("atqa", hex("0400")) },
                            Bundle().apply { putByteArray("histbytes", hex("8031")) },
                        ),
                        1, 1L, TagService(profile, card),
                    )
                }
            }
        }
    }
}

fun ByteArray.hex(): String = joinToString("") { "%02X".format(it) }
fun hex(s: String): ByteArray = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
