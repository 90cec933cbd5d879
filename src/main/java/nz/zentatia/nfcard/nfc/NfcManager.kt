/*
 * Wraps the default NFC adapter for one activity. Foreground dispatch sends IsoDep or NfcF
 * discoveries back to that activity as a new intent, and getTag pulls the Tag out of it. onResume
 * and onPause must follow the activity's own lifecycle. A cached status (-1 for no adapter, 0 for
 * disabled, 1 for enabled) lets updateStatus report whether the adapter state changed since the
 * last check.
 */
package nz.zentatia.nfcard.nfc

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcF
import android.os.Build

class NfcManager(private val activity: Activity) {

    companion object {
        /**
         * Each inner array is a separate alternative, so a tag matches if it supports either
         * IsoDep or NfcF.
         */
        private val TECHLISTS = arrayOf(
            arrayOf(IsoDep::class.java.name),
            arrayOf(NfcF::class.java.name)
        )
        private val TAGFILTERS = arrayOf(
            IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*")
        )
    }

    private val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
    /**
     * SINGLE_TOP delivers the intent to the existing activity. FLAG_MUTABLE lets the system add
     * the tag extras.
     */
    private val pendingIntent = PendingIntent.getActivity(
        activity, 0,
        Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_MUTABLE
    )
    /**
     * This must come after nfcAdapter, because getStatus reads it during initialization.
     */
    private var status: Int = getStatus()

    fun onPause() {
        nfcAdapter?.disableForegroundDispatch(activity)
    }

    fun onResume() {
        nfcAdapter?.enableForegroundDispatch(activity, pendingIntent, TAGFILTERS, TECHLISTS)
    }

    fun updateStatus(): Boolean {
        val sta = getStatus()
        // Returns true only on a change. For example, turning NFC off moves the status from 1 to 0
        // and returns true once.
        return if (sta != status) {
            status = sta; true
        } else false
    }

    fun getTag(intent: Intent): Tag? {
        // From API 33, the typed getParcelableExtra overload is used.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        else
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
    }

    val isSupported: Boolean get() = nfcAdapter != null
    val isEnabled: Boolean get() = nfcAdapter != null && nfcAdapter.isEnabled

    private fun getStatus(): Int = when {
        nfcAdapter == null -> -1
        nfcAdapter.isEnabled -> 1
        else -> 0
    }
}
