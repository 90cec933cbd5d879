/*
 * Two enums name the card rows and the application types; each entry shows as the string resource
 * it holds, looked up again on every toString call.
 */
package nz.zentatia.nfcard.spec

import nz.zentatia.nfcard.NFCardApp
import nz.zentatia.nfcard.R

object Spec {

    /** The rows a card application can hold; toString() is the row's label. */
    enum class PROP(private val label: Int) {
        /**
         * Entry order is the order in which Card.toPlainText prints rows.
         */
        ID(R.string.prop_id),
        SERIAL(R.string.prop_serial),
        PARAM(R.string.prop_param),
        VERSION(R.string.prop_version),
        DATE(R.string.prop_date),
        COUNT(R.string.prop_count),
        CURRENCY(R.string.prop_currency),
        TLIMIT(R.string.prop_tlimit),
        DLIMIT(R.string.prop_dlimit),
        ECASH(R.string.prop_ecash),
        BALANCE(R.string.prop_balance),
        OLIMIT(R.string.prop_olimit),
        TRANSLOG(R.string.prop_translog),
        ACCESS(R.string.prop_access),
        EXCEPTION(R.string.prop_exception);

        override fun toString(): String = NFCardApp.getString(label)
    }

    /** The card applications the readers recognise; toString() is the name shown. */
    enum class APP(private val label: Int) {
        /**
         * The readers store these values themselves as the ID row, so the name shown comes from
         * toString when the text is printed.
         */
        EPURSE(R.string.app_epurse),
        FELICA(R.string.app_felica),
        DEBIT(R.string.app_debit),
        CREDIT(R.string.app_credit),
        QCREDIT(R.string.app_qcredit);

        override fun toString(): String = NFCardApp.getString(label)
    }
}
