/*
 * Supplies one shared, stateless function object that ignores its argument.
 */
package work.theblobproject.found

// Default content type for list items: every item maps to null.
internal object NoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
