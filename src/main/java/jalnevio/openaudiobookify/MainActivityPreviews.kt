/*
 * Renders UI inside OpenAudioBookifyTheme with fixed sample values, for previews annotated with
 * DevicesPreview.
 */
package jalnevio.openaudiobookify

import androidx.compose.runtime.Composable

@DevicesPreview
@Composable
fun DefaultPreview() {
    OpenAudioBookifyTheme {
        // The empty onUserAction lambda means user actions do nothing in this preview.
        UI(
            isProcessing = false,
            working = R.string.label_normalizing,
            progress = 0.3f,
            currentSpeed = 1.8f,
            isAirplaneModeOn = true,
            doUseNetwork = true,
            onUserAction = {}
        )
    }
}

@DevicesPreview
@Composable
fun IsProcessingPreview() {
    OpenAudioBookifyTheme {
        // Only isProcessing differs from DefaultPreview, so the two previews contrast the idle and
        // processing states.
        UI(
            isProcessing = true,
            working = R.string.label_normalizing,
            progress = 0.3f,
            currentSpeed = 1.8f,
            isAirplaneModeOn = true,
            doUseNetwork = true,
            onUserAction = {}
        )
    }
}
