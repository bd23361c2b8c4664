/*
 * Renders one lazy-list row for the book at a given index in the list supplied at construction,
 * with the name on the left and a localized status label on the right.
 */
package jalnevio.openaudiobookify

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

class ItemsContent(
    private val items: List<BookState>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws instead of rendering a row.
        val book = items[index]
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = book.name,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                maxLines = 1,
            )
            when (book.status) {
                BookStatus.QUEUED -> {
                    Text(text = stringResource(R.string.status_queued))
                }

                BookStatus.PROCESSING -> {
                    // The current chunk is passed as the format argument of the processing label.
                    Text(text = stringResource(R.string.status_processing, book.currentChunk))
                }

                BookStatus.FINISHED -> {
                    Text(text = stringResource(R.string.status_finished))
                }
            }
        }
    }
}
