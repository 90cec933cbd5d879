/*
 * Opens an ISO-DEP connection to an e-passport chip and authenticates with keys built from the
 * document number and the two dates. It then reads the data groups and returns them as one
 * PassportData. The suspend read holds the whole session on the IO dispatcher: it tries PACE from
 * EF.CardAccess, selects the applet, and runs BAC only when PACE did not succeed. DG1 is
 * mandatory, while DG7, DG11, DG12, DG13, DG16 and DG2 go through readOptional, so a failure in
 * any of them only yields null. Images pass through decodeFacePhoto or decodeSignature into
 * decodeImage, and dates pass through resolveDateOfBirth, formatDate and formatFullDate. The two
 * services are opened in order and closed in reverse order by nested finally blocks.
 */
package nz.zentatia.nfcard.passport

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.tlv.TLVInputStream
import org.jmrtd.BACKey
import org.jmrtd.PACEKeySpec
import org.jmrtd.PassportService
import org.jmrtd.jj2000.JJ2000Decoder
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG7File
import org.jmrtd.lds.iso19794.FaceImageInfo

/**
 * Reads an ICAO 9303 e-passport chip via NFC using JMRTD.
 *
 * Supports both PACE and BAC access control:
 * - Tries PACE first (if the chip's CardAccess file lists PACE info)
 * - Falls back to BAC if PACE is unavailable or unsupported
 *
 * Flow: Connect → PACE → Select Applet (BAC after it without PACE) → Read DG1 (MRZ) + optional data groups → Done
 */
object PassportReader {

    /**
     * Log tag for every message here; read also hands it to readOptional, which logs under
     * whatever tag it receives.
     */
    private const val TAG = "PassportReader"

