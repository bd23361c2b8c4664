/*
 * Keeps the book queue as Compose state and turns each queued book into an M4A audiobook.
 * connectTts creates a TextToSpeech whose init status lands in ttsInit. start launches process,
 * which awaits that status, applies the stored rate, pitch and voice, and then runs processBook
 * for each queued book on the IO dispatcher. processBook speaks the chunks one by one into a WAV
 * file, feeds each file's PCM to one AacEncoder and copies the result to the output folder. Errors
 * meant for the user travel as BookFailure.
 */
package jalnevio.openaudiobookify

import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

private const val TAG = "OAB_MAIN_VIEW_MODEL"

/** Ends one book's processing with the message to show. */
private class BookFailure(@StringRes val error: Int, cause: Throwable? = null) : Exception(cause)

/** Runs block, turning any exception it throws into a BookFailure with the given message. */
private inline fun <T> failWith(@StringRes error: Int, block: () -> T): T =
    try {
        block()
    } catch (e: Exception) {
        throw BookFailure(error, e)
    }

/**
 * Holds the book queue and turns the queued books, one after another, into audiobooks in the
 * output folder, with the TextToSpeech of the stored engine.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SettingsHelper(application)
    val books = mutableStateListOf<BookState>()
    var isProcessing by mutableStateOf(false)
        private set
    var working by mutableIntStateOf(R.string.generating_audiobook)
        private set
    var progress by mutableFloatStateOf(0f)
        private set
    var currentSpeed by mutableFloatStateOf(0f)
        private set
    var doUseNetwork by mutableStateOf(false)
        private set

    private var tts: TextToSpeech? = null
    /**
     * Each connectTts replaces this, and process awaits whichever one is current when the run
     * starts.
     */
    private var ttsInit = CompletableDeferred<Int>()
    /**
     * This is replaced before each chunk is spoken. The listener completes it with true on done
     * and false on error.
     */
    private var utterance = CompletableDeferred<Boolean>()
    private var run: Job? = null

    private val utteranceListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {}

        override fun onDone(utteranceId: String?) {
            utterance.complete(true)
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            utterance.complete(false)
        }
    }

    /** Starts a TextToSpeech with the stored engine, unless a run is using the current one. */
    fun connectTts() {
        // The running process holds the current engine, so the engine is not shut down underneath
        // it.
        if (isProcessing) return
        tts?.shutdown()
        // The callback completes this local deferred, so a late callback from an older engine
        // cannot complete a newer one.
        val init = CompletableDeferred<Int>().also { ttsInit = it }
        // lateinit lets the callback reach the engine, which is assigned only once the constructor
        // returns.
        lateinit var engine: TextToSpeech
        engine = TextToSpeech(getApplication(), { status ->
            init.complete(status)
            if (status == TextToSpeech.SUCCESS) {
                engine.setOnUtteranceProgressListener(utteranceListener)
                // This is false both when no voice is found and when the voice needs no network.
                doUseNetwork = storedVoice(engine)?.isNetworkConnectionRequired == true
            }
        }, settings.getEngineId())
        tts = engine
    }

    /** The stored voice, or the engine's own when none is stored or the engine lacks it. */
    private fun storedVoice(engine: TextToSpeech): Voice? =
        engine.voices?.find { it.name == settings.getVoiceId() } ?: engine.voice

    /** Queues each book, named by its display name. A book already in the queue is left out. */
    fun addBooks(uris: List<Uri>) {
        val resolver = getApplication<Application>().contentResolver
        for (uri in uris) {
            // The queue's rows are keyed by uri, so each may stand in it once.
            if (books.any { it.book.uri == uri }) continue
            // A null cursor or an empty result leaves the name null, and the uri string is used
            // instead.
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
            books.add(BookState(Book(uri, name ?: uri.toString())))
        }
    }

    fun start() {
        val folder = settings.getOutputFolderUri()
        when {
            books.isEmpty() -> toast(R.string.error_no_books_added)
            folder == null -> toast(R.string.error_no_output_folder)
            else -> {
                toast(R.string.processing_started)
                // This is set before the launch so the screen switches to the cancel controls at
                // once.
                isProcessing = true
                run = viewModelScope.launch { process(folder) }
            }
        }
    }

    fun cancel() {
        // stop halts the current synthesis. Cancelling the job ends the suspended await, and
        // process puts the book back to QUEUED.
        tts?.stop()
        run?.cancel()
    }

    override fun onCleared() {
        tts?.shutdown()
    }

    private fun toast(@StringRes message: Int) =
        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show()

    /**
     * Processes the queued books in order. A failed book goes back to QUEUED and the run goes on;
     * a cancelled run puts the current book back to QUEUED.
     */
    private suspend fun process(folder: Uri) {
        try {
            // If init failed, the finally block still clears isProcessing.
            if (ttsInit.await() != TextToSpeech.SUCCESS) {
                toast(R.string.failed_to_init_tts)
                return
            }
            val engine = tts!!
            engine.setSpeechRate(settings.getSpeechRate())
            engine.setPitch(settings.getPitch())
            storedVoice(engine)?.let { engine.voice = it }
            working = R.string.generating_audiobook
            var failed = false
            // The indices are taken once, so books added during the run wait for the next start,
            // and FINISHED books are skipped.
            for (index in books.indices.filter { books[it].status == BookStatus.QUEUED }) {
                try {
                    withContext(Dispatchers.IO) { processBook(index, engine, folder) }
                    books[index] = books[index].copy(status = BookStatus.FINISHED)
                } catch (e: Exception) {
                    books[index] = books[index].copy(status = BookStatus.QUEUED)
                    // Anything that is not a BookFailure, such as a cancellation, ends the whole
                    // run after the book is put back in the queue.
                    if (e !is BookFailure) throw e
                    Log.e(TAG, "Failed to process ${books[index].name}", e.cause)
                    toast(e.error)
                    failed = true
                }
            }
            toast(if (failed) R.string.completed_with_errors else R.string.all_success)
        } finally {
            isProcessing = false
        }
    }

    /**
     * Speaks each chunk of the book into a WAV file, encodes the chunks into one M4A file in the
     * cache, and writes that into the output folder as "<book name>.m4a".
     */
    private suspend fun processBook(index: Int, engine: TextToSpeech, folder: Uri) {
        val app = getApplication<Application>()
        val book = books[index].book
        // The whole text is split before any audio is made, so chunks.size can serve as the
        // progress denominator.
        val chunks = TxtBookTextProvider(app, book).extractText().toList()
        // Every book uses the same two cache files, and the finally block deletes them.
        val wav = File(app.cacheDir, "chunk.wav")
        val m4a = File(app.cacheDir, "audiobook.m4a")
        val started = SystemClock.elapsedRealtime()
        var audioSeconds = 0.0
        var encoder: AacEncoder? = null
        progress = 0f
        try {
            chunks.forEachIndexed { n, chunk ->
                books[index] = books[index].copy(status = BookStatus.PROCESSING, currentChunk = n + 1)
                utterance = CompletableDeferred()
                // Both checks must pass: the call must be accepted and the listener must report
                // done. The await suspends until one of the listener's callbacks arrives.
                if (engine.synthesizeToFile(chunk, Bundle(), wav, "$n") != TextToSpeech.SUCCESS || !utterance.await()) {
                    throw BookFailure(R.string.error_tts_failed)
                }
                failWith(R.string.error_mediacodec) {
                    val audio = readWav(wav)
                    // The encoder is made on the first chunk, with that WAV's rate and channel
                    // count, and later chunks go into the same encoder.
                    val current = encoder ?: AacEncoder(m4a, audio.sampleRate, audio.channels, settings.getEncoderBitrate())
                    encoder = current
                    current.write(audio.pcm)
                    audioSeconds += audio.seconds
                }
                // For example, after the second of four chunks, progress is 0.5.
                progress = (n + 1f) / chunks.size
                // This divides audio seconds by elapsed seconds, with at least 1 ms to avoid
                // dividing by zero. 30 s of audio made in 10000 ms gives 3.0.
                currentSpeed = (audioSeconds * 1000 / (SystemClock.elapsedRealtime() - started).coerceAtLeast(1)).toFloat()
            }
            failWith(R.string.error_mediacodec) { encoder?.finish() }
            failWith(R.string.error_saf_write) {
                val resolver = app.contentResolver
                val parent = DocumentsContract.buildDocumentUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder))
                // The display name keeps the book's extension, so long.txt becomes long.txt.m4a. A
                // null result fails through !! and is reported as a write error.
                val document = DocumentsContract.createDocument(resolver, parent, "audio/mp4", "${book.name}.m4a")!!
                resolver.openOutputStream(document)!!.use { output -> m4a.inputStream().use { it.copyTo(output) } }
            }
        } finally {
            // This runs on success, failure and cancellation, so the next book finds no leftover
            // files.
            encoder?.release()
            wav.delete()
            m4a.delete()
        }
    }
}
