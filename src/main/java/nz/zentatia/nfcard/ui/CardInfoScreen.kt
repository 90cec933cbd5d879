/*
 * Shows the applications read from a card as a scrolling list of labelled values, with buttons to
 * copy or share all of it as plain text. CardInfoScreen builds that text once per composition and
 * passes it to the clipboard and to a share chooser. It then hands each application to
 * ApplicationInfo. ApplicationInfo lays out a fixed sequence of rows through PropRow,
 * BalancePropRow and SpecialBalanceRow, then the transaction log. A row is left out when its
 * property is missing or unusable, except that SpecialBalanceRow still shows a row for a NaN
 * amount.
 */
package nz.zentatia.nfcard.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nz.zentatia.nfcard.R
import nz.zentatia.nfcard.nfc.bean.Application
import nz.zentatia.nfcard.nfc.bean.Card
import nz.zentatia.nfcard.spec.Spec
import nz.zentatia.nfcard.ui.theme.NFCardThemeDefaults

@Composable
fun CardInfoScreen(card: Card) {
    val context = LocalContext.current
    // Recomputed on every recomposition; both button lambdas capture this same string, so copy and
    // share always carry identical text.
    val textContent = card.toPlainText()

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weighted spacer takes all free width, pushing the two icon buttons to the right
            // edge of the row.
            Spacer(modifier = Modifier.weight(1f))
            IconButton(onClick = {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("NFCard", textContent))
                Toast.makeText(context, context.getString(R.string.info_copied), Toast.LENGTH_SHORT).show()
            }) {
                Icon(Icons.Default.ContentCopy, contentDescription = "Copy")
            }
            IconButton(onClick = {
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "NFCard")
                    putExtra(Intent.EXTRA_TEXT, textContent)
                }
                context.startActivity(Intent.createChooser(sendIntent, null))
            }) {
                Icon(Icons.Default.Share, contentDescription = "Share")
            }
        }
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                card.applications.forEachIndexed { index, app ->
                    if (index > 0) {
                        Spacer(modifier = Modifier.height(24.dp))
                    }
                    ApplicationInfo(app)
                }
            }
        }
    }
}

@Composable
private fun ApplicationInfo(app: Application) {
    val ext = NFCardThemeDefaults.extendedColors

    // Application ID header
    app.getProperty(Spec.PROP.ID)?.let {
        // The header and its divider appear only when the application has a non-null ID; the value
        // is shown through toString.
        Text(
            text = it.toString(),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        )
        Spacer(modifier = Modifier.height(4.dp))
        HorizontalDivider(thickness = 1.dp, color = ext.splitter)
        Spacer(modifier = Modifier.height(8.dp))
    }

    // The call order fixes the on-screen order, so OLIMIT appears after the two special balances
    // rather than next to the other limits.
    PropRow(Spec.PROP.SERIAL, app)
    PropRow(Spec.PROP.PARAM, app)
    PropRow(Spec.PROP.VERSION, app)
    PropRow(Spec.PROP.DATE, app)
    PropRow(Spec.PROP.COUNT, app)
    BalancePropRow(Spec.PROP.TLIMIT, app)
    BalancePropRow(Spec.PROP.DLIMIT, app)

    // These two go through SpecialBalanceRow so that a NaN amount still produces a labelled row
    // instead of vanishing.
    SpecialBalanceRow(Spec.PROP.ECASH, app)
    SpecialBalanceRow(Spec.PROP.BALANCE, app)

    BalancePropRow(Spec.PROP.OLIMIT, app)

    // Transactions
    val translogs = app.getProperty(Spec.PROP.TRANSLOG) as? Array<*>
    // The safe cast yields null when the property is missing or is not an array, so the whole
    // transaction section is hidden in either case, as it is for an empty array.
    if (translogs != null && translogs.isNotEmpty()) {
        Spacer(modifier = Modifier.height(8.dp))
        HorizontalDivider(thickness = 1.dp, color = ext.splitter)
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = Spec.PROP.TRANSLOG.toString(),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = ext.label,
        )
        Spacer(modifier = Modifier.height(4.dp))
        for (log in translogs) {
            // Each entry gets its own horizontal scroll state, so a long monospaced line scrolls
            // sideways instead of wrapping and breaking its column alignment.
            Text(
                text = log.toString(),
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 1.dp),
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

@Composable
private fun PropRow(prop: Spec.PROP, app: Application) {
    val ext = NFCardThemeDefaults.extendedColors
    val value = app.getStringProperty(prop)
    // An empty string hides the row entirely, so label and value never appear without each other.
    if (value.isNotEmpty()) {
        Row(
            modifier = Modifier.padding(vertical = 2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = prop.toString(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = ext.label,
            )
            Text(
                text = value,
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

@Composable
private fun BalancePropRow(prop: Spec.PROP, app: Application) {
    val ext = NFCardThemeDefaults.extendedColors
    // The safe cast gives null for a missing property or any value that is not a Float. A row is
    // drawn only for a real number, so NaN is hidden here.
    val amount = app.getProperty(prop) as? Float
    if (amount != null && !amount.isNaN()) {
        // A missing currency becomes an empty string. For example, 12.5f with "NZD" shows "12.50
        // NZD", and with no currency it shows "12.50 " with a trailing space. The default-locale
        // format can use a comma as the decimal mark.
        val currency = app.getProperty(Spec.PROP.CURRENCY)?.toString() ?: ""
        Row(
            modifier = Modifier.padding(vertical = 2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = prop.toString(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = ext.label,
            )
            Text(
                text = "%.2f %s".format(amount, currency),
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

@Composable
private fun SpecialBalanceRow(prop: Spec.PROP, app: Application) {
    val ext = NFCardThemeDefaults.extendedColors
    // Returns before drawing anything when the property is absent or not a Float. Unlike
    // BalancePropRow, NaN passes this check.
    val amount = app.getProperty(prop) as? Float ?: return
    Row(
        modifier = Modifier.padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = prop.toString(),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = ext.label,
        )
        // A NaN amount is shown as the label text of the ACCESS property instead of a number.
        if (amount.isNaN()) {
            Text(
                text = Spec.PROP.ACCESS.toString(),
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurface,
            )
        } else {
            val currency = app.getProperty(Spec.PROP.CURRENCY)?.toString() ?: ""
            // The amount and currency are separate Text elements so the number can use the balance
            // colour and the currency the label colour; the trailing space inside the format keeps
            // them apart.
            Text(
                text = "%.2f ".format(amount),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = ext.balance,
            )
            Text(
                text = currency,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = ext.label,
            )
        }
    }
}
