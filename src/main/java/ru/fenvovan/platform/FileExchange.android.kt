/*
 * Connects the system document picker and document creator to suspend functions that read or write
 * raw bytes, and plays a short notification beep. The composable keeps one pending continuation
 * per dialog in remembered state. importFile or exportFile stores its continuation there on the
 * main thread and launches the matching launcher. The launcher callback then resumes that
 * continuation with the chosen Uri, or null, and clears the slot. Bytes are copied on the IO
 * dispatcher through the ContentResolver, and leaving the composition cancels any dialog still
 * being awaited.
 */
package ru.fenvovan.platform

import android.content.ContentResolver
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

@Composable
fun rememberFileExchangeService(): FileExchangeService {
    val contentResolver = LocalContext.current.contentResolver
    // Holds the continuation of the import call that is waiting for the picker. Null means no
    // dialog is open, and a second import while it is non-null fails the check below with
    // IllegalStateException.
    val pendingImport = remember {
        mutableStateOf<CancellableContinuation<Uri?>?>(null)
    }
    val pendingExport = remember {
        mutableStateOf<CancellableContinuation<Uri?>?>(null)
    }
    val openLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        pendingImport.value?.takeIf(CancellableContinuation<Uri?>::isActive)?.resume(uri)
        pendingImport.value = null
    }
    val createLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument(
            "application/octet-stream",
        ),
    ) { uri ->
        pendingExport.value?.takeIf(CancellableContinuation<Uri?>::isActive)?.resume(uri)
        pendingExport.value = null
    }
    // Keyed on Unit, so it runs once for the lifetime of the composition. onDispose cancels
    // suspended callers so they do not wait forever on a callback that will not come.
    DisposableEffect(Unit) {
        onDispose {
            pendingImport.value?.cancel()
            pendingExport.value?.cancel()
        }
    }
    // The service object is rebuilt only when the resolver or a launcher instance changes, while
    // the pending slots are kept across rebuilds.
    return remember(contentResolver, openLauncher, createLauncher) {
        object : FileExchangeService {
            override suspend fun importFile(): ByteArray? {
                // The launcher and the pending slot are used only on Main, the same thread on
                // which the result callbacks run.
                val uri = withContext(Dispatchers.Main) {
                    suspendCancellableCoroutine<Uri?> { continuation ->
                        check(pendingImport.value == null) {
                            "Диалог открытия уже показан"
                        }
                        pendingImport.value = continuation
                        // Clears the slot when the caller is cancelled, so a later import does not
                        // trip the check.
                        continuation.invokeOnCancellation {
                            pendingImport.value = null
                        }
                        openLauncher.launch(
                            arrayOf(
                                "application/zip",
                                "application/octet-stream",
                                "*/*",
                            ),
                        )
                    }
                } ?: return null
                // A dismissed picker has already returned null above, so from here on failures
                // surface as exceptions.
                return withContext(Dispatchers.IO) {
                    val stream = contentResolver.openInputStream(uri)
                        ?: throw IllegalArgumentException("Не удалось открыть файл")
                    stream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // The size is checked before writing, so the buffer never grows past
                            // the cap. For example, with 20971000 bytes held and a read of 8192,
                            // the sum exceeds 20971520 and the import throws.
                            if (output.size() + read > MAX_IMPORT_FILE_BYTES) {
                                throw IllegalArgumentException(
                                    "Размер файла превышает 20 МиБ",
                                )
                            }
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                }
            }

            override suspend fun exportFile(suggestedName: String, bytes: ByteArray): Boolean {
                val uri = withContext(Dispatchers.Main) {
                    suspendCancellableCoroutine<Uri?> { continuation ->
                        check(pendingExport.value == null) {
                            "Диалог сохранения уже показан"
                        }
                        pendingExport.value = continuation
                        continuation.invokeOnCancellation {
                            pendingExport.value = null
                        }
                        // Puts the extension on exactly once, so "notes" and "notes.fenvovan" both
                        // become "notes.fenvovan".
                        createLauncher.launch(
                            suggestedName.removeSuffix(SHARE_FILE_EXTENSION) + SHARE_FILE_EXTENSION,
                        )
                    }
                } ?: return false
                return withContext(Dispatchers.IO) {
                    // Mode "wt" truncates an existing document, so no older, longer content is
                    // left after the new bytes.
                    val stream = contentResolver.openOutputStream(uri, "wt")
                        ?: throw IllegalArgumentException("Не удалось записать файл")
                    stream.use { output -> output.write(bytes) }
                    true
                }
            }
        }
    }
}

suspend fun playContinuityTone() {
    withContext(Dispatchers.Main) {
        // Uses volume 60 on ToneGenerator's 0 to 100 scale, on the notification stream.
        val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60)
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, DEFAULT_TONE_DURATION_MS)
        // startTone returns without waiting, so the release is posted 120 ms later, after the 90
        // ms beep has finished.
        Handler(Looper.getMainLooper()).postDelayed(tone::release, 120L)
    }
}

private const val SHARE_FILE_EXTENSION = ".fenvovan"
private const val MAX_IMPORT_FILE_BYTES = 20971520
private const val DEFAULT_TONE_DURATION_MS = 90
