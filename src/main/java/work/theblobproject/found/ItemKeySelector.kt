/*
 * Turns a per-find key function into a lookup by list index.
 */
package work.theblobproject.found

internal class ItemKeySelector(
    private val key: (FoundItem) -> Any,
    private val items: List<FoundItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
