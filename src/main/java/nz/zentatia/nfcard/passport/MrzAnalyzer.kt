/*
 * Runs camera frames through ML Kit text recognition and passes the recognized text to MrzParser,
 * calling onMrzDetected only when a passport line parses. Only one frame is recognized at a time,
 * and frames that arrive meanwhile or after close are dropped.
 */
package nz.zentatia.nfcard.passport

import android.util.Log
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * CameraX [ImageAnalysis.Analyzer] that uses ML Kit OCR to detect passport MRZ text.
 *
 * Call [close] when the session ends to release the underlying ML Kit recognizer.
 */
class MrzAnalyzer(
    private val onMrzDetected: (MrzResult) -> Unit
) : ImageAnalysis.Analyzer {

    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private var processing = false
    private var closed = false

    fun close() {
        closed = true
        recognizer.close()
    }

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        // Dropped frames must still be closed, or CameraX stops delivering new ones.
        if (processing || closed) { imageProxy.close(); return }
        val mediaImage = imageProxy.image ?: run { imageProxy.close(); return }
        // Set before the asynchronous call and cleared only in the completion listener.
        processing = true
        val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        recognizer.process(inputImage)
            .addOnSuccessListener { result ->
                val mrz = MrzParser.parse(result.text)
                if (mrz != null) onMrzDetected(mrz)
            }
            .addOnFailureListener { e ->
                Log.w("MrzAnalyzer", "OCR failed", e)
            }
            .addOnCompleteListener {
                // Runs after success or failure, so the flag resets and the frame is released
                // either way.
                processing = false
                imageProxy.close()
            }
    }
}
