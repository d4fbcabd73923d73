/*
 * Writes a backup of the given finds to the chosen URI on the IO dispatcher, then reports the
 * outcome in backupStatus and clears backupBusy.
 */
package work.theblobproject.found

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runBackupExport(
    snapshot: List<FoundItem>,
    context: Context,
    uri: Uri,
    backupStatus: MutableState<String?>,
    backupBusy: MutableState<String?>,
) {
    try {
        withContext(Dispatchers.IO) { exportBackup(context, uri, snapshot) }
        // The count comes from the snapshot passed in, so 12 items reads "Backup saved: 12 finds,
        // with photos."
        backupStatus.value = "Backup saved: ${snapshot.size} finds, with photos."
    } catch (exception: Exception) {
        backupStatus.value = "Backup failed: ${exception.message ?: "Please try again."} Remove any incomplete ZIP before retrying."
    } finally {
        // The busy flag is cleared on success, failure and cancellation alike.
        backupBusy.value = null
    }
}
