/*
 * The Scan page reports the adapter state the caller passes in; it only reads the two flags and
 * does no NFC work itself.
 */
package nz.zentatia.nfcard.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Nfc
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import nz.zentatia.nfcard.R

/** The Scan page: what the NFC adapter allows, and a way to its settings when it is off. */
@Composable
fun MainScreen(nfcSupported: Boolean, nfcEnabled: Boolean) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative, so it has no content description; the tint is primary only when NFC is
        // usable.
        Icon(
            Icons.Outlined.Nfc,
            contentDescription = null,
            modifier = Modifier.size(96.dp),
            tint = if (nfcSupported && nfcEnabled) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.secondary,
        )
        // Support is checked first, so an unsupported device shows the absent message whatever
        // nfcEnabled says.
        val message = when {
            !nfcSupported -> R.string.nfc_absent
            !nfcEnabled -> R.string.nfc_off
            else -> R.string.nfc_ready
        }
        Text(stringResource(message), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onBackground)
        // The settings button shows only when NFC exists but is off.
        if (nfcSupported && !nfcEnabled) {
            // Opens the system NFC settings screen from the composition's context; nfcEnabled
            // changes here only when the caller passes a new value.
            Button(onClick = { context.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }) {
                Text(stringResource(R.string.nfc_settings))
            }
        }
    }
}
