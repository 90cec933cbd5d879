/*
 * Checks how the app starts under each NFC state, the About page, what back does on each page, and
 * how a failed camera start is reported. Each test makes a new Host, which launches MainActivity
 * with the given NFC state ("on", "off" or "none") and settles it, then asserts on the activity's
 * fields and the screen's semantic text. Host.events reports only what happened since its previous
 * call, so each check sees just the step before it.
 */
package nz.zentatia.nfcard

import android.Manifest
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import nz.zentatia.nfcard.MainActivity.Page
import nz.zentatia.nfcard.host.Host
import nz.zentatia.nfcard.ui.PassportState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The start, the About page, the back rules and the camera scan's button. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * This rule launches nothing itself: Host starts MainActivity through Robolectric, and the
     * rule only reaches the Compose tree that the activity sets up.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsOnScanWithNfcOn() {
        val host = Host(compose, "on")
        assertEquals(Page.SCAN, host.activity.currentPage)
        assertTrue("Hold a card to the back of the device" in host.screenText())
    }

    @Test fun startsWithNfcOffAndOpensItsSettings() {
        val host = Host(compose, "off")
        assertTrue("NFC is turned off" in host.screenText())
        host.click("Open NFC settings")
        // Host.events drains Robolectric's started-activity queue, so the list must hold exactly
        // one intent, the NFC settings action.
        assertEquals(listOf("started: ${Settings.ACTION_NFC_SETTINGS}"), host.events())
        // Back from the settings with NFC turned on
        shadowOf(NfcAdapter.getDefaultAdapter(host.activity)).setEnabled(true)
        // A return from Settings is modelled as a window-focus gain after the shadow adapter is
        // enabled, and the Scan prompt must then replace the NFC-off message.
        host.activity.onWindowFocusChanged(true)
        host.settle()
        assertTrue("Hold a card to the back of the device" in host.screenText())
    }

    @Test fun startsWithoutNfc() {
        val host = Host(compose, "none")
        val text = host.screenText()
        assertTrue("This device has no NFC" in text)
        assertTrue("Open NFC settings" !in text)
    }

    @Test fun about() {
        val host = Host(compose)
        host.click("About")
        assertTrue(host.screenText().containsAll(listOf("NFCard", "Version 1.0")))
    }

    @Test fun backRules() {
        val host = Host(compose)
        val activity = host.activity
        host.tap("transit")
        assertEquals(Page.CARD_INFO, activity.currentPage)
        host.back()
        assertEquals(Page.SCAN, activity.currentPage)

        host.click("Passport")
        // The waiting state is set directly instead of typing an MRZ. Back from READY must return
        // to INPUT, drop the pending MRZ and stay on PASSPORT.
        activity.pendingPassportMrz = Triple("L898902C3", "740812", "320415")
        activity.passportState = PassportState.READY
        host.back()
        assertEquals(PassportState.INPUT, activity.passportState)
        assertNull(activity.pendingPassportMrz)
        assertEquals(Page.PASSPORT, activity.currentPage)

        host.click("History")
        // The only history entry comes from the transit tap at the start of this test.
        host.click("Transit e-purse")
        assertEquals(Page.HISTORY_DETAIL, activity.currentPage)
        host.back()
        assertEquals(Page.HISTORY, activity.currentPage)
        assertNull(activity.selectedHistoryEntry)

        host.click("Scan")
        host.back()
        // On Scan, back closes the app instead of changing the page.
        assertTrue(activity.isFinishing)
    }

    @Test fun cameraScanWithoutACamera() = cameraScan(claimed = false)

    /** A camera the phone claims but CameraX cannot open */
    @Test fun cameraScanWithAFailingCamera() = cameraScan(claimed = true)

    private fun cameraScan(claimed: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, claimed)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val host = Host(compose)
        host.click("Passport")
        host.click("Scan MRZ with camera")
        // The toast can come after settle returns, so this polls up to 100 times, 50 ms apart
        // (about 5 seconds), and settles between polls.
        for (i in 1..100) { if (ShadowToast.shownToastCount() > 0) break; Thread.sleep(50); host.settle() }
        assertEquals("No camera available", ShadowToast.getTextOfLatestToast())
        // The button is still shown, so the page stayed on MRZ entry after the failure.
        assertTrue("Scan MRZ with camera" in host.screenText())
    }
}
