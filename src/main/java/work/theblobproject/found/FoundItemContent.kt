/*
 * Renders the row of the finds list at an index. It wires each
 * card's edit, delete and photo actions to shared form and dialog state. Edit loads the find into
 * the form, while delete and photo taps only store the find or its photo path.
 */
package work.theblobproject.found

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each field is a shared MutableState reference, so writes made in the callbacks are seen by every
 * other holder of that state.
 */
internal class FoundItemContent(
    private val items: List<FoundItem>,
    private val capturedPhotoPath: MutableState<String?>,
    private val editingId: MutableState<String?>,
    private val collection: MutableState<String>,
    private val title: MutableState<String>,
    private val notes: MutableState<String>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val photo: MutableState<Bitmap?>,
    private val message: MutableState<String>,
    private val findToDelete: MutableState<FoundItem?>,
    private val photoToView: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        // Photo names are relative to filesDir, so "a.jpg" resolves to filesDir/a.jpg, and a blank
        // name on edit leaves photo null. clearCapture runs before the fields are set, so its
        // resets cannot overwrite the loaded values.
        FindCard(
            item = item,
            onEdit = {
                // Load the find into the form and scroll back up to it.
                clearCapture(capturedPhotoPath, editingId, collection, title, notes, photo)
                editingId.value = item.id
                title.value = item.title
                notes.value = item.notes
                collection.value = item.collection
                photo.value = item.photo.takeIf { it.isNotBlank() }?.let { File(context.filesDir, it).absolutePath }?.let { loadPhotoPreview(it) }
                message.value = "Editing this find."
                coroutineScope.launch { listState.animateScrollToItem(0) }
            },
            onDelete = { findToDelete.value = item },
            onPhotoClick = { photoToView.value = File(context.filesDir, item.photo).absolutePath },
        )
    }
}
