/*
 * Keeps a most-recent-first history of scanned cards as one JSON array string in private shared
 * preferences. save summarises the card's first application, reads the stored list back through
 * load, puts the new entry at the front, trims the list to 50 and rewrites the whole array. load
 * parses that array and skips malformed entries. clear removes the stored key.
 */
package nz.zentatia.nfcard.history

import android.content.Context
import nz.zentatia.nfcard.nfc.bean.Card
import nz.zentatia.nfcard.spec.Spec
import org.json.JSONArray
import org.json.JSONObject

class CardHistoryManager(context: Context) {

    private val prefs = context.getSharedPreferences("card_history", Context.MODE_PRIVATE)

    fun save(card: Card) {
        // A card with no applications is not recorded.
        val app = card.applications.firstOrNull() ?: return
        // cardType is the ID property as text, or empty if it is missing.
        val cardType = app.getProperty(Spec.PROP.ID)?.toString() ?: ""
        val id = app.getProperty(Spec.PROP.ID)
        // Bank cards are not kept in the history
        if (id == Spec.APP.DEBIT || id == Spec.APP.CREDIT || id == Spec.APP.QCREDIT) return
        val serial = app.getStringProperty(Spec.PROP.SERIAL)

        // BALANCE is used first. ECASH is the fallback when BALANCE is absent, not a Float or NaN.
        // For example, 12.5 becomes "12.50 " followed by the currency text, or an empty string if
        // neither value is present. The default locale may print a comma as the decimal separator.
        val balance = (app.getProperty(Spec.PROP.BALANCE) as? Float)
            ?.takeIf { !it.isNaN() }?.let {
                String.format("%.2f %s", it, app.getProperty(Spec.PROP.CURRENCY)?.toString() ?: "")
            } ?: (app.getProperty(Spec.PROP.ECASH) as? Float)?.takeIf { !it.isNaN() }?.let {
                String.format("%.2f %s", it, app.getProperty(Spec.PROP.CURRENCY)?.toString() ?: "")
            } ?: ""

        val entry = HistoryEntry(
            timestamp = System.currentTimeMillis(),
            cardType = cardType,
            serial = serial,
            balance = balance,
            plainText = card.toPlainText()
        )

        val list = load().toMutableList()
        list.add(0, entry)
        // Once the list holds 50 entries, each new scan drops the oldest entry from the end.
        while (list.size > 50) list.removeAt(list.size - 1)

        val arr = JSONArray()
        list.forEach { e ->
            arr.put(JSONObject().apply {
                put("t", e.timestamp)
                put("type", e.cardType)
                put("serial", e.serial)
                put("balance", e.balance)
                put("text", e.plainText)
            })
        }
        // apply writes in the background, and the full list is rewritten on every save.
        prefs.edit().putString("entries", arr.toString()).apply()
    }

    fun load(): List<HistoryEntry> {
        // If nothing has been stored yet, the result is an empty list.
        val json = prefs.getString("entries", null) ?: return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i ->
                try {
                    // An entry without a numeric "t" is skipped. Missing text fields become empty
                    // strings.
                    val o = arr.getJSONObject(i)
                    HistoryEntry(
                        timestamp = o.getLong("t"),
                        cardType = o.optString("type", ""),
                        serial = o.optString("serial", ""),
                        balance = o.optString("balance", ""),
                        plainText = o.optString("text", "")
                    )
                } catch (_: Exception) { null }
            }
        } catch (_: Exception) { emptyList() }
    }

    fun clear() {
        prefs.edit().remove("entries").apply()
    }
}
