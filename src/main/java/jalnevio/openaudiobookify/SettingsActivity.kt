/*
 * Shows and stores the text-to-speech and encoder settings. The activity owns one TextToSpeech
 * instance and a set of Compose state fields. The engine's init callback fills in the engine list,
 * the voice list and the current ids, then sets isTtsReady. SettingsScreen loads rate, pitch and
 * bitrate from SettingsHelper into remembered state, writes every change straight back, and maps
 * platform engines and voices to TtsEngine and TtsVoice. SettingsScreenContent draws the controls
 * and opens SearchableSelectionDialog to choose an engine or voice. Choosing an engine shuts the
 * TextToSpeech down and starts a new one; choosing a voice only saves it, and the saved rate,
 * pitch and voice are applied when a sample is played.
 */
package jalnevio.openaudiobookify

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * Log tag, used only when TextToSpeech init fails.
 */
private const val TAG = "OAB_SETTINGS_ACTIVITY"

/**
 * Shows the settings below a top bar. The engine, voice and sample controls wait until the
 * TextToSpeech has finished its init.
 */
class SettingsActivity : ComponentActivity() {
    /**
     * Created first in onCreate, before startTts and setContent read it; any earlier access would
     * throw because the property is lateinit.
     */
    private lateinit var settingsHelper: SettingsHelper
    /**
     * Replaced on every engine change, so onDestroy and onPlaySample always act on the newest
     * instance.
     */
    private lateinit var tts: TextToSpeech
    /**
     * Held as Compose state so that setting it from the init callback recomposes the screen. It
     * stays false while an engine starts or after an init fails.
     */
    private var isTtsReady by mutableStateOf(false)
    /**
     * Empty until the init callback runs; while it is empty after a successful init, the screen
     * shows the no-engines card.
     */
    private var engines by mutableStateOf(emptyList<TextToSpeech.EngineInfo>())
    private var voices by mutableStateOf(emptyList<Voice>())
    /**
     * Empty until init; the init callback sets it to the saved id or to the engine's default.
     */
    private var currentEngineId by mutableStateOf("")
    private var currentVoiceId by mutableStateOf("")

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settingsHelper = SettingsHelper(this)
        // Starts the engine before the UI is built. A null saved id makes TextToSpeech use the
        // system default engine.
        startTts(settingsHelper.getEngineId())
        setContent {
            OpenAudioBookifyTheme {
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { Text(stringResource(R.string.settings)) },
                            navigationIcon = {
                                IconButton(onClick = { finish() }) {
                                    Icon(
                                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                        contentDescription = stringResource(R.string.back)
                                    )
                                }
                            }
                        )
                    }
                ) { paddingValues ->
                    SettingsScreen(
                        settingsHelper = settingsHelper,
                        isTtsReady = isTtsReady,
                        engines = engines,
                        voices = voices,
                        currentEngineId = currentEngineId,
                        currentVoiceId = currentVoiceId,
                        onEngineSelected = ::onEngineSelected,
                        onVoiceSelected = ::onVoiceSelected,
                        onPlaySample = ::onPlaySample,
                        modifier = Modifier.padding(paddingValues)
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // Releases the engine's service binding; tts is always set by this point because onCreate
        // assigns it.
        tts.shutdown()
        super.onDestroy()
    }

    /** Starts a TextToSpeech with the given engine, or the default one when it is null. */
    private fun startTts(engineId: String?) {
        // Reset first, so that on a restart the screen goes back to the progress indicator until
        // the new engine reports in.
        isTtsReady = false
        // The callback reads the tts field rather than a local, so it sees whichever instance the
        // field holds when it runs.
        tts = TextToSpeech(this, { status ->
            if (status == TextToSpeech.SUCCESS) {
                engines = tts.engines
                // voices can be null, so orEmpty turns that into an empty list; sorting by name
                // keeps the dialog order stable.
                voices = tts.voices.orEmpty().sortedBy { it.name }
                // A saved engine id wins over the engine's default. If neither exists the id is an
                // empty string, which matches no engine, so the field shows it as is.
                currentEngineId = settingsHelper.getEngineId() ?: tts.defaultEngine.orEmpty()
                // Same rule for the voice: saved id first, then the active voice's name, then an
                // empty string, which leaves the field on its hint text.
                currentVoiceId = settingsHelper.getVoiceId() ?: tts.voice?.name.orEmpty()
                // Set last, so the UI switches over only after the lists and ids are all filled
                // in.
                isTtsReady = true
            } else {
                // On failure the ready flag stays false, so the screen keeps showing the progress
                // indicator.
                Log.e(TAG, "TextToSpeech init failed with status $status")
            }
        }, engineId)
    }

    private fun onEngineSelected(engineId: String) {
        // Saved before the restart because the new init callback reads the engine id back from
        // settingsHelper to set currentEngineId.
        settingsHelper.setEngineId(engineId)
        // The old instance is shut down before startTts overwrites the field, which would
        // otherwise lose its only reference.
        tts.shutdown()
        startTts(engineId)
    }

    private fun onVoiceSelected(voiceId: String) {
        // Only saved and shown. The engine's voice changes when a sample is played, not here.
        settingsHelper.setVoiceId(voiceId)
        currentVoiceId = voiceId
    }

    private fun onPlaySample() {
        tts.setSpeechRate(settingsHelper.getSpeechRate())
        tts.setPitch(settingsHelper.getPitch())
        // Looks the saved id up among the loaded voices. If it is not found, for example after
        // switching to an engine without that voice, the engine keeps its current voice.
        voices.find { it.name == settingsHelper.getVoiceId() }?.let { tts.voice = it }
        // QUEUE_FLUSH drops any sample still playing, so repeated taps restart the sentence
        // instead of queuing it.
        tts.speak("This is how your audiobooks will sound.", TextToSpeech.QUEUE_FLUSH, null, "sample")
    }
}