    /**
     * Read passport data from an NFC [Tag] using BAC-derived keys.
     *
     * @param tag The NFC tag discovered by the system or foreground dispatch.
     * @param documentNumber Passport number.
     * @param dateOfBirth Date of birth in YYMMDD format.
     * @param dateOfExpiry Expiry date in YYMMDD format.
     * @return [PassportData] with MRZ fields and an optional [Bitmap] of the face photo.
     * @throws IllegalArgumentException if the tag is not an ISO-DEP tag.
     * @throws IOException on NFC communication failure.
     */
    suspend fun read(
        tag: Tag,
        documentNumber: String,
        dateOfBirth: String,
        dateOfExpiry: String,
    ): PassportData = withContext(Dispatchers.IO) {
        // IsoDep.get returns null for a tag without ISO-DEP support, so a non-passport tag fails
        // here before any connection is opened.
        val isoDep = IsoDep.get(tag)
            ?: throw IllegalArgumentException("Not an ISO-DEP tag. This may not be an electronic passport.")

        // The timeout is in milliseconds and applies to each command, so slow chip operations such
        // as key agreement or long file reads have room to finish.
        isoDep.timeout = 30000
        // The block size is the smaller of what the device can transceive and the library default,
        // so no read command asks for more bytes than the reader handles.
        val maxBlockSize = isoDep.maxTransceiveLength.coerceAtMost(PassportService.DEFAULT_MAX_BLOCKSIZE)

        // Wraps the IsoDep in a scuba CardService. Both it and the PassportService built on top
        // must be opened before any command is sent.
        val cardService = CardService.getInstance(isoDep)
        // The outer try ensures the card connection closes even when creating or opening the
        // PassportService throws.
        try {
            cardService.open()
            val service = PassportService(
                cardService,
                PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                maxBlockSize,
                false,
                false,
            )

            // The inner finally closes the PassportService first, and then the outer finally
            // closes the CardService, the reverse of the order they were opened.
            try {
                service.open()

                // ── Try PACE first, fall back to BAC ──
                val bacKey = BACKey(documentNumber, dateOfBirth, dateOfExpiry)
                // Stays false unless doPACE returns normally, so any failure during PACE leads to
                // BAC below.
                var paceSucceeded = false

                // Every PACE step sits inside this try, including reading EF.CardAccess. A chip
                // without that file, or without a PACEInfo entry, simply leaves paceSucceeded
                // false.
                try {
                    val cardAccessIn = service.getInputStream(PassportService.EF_CARD_ACCESS, maxBlockSize)
                    val cardAccessFile = CardAccessFile(cardAccessIn)
                    val secInfos = cardAccessFile.securityInfos
                    // Only the first PACEInfo listed is used, even if the chip advertises several.
                    val paceInfo = secInfos.filterIsInstance<PACEInfo>().firstOrNull()

                    if (paceInfo != null) {
                        // The PACE password is derived from the same MRZ values as the BAC key, so
                        // the caller supplies one set of inputs for both protocols.
                        val keySpec = PACEKeySpec.createMRZKey(bacKey)
                        service.doPACE(
                            keySpec,
                            paceInfo.objectIdentifier,
                            PACEInfo.toParameterSpec(paceInfo.parameterId),
                            paceInfo.parameterId,
                        )
                        paceSucceeded = true
                        Log.d(TAG, "PACE succeeded")
                    }
                } catch (e: Exception) {
                    // The exception is logged and swallowed, so control continues to applet
                    // selection and BAC.
                    Log.d(TAG, "PACE failed or not supported: ${e.message}")
                }

                // EF.CardAccess is read before the applet is selected; after PACE the applet is
                // selected under its secure messaging.
                service.sendSelectApplet(paceSucceeded)

                // BAC runs only after the applet is selected. If it throws, the exception leaves
                // read through both finally blocks and no data group is read.
                if (!paceSucceeded) {
                    service.doBAC(bacKey)
                    Log.d(TAG, "BAC succeeded")
                }

                // ── Read Data Groups ──

                // Read DG1 (Machine Readable Zone + document/personal details)
                val dg1In = service.getInputStream(PassportService.EF_DG1, maxBlockSize)
                // DG1 is not wrapped in readOptional. A missing or unreadable DG1, or a failed
                // cast, propagates out of read after both services are closed.
                val dg1File = LDSFileUtil.getLDSFile(PassportService.EF_DG1, dg1In) as DG1File
                val mrzInfo = dg1File.mrzInfo

                // Debug: log everything DG1 contains
                Log.i(TAG, "=== DG1 (MRZ) ===")
                // These values are logged exactly as parsed, before the trimming, filler removal
                // and date formatting applied when the result is built.
                Log.i(TAG, "  documentCode=${mrzInfo.documentCode}")
                Log.i(TAG, "  documentNumber=${mrzInfo.documentNumber}")
                Log.i(TAG, "  primaryIdentifier=${mrzInfo.primaryIdentifier}")
                Log.i(TAG, "  secondaryIdentifier=${mrzInfo.secondaryIdentifierComponents?.joinToString(" ")}")
                Log.i(TAG, "  nationality=${mrzInfo.nationality}")
                Log.i(TAG, "  gender=${mrzInfo.gender}")
                Log.i(TAG, "  dateOfBirth=${mrzInfo.dateOfBirth}")
                Log.i(TAG, "  dateOfExpiry=${mrzInfo.dateOfExpiry}")
                Log.i(TAG, "  issuingState=${mrzInfo.issuingState}")
                Log.i(TAG, "  personalNumber=${mrzInfo.personalNumber}")

                // Read DG7 (Signature/usual mark) — optional
                val signature: Bitmap? = readOptional(TAG, "DG7") {
                    // Runs inside readOptional, so any exception here becomes a null signature
                    // instead of failing the whole read, including a ClassCastException from the
                    // cast.
                    val dg7In = service.getInputStream(PassportService.EF_DG7, maxBlockSize)
                    val dg7File = LDSFileUtil.getLDSFile(PassportService.EF_DG7, dg7In) as DG7File
                    Log.i(TAG, "=== DG7 (Signature) ===")
                    Log.i(TAG, "  images count=${dg7File.images?.size ?: 0}")
                    decodeSignature(dg7File)
                }

                // ── Read Optional Data Groups (may not be present) ──

                // Read DG11 (Additional Personal Details)
                val dg11File = readOptional(TAG, "DG11") {
                    // The parsed file itself is returned so the result builder can pick its fields
                    // and resolveDateOfBirth can use its full date of birth.
                    val dg11In = service.getInputStream(PassportService.EF_DG11, maxBlockSize)
                    val dg11 = LDSFileUtil.getLDSFile(PassportService.EF_DG11, dg11In) as DG11File
                    Log.i(TAG, "=== DG11 (Additional Personal) ===")
                    Log.i(TAG, "  nameOfHolder=${dg11.nameOfHolder}")
                    Log.i(TAG, "  fullDateOfBirth=${dg11.fullDateOfBirth}")
                    Log.i(TAG, "  placeOfBirth=${dg11.placeOfBirth}")
                    Log.i(TAG, "  permanentAddress=${dg11.permanentAddress}")
                    Log.i(TAG, "  telephone=${dg11.telephone}")
                    Log.i(TAG, "  profession=${dg11.profession}")
                    Log.i(TAG, "  custodyInformation=${dg11.custodyInformation}")
                    dg11
                }

                // Read DG12 (Additional Document Details)
                val dg12File = readOptional(TAG, "DG12") {
                    val dg12In = service.getInputStream(PassportService.EF_DG12, maxBlockSize)
                    val dg12 = LDSFileUtil.getLDSFile(PassportService.EF_DG12, dg12In) as DG12File
                    Log.i(TAG, "=== DG12 (Document Details) ===")
                    Log.i(TAG, "  issuingAuthority=${dg12.issuingAuthority}")
                    Log.i(TAG, "  dateOfIssue=${dg12.dateOfIssue}")
                    Log.i(TAG, "  endorsementsAndObservations=${dg12.endorsementsAndObservations}")
                    dg12
                }

                // Read DG13 (Optional Details)
                val dg13Data: String? = readOptional(TAG, "DG13") {
                    val dg13In = service.getInputStream(PassportService.EF_DG13, maxBlockSize)
                    // The file is one TLV object: its value is the text.
                    val bytes = TLVInputStream(dg13In).run { readTag(); readLength(); readValue() }
                    // An empty value gives null, and readOptional then logs no success line.
                    // Whitespace-only text trims to an empty string instead. Either way, the
                    // result field ends up as an empty string.
                    val content = if (bytes.isNotEmpty()) String(bytes, Charsets.UTF_8).trim() else null
                    Log.i(TAG, "=== DG13 (Optional Details) ===")
                    Log.i(TAG, "  rawSize=${bytes.size}")
                    Log.i(TAG, "  content=$content")
                    content
                }

                // Read DG16 (Persons to Notify)
                val dg16Data: String? = readOptional(TAG, "DG16") {
                    val dg16In = service.getInputStream(PassportService.EF_DG16, maxBlockSize)
                    // The file is one TLV object: its value is the text.
                    val bytes = TLVInputStream(dg16In).run { readTag(); readLength(); readValue() }
                    // Same handling as DG13: only the value of the single TLV object is kept,
                    // decoded as UTF-8 and trimmed.
                    val content = if (bytes.isNotEmpty()) String(bytes, Charsets.UTF_8).trim() else null
                    Log.i(TAG, "=== DG16 (Persons to Notify) ===")
                    Log.i(TAG, "  rawSize=${bytes.size}")
                    Log.i(TAG, "  content=$content")
                    content
                }

                // Read DG2 (Face Photo)
                val photo: Bitmap? = readOptional(TAG, "DG2") {
                    // The photo is decoded in decodeFacePhoto. A null Bitmap there and an
                    // exception here both leave photo null without affecting the other fields.
                    val dg2In = service.getInputStream(PassportService.EF_DG2, maxBlockSize)
                    val dg2File = LDSFileUtil.getLDSFile(PassportService.EF_DG2, dg2In) as DG2File
                    Log.i(TAG, "=== DG2 (Face Photo) ===")
                    Log.i(TAG, "  faceInfos count=${dg2File.faceInfos?.size ?: 0}")
                    decodeFacePhoto(dg2File)
                }

                // Resolve full date of birth from DG11 if available, fall back to MRZ sliding window
                val resolvedDateOfBirth = resolveDateOfBirth(dg11File, mrzInfo.dateOfBirth ?: "")

                // ── Build result ──
                PassportData(
                    documentType = mrzInfo.documentCode?.trim() ?: "",
                    documentNumber = mrzInfo.documentNumber?.trim() ?: "",
                    surname = mrzInfo.primaryIdentifier?.trim() ?: "",
                    givenNames = mrzInfo.secondaryIdentifierComponents?.joinToString(" ")?.trim() ?: "",
                    nationality = mrzInfo.nationality?.trim() ?: "",
                    gender = when (mrzInfo.gender.toString().uppercase()) {
                        "M", "MALE" -> "M"
                        "F", "FEMALE" -> "F"
                        else -> "X"
                    },
                    dateOfBirth = resolvedDateOfBirth,
                    dateOfExpiry = formatDate(mrzInfo.dateOfExpiry ?: "", isBirthDate = false),
                    issuingState = mrzInfo.issuingState?.trim() ?: "",
                    personalNumber = mrzInfo.personalNumber?.replace("<", "")?.trim() ?: "",
                    photo = photo,
                    signature = signature,
                    // DG11 extended details
                    fullName = dg11File?.nameOfHolder?.trim()?.replace("<", " ")?.replace("  ", " ") ?: "",
                    placeOfBirth = dg11File?.placeOfBirth?.joinToString(", ")?.trim() ?: "",
                    permanentAddress = dg11File?.permanentAddress?.joinToString(", ")?.trim() ?: "",
                    telephone = dg11File?.telephone?.trim() ?: "",
                    profession = dg11File?.profession?.trim() ?: "",
                    custodyInfo = dg11File?.custodyInformation?.trim() ?: "",
                    // DG12 document details
                    issuingAuthority = dg12File?.issuingAuthority?.trim() ?: "",
                    dateOfIssue = dg12File?.dateOfIssue?.let { formatFullDate(it) } ?: "",
                    endorsements = dg12File?.endorsementsAndObservations?.trim() ?: "",
                    // DG13 optional details + DG16 persons to notify
                    optionalDetails = dg13Data ?: "",
                    personsToNotify = dg16Data ?: "",
                )

            } finally {
                // Failures on close are swallowed, so they cannot replace an exception already
                // leaving the try block or discard a result that was already built.
                try { service.close() } catch (_: Exception) {}
            }
        } finally {
            // Runs last, after the PassportService has been closed, and swallows its own failure
            // for the same reason.
            try { cardService.close() } catch (_: Exception) {}
        }
    }

