/*
 * Turns a per-book content-type function into one that takes a list index.
 */
package jalnevio.openaudiobookify

class ItemsContentTypeLambda(
    private val contentType: (BookState) -> Any?,
    private val items: List<BookState>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
