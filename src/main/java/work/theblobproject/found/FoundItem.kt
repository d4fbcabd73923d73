/*
 * Holds one item's text, photo string and creation time; collection defaults to empty.
 */
package work.theblobproject.found

data class FoundItem(
    val id: String,
    val title: String,
    val notes: String,
    val photo: String,
    val created: Long,
    val collection: String = "",
)