    /**
     * Collects the image records of every FaceInfo in DG2 and decodes only the first one. It
     * returns null when there are no face infos, no images or no image bytes.
     */
    internal fun decodeFacePhoto(dg2File: DG2File): Bitmap? {
        val allImageInfos = mutableListOf<FaceImageInfo>()
        // When faceInfos is null, the safe call yields null and the elvis returns early. A
        // non-null list, even an empty one, continues to the isEmpty check.
        dg2File.faceInfos?.forEach { faceInfo ->
            allImageInfos.addAll(faceInfo.faceImageInfos)
        } ?: return null

        if (allImageInfos.isEmpty()) return null

        val imageInfo = allImageInfos[0]
        val imageLength = imageInfo.imageLength
        val mimeType = imageInfo.mimeType

        Log.d(TAG, "Face image: mimeType=$mimeType, imageLength=$imageLength")

        val imageInput = imageInfo.imageInputStream
        val allBytes = readAllBytes(imageInput)
        // The declared length trims extra bytes: if 12000 is declared and 12010 bytes are read,
        // the first 12000 are kept. A declared length of zero or less, or one longer than what was
        // read, keeps every byte.
        val imageData = if (imageLength > 0 && imageLength <= allBytes.size) {
            allBytes.copyOfRange(0, imageLength)
        } else {
            allBytes
        }

        // Logs the first four bytes in hex, which show the leading signature of the image format
        // when decoding goes wrong.
        Log.d(TAG, "Read ${imageData.size} image bytes, first 4: ${imageData.take(4).joinToString(" ") { "%02X".format(it) }}")

        if (imageData.isEmpty()) return null

        return decodeImage(imageData, mimeType)
    }

