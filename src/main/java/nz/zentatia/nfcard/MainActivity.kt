/*
 * Routes each NFC tag intent either to an ePassport read or to a generic card read, and holds the
 * Compose-observed state that the UI renders. onCreate builds the NFC and history managers, takes
 * the first NFC status and history snapshot, and then sets the content. Tags from the launch
 * intent and from onNewIntent both go through handleIntent. The isReading flag lets only one read
 * coroutine run at a time. Back presses reset the passport flow or step back through pages, and
 * that reset also cancels a pending passport read.
 */
package nz.zentatia.nfcard

import android.content.Intent
import android.nfc.Tag
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import nz.zentatia.nfcard.history.CardHistoryManager
import nz.zentatia.nfcard.history.HistoryEntry
import nz.zentatia.nfcard.nfc.CardReader
import nz.zentatia.nfcard.nfc.NfcManager
import nz.zentatia.nfcard.nfc.bean.Card
import nz.zentatia.nfcard.passport.PassportData
import nz.zentatia.nfcard.passport.PassportReader
import nz.zentatia.nfcard.ui.PassportState
import nz.zentatia.nfcard.ui.theme.NFCardTheme

class MainActivity : ComponentActivity() {

    private lateinit var nfcManager: NfcManager
    /**
     * Assigned in onCreate before setContent, so the UI can use it; reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var historyManager: CardHistoryManager

    // ── Page navigation state ──────────────────────────────────────────────
    internal var currentPage by mutableStateOf(Page.SCAN)
    /**
     * Non-null only after a read with no exception and a known card type; a failed read sets it
     * back to null.
     */
    internal var card        by mutableStateOf<Card?>(null)
    /**
     * True while a read coroutine is running; handleIntent drops any tag that arrives meanwhile,
     * and the tag is not queued.
     */
    internal var isReading   by mutableStateOf(false)
    /**
     * Only this class writes these two fields, always copying them from nfcManager.
     */
    internal var nfcSupported by mutableStateOf(true); private set
    internal var nfcEnabled   by mutableStateOf(true); private set
    internal var historyEntries by mutableStateOf<List<HistoryEntry>>(emptyList())
    internal var selectedHistoryEntry by mutableStateOf<HistoryEntry?>(null)

    // ── Passport (ePassport / eMRTD) reader state ──────────────────────────
    // INPUT  → MRZ entry
    // READY  → waiting for the user to tap the passport
    // RESULT → chip read (or failed) — show passportData / passportError
    internal var passportState by mutableStateOf(PassportState.INPUT)
    internal var passportData  by mutableStateOf<PassportData?>(null)
    internal var passportError by mutableStateOf<String?>(null)
    /** MRZ fields used to read the passport on the next tap. */
    internal var pendingPassportMrz: Triple<String, String, String>? = null

    enum class Page { SCAN, CARD_INFO, PASSPORT, HISTORY, HISTORY_DETAIL, ABOUT }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        nfcManager = NfcManager(this)
        historyManager = CardHistoryManager(this)

        nfcSupported = nfcManager.isSupported
        nfcEnabled = nfcManager.isEnabled
        // History is loaded once here and reloaded after each successful card save.
        historyEntries = historyManager.load()

        setContent {
            NFCardTheme {
                OnCreateContent(this)
            }
        }

        // A tag intent that launched the activity is handled here, once: a recreated activity
        // (savedInstanceState set) has handled it already. Later tags arrive through onNewIntent.
        if (savedInstanceState == null) handleIntent(intent)
    }

    override fun onPause()  { super.onPause();  nfcManager.onPause() }
    override fun onResume() {
        super.onResume()
        // The status is read again here because it may have changed while the activity was paused.
        nfcManager.onResume()
        // Refresh NFC status readings
        nfcSupported = nfcManager.isSupported
        nfcEnabled = nfcManager.isEnabled
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // With the Passport page in READY or RESULT, the first back returns to INPUT; only a
        // second back, already in INPUT, reaches the default handling.
        if (currentPage == Page.CARD_INFO) {
            currentPage = Page.SCAN
        } else if (currentPage == Page.PASSPORT) {
            if (passportState != PassportState.INPUT) {
                passportState = PassportState.INPUT
                passportData = null
                passportError = null
                // Clearing this makes the identity check fail for a passport read still in flight,
                // so its result or error is thrown away.
                pendingPassportMrz = null
            } else {
                super.onBackPressed()
            }
        } else if (currentPage == Page.HISTORY_DETAIL) {
            selectedHistoryEntry = null
            currentPage = Page.HISTORY
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Called when the activity gains or loses focus.
     * Refreshes the NFC status when focus is regained and the status changed.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && nfcManager.updateStatus()) {
            nfcSupported = nfcManager.isSupported
            nfcEnabled = nfcManager.isEnabled
        }
    }

    // ── Intent handling ────────────────────────────────────────────────────

    private fun handleIntent(intent: Intent) {
        // Intents that carry no tag end here with no state change.
        val tag = nfcManager.getTag(intent) ?: return
        if (isReading) return

        // While the Passport tab is waiting for a tap, this scan is the ePassport.
        if (currentPage == Page.PASSPORT && passportState == PassportState.READY) {
            // In READY with no stored MRZ, the tag is dropped and isReading stays false.
            val mrz = pendingPassportMrz ?: return
            isReading = true
            lifecycleScope.launch {
                try {
                    val data = PassportReader.read(tag, mrz.first, mrz.second, mrz.third)
                    // A read that back or reset cancelled (they clear the pending MRZ) shows nothing.
                    if (pendingPassportMrz === mrz) {
                        passportData = data
                        passportError = null
                        passportState = PassportState.RESULT
                    }
                } catch (e: Exception) {
                    if (pendingPassportMrz === mrz) {
                        passportData = null
                        passportError = friendlyPassportError(e)
                        passportState = PassportState.RESULT
                    }
                }
                // Reached after success and after any caught Exception, so a failed read does not
                // block later taps.
                isReading = false
            }
            return
        }

        isReading = true
        lifecycleScope.launch {
            val loadedCard = CardReader.readCard(tag)
            // Cleared before the result is checked, so the next tag can be read whichever branch
            // runs.
            isReading = false

            // A failed or unknown read goes back to SCAN with a toast and never touches history.
            if (loadedCard.hasReadingException || loadedCard.isUnknownCard) {
                card = null
                currentPage = Page.SCAN
                val message = if (loadedCard.hasReadingException) {
                    getString(R.string.nfc_error)
                } else {
                    getString(R.string.nfc_unknown_card)
                }
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
            } else {
                card = loadedCard
                currentPage = Page.CARD_INFO
                // Saving and then reloading replaces the list with a new instance, and that new
                // value is what makes Compose recompose.
                historyManager.save(loadedCard)
                historyEntries = historyManager.load()
            }
        }
    }

    /** Maps a passport-read exception to a user-facing string. */
    internal fun friendlyPassportError(e: Exception): String = when {
        // The checks run in order and the first match wins. A message like "BAC failed" becomes
        // "bac failed" and maps to the auth error, even if it also contains "transceive". A null
        // message skips both text checks and gives the generic error.
        e is IllegalArgumentException ->
            getString(R.string.passport_error_not_passport)
        e.message?.lowercase()?.let { m ->
            "bac" in m || "authentication" in m || "6982" in m || "security" in m
        } == true ->
            getString(R.string.passport_error_auth)
        e.message?.lowercase()?.let { m ->
            "tag was lost" in m || "transceive" in m
        } == true ->
            getString(R.string.passport_error_tag_lost)
        else ->
            getString(R.string.passport_error_generic)
    }
}