/**
 * Connects the activity's state to the stateless content. It loads rate, pitch and bitrate from
 * SettingsHelper once with remember, and each change callback updates that local state and then
 * persists the value. It also maps platform EngineInfo and Voice objects to TtsEngine and
 * TtsVoice.
 */
@Composable
fun SettingsScreen(
    settingsHelper: SettingsHelper,
    isTtsReady: Boolean,
    engines: List<TextToSpeech.EngineInfo>,
    voices: List<Voice>,
    currentEngineId: String,
    currentVoiceId: String,
    onEngineSelected: (String) -> Unit,
    onVoiceSelected: (String) -> Unit,
    onPlaySample: () -> Unit,
    modifier: Modifier = Modifier
) {
    // remember reads the helper only when the composable first enters the composition. Later
    // values come from this state, which the callbacks keep in step with the helper.
    val speechRate = remember { mutableFloatStateOf(settingsHelper.getSpeechRate()) }
    val pitch = remember { mutableFloatStateOf(settingsHelper.getPitch()) }
    val encoderBitrate = remember { mutableIntStateOf(settingsHelper.getEncoderBitrate()) }

    val engineItems = engines.map { TtsEngine(it.name, it.label) }
    // The display text appends the locale's display name in brackets after the voice name, so
    // voices with the same language can still be told apart.
    val voiceItems = voices.map { TtsVoice(it.name, "${it.name} (${it.locale.displayName})") }

    SettingsScreenContent(
        speechRate = speechRate.floatValue,
        onRateChange = { 
            speechRate.floatValue = it
            settingsHelper.setSpeechRate(it)
        },
        pitch = pitch.floatValue,
        onPitchChange = { 
            pitch.floatValue = it
            settingsHelper.setPitch(it)
        },
        encoderBitrate = encoderBitrate.intValue,
        onBitrateChange = { 
            encoderBitrate.intValue = it
            settingsHelper.setEncoderBitrate(it)
        },
        isTtsReady = isTtsReady,
        engines = engineItems,
        voices = voiceItems,
        currentEngineId = currentEngineId,
        onEngineSelected = onEngineSelected,
        currentVoiceId = currentVoiceId,
        onVoiceSelected = onVoiceSelected,
        onPlaySample = onPlaySample,
        modifier = modifier
    )
}