    /**
     * Read the whole stream into a byte array.
     */
    private fun readAllBytes(inputStream: InputStream): ByteArray {
        // Reads in 4096-byte chunks until read returns -1 and accumulates them in memory. The
        // stream is not closed here.
        val baos = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        var n: Int
        while (inputStream.read(buf).also { n = it } != -1) {
            // Only n bytes of the buffer are written, because the final chunk is usually partial.
            baos.write(buf, 0, n)
        }
        return baos.toByteArray()
    }

    /**
     * Try decoding image bytes based on the MIME type reported by the chip.
     * - JPEG/PNG → BitmapFactory
     * - JPEG2000 → JJ2000Decoder (pure Java), with BitmapFactory as fallback
     * - Anything not reported as image/jp2 → try JJ2000 as last resort if BitmapFactory fails
     */
    private fun decodeImage(imageData: ByteArray, mimeType: String): Bitmap? {
        // Both spellings of the JPEG 2000 MIME type are matched case-insensitively.
        val isJpeg2000 = mimeType.equals("image/jp2", ignoreCase = true) ||
                mimeType.equals("image/jpeg2000", ignoreCase = true)

        // JPEG 2000 data goes to JJ2000 first. An exception there is logged and decoding continues
        // with BitmapFactory.
        if (isJpeg2000) {
            Log.d(TAG, "Decoding as JPEG2000")
            try {
                val jj2000Bitmap = JJ2000Decoder.decode(ByteArrayInputStream(imageData))
                return toAndroidBitmap(jj2000Bitmap)
            } catch (e: Exception) {
                Log.w(TAG, "JJ2000 decode failed, trying BitmapFactory fallback", e)
            }
        }

        // Try BitmapFactory (handles JPEG, PNG, BMP, etc.)
        val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        // BitmapFactory returns null rather than throwing when it cannot decode the bytes, and
        // this check relies on that.
        if (bitmap != null) {
            Log.d(TAG, "BitmapFactory decoded successfully: ${bitmap.width}x${bitmap.height}")
            return bitmap
        }

        // Last resort: try JJ2000 unless the MIME type was image/jp2
        if (!mimeType.equals("image/jp2", ignoreCase = true)) {
            // Reached when BitmapFactory returned null for data whose MIME type was not image/jp2.
            Log.d(TAG, "BitmapFactory failed, trying JJ2000 as last resort")
            try {
                val jj2000Bitmap = JJ2000Decoder.decode(ByteArrayInputStream(imageData))
                return toAndroidBitmap(jj2000Bitmap)
            } catch (e: Exception) {
                Log.w(TAG, "JJ2000 last resort also failed", e)
            }
        }

        // Null here means every decoder tried has failed. The callers pass it on as an absent
        // image.
        Log.w(TAG, "All image decoders failed for mimeType=$mimeType")
        return null
    }

