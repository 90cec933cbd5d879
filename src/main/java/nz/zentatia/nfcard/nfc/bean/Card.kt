/*
 * A Card is itself an Application for the tag's own rows and also collects the applications the
 * readers add. toPlainText turns these into plain text, one block per application.
 */
package nz.zentatia.nfcard.nfc.bean

import nz.zentatia.nfcard.spec.Spec

/** A scanned card: the tag's own properties (ID, EXCEPTION) and each application found on it. */
class Card : Application() {

    val applications = ArrayList<Application>()

    val hasReadingException: Boolean get() = getProperty(Spec.PROP.EXCEPTION) != null

    val isUnknownCard: Boolean get() = applications.isEmpty()

    fun addApplication(app: Application) {
        applications.add(app)
    }

    /** Each application's rows as "label: value" lines, then its transaction lines. */
    fun toPlainText(): String = buildString {
        for (app in applications) {
            // A blank line separates each application's block from the one before.
            if (isNotEmpty()) append('\n')
            app.getProperty(Spec.PROP.ID)?.let { append(it).append('\n') }
            val currency = app.getStringProperty(Spec.PROP.CURRENCY)
            for (prop in Spec.PROP.entries) {
                val value = app.getProperty(prop) ?: continue
                when {
                    // ID heads the block, CURRENCY is folded into amounts and TRANSLOG follows the
                    // rows, so they are skipped here.
                    prop == Spec.PROP.ID || prop == Spec.PROP.TRANSLOG || prop == Spec.PROP.CURRENCY -> continue
                    // Amounts are floats: NaN prints the ACCESS label, otherwise two decimals and
                    // the currency, so 12.5 with CNY gives "12.50 CNY".
                    value is Float -> append(prop).append(
                        if (value.isNaN()) Spec.PROP.ACCESS.toString() else "%.2f %s".format(value, currency)
                    )
                    else -> append(prop).append(value)
                }
                append('\n')
            }
            (app.getProperty(Spec.PROP.TRANSLOG) as? Array<*>)?.let { logs ->
                append(Spec.PROP.TRANSLOG).append('\n')
                logs.forEach { append(it).append('\n') }
            }
        }
    }
}
