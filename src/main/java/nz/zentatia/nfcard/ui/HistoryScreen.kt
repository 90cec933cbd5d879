/*
 * Two pages over saved HistoryEntry values: a list whose entries open a detail page, and that
 * detail page. Both draw the same EntryCard. The list passes a click modifier and no extra
 * content; the detail page passes a scroll modifier and the entry's plain text.
 */
package nz.zentatia.nfcard.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nz.zentatia.nfcard.R
import nz.zentatia.nfcard.history.HistoryEntry
import nz.zentatia.nfcard.ui.theme.NFCardThemeDefaults

/** The saved scans in the order given (newest first); an entry opens its detail. */
@Composable
fun HistoryScreen(
    entries: List<HistoryEntry>,
    onEntryClick: (HistoryEntry) -> Unit,
    onClear: () -> Unit,
) {
    // With no entries only the message shows, so there is no clear button.
    if (entries.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.history_empty), color = MaterialTheme.colorScheme.onBackground)
        }
        return
    }
    Column(modifier = Modifier.fillMaxSize()) {
        // Clearing is left to the caller through onClear; nothing here asks to confirm.
        TextButton(onClick = onClear, modifier = Modifier.align(Alignment.End)) {
            Text(stringResource(R.string.history_clear))
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each card is clickable as a whole and passes no extra content.
            items(entries) { entry ->
                EntryCard(entry, Modifier.clickable { onEntryClick(entry) }) {}
            }
        }
    }
}

/**
 * Shows one entry's card with its plain text below in monospace, scrolling when it is taller than
 * the page.
 */
@Composable
fun HistoryDetailScreen(entry: HistoryEntry) {
    // The caller's modifier comes first, so this padding and scroll sit outside the fillMaxWidth
    // that EntryCard adds.
    EntryCard(entry, Modifier.padding(8.dp).verticalScroll(rememberScrollState())) {
        Text(
            text = entry.plainText,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/** An entry's card type, serial, balance and time, then [more]. */
@Composable
private fun EntryCard(entry: HistoryEntry, modifier: Modifier, more: @Composable () -> Unit) {
    // The label, balance and time colours come from the theme's extended set, beyond the Material
    // scheme.
    val ext = NFCardThemeDefaults.extendedColors
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(entry.cardType, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            Text(entry.serial, color = ext.label)
            // An empty balance string hides the line instead of leaving a gap.
            if (entry.balance.isNotEmpty()) Text(entry.balance, fontWeight = FontWeight.Bold, color = ext.balance)
            Text(entry.formattedTime, color = ext.action)
            // Extra content comes last, inside the card's padding.
            more()
        }
    }
}
