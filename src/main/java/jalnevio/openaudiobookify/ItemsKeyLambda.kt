/*
 * Turns a per-book key function into one that takes a list index.
 */
package jalnevio.openaudiobookify

class ItemsKeyLambda(
    private val key: (BookState) -> Any?,
    private val items: List<BookState>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
