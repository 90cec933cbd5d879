package nz.zentatia.nfcard.passport

/**
 * Parses OCR text from the MRZ zone of an ICAO 9303 TD3 passport (two 44-char lines).
 *
 * Line 2 layout:
 *   [0–8]  document number  (9 chars)
 *   [9]    check digit for document number
 *   [10–12] nationality code
 *   [13–18] YYMMDD date of birth
 *   [19]   check digit for date of birth
 *   [20]   sex  (M / F / <)
 *   [21–26] YYMMDD date of expiry
 *   [27]   check digit for date of expiry
 *   [28–41] optional data
 *   [42]   check digit for optional data
 *   [43]   composite check digit
 *
 * All three check digits (document number, DOB, expiry) are verified before returning a result.
 */
object MrzParser {

    // ICAO 9303 check-digit weights, cycling 7-3-1.
    private val WEIGHTS = intArrayOf(7, 3, 1)

    fun parse(ocrText: String): MrzResult? {
        // Normalize common OCR mistakes before line splitting
        val normalized = ocrText
            .uppercase()
            .replace("«", "<")
            .replace(" ", "")

        val lines = normalized.lines()
            .map { it.trim() }
            .filter { it.length >= 30 }

        for (line in lines) {
            // OCR often drops trailing '<' fillers, so short lines are padded back to 44 to keep
            // the fixed offsets valid.
            val padded = line.padEnd(44, '<')
            if (padded.length < 44) continue
            // Skip line 1, which starts with the document code "P<" (or "P0")
            if (padded.startsWith("P<") || padded.startsWith("P0")) continue
            val result = parseTD3Line2(padded)
            // The first line whose dates and three check digits all pass is returned.
            if (result != null) return result
        }
        return null
    }

    private fun parseTD3Line2(line: String): MrzResult? {
        return try {
            val docNumberRaw = line.substring(0, 9)         // [0–8]
            val docCheck = line[9]                          // [9]
            val dob = line.substring(13, 19)                // [13–18]
            val dobCheck = line[19]                         // [19]
            val expiry = line.substring(21, 27)             // [21–26]
            val expiryCheck = line[27]                      // [27]

            // The check digit covers the raw nine characters including '<' fillers, which count as
            // 0. Only the returned number has them stripped.
            val docNumber = docNumberRaw.replace("<", "").trim()
            if (docNumber.isEmpty()) return null
            if (!isValidDate(dob) || !isValidDate(expiry)) return null

            // Verify all three check digits
            if (!verifyCheckDigit(docNumberRaw, docCheck)) return null
            if (!verifyCheckDigit(dob, dobCheck)) return null
            if (!verifyCheckDigit(expiry, expiryCheck)) return null

            MrzResult(documentNumber = docNumber, dateOfBirth = dob, dateOfExpiry = expiry)
        } catch (_: Exception) {
            null
        }
    }

    private fun verifyCheckDigit(data: String, check: Char): Boolean {
        if (!check.isDigit()) return false
        var total = 0
        data.forEachIndexed { i, c ->
            val v = charValue(c)
            // Any character outside 0–9, A–Z and '<' fails the check.
            if (v < 0) return false
            total += v * WEIGHTS[i % WEIGHTS.size]
        }
        // For example, "740812" gives 49+12+0+56+3+2 = 122, so the check digit is 2.
        return (total % 10) == (check - '0')
    }

    private fun charValue(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'A'..'Z' -> c - 'A' + 10
        '<' -> 0
        else -> -1
    }

    private fun isValidDate(yymmdd: String): Boolean {
        if (yymmdd.length != 6 || !yymmdd.all { it.isDigit() }) return false
        val month = yymmdd.substring(2, 4).toIntOrNull() ?: return false
        val day = yymmdd.substring(4, 6).toIntOrNull() ?: return false
        // Only the ranges are checked, so 31 February passes.
        return month in 1..12 && day in 1..31
    }
}
