// Stand-in for a device: a simulated ICAO e-passport chip (see README). BAC with keys derived from
// its profile's MRZ, secure messaging on every later command, and LDS files made with JMRTD's own
// classes from the profile. With access=pace in its profile it refuses BAC, and offers PACE instead
// (generic mapping, ECDH on NIST P-256, 3DES) in an EF.CardAccess of its master file.
package nz.zentatia.nfcard.host

import java.io.ByteArrayInputStream
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import net.sf.scuba.data.Gender
import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac
import org.bouncycastle.crypto.params.KeyParameter
import org.jmrtd.BACKey
import org.jmrtd.PACEKeySpec
import org.jmrtd.Util
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.DisplayedImageInfo
import org.jmrtd.lds.ImageInfo
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.SecurityInfo
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG7File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import org.jmrtd.protocol.PACEGMWithECDHAgreement
import org.jmrtd.protocol.PACEProtocol

class PassportChip(private val p: Profile) : SimulatedCard {
    private val random = SecureRandom()
    /**
     * The chip holds only the data groups that the profile fills. It has no EF.COM (011E) or
     * EF.SOD (011D), which ICAO 9303 requires on every e-passport chip. Selecting either one
     * answers 6A82, so a reader cannot run passive authentication against it.
     */
    private val files = buildFiles()
    private var appletSelected = false
    private var challenge: ByteArray? = null
    private var session: Array<SecretKey>? = null   // KS.enc, KS.mac
    private var ssc = 0L
    private var selected: ByteArray? = null
    private val cardAccess = if (p["access"] == "pace") CardAccessFile(listOf(PACEInfo(PACE, 2, PACEInfo.PARAM_ID_ECP_NIST_P256_R1))).encoded else null
    private var nonce = ByteArray(0)
    private var params = P256
    private var keys: KeyPair? = null
    private var readerKey: PublicKey? = null

    override fun process(command: ByteArray): ByteArray {
        val c = Apdu(command)
        if (session != null && (command[0].toInt() and 0x0C) == 0x0C) return secure(command)
        // Only BAC and PACE are offered. INTERNAL AUTHENTICATE and Chip Authentication's commands
        // are refused with 6982 or 6D00, and no DG14 or DG15 is ever built, unlike chips that
        // support Active or Chip Authentication.
        return when {
            c.selects(hex(AID)) -> { appletSelected = true; hex("9000") }
            !appletSelected && cardAccess != null -> when (c.header) {
                "0022C1A4" -> hex("9000")
                "10860000", "00860000" -> pace(parse(parse(c.data)[0x7C] ?: ByteArray(0)))
                else -> answer(c, c.data, if (command.size == 5) (command[4].toInt() and 0xFF).takeIf { it > 0 } ?: 256 else 256).let { it.first + it.second }
            }
            !appletSelected -> hex("6A82")
            c.header == "00A4020C" -> if (c.data.hex() == "011C") hex("6A82") else hex("6982")
            c.header == "00840000" -> random.bytes(8).also { challenge = it } + hex("9000")
            c.header == "00820000" && cardAccess == null -> authenticate(c.data)
            else -> hex("6982")
        }
    }

    /** A step of PACE, by the data object that the reader's GENERAL AUTHENTICATE holds. */
    private fun pace(dos: Map<Int, ByteArray>): ByteArray {
        val bc = Util.getBouncyCastleProvider()
        fun generate() = KeyPairGenerator.getInstance("EC", bc).apply { initialize(params) }.generateKeyPair()
        fun key(tag: Int) = PACEProtocol.decodePublicKeyFromSmartCard(dos[tag], params)
        fun encode(key: PublicKey) = PACEProtocol.encodePublicKeyForSmartCard(key)
        val answer = when (dos.keys.firstOrNull()) {
            null -> {   // the nonce s, encrypted with the key from the MRZ
                nonce = random.bytes(16)
                params = P256
                val mrzKey = PACEKeySpec.createMRZKey(BACKey(p["number"], p["birth"], p["expiry"]))
                tlv(0x80, crypt(Cipher.ENCRYPT_MODE, PACEProtocol.deriveStaticPACEKey(mrzKey, PACE), nonce))
            }
            0x81 -> {   // generic mapping: G' = [s]G + H, H the agreed point
                val own = generate()
                val h = PACEGMWithECDHAgreement().apply { init(own.private) }.doPhase(key(0x81))
                params = PACEProtocol.mapNonceGMWithECDH(nonce, h, params)
                tlv(0x82, encode(own.public))
            }
            0x83 -> {   // ephemeral keys on G'
                val own = generate().also { keys = it }
                readerKey = key(0x83)
                tlv(0x84, encode(own.public))
            }
            0x85 -> {   // session keys from the agreed secret; each side's token proves them
                val own = keys ?: return hex("6985")
                val secret = KeyAgreement.getInstance("ECDH", bc).run { init(own.private); doPhase(readerKey, true); generateSecret() }
                val kMac = Util.deriveKey(secret, "DESede", 128, Util.MAC_MODE)
                if (!PACEProtocol.generateAuthenticationToken(PACE, kMac, own.public).contentEquals(dos[0x85])) return hex("6300")
                session = arrayOf(Util.deriveKey(secret, "DESede", 128, Util.ENC_MODE), kMac)
                ssc = 0
                keys = null
                tlv(0x86, PACEProtocol.generateAuthenticationToken(PACE, kMac, readerKey))
            }
            else -> return hex("6A80")
        }
        return tlv(0x7C, answer) + hex("9000")
    }

