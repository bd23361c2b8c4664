package jalnevio.openaudiobookify

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PreviewsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun eachPreviewRendersItsTexts() {
        var preview by mutableIntStateOf(0)
        // The activity's own content is replaced by the previews.
        rule.runOnUiThread {
            rule.activity.setContent {
                when (preview) {
                    0 -> DefaultPreview()
                    1 -> IsProcessingPreview()
                    2 -> SettingsDefaultPreview()
                    3 -> SelectionDialogPreview()
                    else -> SettingsNoEnginesPreview()
                }
            }
        }
        rule.onNodeWithText("Start processing").assertExists()
        rule.onNodeWithText("Airplane mode is on", substring = true).assertExists()
        preview = 1
        rule.onNodeWithText("Normalizing…").assertExists()
        rule.onNodeWithText("1.8x").assertExists()
        preview = 2
        rule.onNodeWithText("Play sample").assertExists()
        preview = 3
        rule.onNodeWithText("Example title").assertExists()
        preview = 4
        rule.onNodeWithText("No TTS engines found.", substring = true).assertExists()
    }
}