    /**
     * Convert JJ2000 Bitmap to Android Bitmap.
     */
    private fun toAndroidBitmap(jj2000Bitmap: org.jmrtd.jj2000.Bitmap): Bitmap {
        // The pixels are passed as they are, one int colour per pixel. With offset 0 and a stride
        // equal to the width, the rows are read back to back, so the array must hold at least
        // width × height values.
        val intData = jj2000Bitmap.pixels
        return Bitmap.createBitmap(
            intData,
            0,
            jj2000Bitmap.width,
            jj2000Bitmap.width,
            jj2000Bitmap.height,
            Bitmap.Config.ARGB_8888,
        )
    }

    /**
     * Resolve full date of birth, preferring DG11's full DOB (YYYYMMDD) over
     * the MRZ sliding-window approach.
     *
     * When DG11 gives the full date, no century inference is needed.
     * Falls back to MRZ sliding window for passports where DG11 is absent.
     */
    internal fun resolveDateOfBirth(dg11File: DG11File?, mrzDob: String): String {
        // Try DG11 full date of birth first (YYYYMMDD)
        val fullDob = dg11File?.fullDateOfBirth
        // Any DG11 date of eight or more characters is taken as YYYYMMDD, and only its first eight
        // characters are used, so "19740315" becomes "1974-03-15".
        if (fullDob != null && fullDob.length >= 8) {
            val yyyy = fullDob.substring(0, 4)
            val mm = fullDob.substring(4, 6)
            val dd = fullDob.substring(6, 8)
            Log.d(TAG, "Using DG11 full date of birth: $yyyy-$mm-$dd")
            return "$yyyy-$mm-$dd"
        }
        // Fall back to MRZ sliding window
        Log.d(TAG, "DG11 not available, falling back to MRZ sliding window")
        // A null DG11, a missing field or a shorter value lands here. read passes an empty string
        // when the MRZ date is null, and formatDate returns that unchanged.
        return formatDate(mrzDob, isBirthDate = true)
    }

