/*
 * Checks that each simulated card profile reads into the Card Info page, that copy and share hand
 * out the card's text, and that a tag can launch the app. It also checks that unknown or lost
 * cards leave the app on Scan, and that the history is ordered, capped at 50 and persisted. Taps
 * go through Host.tap with a profile name, and text checks use Host.screenText. The last test
 * calls CardHistoryManager directly on the application context, without the screen.
 */
package nz.zentatia.nfcard

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import nz.zentatia.nfcard.MainActivity.Page
import nz.zentatia.nfcard.history.CardHistoryManager
import nz.zentatia.nfcard.host.Host
import nz.zentatia.nfcard.nfc.bean.Application
import nz.zentatia.nfcard.nfc.bean.Card
import nz.zentatia.nfcard.spec.Spec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Scanning cards, copy and share, launch by a tag, and the history. */
@RunWith(RobolectricTestRunner::class)
class CardScanTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Each line must equal a whole entry of the screen text, not a substring, so "25.60 " matches
     * only with its trailing space. A failure prints the full list.
     */
    private fun Host.shows(vararg lines: String) {
        val text = screenText()
        assertTrue(text.toString(), text.containsAll(lines.toList()))
    }

    @Test fun scansEachCard() {
        val host = Host(compose)
        host.tap("transit")
        assertEquals(Page.CARD_INFO, host.activity.currentPage)
        host.shows("Transit e-purse", "31040000123456789012", "2023-01-01 - 2033-12-31", "57", "25.60 ", "5.00 CNY",
            "2026-12-10 08:30:15 -2.00", "2026-12-01 12:00:00 +50.00")
        host.tap("bank")
        host.shows("Debit card", "6222021234567890123", "123.45 ", "500.00 CNY", "1000.00 CNY",
            "2026-12-11 12:15:30 -12.50 CNY CAMPUS CAFE")
        host.tap("felica")
        host.shows("FeliCa transit card", "0101010012345678", "0120220427674EFF", "1790.00 ", "JPY",
            "2026-12-12 -210 fare 1790", "2026-12-10 +2000 charge 2210")
    }

    @Test fun copiesAndShares() {
        val host = Host(compose)
        host.tap("felica")
        host.click("Copy")
        // A single events call after Copy sees both the toast and the new clipboard text, which
        // must be exactly the card's toPlainText.
        assertEquals(listOf("toast: Copied to the clipboard", "clipboard:\n" + host.activity.card!!.toPlainText()), host.events())
        assertTrue(host.activity.card!!.toPlainText().startsWith("FeliCa transit card\nSerial: 0101010012345678\n"))
        host.click("Share")
        // Share starts a chooser, and events prints the SEND intent held in its EXTRA_INTENT in
        // brackets.
        assertEquals(listOf("started: android.intent.action.CHOOSER (android.intent.action.SEND)"), host.events())
    }

    @Test fun launchedByATag() {
        // With launch set, Host starts the activity with the tag's ACTION_TECH_DISCOVERED intent
        // instead of tapping after the start.
        val host = Host(compose, launch = "transit")
        assertEquals(Page.CARD_INFO, host.activity.currentPage)
        host.shows("Transit e-purse", "25.60 ")
    }

    @Test fun unknownCardsAndFailedReadsStayOnScan() {
        val host = Host(compose)
        host.tap("transit")
        // After one good read, the felica-other and transit-lost profiles each give only a toast,
        // leave card null and return to Scan.
        for ((profile, toast) in listOf("felica-other" to "Unknown card", "transit-lost" to "Could not read the card")) {
            host.tap(profile)
            assertEquals(listOf("toast: $toast"), host.events())
            assertEquals(Page.SCAN, host.activity.currentPage)
            assertNull(host.activity.card)
        }
        // Only the first, successful read went into the history.
        assertEquals(1, host.activity.historyEntries.size)
    }

    @Test fun unreadableBalanceShowsAccess() {
        val host = Host(compose)
        host.tap("transit-locked")
        host.shows("Balance: ", "locked")
        assertTrue(host.activity.card!!.toPlainText().contains("Balance: locked\n"))
    }

    @Test fun history() {
        val host = Host(compose)
        host.tap("transit")
        host.tap("bank")
        host.tap("felica")
        host.click("History")
        val text = host.screenText()
        // The list must be newest first, so FeliCa, tapped last, comes before the transit card.
        // indexOf gives -1 for a missing title, and either title missing fails this range check.
        assertTrue(text.indexOf("FeliCa transit card") in 0 until text.indexOf("Transit e-purse"))
        assertTrue("Debit card" !in text)
        host.click("FeliCa transit card")
        host.shows("1790.00 JPY", host.activity.selectedHistoryEntry!!.plainText)
        host.back()
        host.click("Clear history")
        host.shows("No scans yet")
        host.click("Scan")
        // Clearing persists: the list is still empty after leaving the page and coming back.
        host.click("History")
        host.shows("No scans yet")
    }

    @Test fun historyKeepsTheNewest50AndReadsACorruptStoreAsEmpty() {
        val context = RuntimeEnvironment.getApplication()
        val history = CardHistoryManager(context)
        for (i in 1..52) history.save(Card().apply {
            addApplication(Application().apply {
                setProperty(Spec.PROP.ID, Spec.APP.EPURSE)
                setProperty(Spec.PROP.SERIAL, "$i")
            })
        })
        // Fifty-two saves keep only the newest 50, newest first: serials 52 down to 3.
        assertEquals((52 downTo 3).map { "$it" }, history.load().map { it.serial })

        // commit writes the invalid JSON under the store's key at once, so load reads it and must
        // give an empty list rather than throw.
        context.getSharedPreferences("card_history", Context.MODE_PRIVATE).edit().putString("entries", "{not json").commit()
        assertEquals(emptyList<Any>(), history.load())
    }
}
