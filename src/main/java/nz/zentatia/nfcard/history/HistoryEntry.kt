/*
 * Holds one saved scan summary. formattedTime renders the epoch-millisecond timestamp in the
 * device's default time zone.
 */
package nz.zentatia.nfcard.history

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class HistoryEntry(
    val timestamp: Long,
    val cardType: String,
    val serial: String,
    val balance: String,
    val plainText: String
) {

    val formattedTime: String get() {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(Date(timestamp))
    }
}
