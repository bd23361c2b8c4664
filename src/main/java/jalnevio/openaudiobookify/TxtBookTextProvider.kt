/*
 * Lazily splits a plain-text book, read from its content URI one character at a time, into trimmed
 * sentence-sized chunks. Because the text is built in a sequence block, the stream opens only once
 * iteration starts.
 */
package jalnevio.openaudiobookify

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader

class TxtBookTextProvider(private val context: Context, private val book: Book) : BookTextProvider {
    override fun extractText(): Sequence<String> = sequence {
        // A null stream from openInputStream yields nothing.
        context.contentResolver.openInputStream(book.uri).use { inputStream ->
            inputStream?.let { ins ->
                BufferedReader(
                    InputStreamReader(ins), DEFAULT_BUFFER_SIZE
                ).use { reader ->
                    val sb: StringBuilder = StringBuilder()
                    val delimiters = listOf('.', '?', '!')
                    var prev = -1
                    var c = reader.read()
                    // Split into sentences at punctuation followed by whitespace, or at blank lines
                    while (c != -1) {
                        val char = c.toChar()
                        sb.append(char)
                        // For "Hi. There", the space after '.' yields "Hi."; for "a\n\nb", the
                        // second newline yields "a".
                        if (
                            (prev.toChar() in delimiters && (char in listOf(' ', '\t', '\n'))) ||
                            (prev.toChar() == '\n' && char == '\n')
                        ) {
                            val line = sb.toString().trim()
                            // Chunks that trim to nothing, such as the lone newline left by three
                            // newlines in a row, are skipped.
                            if (line.isNotEmpty()) {
                                yield(line)
                            }
                            sb.clear()
                        }
                        prev = c
                        c = reader.read()
                    }
                    // Yields any text after the last boundary, such as a final line with no
                    // closing punctuation.
                    val line = sb.toString().trim()
                    if (line.isNotEmpty()) {
                        yield(line)
                    }
                }
            }
        }
    }
}
