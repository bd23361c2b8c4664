/*
 * Drives MainActivity through its UI under Robolectric, with documents served by
 * StubDocumentsProvider from a temporary folder and speech from StubTextToSpeech. Helpers add
 * books, answer the pickers that the buttons open, and press buttons while reading back the latest
 * toast. The tests check queueing by display name, the conditions for starting, the airplane
 * warning, whole runs through a copying AAC encoder, and that a failed book is queued again while
 * the run goes on. The rules run in order: the factory is reset, the activity starts, and then the
 * folder is made.
 */
package jalnevio.openaudiobookify

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.Surface
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import jalnevio.openaudiobookify.stubs.StubDocumentsProvider
import jalnevio.openaudiobookify.stubs.StubTextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import java.nio.ByteBuffer

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val newApplication = NewApplicationForViewModels()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule(order = 2)
    val folder = TemporaryFolder()

    /**
     * This tree uri points at the out folder and serves the tests as the output folder.
     */
    private val outputTree = DocumentsContract.buildTreeDocumentUri(StubDocumentsProvider.AUTHORITY, "out")

    @Before
    fun setUp() {
        StubDocumentsProvider.install(folder.root)
        folder.newFolder("books")
        folder.newFolder("out")
    }

    /**
     * Clears what a test set on StubTextToSpeech, such as failingText, so it does not carry over
     * to the next test.
     */
    @After
    fun tearDown() = StubTextToSpeech.resetStub()

    /** Writes a book into the stand-in storage and gives its document uri. */
    private fun book(name: String, text: String): Uri {
        folder.root.resolve("books/$name").writeText(text)
        // The document id is the same relative path the text was written to.
        return DocumentsContract.buildDocumentUri(StubDocumentsProvider.AUTHORITY, "books/$name")
    }

    /** Presses the button and answers the picker it opens with the given result. */
    private fun pick(button: String, result: Intent): Intent {
        rule.onNodeWithText(button).performClick()
        val activity = shadowOf(rule.activity)
        // This takes the intent the button started, so callers can check how the picker was asked.
        val picker = activity.nextStartedActivityForResult
        // This returns the result as if the user had chosen it, and waitForIdle lets the queue
        // redraw.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, result)
        rule.waitForIdle()
        return picker.intent
    }

    /** Picks the books, as the system picker hands back several documents. */
    private fun addBooks(vararg uris: Uri): Intent {
        // The picker for several documents returns them in the intent's clip data, including the
        // first item.
        val clip = ClipData.newRawUri(null, uris[0])
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        return pick("Add books", Intent().apply { clipData = clip })
    }

    private fun press(button: String): String? {
        rule.onNodeWithText(button).performClick()
        rule.waitForIdle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun pickedBooksAreQueuedByName() {
        // The returned intent shows which picker opened and with which MIME filter.
        val picker = addBooks(book("first.txt", "One."), book("second.txt", "Two."))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals(listOf("text/plain"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        rule.onNodeWithText("first.txt").assertExists()
        rule.onNodeWithText("second.txt").assertExists()
        assertEquals(2, rule.onAllNodesWithText("Queued").fetchSemanticsNodes().size)
        // The queue lives in the view model, so a rotation keeps it.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("second.txt").assertExists()
    }

    @Test
    fun startNeedsBooksAndAnOutputFolder() {
        // The missing books are reported before the missing folder, so the folder's message needs
        // a book first.
        assertEquals("No books added.", press("Start processing"))
        addBooks(book("first.txt", "One."))
        assertEquals("No output folder set.", press("Start processing"))

        pick("Set output folder", Intent().setData(outputTree))
        assertEquals("Output folder set.", ShadowToast.getTextOfLatestToast())
        assertEquals(outputTree, SettingsHelper(rule.activity).getOutputFolderUri())
        // The folder's read and write grant must be persisted as well as stored in the settings.
        assertEquals(outputTree, rule.activity.contentResolver.persistedUriPermissions.single().uri)
    }

    @Test
    fun airplaneWarningShowsForANetworkVoice() {
        Settings.Global.putInt(rule.activity.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        // Recreating runs onResume again, which rereads the airplane setting.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Airplane mode is on", substring = true).assertDoesNotExist()

        // The next recreate reconnects TextToSpeech, and the warning then expects this stored
        // voice to report that it needs the network.
        SettingsHelper(rule.activity).setVoiceId("en-gb-network")
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Airplane mode is on", substring = true).assertExists()
    }

    /** Queues a book of four sentences and one of two paragraphs, and processes them. */
    private fun processTwoBooks(): String? {
        SettingsHelper(rule.activity).setOutputFolderUri(outputTree)
        addBooks(
            book("long.txt", "The first sentence is here. Is this the second? Yes!\tAnd a fourth."),
            book("short.txt", "Part one\n\nPart two")
        )
        assertEquals("Processing started.", press("Start processing"))
        // The Start button comes back once isProcessing is false again, that is, once the run is
        // over; the wait is limited to 10 s.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Start processing").fetchSemanticsNodes().isNotEmpty() }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun startTurnsEachBookIntoAnAudiobook() {
        var format: MediaFormat? = null
        // This AAC encoder copies its input to its output and records the format it was configured
        // with.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(8192, 8192, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                output.put(input)
            }

            override fun onConfigured(configured: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                format = configured
            }
        }))
        // The end of the test checks this value as the KEY_BIT_RATE the encoder received.
        SettingsHelper(rule.activity).setEncoderBitrate(64000)

        assertEquals("All books were turned into audiobooks.", processTwoBooks())
        assertEquals(
            listOf("The first sentence is here.", "Is this the second?", "Yes!", "And a fourth.", "Part one", "Part two"),
            StubTextToSpeech.synthesizedTexts
        )
        assertEquals(2, rule.onAllNodesWithText("Finished").fetchSemanticsNodes().size)
        // The book with four chunks should give the larger file.
        val long = folder.root.resolve("out/long.txt.m4a").length()
        val short = folder.root.resolve("out/short.txt.m4a").length()
        assertTrue("$long > $short > 0", long > short && short > 0)
        assertEquals(64000, format!!.getInteger(MediaFormat.KEY_BIT_RATE))
    }

    @Test
    fun aFailedBookGoesBackToTheQueueAndTheRunGoesOn() {
        // "second" appears in "Is this the second?", so long.txt fails at its second chunk while
        // short.txt still finishes.
        StubTextToSpeech.failingText = "second"
        assertEquals("Completed with errors.", processTwoBooks())
        rule.onNodeWithText("Queued").assertExists()
        rule.onNodeWithText("Finished").assertExists()
        // The failed book leaves no output file behind.
        assertFalse(folder.root.resolve("out/long.txt.m4a").exists())
        assertTrue(folder.root.resolve("out/short.txt.m4a").exists())
    }

    @Test
    fun settingsOpensSettingsActivity() {
        rule.onNodeWithText("Settings").performClick()
        val started = shadowOf(rule.activity).nextStartedActivity
        // Settings starts its screen directly, not for a result.
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
    }
}

/**
 * Robolectric makes a new Application for each test, but the view model factory keeps the first
 * one in a static field, as if the process lived on. This clears it before the activity starts.
 */
class NewApplicationForViewModels : ExternalResource() {
    override fun before() {
        // This sets the private static instance field to null. Rule order 0 makes it run before
        // the activity rule creates the view model.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply {
            isAccessible = true
            set(null, null)
        }
    }
}
