/*
 * Reads simulated passport chips through the Passport page and checks the decoded data groups, a
 * JPEG 2000 photo, and the access and wrong-card errors. It also tests the MRZ parser and the
 * century rules for two-digit dates directly. The read helper types the three MRZ fields, presses
 * Read to reach READY and then taps a chip profile. It expects RESULT whether the read worked or
 * not, so failures show through passportData, passportError and the screen text. Native graphics
 * mode gives the decoded bitmaps real pixels.
 */
package nz.zentatia.nfcard

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.util.Calendar
import nz.zentatia.nfcard.host.Host
import nz.zentatia.nfcard.passport.MrzParser
import nz.zentatia.nfcard.passport.MrzResult
import nz.zentatia.nfcard.passport.PassportReader
import nz.zentatia.nfcard.ui.PassportState
import org.jmrtd.lds.icao.DG11File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Reading passports through the Passport page, and the MRZ and date rules the read rests on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PassportTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun read(number: String, birth: String, expiry: String, profile: String): Host {
        val host = Host(compose)
        host.click("Passport")
        host.type("Document number", number)
        host.type("Date of birth (YYMMDD)", birth)
        host.type("Date of expiry (YYMMDD)", expiry)
        host.click("Read")
        // Read only stores the MRZ and waits; nothing is read until a tag arrives.
        assertEquals(PassportState.READY, host.activity.passportState)
        host.tap(profile)
        assertEquals(PassportState.RESULT, host.activity.passportState)
        return host
    }

    @Test fun readsAPassportWithAJpegPhoto() {
        val host = read("L898902C3", "740812", "320415", "anna")
        val p = host.activity.passportData!!
        // The MRZ dates come back with four-digit years: 740812 as 1974-08-12 and 320415 as
        // 2032-04-15.
        assertEquals(listOf("P", "L898902C3", "ERIKSSON", "ANNA MARIA", "UTO", "F", "1974-08-12", "2032-04-15", "UTO", "ZE184226B"),
            listOf(p.documentType, p.documentNumber, p.surname, p.givenNames, p.nationality, p.gender, p.dateOfBirth,
                p.dateOfExpiry, p.issuingState, p.personalNumber))
        assertEquals(listOf("ERIKSSON ANNA MARIA", "ZENITH, UTOPIA", "12 HARBOUR ROAD, ZENITH", "+64 9 555 0101",
            "ENGINEER", "NONE", "MINISTRY OF TRAVEL", "2022-04-16", "NO ENDORSEMENTS", "BLOOD GROUP A",
            "ERIK ERIKSSON, 12 HARBOUR ROAD, ZENITH"),
            listOf(p.fullName, p.placeOfBirth, p.permanentAddress, p.telephone, p.profession, p.custodyInfo,
                p.issuingAuthority, p.dateOfIssue, p.endorsements, p.optionalDetails, p.personsToNotify))
        assertEquals(90, p.photo!!.width)
        assertNotNull(p.signature)
        // screenText lists images as "[image: description]", so the photo and signature must be
        // drawn on the page, not only decoded.
        assertTrue(host.screenText().containsAll(listOf("[image: Photo]", "Surname", "ERIKSSON", "[image: Signature]")))
        host.click("Read another")
        assertEquals(PassportState.INPUT, host.activity.passportState)
    }

    @Test fun readsAJpeg2000Photo() {
        val photo = read("X1234567", "881130", "290101", "ben").activity.passportData!!.photo!!
        // The placeholder: a brown oval on beige
        val centre = photo.getPixel(45, 50)
        assertEquals(listOf(90, 120), listOf(photo.width, photo.height))
        assertTrue(Integer.toHexString(centre), (centre shr 16 and 0xFF) in 100..140 && (centre and 0xFF) < 60)
    }

    @Test fun readsAChipThatRequiresPace() {
        assertEquals("MARTIN", read("C01X00T47", "850101", "300101", "cleo").activity.passportData!!.surname)
    }

    @Test fun wrongMrz() {
        // A birth date of 740813 is one day off the 740812 that reads this chip, so access fails:
        // no data, and the access-denied message.
        val host = read("L898902C3", "740813", "320415", "anna")
        assertNull(host.activity.passportData)
        assertTrue("Access denied: check the document number and the dates" in host.screenText())
    }

    @Test fun notAPassport() {
        val host = read("L898902C3", "740812", "320415", "felica")
        assertEquals("This is not an electronic passport", host.activity.passportError)
    }

    @Test fun mrzParser() {
        val noise = "PASSPORT\nP<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10\n"
        // The two MRZ lines are found among other text. The result holds the number, birth date
        // and expiry without their check digits.
        assertEquals(MrzResult("L898902C3", "740812", "120415"), MrzParser.parse(noise))
        // Raising the birth date's check digit from 2 to 3 makes parse give null, so the check
        // digits are verified.
        assertNull(MrzParser.parse(noise.replace("7408122F", "7408123F")))
    }

    @Test fun passportDates() {
        // The century rules depend on today, so each case is built from the current two-digit
        // year, yy.
        val yy = Calendar.getInstance().get(Calendar.YEAR) % 100
        // For birth dates, a year after yy falls in the last century and yy itself in this one.
        // With yy = 25, 260131 gives 1926-01-31 and 250131 gives 2025-01-31.
        assertEquals("19${yy + 1}-01-31", PassportReader.formatDate("${yy + 1}0131", isBirthDate = true))
        assertEquals("20%02d-01-31".format(yy), PassportReader.formatDate("%02d0131".format(yy), isBirthDate = true))
        // For expiry dates, up to 20 years ahead stays in this century and 21 ahead falls back.
        // With yy = 25, 450131 gives 2045 and 460131 gives 1946.
        assertEquals("20${yy + 20}-01-31", PassportReader.formatDate("${yy + 20}0131", isBirthDate = false))
        assertEquals("19${yy + 21}-01-31", PassportReader.formatDate("${yy + 21}0131", isBirthDate = false))
        val dg11 = DG11File("A<<B", null, null, "19010203", null, null, null, null, null, null, null, null, null)
        // DG11's full birth date 19010203 wins over the MRZ's 010203, which on its own gives
        // 2001-02-03.
        assertEquals("1901-02-03", PassportReader.resolveDateOfBirth(dg11, "010203"))
        assertEquals("2001-02-03", PassportReader.resolveDateOfBirth(null, "010203"))
    }
}