    /** EXTERNAL AUTHENTICATE of BAC: the reader proves it knows the MRZ; both agree session keys. */
    private fun authenticate(data: ByteArray): ByteArray {
        val seed = Util.computeKeySeed(p["number"].padEnd(9, '<'), p["birth"], p["expiry"], "SHA-1", true)
        val kEnc = Util.deriveKey(seed, Util.ENC_MODE)
        val kMac = Util.deriveKey(seed, Util.MAC_MODE)
        val rndIc = challenge
        challenge = null
        if (data.size != 40 || rndIc == null || !mac(kMac, data.copyOf(32)).contentEquals(data.copyOfRange(32, 40))) {
            return hex("6982")
        }
        val s = crypt(Cipher.DECRYPT_MODE, kEnc, data.copyOf(32))
        if (!s.copyOfRange(8, 16).contentEquals(rndIc)) return hex("6982")
        val rndIfd = s.copyOf(8)
        val kIfd = s.copyOfRange(16, 32)
        val kIc = random.bytes(16)
        val e = crypt(Cipher.ENCRYPT_MODE, kEnc, rndIc + rndIfd + kIc)
        val sessionSeed = ByteArray(16) { (kIfd[it].toInt() xor kIc[it].toInt()).toByte() }
        session = arrayOf(Util.deriveKey(sessionSeed, Util.ENC_MODE), Util.deriveKey(sessionSeed, Util.MAC_MODE))
        ssc = java.nio.ByteBuffer.wrap(rndIc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8)).long
        selected = null
        return e + mac(kMac, e) + hex("9000")
    }

    /** A command under secure messaging: check its MAC, decrypt it, answer it, protect the answer. */
    private fun secure(command: ByteArray): ByteArray {
        val (kEnc, kMac) = session!!
        val c = Apdu(command)
        val dos = parse(c.data)
        ssc++
        val macInput = Util.pad(byteArrayOf(0x0C) + command.copyOfRange(1, 4), 8) +
            (dos[0x87]?.let { tlv(0x87, it) } ?: ByteArray(0)) + (dos[0x97]?.let { tlv(0x97, it) } ?: ByteArray(0))
        if (!mac(kMac, bin(ssc, 8) + macInput).contentEquals(dos[0x8E] ?: ByteArray(0))) {
            session = null
            return hex("6988")
        }
        val data = dos[0x87]?.let { Util.unpad(crypt(Cipher.DECRYPT_MODE, kEnc, it.copyOfRange(1, it.size))) } ?: ByteArray(0)
        val le = dos[0x97]?.let { v -> v.fold(0) { a, b -> (a shl 8) or (b.toInt() and 0xFF) } }?.takeIf { it > 0 } ?: 256
        val (answer, sw) = answer(c, data, le)

        ssc++
        val do87 = if (answer.isEmpty()) ByteArray(0)
        else tlv(0x87, byteArrayOf(1) + crypt(Cipher.ENCRYPT_MODE, kEnc, Util.pad(answer, 8)))
        val do99 = tlv(0x99, sw)
        return do87 + do99 + tlv(0x8E, mac(kMac, bin(ssc, 8) + do87 + do99)) + hex("9000")
    }

    private fun answer(c: Apdu, data: ByteArray, le: Int): Pair<ByteArray, ByteArray> = when (c.header.substring(2, 4)) {
        "A4" -> {
            val fid = data.hex()
            val dir = if (appletSelected) files else mapOf("011C" to cardAccess)
            when {
                c.p1 == 4 && fid == AID -> { appletSelected = true; ByteArray(0) to hex("9000") }
                dir[fid] != null -> { selected = dir[fid]; ByteArray(0) to hex("9000") }
                else -> ByteArray(0) to hex("6A82")
            }
        }
        "B0" -> {
            val file = selected
            val offset = (c.p1 shl 8) or c.p2
            when {
                file == null -> ByteArray(0) to hex("6986")
                offset > file.size -> ByteArray(0) to hex("6B00")
                else -> file.copyOfRange(offset, minOf(file.size, offset + le)) to hex("9000")
            }
        }
        else -> ByteArray(0) to hex("6D00")
    }

    /** The data groups that the profile fills, by file ID. */
    private fun buildFiles(): Map<String, ByteArray> {
        val files = HashMap<String, ByteArray>()
        val gender = when (p["sex"]) { "M" -> Gender.MALE; "F" -> Gender.FEMALE; else -> Gender.UNSPECIFIED }
        files["0101"] = DG1File(MRZInfo.createTD3MRZInfo(
            "P", p["state"], p["surname"], p["given"], p["number"], p["nationality"], p["birth"], gender,
            p["expiry"], p["personal"],
        )).encoded
        image("photo")?.let { bytes ->
            val type = if (p["photo"].endsWith(".jp2")) FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000 else FaceImageInfo.IMAGE_DATA_TYPE_JPEG
            val face = FaceImageInfo(
                gender, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0, IntArray(3), IntArray(3),
                FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, arrayOf(), 0, 0,
                ByteArrayInputStream(bytes), bytes.size, type,
            )
            files["0102"] = DG2File(listOf(FaceInfo(listOf(face)))).encoded
        }
        image("signature")?.let {
            files["0107"] = DG7File(listOf(DisplayedImageInfo(ImageInfo.TYPE_SIGNATURE_OR_MARK, it))).encoded
        }
        fun text(key: String) = p[key].ifEmpty { null }
        fun texts(key: String) = p.list(key).takeIf { it.isNotEmpty() }
        if (text("full_name") != null) files["010B"] = DG11File(
            text("full_name"), null, null, text("birth_full"), texts("place"), texts("address"),
            text("telephone"), text("profession"), null, null, null, null, text("custody"),
        ).encoded
        if (text("authority") != null) files["010C"] = DG12File(
            text("authority"), text("issued"), null, text("endorsements"), null, null, null, null, null,
        ).encoded
        text("dg13")?.let { files["010D"] = tlv(0x6D, it.toByteArray()) }
        text("dg16")?.let { files["0110"] = tlv(0x70, it.toByteArray()) }
        return files
    }

    private fun image(key: String) = p[key].ifEmpty { null }?.let { File(p.dir, it).readBytes() }

    private fun parse(data: ByteArray): Map<Int, ByteArray> {
        val dos = HashMap<Int, ByteArray>()
        var i = 0
        while (i + 1 < data.size) {
            val tag = data[i++].toInt() and 0xFF
            var len = data[i++].toInt() and 0xFF
            if (len == 0x81) len = data[i++].toInt() and 0xFF
            else if (len == 0x82) { len = ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF); i += 2 }
            dos[tag] = data.copyOfRange(i, i + len)
            i += len
        }
        return dos
    }

    private fun crypt(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
        Cipher.getInstance("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

    /** ISO 9797-1 MAC algorithm 3 over the padded data. */
    private fun mac(key: SecretKey, data: ByteArray): ByteArray {
        val mac = ISO9797Alg3Mac(DESEngine())
        mac.init(KeyParameter(key.encoded))
        val padded = Util.pad(data, 8)
        mac.update(padded, 0, padded.size)
        return ByteArray(8).also { mac.doFinal(it, 0) }
    }

    private fun SecureRandom.bytes(n: Int) = ByteArray(n).also { nextBytes(it) }

    private companion object {
        const val AID = "A0000002471001"   // the eMRTD applet
        const val PACE = SecurityInfo.ID_PACE_ECDH_GM_3DES_CBC_CBC
        val P256 = PACEInfo.toParameterSpec(PACEInfo.PARAM_ID_ECP_NIST_P256_R1) as ECParameterSpec
    }
}
