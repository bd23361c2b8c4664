package jalnevio.openaudiobookify

import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import jalnevio.openaudiobookify.stubs.StubTextToSpeech
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class SettingsActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<SettingsActivity>()

    @After
    fun tearDown() = StubTextToSpeech.resetStub()

    private val settings get() = SettingsHelper(rule.activity)

    private fun setSlider(description: String, value: Float) =
        rule.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    private fun assertState(description: String, state: String) =
        rule.onNodeWithContentDescription(description).assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, state))

    @Test
    fun voiceDialogSearchesAndStoresTheChoice() {
        rule.onNodeWithContentDescription("TTS engine: Stand-in TTS engine").assertExists()
        rule.onNodeWithContentDescription("Voice: en-us-local", substring = true).performClick()
        val search = rule.onNodeWithText("Search voices")
        search.performTextInput("GB")
        rule.onNodeWithText("de-de-local", substring = true).assertDoesNotExist()
        search.performTextInput("x")
        rule.onNodeWithText("No options found").assertExists()
        search.performTextClearance()
        search.performTextInput("gb")
        rule.onNodeWithText("en-gb-network", substring = true).performClick()
        rule.onNodeWithText("Search voices").assertDoesNotExist()
        assertEquals("en-gb-network", settings.getVoiceId())
        rule.onNodeWithContentDescription("Voice: en-gb-network", substring = true).assertExists()

        rule.onNodeWithContentDescription("TTS engine", substring = true).performClick()
        rule.onNodeWithText("Stand-in TTS engine").performClick()
        assertEquals("org.stubs.tts", settings.getEngineId())
    }

    @Test
    fun settingsSurviveReopeningAndShapeTheSample() {
        setSlider("Speech rate", 2.0f)
        rule.onNodeWithContentDescription("Reset speech rate").performClick()
        assertEquals(1.0f, settings.getSpeechRate())
        setSlider("Speech rate", 1.5f)
        setSlider("Pitch", 0.5f)
        setSlider("Encoder Bitrate", 4f)
        assertEquals(256000, settings.getEncoderBitrate())

        rule.activityRule.scenario.recreate()
        assertState("Speech rate", "1.50x")
        assertState("Pitch", "0.50")
        assertState("Encoder Bitrate", "Highest (256 kbps)")
        rule.onNodeWithText("Play sample").performScrollTo().performClick()
        val tts = Shadow.extract<StubTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("This is how your audiobooks will sound.", tts.lastSpokenText)
        assertEquals(1.5f, tts.speechRate)
        assertEquals(0.5f, tts.pitch)
    }

    @Test
    fun noEnginesCardShowsWithoutAnEngine() {
        StubTextToSpeech.engines = emptyList()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("No TTS engines found.", substring = true).assertExists()
    }
}
