/*
 * Draws the bottom navigation bar with four tabs (Scan, Passport, History and About) and switches
 * screens by writing the activity's currentPage. Each tab's selected flag is worked out from
 * currentPage on every call, so a sub-page keeps its parent tab lit. The History tab also
 * refreshes the history list and clears the selected entry before it switches page. All state is
 * read from and written to the shared activity, so this class holds no state of its own.
 */
package nz.zentatia.nfcard

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Nfc
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Implements a composable function type, so the activity can call an instance like a composable
 * lambda. It keeps only the activity reference.
 */
internal class NavigationBarSetup(
    private val activity: MainActivity,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // One color set is shared by all four items, so they look the same when selected and when
        // not. The indicator uses the bar's own container color, so the selected pill does not
        // stand out from the bar.
        val colors = NavigationBarItemDefaults.colors(
            selectedIconColor = MaterialTheme.colorScheme.primary,
            selectedTextColor = MaterialTheme.colorScheme.primary,
            indicatorColor = MaterialTheme.colorScheme.surfaceContainer,
            unselectedIconColor = MaterialTheme.colorScheme.onBackground,
            unselectedTextColor = MaterialTheme.colorScheme.onBackground,
        )
        NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
            // CARD_INFO also counts as selected, so the Scan tab stays lit while a scanned card's
            // details are shown. Clicking it always goes back to SCAN.
            NavigationBarItem(
                selected = activity.currentPage == MainActivity.Page.SCAN ||
                    activity.currentPage == MainActivity.Page.CARD_INFO,
                onClick = { activity.currentPage = MainActivity.Page.SCAN },
                icon = { Icon(Icons.Outlined.Nfc, contentDescription = "Scan", modifier = Modifier.size(24.dp)) },
                label = { Text("Scan") },
                colors = colors,
            )
            NavigationBarItem(
                selected = activity.currentPage == MainActivity.Page.PASSPORT,
                onClick = {
                    activity.currentPage = MainActivity.Page.PASSPORT
                },
                icon = { Icon(Icons.Outlined.MenuBook, contentDescription = "Passport") },
                label = { Text("Passport") },
                colors = colors,
            )
            // Both HISTORY and HISTORY_DETAIL light this tab. A click reloads the entries from
            // historyManager, so the list matches what is stored. It also resets the selection, so
            // a detail page chosen earlier is not kept.
            NavigationBarItem(
                selected = activity.currentPage == MainActivity.Page.HISTORY ||
                    activity.currentPage == MainActivity.Page.HISTORY_DETAIL,
                onClick = {
                    activity.historyEntries = activity.historyManager.load()
                    activity.selectedHistoryEntry = null
                    activity.currentPage = MainActivity.Page.HISTORY
                },
                icon = { Icon(Icons.Outlined.History, contentDescription = "History") },
                label = { Text("History") },
                colors = colors,
            )
            // Only the ABOUT page selects this tab, and a click switches straight to it.
            NavigationBarItem(
                selected = activity.currentPage == MainActivity.Page.ABOUT,
                onClick = { activity.currentPage = MainActivity.Page.ABOUT },
                icon = { Icon(Icons.Outlined.Info, contentDescription = "About") },
                label = { Text("About") },
                colors = colors,
            )
        }
    }
}
