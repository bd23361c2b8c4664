/*
 * Keeps each setting under its own key in one preferences file and applies a default on read.
 * Setters use apply, so the new value can be read at once, from any instance, while the write to
 * disk happens later.
 */
package jalnevio.openaudiobookify

import android.content.Context
import android.net.Uri

/**
 * Reads and writes the app's settings in SharedPreferences. Each setter saves at once.
 */
class SettingsHelper(context: Context) {
    /**
     * Every instance opens the same private file, so the activity and the view model see the same
     * settings.
     */
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * 1.0 is the normal speech rate and pitch.
     */
    fun getSpeechRate(): Float = prefs.getFloat(KEY_SPEECH_RATE, 1.0f)

    fun setSpeechRate(rate: Float) = prefs.edit().putFloat(KEY_SPEECH_RATE, rate).apply()

    fun getPitch(): Float = prefs.getFloat(KEY_PITCH, 1.0f)

    fun setPitch(pitch: Float) = prefs.edit().putFloat(KEY_PITCH, pitch).apply()

    // 128000 is the slider's "typical" entry.
    fun getEncoderBitrate(): Int = prefs.getInt(KEY_ENCODER_BITRATE, 128000)

    fun setEncoderBitrate(bitrate: Int) = prefs.edit().putInt(KEY_ENCODER_BITRATE, bitrate).apply()

    // Null means the system's default engine or voice.
    fun getEngineId(): String? = prefs.getString(KEY_ENGINE_ID, null)

    /**
     * The setters take non-null ids, and nothing here sets an id back to null.
     */
    fun setEngineId(id: String) = prefs.edit().putString(KEY_ENGINE_ID, id).apply()

    fun getVoiceId(): String? = prefs.getString(KEY_VOICE_ID, null)

    fun setVoiceId(id: String) = prefs.edit().putString(KEY_VOICE_ID, id).apply()

    /**
     * The uri is stored as its string and parsed back, and an unset value gives null.
     */
    fun getOutputFolderUri(): Uri? = prefs.getString(KEY_OUTPUT_FOLDER, null)?.let(Uri::parse)

    fun setOutputFolderUri(uri: Uri) = prefs.edit().putString(KEY_OUTPUT_FOLDER, uri.toString()).apply()

    private companion object {
        const val KEY_SPEECH_RATE = "speech_rate"
        const val KEY_PITCH = "pitch"
        const val KEY_ENCODER_BITRATE = "encoder_bitrate"
        const val KEY_ENGINE_ID = "engine_id"
        const val KEY_VOICE_ID = "voice_id"
        const val KEY_OUTPUT_FOLDER = "output_folder"
    }
}
