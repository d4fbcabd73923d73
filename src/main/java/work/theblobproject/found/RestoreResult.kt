/*
 * Carries a restore's merged finds with counts of added and skipped items.
 */
package work.theblobproject.found

internal data class RestoreResult(val finds: List<FoundItem>, val added: Int, val skipped: Int)
