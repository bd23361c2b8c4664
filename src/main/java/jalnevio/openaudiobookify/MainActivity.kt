/*
 * Builds the main screen and connects its buttons to document pickers, the settings screen and the
 * view model. onCreate draws the UI controls above a lazy list of the queued books. Both read the
 * view model's Compose state, so changes made during a run redraw them. Each button sends a
 * UserAction to onUserAction, which launches a picker or calls start or cancel; the picker results
 * go to addBooks or to the stored output folder. onResume rereads airplane mode and reconnects the
 * TextToSpeech, so both follow changes made while the app was away.
 */
package jalnevio.openaudiobookify

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** What the user can ask for on the main screen. */
enum class UserAction {
    ADD_BOOKS,
    SET_OUTPUT_FOLDER,
    SETTINGS,
    START_PROCESSING,
    CANCEL_PROCESSING
}

/**
 * The main screen: the book queue and its processing. The queue and the run live in the view
 * model, so they outlast a rotation.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    /**
     * This is Compose state, so setting it in onResume redraws the airplane warning.
     */
    private var isAirplaneModeOn by mutableStateOf(false)

    /**
     * The picked uris arrive as a list. Backing out gives an empty list, and addBooks then adds
     * nothing.
     */
    private val pickBooks = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        viewModel.addBooks(it)
    }

    /**
     * A null uri means the picker closed without a choice, so nothing is stored.
     */
    private val pickOutputFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // The permission is kept, so the folder can still be written after a restart.
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // It is stored through SettingsHelper, where the view model's start looks for it.
            SettingsHelper(this).setOutputFolderUri(uri)
            Toast.makeText(this, R.string.output_set, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            OpenAudioBookifyTheme {
                Surface {
                    Column(Modifier.fillMaxSize()) {
                        // UI holds no state of its own: every value comes from the view model or
                        // the activity on each recomposition.
                        UI(
                            isProcessing = viewModel.isProcessing,
                            working = viewModel.working,
                            progress = viewModel.progress,
                            currentSpeed = viewModel.currentSpeed,
                            isAirplaneModeOn = isAirplaneModeOn,
                            doUseNetwork = viewModel.doUseNetwork,
                            onUserAction = ::onUserAction
                        )
                        val books = viewModel.books
                        val content = ItemsContent(books)
                        // Rows are keyed by the uri string, the same identity addBooks uses to
                        // keep out duplicates, so the keys stay unique.
                        val key = ItemsKeyLambda({ it.book.uri.toString() }, books)
                        LazyColumn(Modifier.padding(horizontal = 16.dp)) {
                            // The content type follows the status, so compositions are reused
                            // among rows that share a status.
                            items(
                                count = books.size,
                                key = { key(it)!! },
                                contentType = ItemsContentTypeLambda({ it.status }, books)
                            ) { index -> content(this, index) }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A missing setting reads as 0, which means off; any nonzero value counts as on.
        isAirplaneModeOn = Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
        // Coming back from the settings, the stored engine and voice may have changed.
        viewModel.connectTts()
    }

    private fun onUserAction(action: UserAction) {
        when (action) {
            // Only plain-text documents can be picked.
            UserAction.ADD_BOOKS -> pickBooks.launch(arrayOf("text/plain"))
            // Passing null gives the folder picker no starting folder.
            UserAction.SET_OUTPUT_FOLDER -> pickOutputFolder.launch(null)
            UserAction.SETTINGS -> startActivity(Intent(this, SettingsActivity::class.java))
            UserAction.START_PROCESSING -> viewModel.start()
            // Cancel stops the speech and the run, and the current book goes back to QUEUED.
            UserAction.CANCEL_PROCESSING -> viewModel.cancel()
        }
    }
}

/**
 * The controls above the queue. While processing, it shows what is being done, the progress of
 * the current book and how much faster than real time the audio is made.
 */
@Composable
fun UI(
    isProcessing: Boolean,
    @StringRes working: Int,
    progress: Float,
    currentSpeed: Float,
    isAirplaneModeOn: Boolean,
    doUseNetwork: Boolean,
    onUserAction: (UserAction) -> Unit
) {
    Column(Modifier.padding(16.dp)) {
        // The warning needs both conditions: airplane mode is on and the stored voice needs the
        // network.
        if (isAirplaneModeOn && doUseNetwork) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
            ) {
                Text(
                    text = stringResource(R.string.warning),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    modifier = Modifier.padding(16.dp)
                )
            }
        }
        Button(onClick = { onUserAction(UserAction.ADD_BOOKS) }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.add_books))
        }
        Button(onClick = { onUserAction(UserAction.SET_OUTPUT_FOLDER) }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.set_output_folder))
        }
        Button(onClick = { onUserAction(UserAction.SETTINGS) }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.settings))
        }
        // Start and Cancel take turns, so no second run can be started from here while one is
        // going.
        if (isProcessing) {
            Text(stringResource(working), Modifier.padding(top = 8.dp))
            // progress runs from 0 to 1 for each book and is set by the view model after each
            // chunk.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
            )
            // The speed shows with one decimal, so 30 s of audio made in 10 s shows as 3.0x. The
            // decimal separator follows the default locale.
            Text("%.1fx".format(currentSpeed))
            Button(onClick = { onUserAction(UserAction.CANCEL_PROCESSING) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.cancel_processing))
            }
        } else {
            Button(onClick = { onUserAction(UserAction.START_PROCESSING) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.start_processing))
            }
        }
    }
}
