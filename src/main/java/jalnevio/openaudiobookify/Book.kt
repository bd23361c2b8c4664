/*
 * Describes a picked book and its place in the processing queue, and declares the interface that
 * yields a book's text as chunks to speak in turn.
 */
package jalnevio.openaudiobookify

import android.net.Uri

/**
 * A plain-text book picked by the user, named by its display name.
 */
data class Book(
    val uri: Uri,
    val name: String
)

/**
 * A book goes from QUEUED to PROCESSING to FINISHED, and returns to QUEUED when it fails or is
 * cancelled.
 */
enum class BookStatus {
    QUEUED,
    PROCESSING,
    FINISHED
}

/**
 * A book in the queue. currentChunk is the number of the chunk being spoken while PROCESSING.
 */
data class BookState(
    val book: Book,
    val status: BookStatus = BookStatus.QUEUED,
    val currentChunk: Int = 0
) {
    val name: String get() = book.name
}

/**
 * Gives a book's text as the chunks that are spoken one at a time.
 */
interface BookTextProvider {
    fun extractText(): Sequence<String>
}
