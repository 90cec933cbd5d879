/*
 * Renders the screen for a given page and passes the activity's state down as arguments. User
 * actions flow back through callbacks that write the activity's fields, which in turn decide what
 * later calls render. Pages that depend on a chosen object (card info and history detail) render
 * nothing when that object is null.
 */
package nz.zentatia.nfcard

import androidx.compose.runtime.Composable
import nz.zentatia.nfcard.ui.AboutScreen
import nz.zentatia.nfcard.ui.CardInfoScreen
import nz.zentatia.nfcard.ui.HistoryDetailScreen
import nz.zentatia.nfcard.ui.HistoryScreen
import nz.zentatia.nfcard.ui.MainScreen
import nz.zentatia.nfcard.ui.PassportScreen
import nz.zentatia.nfcard.ui.PassportState

/**
 * The caller passes in the page, so this class only maps each page to its screen.
 */
internal class PageContent(
    private val activity: MainActivity,
) : @Composable (MainActivity.Page) -> Unit {

    @Composable
    override fun invoke(page: MainActivity.Page) {
        when (page) {
            MainActivity.Page.SCAN -> {
                MainScreen(
                    nfcSupported = activity.nfcSupported,
                    nfcEnabled = activity.nfcEnabled,
                )
            }
            MainActivity.Page.CARD_INFO -> {
                // If no card is stored, this page shows nothing, though the Scan tab still stays
                // lit.
                activity.card?.let { card ->
                    CardInfoScreen(card = card)
                }
            }
            MainActivity.Page.PASSPORT -> {
                // On submit, the three MRZ values are stored as a Triple in pendingPassportMrz.
                // The state moves to READY, and any old passport data and error are cleared. On
                // reset, the state returns to INPUT and the pending MRZ is cleared too, so no
                // earlier input stays pending.
                PassportScreen(
                    state = activity.passportState,
                    passport = activity.passportData,
                    errorMessage = activity.passportError,
                    onMrzSubmit = { docNum, dob, expiry ->
                        activity.pendingPassportMrz = Triple(docNum, dob, expiry)
                        activity.passportState = PassportState.READY
                        activity.passportData = null
                        activity.passportError = null
                    },
                    onReset = {
                        activity.passportState = PassportState.INPUT
                        activity.passportData = null
                        activity.passportError = null
                        activity.pendingPassportMrz = null
                    },
                )
            }
            MainActivity.Page.HISTORY -> {
                // A click sets selectedHistoryEntry before it changes the page, so HISTORY_DETAIL
                // has an entry to show. Clear wipes both the stored history and the in-memory
                // list, so the screen empties without a reload.
                HistoryScreen(
                    entries = activity.historyEntries,
                    onEntryClick = { entry ->
                        activity.selectedHistoryEntry = entry
                        activity.currentPage = MainActivity.Page.HISTORY_DETAIL
                    },
                    onClear = {
                        activity.historyManager.clear()
                        activity.historyEntries = emptyList()
                    },
                )
            }
            MainActivity.Page.HISTORY_DETAIL -> {
                // With no selected entry, for example after the History tab reset the selection,
                // this page is blank.
                activity.selectedHistoryEntry?.let { entry ->
                    HistoryDetailScreen(entry = entry)
                }
            }
            MainActivity.Page.ABOUT -> {
                AboutScreen()
            }
        }
    }
}