    /**
     * Format a YYMMDD date string to ISO YYYY-MM-DD.
     * Applies a century inference that depends on whether this is a birth date or
     * expiry date:
     *
     * - Birth dates: 2-digit years > current 2-digit year → 19xx (e.g. 74 → 1974).
     * - Expiry dates: years more than 20 years after the current year → 19xx.
     *
     * Note: DG11 full date of birth (YYYYMMDD) bypasses this entirely.
     */
    internal fun formatDate(yymmdd: String, isBirthDate: Boolean): String {
        // Any input that is not exactly six characters long comes back unchanged, including an
        // empty string, and so does one whose first two characters are not a number.
        if (yymmdd.length != 6) return yymmdd
        val yy = yymmdd.substring(0, 2).toIntOrNull() ?: return yymmdd
        val mm = yymmdd.substring(2, 4)
        val dd = yymmdd.substring(4, 6)

        // Depends on the device clock, so the same input can map to a different century as the
        // years pass.
        val currentYY = Calendar.getInstance().get(Calendar.YEAR) % 100

        // Birth example: with currentYY 25, "740315" gives "1974-03-15" because 74 > 25, while
        // "100315" gives "2010-03-15". A year equal to currentYY stays in the 2000s.
        val fullYear = if (isBirthDate) {
            // Birth date: if yy > current 2-digit year → 19xx
            if (yy > currentYY) "19$yymmdd".substring(0, 4) else "20$yymmdd".substring(0, 4)
        } else {
            // Expiry date: more than 20 years ahead of the current year → 19xx, otherwise 20xx
            val expiryFullYear = yy + 2000
            val currentFullYear = Calendar.getInstance().get(Calendar.YEAR)
            // Expiry example: if the current year is 2025 the cutoff is 2045, so yy 40 gives 2040
            // and yy 50 gives 1950.
            if (expiryFullYear > currentFullYear + 20) {
                "19$yymmdd".substring(0, 4)
            } else {
                "20$yymmdd".substring(0, 4)
            }
        }

        // Month and day are copied as they are, without any range check.
        return "$fullYear-$mm-$dd"
    }

    /**
     * Format a YYYYMMDD date string (DG12 date of issue) to ISO YYYY-MM-DD.
     */
    internal fun formatFullDate(yyyymmdd: String): String {
        // Strings shorter than eight characters are returned unchanged. Longer ones keep only
        // their first eight characters, so "20240115" becomes "2024-01-15".
        if (yyyymmdd.length < 8) return yyyymmdd
        val year = yyyymmdd.substring(0, 4)
        val month = yyyymmdd.substring(4, 6)
        val day = yyyymmdd.substring(6, 8)
        return "$year-$month-$day"
    }

    /**
     * Decode DG7 signature image data to a [Bitmap].
     * DG7 may contain multiple images; only the first one is decoded.
     */
    internal fun decodeSignature(dg7File: DG7File): Bitmap? {
        // Follows the same trimming and decoding path as the face photo, but DG7 exposes a flat
        // list of images, so the first entry is taken directly.
        val images = dg7File.images ?: return null
        if (images.isEmpty()) return null

        val imageInfo = images[0]
        val imageLength = imageInfo.imageLength
        val mimeType = imageInfo.mimeType

        Log.d(TAG, "Signature image: mimeType=$mimeType, length=$imageLength")

        val imageInput = imageInfo.imageInputStream
        val allBytes = readAllBytes(imageInput)
        // Same rule as the face photo: a positive declared length no longer than the bytes read
        // trims the data, and any other length keeps it all.
        val imageData = if (imageLength > 0 && imageLength <= allBytes.size) {
            allBytes.copyOfRange(0, imageLength)
        } else {
            allBytes
        }

        if (imageData.isEmpty()) return null

        return decodeImage(imageData, mimeType)
    }

    /**
     * Read an optional data group. Returns null if [block] returns null or throws;
     * the outcome is logged under [tag].
     */
    internal fun <T> readOptional(tag: String, name: String, block: () -> T?): T? {
        // Runs the block immediately and catches any Exception from it, such as a chip error or a
        // failed cast, so one bad data group never stops the others from being read.
        return try {
            val result = block()
            // Success is logged only for non-null results, so a block that returns null produces
            // no log line at all.
            if (result != null) Log.d(tag, "$name read successfully")
            result
        } catch (e: Exception) {
            Log.d(tag, "$name not available: ${e.message}")
            null
        }
    }
}
