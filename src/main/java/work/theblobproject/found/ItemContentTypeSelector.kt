/*
 * Turns a per-find content-type function into a lookup by list index, passing null results
 * through.
 */
package work.theblobproject.found

internal class ItemContentTypeSelector(
    private val contentType: (FoundItem) -> Any?,
    private val items: List<FoundItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
