/*
 * Renders Compose previews of the settings screen and the searchable selection dialog from fixed
 * data, each inside OpenAudioBookifyTheme. Both settings previews build the same Scaffold, with a
 * titled top bar and a back icon, and pass the scaffold's padding to SettingsScreenContent. All
 * callbacks are empty lambdas, so moving sliders, picking an engine or voice, or playing a sample
 * changes nothing shown.
 */
package jalnevio.openaudiobookify

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Preview with two engines and five voices, where both selections name ids in the lists.
 * The settings are fixed values and every callback is a no-op, so nothing is saved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@DevicesPreview
@Composable
fun SettingsDefaultPreview() {
    // The theme wraps everything so the Scaffold and the settings content read its color scheme;
    // with the default dynamicColor, Android 12 and above take colors from the system instead of
    // the fixed schemes.
    OpenAudioBookifyTheme {
        // The Scaffold measures the top bar and hands the space it takes to the content lambda as
        // paddingValues; without Modifier.padding(paddingValues) the settings content would be
        // drawn under the bar.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Settings") },
                    navigationIcon = {
                        IconButton(onClick = {}) {
                            // The back IconButton has an empty onClick, so the arrow only shows
                            // where navigation would sit.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back"
                            )
                        }
                    }
                )
            }
        ) { paddingValues ->
            SettingsScreenContent(
                speechRate = 1.0f,
                onRateChange = {},
                pitch = 1.0f,
                onPitchChange = {},
                encoderBitrate = 128000,
                onBitrateChange = {},
                isTtsReady = true,
                engines = listOf(
                    TtsEngine("com.google.android.tts", "Google Text-to-speech Engine"),
                    TtsEngine("org.example.speechengine", "Sample Speech Engine")
                ),
                voices = listOf(
                    TtsVoice("en-us-x-iod-local", "Ignorus Dominatus"),
                    TtsVoice("en-us-x-1", "Madame Wonkiness"),
                    TtsVoice("en-us-x-2", "President Otmar Policy"),
                    TtsVoice("en-us-x-3", "Wisp of Hatred"),
                    TtsVoice("en-i-x-i-local", "Monsieur Elemental War"),
                ),
                currentEngineId = "com.google.android.tts",
                onPlaySample = {},
                onEngineSelected = {},
                onVoiceSelected = {},
                currentVoiceId = "en-i-x-i-local",
                modifier = Modifier.padding(paddingValues)
            )
        }
    }
}

/**
 * Shows the dialog with three identical options, each with id "a" and label "b", so repeated ids
 * and labels appear as separate rows.
 */
@Composable
@DevicesPreview
fun SelectionDialogPreview() {
    OpenAudioBookifyTheme {
        // The first three arguments are positional, while onDismiss, onSelect and options are
        // named; both callbacks are no-ops, so neither selecting nor dismissing closes the dialog.
        SearchableSelectionDialog("Example title", "Search", "a", onDismiss = {}, onSelect = {}, options = listOf(
            SelectionOption("a", "b"),
            SelectionOption("a", "b"),
            SelectionOption("a", "b")
        ))
    }
}

/**
 * The engine list is empty while currentEngineId still names an engine, so the screen has nothing
 * to choose from.
 */
@OptIn(ExperimentalMaterial3Api::class)
@DevicesPreview
@Composable
fun SettingsNoEnginesPreview() {
    OpenAudioBookifyTheme {
        // Voices, currentVoiceId and every other argument match the default preview, so the empty
        // engine list is the only difference.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Settings") },
                    navigationIcon = {
                        IconButton(onClick = {}) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back"
                            )
                        }
                    }
                )
            }
        ) { paddingValues ->
            SettingsScreenContent(
                speechRate = 1.0f,
                onRateChange = {},
                pitch = 1.0f,
                onPitchChange = {},
                encoderBitrate = 128000,
                onBitrateChange = {},
                isTtsReady = true,
                engines = listOf(
                ),
                voices = listOf(
                    TtsVoice("en-us-x-iod-local", "Ignorus Dominatus"),
                    TtsVoice("en-us-x-1", "Madame Wonkiness"),
                    TtsVoice("en-us-x-2", "President Otmar Policy"),
                    TtsVoice("en-us-x-3", "Wisp of Hatred"),
                    TtsVoice("en-i-x-i-local", "Monsieur Elemental War"),
                ),
                currentEngineId = "com.google.android.tts",
                onPlaySample = {},
                onEngineSelected = {},
                onVoiceSelected = {},
                currentVoiceId = "en-i-x-i-local",
                modifier = Modifier.padding(paddingValues)
            )
        }
    }
}
