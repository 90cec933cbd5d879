// The start: does the host's part of running the app (Robolectric is the host here, see README).
// mvn -q test -Pstart -Dsteps='nfc:off;tab:About;back' starts MainActivity and replays the steps,
// printing after each one the screen's text, any toast, clipboard change or started activity, and
// saving target/screens/<n>.png.
package nz.zentatia.nfcard.host

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.nfc.NfcAdapter
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import nz.zentatia.nfcard.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity as the phone would: NFC state, launch, tag taps, taps on the screen, back. */
class Host(private val compose: ComposeTestRule, nfc: String = "on", launch: String? = null) {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val nfcOn = nfc == "on"
    private val controller = run {
        ShadowNfcAdapter.setNfcHardwareExists(nfc != "none")
        if (nfc != "none") {
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn)
        }
        val intent = if (launch == null) Intent(app, MainActivity::class.java) else tagIntent(launch)
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
    }
    val activity: MainActivity get() = controller.get()

    init { settle() }

    private fun tagIntent(profile: String) =
        Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, TagService.tag(profile))

    /** Holds the profile's card to the phone: the tag reaches the app by its foreground dispatch. */
    fun tap(profile: String) {
        if (!nfcOn) return
        // Whenever NFC is on, the tag reaches onNewIntent whatever the activity registered. On a
        // phone, the platform hands a tag to the resumed activity this way only after that
        // activity has enabled foreground dispatch.
        controller.newIntent(tagIntent(profile))
        settle()
    }

    fun click(text: String) {
        val node = compose.onAllNodes(hasText(text) or hasContentDescription(text))[0]
        runCatching { node.performScrollTo() } // when it is on a scrolling page
        node.performClick()
        settle()
    }

    fun type(label: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
        settle()
    }

    fun back() {
        @Suppress("DEPRECATION") activity.onBackPressed()
        settle()
    }

    /** Runs the main thread until a card or passport read has finished and the screen is drawn. */
    fun settle() {
        val deadline = System.currentTimeMillis() + 30_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (!activity.isReading) break
            Thread.sleep(10)
        } while (System.currentTimeMillis() < deadline)
        compose.waitForIdle()
    }

    /** The visible text, top to bottom, with images by their description. */
    fun screenText(): List<String> {
        if (activity.isFinishing) return listOf("(the app has closed)")
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            val c = node.config
            c.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            c.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            if (c.getOrNull(SemanticsProperties.Role) == Role.Image) {
                c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[image: $it]" }
            }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true)
            .fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::walk)
        // An icon beside its own label (the navigation bar's) says nothing more.
        return out.filterNot { it.startsWith("[image: ") && it.removeSurrounding("[image: ", "]") in out }
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** What happened outside the screen since the last call: toasts, clipboard, started activities. */
    fun events(): List<String> {
        val out = ArrayList<String>()
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            out += "toast: ${ShadowToast.getTextOfLatestToast()}"
        }
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            ?.getItemAt(0)?.text?.toString()
        if (clip != null && clip != clipboard) { clipboard = clip; out += "clipboard:\n$clip" }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            out += "started: ${started.action}" +
                (started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { " (${it.action})" } ?: "")
        }
        return out
    }

    private var toasts = 0
    private var clipboard: String? = null
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val steps = System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        val nfc = steps.firstOrNull { it.startsWith("nfc:") }?.substringAfter(':') ?: "on"
        val launch = steps.firstOrNull { it.startsWith("launch:") }?.substringAfter(':')
        val host = Host(compose, nfc, launch)
        show(host, 0, "start" + (launch?.let { " by the tag of $it" } ?: "") + " (NFC $nfc)")
        steps.filterNot { it.startsWith("nfc:") || it.startsWith("launch:") }.forEachIndexed { i, step ->
            if (host.activity.isFinishing) return
            val arg = step.substringAfter(':')
            when (step.substringBefore(':')) {
                "tap" -> host.tap(arg)
                "tab", "click" -> host.click(arg)
                "type" -> host.type(arg.substringBefore('='), arg.substringAfter('='))
                "back" -> host.back()
                else -> error("unknown step '$step': use nfc:, launch:, tap:, tab:, click:, type:, back")
            }
            show(host, i + 1, step)
        }
    }

    private fun show(host: Host, n: Int, step: String) {
        val lines = host.screenText()
        if (!host.activity.isFinishing) host.screenshot(File("target/screens/$n.png"))
        println("── $n. $step " + "─".repeat(maxOf(4, 60 - step.length)))
        lines.forEach { println("  $it") }
        host.events().forEach { println("  >> $it") }
    }
}
