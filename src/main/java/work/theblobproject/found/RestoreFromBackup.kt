/*
 * Restores finds from a backup on the IO dispatcher and publishes the result into Compose state,
 * reporting success or failure through backupStatus.
 */
package work.theblobproject.found

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreFromBackup(
    context: Context,
    uri: Uri,
    snapshot: List<FoundItem>,
    finds: MutableState<List<FoundItem>>,
    searchQuery: MutableState<String>,
    collectionFilter: MutableState<String?>,
    backupStatus: MutableState<String?>,
    backupBusy: MutableState<String?>
) {
    try {
        val result = withContext(Dispatchers.IO) {
            restoreBackup(context, uri, snapshot)
        }
        // State is written only after restoreBackup returns, so an exception leaves finds as they
        // were.
        finds.value = result.finds
        // Cleared so the restored list is shown unfiltered.
        searchQuery.value = ""
        collectionFilter.value = null
        backupStatus.value =
            "Restored ${result.added} finds. Skipped ${result.skipped} already on this phone."
    } catch (exception: Exception) {
        backupStatus.value =
            "Restore failed: ${exception.message ?: "Please try again."} Your existing finds have been kept."
    } finally {
        // Runs on success and failure alike, so the busy marker is always cleared.
        backupBusy.value = null
    }
}
