/*
 * Drives the passport page from a PassportState. INPUT collects the document number, birth date
 * and expiry date, typed or taken from a camera MRZ scan, and hands them to onMrzSubmit. READY
 * waits for the chip and offers a cancel, and RESULT shows the data read or the error, with
 * onReset going back. While a scan is on, the camera part binds CameraX preview and analysis to
 * the lifecycle owner, and it releases them when the scan ends.
 */
package nz.zentatia.nfcard.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import nz.zentatia.nfcard.R
import nz.zentatia.nfcard.passport.MrzAnalyzer
import nz.zentatia.nfcard.passport.MrzResult
import nz.zentatia.nfcard.passport.PassportData

/**
 * With no passport, RESULT shows errorMessage, or an empty line when that is null too.
 */
@Composable
fun PassportScreen(
    state: PassportState,
    passport: PassportData?,
    errorMessage: String?,
    onMrzSubmit: (String, String, String) -> Unit,
    onReset: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (state) {
            PassportState.INPUT -> MrzInput(onMrzSubmit)
            PassportState.READY -> {
                CircularProgressIndicator()
                Text(stringResource(R.string.passport_hold), color = MaterialTheme.colorScheme.onBackground)
                OutlinedButton(onClick = onReset) { Text(stringResource(R.string.passport_cancel)) }
            }
            PassportState.RESULT -> {
                if (passport != null) PassportResult(passport)
                else Text(errorMessage ?: "", color = MaterialTheme.colorScheme.error)
                Button(onClick = onReset) { Text(stringResource(R.string.passport_again)) }
            }
        }
    }
}

@Composable
private fun MrzInput(onMrzSubmit: (String, String, String) -> Unit) {
    val context = LocalContext.current
    // rememberSaveable keeps the typed values, and whether the camera is open, across
    // configuration changes.
    var number by rememberSaveable { mutableStateOf("") }
    var birth by rememberSaveable { mutableStateOf("") }
    var expiry by rememberSaveable { mutableStateOf("") }
    var scanning by rememberSaveable { mutableStateOf(false) }
    // A granted permission opens the camera; a refusal leaves it closed with no message.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        scanning = granted
    }

    OutlinedTextField(
        value = number,
        onValueChange = { number = it.uppercase().trim() },
        label = { Text(stringResource(R.string.passport_number)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // Birth and expiry share one field definition; each triple carries the label, the value and
    // the setter for its state.
    for ((label, value, set) in listOf(
        Triple(R.string.passport_birth, birth) { v: String -> birth = v },
        Triple(R.string.passport_expiry, expiry) { v: String -> expiry = v },
    )) {
        OutlinedTextField(
            value = value,
            onValueChange = { set(it.filter(Char::isDigit).take(6)) },
            label = { Text(stringResource(label)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
    }
    Button(
        onClick = { onMrzSubmit(number, birth, expiry) },
        enabled = number.isNotEmpty() && birth.length == 6 && expiry.length == 6,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.passport_read)) }
    OutlinedButton(
        onClick = {
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                Toast.makeText(context, R.string.camera_unavailable, Toast.LENGTH_SHORT).show()
            } else {
                permission.launch(Manifest.permission.CAMERA)
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.passport_scan_mrz)) }

    // The camera exists only while scanning is true; setting it false removes MrzCamera and runs
    // its onDispose.
    if (scanning) {
        // A found MRZ replaces all three fields, then onEnd closes the camera.
        MrzCamera(onEnd = { scanning = false }) { mrz ->
            number = mrz.documentNumber
            birth = mrz.dateOfBirth
            expiry = mrz.dateOfExpiry
        }
    }
}

/**
 * The camera preview, with each frame handed to [MrzAnalyzer]. The first MRZ it finds fills the
 * fields and ends the scan; leaving the scan releases the camera and the analyzer.
 */
@Composable
private fun MrzCamera(onEnd: () -> Unit, onMrz: (MrzResult) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so the same view, and its surface, is kept across recompositions.
    val previewView = remember { PreviewView(context) }
    AndroidView(factory = { previewView }, modifier = Modifier.fillMaxWidth().height(240.dp))

    // Keyed on the lifecycle owner: a new owner disposes this binding and starts another.
    DisposableEffect(lifecycleOwner) {
        // Frames are analysed on this one background thread, off the main thread.
        val executor = Executors.newSingleThreadExecutor()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val future = ProcessCameraProvider.getInstance(context)
        var analyzer: MrzAnalyzer? = null
        // Set on dispose and read on the main thread, so late provider callbacks and MRZ results
        // that arrive after the scan has ended do nothing.
        var disposed = false
        future.addListener({
            if (disposed) return@addListener
            try {
                val provider = future.get()
                val mrzAnalyzer = MrzAnalyzer { mrz ->
                    mainExecutor.execute { if (!disposed) { onMrz(mrz); onEnd() } }
                }
                analyzer = mrzAnalyzer
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { it.setAnalyzer(executor, mrzAnalyzer) }
                val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
                // Unbinding first clears any use cases still bound to this provider before the new
                // pair is bound.
                provider.unbindAll()
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (e: Exception) {
                Toast.makeText(context, R.string.camera_unavailable, Toast.LENGTH_SHORT).show()
                onEnd()
            }
        }, mainExecutor)
        onDispose {
            disposed = true
            // Unbinds only when the provider is ready, since get would otherwise block; failures
            // are ignored.
            if (future.isDone) runCatching { future.get().unbindAll() }
            // Null when the listener never ran, for example after an early dispose.
            analyzer?.close()
            // No new analysis tasks are accepted after this.
            executor.shutdown()
        }
    }
}

@Composable
private fun PassportResult(p: PassportData) {
    // The photo, when present, comes before the fields, and the signature comes after them.
    p.photo?.let { PassportImage(it, R.string.passport_photo) }
    // This order must match R.array.passport_fields, since zip pairs labels and values by position
    // and cuts to the shorter list.
    val values = listOf(
        p.documentType, p.documentNumber, p.surname, p.givenNames, p.nationality, p.gender,
        p.dateOfBirth, p.dateOfExpiry, p.issuingState, p.personalNumber, p.fullName, p.placeOfBirth,
        p.permanentAddress, p.telephone, p.profession, p.custodyInfo, p.issuingAuthority,
        p.dateOfIssue, p.endorsements, p.optionalDetails, p.personsToNotify,
    )
    // Empty values are skipped; labels take 40% of the row and values 60%.
    stringArrayResource(R.array.passport_fields).zip(values).filter { it.second.isNotEmpty() }.forEach { (label, value) ->
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(label, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(0.4f))
            Text(value, color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.weight(0.6f))
        }
    }
    p.signature?.let { PassportImage(it, R.string.passport_signature) }
}

@Composable
private fun PassportImage(bitmap: Bitmap, label: Int) {
    // Drawn at a fixed 160dp height; the label becomes its content description.
    Image(bitmap.asImageBitmap(), contentDescription = stringResource(label), modifier = Modifier.height(160.dp))
}
