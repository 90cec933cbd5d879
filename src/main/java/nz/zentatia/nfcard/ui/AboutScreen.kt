/*
 * Shows the app's name, installed version and about text, centred on the page.
 */
package nz.zentatia.nfcard.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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

@Composable
fun AboutScreen() {
    // The version is read from the package manager on each composition.
    val context = LocalContext.current
    // versionName can be null, and the version line then shows an empty string.
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    // spacedBy with CenterVertically keeps 12dp gaps and centres the whole group vertically.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // All text uses onBackground, since the Column draws no surface of its own.
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
        Text(stringResource(R.string.about_version, version), color = MaterialTheme.colorScheme.onBackground)
        Text(stringResource(R.string.about_text), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onBackground)
    }
}
