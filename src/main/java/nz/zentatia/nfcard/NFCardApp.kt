/*
 * Keeps the running Application in a static field, set in onCreate, so the companion helpers can
 * read string and raw resources without a Context. Calling either helper before onCreate runs
 * fails because the field is still uninitialized.
 */
package nz.zentatia.nfcard

import android.app.Application
import java.io.InputStream

class NFCardApp : Application() {

    companion object {
        private lateinit var instance: NFCardApp

        fun getString(resId: Int): String {
            return instance.getString(resId)
        }

        fun loadRawResource(resId: Int): ByteArray? {
            var input: InputStream? = null
            try {
                input = instance.resources.openRawResource(resId)
                // The buffer is sized by available(). If the stream ends early, the loop stops and
                // the unread tail stays zero-filled.
                val buffer = ByteArray(input.available())
                var offset = 0
                while (offset < buffer.size) {
                    val read = input.read(buffer, offset, buffer.size - offset)
                    if (read < 0) break
                    offset += read
                }
                return buffer
            } catch (t: Throwable) {
                // Any failure, such as a missing resource, returns null instead of throwing.
                return null
            } finally {
                if (input != null) {
                    try {
                        input.close()
                    } catch (t: Throwable) {
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

}
