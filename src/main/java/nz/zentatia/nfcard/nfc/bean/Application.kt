/*
 * Holds one card application's values in a map keyed by row, filled by the readers and read back
 * for display.
 */
package nz.zentatia.nfcard.nfc.bean

import nz.zentatia.nfcard.spec.Spec

/** Values read from a card, keyed by the row they fill. */
open class Application {

    /**
     * Keeps insertion order; setting a row again replaces its value.
     */
    private val properties = LinkedHashMap<Spec.PROP, Any>()

    fun getProperty(prop: Spec.PROP): Any? = properties[prop]

    /** The value as text, or "" when absent. */
    fun getStringProperty(prop: Spec.PROP): String = properties[prop]?.toString() ?: ""

    fun setProperty(prop: Spec.PROP, value: Any) {
        properties[prop] = value
    }
}
