/*
 * Stand-in for the phone's text-to-speech engine, used by the tests and the start command only:
 * a Robolectric shadow of TextToSpeech, registered in robolectric.properties. Its init ends with
 * SUCCESS, it lists one installed engine and three voices (one of them needs the network), and
 * synthesizeToFile writes a 16-bit PCM WAV of a tone, 50 ms a character of the text, then tells
 * the utterance listener that it started and is done.
 */
package jalnevio.openaudiobookify.stubs

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin

@Implements(TextToSpeech::class)
class StubTextToSpeech : ShadowTextToSpeech() {
    var speechRate = 1.0f
        private set
    var pitch = 1.0f
        private set

    @Implementation
    override fun __constructor__(
        context: Context,
        listener: TextToSpeech.OnInitListener?,
        engine: String?,
        packageName: String?,
        useFallback: Boolean
    ) {
        super.__constructor__(context, listener, engine, packageName, useFallback)
        // The init ends later on the main thread, as the engine's service binds.
        Handler(Looper.getMainLooper()).post { listener?.onInit(TextToSpeech.SUCCESS) }
    }

    @Implementation
    fun getEngines(): List<TextToSpeech.EngineInfo> = engines.map { (id, label) ->
        TextToSpeech.EngineInfo().apply {
            name = id
            this.label = label
        }
    }

    @Implementation
    fun getDefaultEngine(): String? = engines.firstOrNull()?.first

    @Implementation
    override fun getVoices(): Set<Voice> = VOICES

    // The engine's default voice is its first one.
    @Implementation
    override fun getVoice(): Voice = super.getVoice() ?: VOICES.first()

    @Implementation
    fun setSpeechRate(speechRate: Float): Int {
        this.speechRate = speechRate
        return TextToSpeech.SUCCESS
    }

    @Implementation
    fun setPitch(pitch: Float): Int {
        this.pitch = pitch
        return TextToSpeech.SUCCESS
    }

    @Implementation
    override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String): Int {
        val samples = text.length * SAMPLE_RATE / 20
        val wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + 2 * samples).put("WAVEfmt ".toByteArray())
        // PCM, mono, the sample rate, bytes a second, bytes a frame, bits a sample.
        wav.putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(2 * SAMPLE_RATE).putShort(2).putShort(16)
        wav.put("data".toByteArray()).putInt(2 * samples)
        for (i in 0 until samples) wav.putShort((8000 * sin(2 * PI * 440 * i / SAMPLE_RATE)).toInt().toShort())
        file.writeBytes(wav.array())
        synthesizedTexts += text.toString()
        val listener = utteranceProgressListener
        listener?.onStart(utteranceId)
        if (failingText?.let { text.contains(it) } == true) {
            listener?.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS)
        } else {
            listener?.onDone(utteranceId)
        }
        return TextToSpeech.SUCCESS
    }

    companion object {
        private const val SAMPLE_RATE = 16000
        private val DEFAULT_ENGINES = listOf("org.stubs.tts" to "Stand-in TTS engine")

        val VOICES = setOf(
            Voice("en-us-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()),
            Voice("en-gb-network", Locale.UK, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_HIGH, true, emptySet()),
            Voice("de-de-local", Locale.GERMANY, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet())
        )

        /** The installed engines as (package name, label); a test may empty it. */
        var engines = DEFAULT_ENGINES

        /** A chunk that contains this text fails with an error, when a test sets it. */
        var failingText: String? = null

        /** Every text given to synthesizeToFile, in order. */
        val synthesizedTexts = mutableListOf<String>()

        /** Brings back the defaults; Robolectric resets only its own shadows between tests. */
        fun resetStub() {
            engines = DEFAULT_ENGINES
            failingText = null
            synthesizedTexts.clear()
        }
    }
}