/**
 * Draws the settings from the values it is given and reports changes through the callbacks. Its
 * own state is limited to the two dialog-visibility flags.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreenContent(
    speechRate: Float,
    onRateChange: (Float) -> Unit,
    pitch: Float,
    onPitchChange: (Float) -> Unit,
    encoderBitrate: Int,
    onBitrateChange: (Int) -> Unit,
    isTtsReady: Boolean,
    engines: List<TtsEngine>,
    voices: List<TtsVoice>,
    currentEngineId: String,
    onEngineSelected: (String) -> Unit,
    currentVoiceId: String,
    onVoiceSelected: (String) -> Unit,
    onPlaySample: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The dialogs are drawn at the end of this function, outside the scrolling column, whenever
    // these flags are true.
    var showEngineSelection by remember { mutableStateOf(false) }
    var showVoiceSelection by remember { mutableStateOf(false) }
    val view = LocalView.current

    val ttsReadyAnnounce = stringResource(R.string.tts_ready_announce)

    // Keyed on isTtsReady, so the announcement runs each time the flag turns true, including after
    // an engine restart takes it from false back to true.
    LaunchedEffect(isTtsReady) {
        if (isTtsReady) {
            view.announceForAccessibility(ttsReadyAnnounce)
        }
    }

    Column(
        modifier = modifier
            .padding(16.dp)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        // Three states: still starting, engines found, or an init that finished with no engines.
        if (!isTtsReady) {
            CircularProgressIndicator(
                modifier = Modifier.padding(bottom = 16.dp)
            )
            Text(
                text = stringResource(R.string.initializing_tts),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
            )
            Spacer(Modifier.height(16.dp))
        } else if (engines.isNotEmpty()) {
            val currentEngine = engines.find { it.id == currentEngineId }
            // Falls back to the raw id when the id is not in the list, for example when the saved
            // engine is no longer installed.
            val currentEngineLabel = currentEngine?.label ?: currentEngineId
            val engineLabelPrefix = stringResource(R.string.tts_engine)
            val selectEngineLabel = stringResource(R.string.select_engine)

            // clearAndSetSemantics replaces the children's semantics with a single button node.
            // Accessibility services then hear the label and current engine and can open the
            // dialog, instead of reaching the disabled text field.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clearAndSetSemantics {
                        contentDescription = "$engineLabelPrefix: $currentEngineLabel"
                        role = Role.Button
                        // Returns true to mark the action as handled, even when the list is empty
                        // and nothing opens.
                        onClick(label = selectEngineLabel) {
                            if (engines.isNotEmpty()) {
                                showEngineSelection = true
                            }
                            true
                        }
                    }
            ) {
                // Disabled and read-only, so it shows the value but takes no focus or typing; taps
                // go to the overlay box.
                OutlinedTextField(
                    value = currentEngineLabel,
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(engineLabelPrefix) },
                    readOnly = true,
                    enabled = false,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = showEngineSelection) }
                )
                // Overlay that receives taps, since the text field itself is disabled
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clickable {
                            if (engines.isNotEmpty()) {
                                showEngineSelection = true
                            }
                        }
                )
            }
            Spacer(Modifier.height(16.dp))

            val currentVoice = voices.find { it.id == currentVoiceId }
            // With no matching voice, the field reads "no voices available" if the list is empty
            // and a selection hint otherwise.
            val currentVoiceName = currentVoice?.displayName ?: if (voices.isEmpty()) stringResource(R.string.no_voices_available) else stringResource(R.string.select_voice_hint)
            val voiceLabelPrefix = stringResource(R.string.tts_voice)
            val selectVoiceLabel = stringResource(R.string.select_voice)

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clearAndSetSemantics {
                        contentDescription = "$voiceLabelPrefix: $currentVoiceName"
                        role = Role.Button
                        onClick(label = selectVoiceLabel) {
                            // This check means an empty voice list never opens an empty dialog.
                            if (voices.isNotEmpty()) {
                                showVoiceSelection = true
                            }
                            true
                        }
                    }
            ) {
                OutlinedTextField(
                    value = currentVoiceName,
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(voiceLabelPrefix) },
                    readOnly = true,
                    enabled = false,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = showVoiceSelection) }
                )
                // Tap overlay for the disabled voice field; it works the same way as the one above
                // the engine field.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clickable {
                            if (voices.isNotEmpty()) {
                                showVoiceSelection = true
                            }
                        }
                )
            }
            Spacer(Modifier.height(24.dp))

            // Formats with the default locale, so 1.5 becomes "1.50x" and the decimal separator
            // may differ between locales.
            val speechRateDescription = "%.2fx".format(speechRate)
            val resetSpeechRateLabel = stringResource(R.string.reset_speech_rate)
            val speechRateLabel = stringResource(R.string.speech_rate)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { },
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Hidden from accessibility because the slider below announces the same value
                // through its stateDescription.
                Text(
                    text = stringResource(R.string.speech_rate_label, speechRateDescription),
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.clearAndSetSemantics { }
                )
                // Sends 1.0 through the same callback as the slider, so the reset is also
                // persisted.
                TextButton(
                    onClick = { onRateChange(1.0f) },
                    modifier = Modifier.semantics {
                        contentDescription = resetSpeechRateLabel
                    }
                ) {
                    Text("Reset")
                }
            }
            // Continuous range from 0.5 to 4.0. Each drag update calls onRateChange, which writes
            // to SettingsHelper.
            Slider(
                value = speechRate,
                onValueChange = onRateChange,
                valueRange = 0.5f..4.0f,
                modifier = Modifier.semantics {
                    contentDescription = speechRateLabel
                    stateDescription = speechRateDescription
                }
            )
            Spacer(Modifier.height(16.dp))

            // Same locale-dependent formatting as the rate, without the suffix; 1.0 becomes
            // "1.00".
            val pitchDescription = "%.2f".format(pitch)
            val resetPitchLabel = stringResource(R.string.reset_pitch)
            val pitchLabel = stringResource(R.string.pitch)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { },
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = stringResource(R.string.pitch_label, pitchDescription),
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.clearAndSetSemantics { }
                )
                TextButton(
                    onClick = { onPitchChange(1.0f) },
                    modifier = Modifier.semantics {
                        contentDescription = resetPitchLabel
                    }
                ) {
                    Text("Reset")
                }
            }
            // Pitch range is 0.25 to 2.0, and 1.0 is the reset value.
            Slider(
                value = pitch,
                onValueChange = onPitchChange,
                valueRange = 0.25f..2.0f,
                modifier = Modifier.semantics {
                    contentDescription = pitchLabel
                    stateDescription = pitchDescription
                }
            )
            Spacer(Modifier.height(16.dp))

            Button(
                onClick = onPlaySample,
                modifier = Modifier.fillMaxWidth(),
                enabled = isTtsReady
            ) {
                Text(stringResource(R.string.play_sample))
            }
            Spacer(Modifier.height(24.dp))
        } else {
            // Reached only after a successful init that listed no engines.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
            ) {
                Text(
                    text = """No TTS engines found.
                       |Open Accessibility Settings to install one or check that you have not accidentally uninstalled one.
                        |Once that's done, come back here and they should be detected.""".trimMargin(),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    modifier = Modifier.padding(16.dp)
                )
            }
            Spacer(Modifier.height(24.dp))
        }

        // The bitrate controls are outside the branches, so they show even while the engine is
        // starting or when no engines exist.
        Spacer(Modifier.height(24.dp))

        // The slider moves over positions in this list, not over raw bitrates; each position has a
        // label at the same index below.
        val bitrates = listOf(48000, 64000, 128000, 192000, 256000)
        val bitrateLabels = listOf(
            stringResource(R.string.bitrate_lowest),
            stringResource(R.string.bitrate_low),
            stringResource(R.string.bitrate_typical),
            stringResource(R.string.bitrate_high),
            stringResource(R.string.bitrate_highest)
        )
        // indexOf returns -1 for a stored value not in the list. Coercing it to 0 means a value
        // such as 96000 shows the first label, while the kbps figure below still reads 96 because
        // it comes from the stored value.
        val currentBitrateIndex = bitrates.indexOf(encoderBitrate).coerceAtLeast(0)
        val currentBitrateLabel = bitrateLabels[currentBitrateIndex]
        val bitrateKbps = encoderBitrate / 1000
        val bitrateDesc = stringResource(R.string.encoder_bitrate_label, currentBitrateLabel, bitrateKbps)

        Text(
            text = bitrateDesc,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.clearAndSetSemantics { }
        )
        // steps = 3 adds three stops between the ends, giving five snap positions 0 to 4. toInt()
        // then maps a position such as 2.0 to index 2, which is 128000.
        Slider(
            value = currentBitrateIndex.toFloat(),
            onValueChange = { onBitrateChange(bitrates[it.toInt()]) },
            valueRange = 0f..(bitrates.size - 1).toFloat(),
            steps = bitrates.size - 2,
            modifier = Modifier.semantics {
                contentDescription = "Encoder Bitrate"
                // getOrNull guards the lookups, though the coerced index is already in range for
                // both lists.
                val label = bitrateLabels.getOrNull(currentBitrateIndex) ?: "Unknown"
                val kbps = bitrates.getOrNull(currentBitrateIndex)?.let { "(${it / 1000} kbps)" } ?: ""
                stateDescription = "$label $kbps"
            }
        )
    }

    // The engine dialog lists TtsEngine ids and labels. Selecting an engine calls
    // onEngineSelected, which restarts the TextToSpeech, and then closes the dialog.
    if (showEngineSelection) {
        val engineOptions = engines.map { SelectionOption(it.id, it.label) }
        SearchableSelectionDialog(
            title = stringResource(R.string.select_engine),
            searchLabel = stringResource(R.string.search_engines),
            currentId = currentEngineId,
            options = engineOptions,
            onDismiss = { showEngineSelection = false },
            onSelect = {
                onEngineSelected(it)
                showEngineSelection = false
            }
        )
    }

    // The voice dialog uses the combined display names. Selecting a voice only saves the id
    // through onVoiceSelected and then closes the dialog.
    if (showVoiceSelection) {
        val voiceOptions = voices.map { SelectionOption(it.id, it.displayName) }
        SearchableSelectionDialog(
            title = stringResource(R.string.select_voice),
            searchLabel = stringResource(R.string.search_voices),
            currentId = currentVoiceId,
            options = voiceOptions,
            onDismiss = { showVoiceSelection = false },
            onSelect = {
                onVoiceSelected(it)
                showVoiceSelection = false
            }
        )
    }
}
