package jalnevio.openaudiobookify

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(AndroidJUnit4::class)
class TxtBookTextProviderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val book = Book(Uri.parse("content://books/book.txt"), "book.txt")

    private fun chunks() = TxtBookTextProvider(context, book).extractText().toList()

    @Test
    fun splitsAtSentenceEndsAndBlankLines() {
        shadowOf(context.contentResolver).registerInputStream(
            book.uri,
            "One. Two? Three!\tPi is 3.14\n\nFive\nsix.\n Trailing".byteInputStream()
        )
        assertEquals(listOf("One.", "Two?", "Three!", "Pi is 3.14", "Five\nsix.", "Trailing"), chunks())
    }

    @Test
    fun aStreamThatCannotBeOpenedGivesNoChunks() {
        // A provider that has no file for the uri: ContentResolver.openInputStream gives null.
        ShadowContentResolver.registerProviderInternal("books", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) = null
            override fun getType(uri: Uri) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
            override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
        }.apply { attachInfo(this@TxtBookTextProviderTest.context, ProviderInfo().apply { authority = "books" }) })
        assertEquals(emptyList<String>(), chunks())
    }
}
