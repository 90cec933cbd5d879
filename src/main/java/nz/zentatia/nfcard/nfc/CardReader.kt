/*
 * Reads a discovered tag on the IO dispatcher into a Card. It first stores the tag id as hex, then
 * tries the IsoDep reader and then the FeliCa reader. Each reader is guarded, so a failure is
 * stored on the card as a property instead of being thrown to the caller.
 */
package nz.zentatia.nfcard.nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcF
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nz.zentatia.nfcard.nfc.bean.Card
import nz.zentatia.nfcard.nfc.reader.FelicaReader
import nz.zentatia.nfcard.nfc.reader.pboc.StandardPboc
import nz.zentatia.nfcard.spec.Spec

object CardReader {

    suspend fun readCard(tag: Tag): Card {
        return withContext(Dispatchers.IO) {
            val card = Card()
            card.setProperty(Spec.PROP.ID, Util.toHexString(*tag.id))

            try {
                val isodep = IsoDep.get(tag)
                if (isodep != null) StandardPboc.readCard(isodep, card)
            } catch (e: Exception) {
                // A later FeliCa failure may overwrite this stored exception.
                card.setProperty(Spec.PROP.EXCEPTION, e)
            }

            try {
                val nfcf = NfcF.get(tag)
                if (nfcf != null) FelicaReader.readCard(nfcf, card)
            } catch (e: Exception) {
                // A FeliCa failure is recorded only while isUnknownCard is true, so it does not
                // replace a result that the IsoDep reader already produced.
                if (card.isUnknownCard)
                    card.setProperty(Spec.PROP.EXCEPTION, e)
            }

            card
        }
    }
}
