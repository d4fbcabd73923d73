/*
 * The finds screen, and the finds kept as JSON beside their photos and backed up as a ZIP.
 */
package work.theblobproject.found

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.*
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.*
import androidx.core.content.FileProvider

import java.io.File
import java.util.UUID
import java.util.zip.*

import kotlinx.coroutines.launch

import org.json.JSONArray

@Composable
private fun <T> state(initial: T) = remember { mutableStateOf(initial) }

@Composable
fun FoundApp() {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Only this file name is used; photos sit in the same folder, and each find keeps just the
    // photo's file name, which is resolved against filesDir wherever it is read.
    val findsFile = File(context.filesDir, FINDS_FILE)
    // The list is read once per composition lifetime. A missing file starts as an empty array, but
    // a file that is present and not valid JSON throws here.
    val finds = remember { mutableStateOf(findsFromJson(findsFile.takeIf { it.exists() }?.readText() ?: "[]")) }
    // The five remembered states are created in the same call order on every recomposition, so the
    // destructured positions keep their own state.
    val (title, notes, collection, message, searchQuery) = List(5) { state("") }
    val (editingId, capturedPhotoPath, photoToView, collectionFilter, backupStatus) = List(5) { state<String?>(null) }
    val backupBusy = state<String?>(null)
    val photo = state<Bitmap?>(null)
    val findToDelete = state<FoundItem?>(null)
    // Keyed on the list, so every replacement of finds.value rewrites the whole file. This
    // includes the first composition, which writes back what was just read.
    LaunchedEffect(finds.value) { findsFile.writeText(findsToJson(finds.value)) }

    val camera = rememberLauncherForActivityResult(TakePicture()) { taken ->
        val path = capturedPhotoPath.value ?: return@rememberLauncherForActivityResult
        if (taken) photo.value = loadPhotoPreview(path) else File(path).delete().also { capturedPhotoPath.value = null }
    }
    val backupPicker = rememberLauncherForActivityResult(CreateDocument("application/zip")) { uri ->
        if (uri != null) coroutineScope.launch {
            backupBusy.value = "Backing up…"
            runBackupExport(finds.value, context, uri, backupStatus, backupBusy)
        }
    }
    val restorePicker = rememberLauncherForActivityResult(OpenDocument()) { uri ->
        if (uri != null) coroutineScope.launch {
            backupBusy.value = "Restoring…"
            restoreFromBackup(context, uri, finds.value, finds, searchQuery, collectionFilter, backupStatus, backupBusy)
        }
    }
    // When editingId matches a find, that find is replaced in place and keeps its id and created
    // time; otherwise a new find with a random id is put at the top. A newly taken photo's file
    // name wins over the old photo.
    val save = {
        val old = finds.value.find { it.id == editingId.value }
        val item = FoundItem(
            old?.id ?: "${UUID.randomUUID()}", title.value, notes.value, capturedPhotoPath.value?.let { File(it).name } ?: old?.photo ?: "",
            old?.created ?: System.currentTimeMillis(), collection.value,
        )
        finds.value = if (old == null) listOf(item) + finds.value else finds.value.map { if (it == old) item else it }
        clearCapture(capturedPhotoPath, editingId, collection, title, notes, photo)
        message.value = "Find saved."
    }
    // An empty query matches every find, because contains("") is true. Matching ignores case, so
    // "sHE" finds "Shell". The collection filter must match exactly.
    val shown = finds.value.filter { item ->
        collectionFilter.value.let { it == null || it == item.collection } &&
            listOf(item.title, item.notes, item.collection).any { it.contains(searchQuery.value, ignoreCase = true) }
    }
    val content = FoundItemContent(
        shown, capturedPhotoPath, editingId, collection, title, notes, context, coroutineScope, listState, photo, message, findToDelete, photoToView,
    )

    LazyColumn(Modifier.safeDrawingPadding(), listState, PaddingValues(16.dp)) {
        item {
            Text(stringResource(R.string.app_name), fontSize = 28.sp)
            for ((label, field) in listOf("Title" to title, "Notes" to notes, "Collection" to collection)) {
                OutlinedTextField(field.value, { field.value = it }, label = { Text(label) })
            }
            photo.value?.let { Image(it.asImageBitmap(), "Preview") }
            Row {
                Button({
                    val file = File(context.filesDir, "${UUID.randomUUID()}.jpg")
                    capturedPhotoPath.value = file.path
                    camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
                }) { Text("Take photo") }
                Button(save, enabled = title.value.isNotBlank()) { Text("Save") }
                if (editingId.value != null) Button({ clearCapture(capturedPhotoPath, editingId, collection, title, notes, photo); message.value = "" }) { Text("Cancel") }
            }
            Text(message.value)
            OutlinedTextField(searchQuery.value, { searchQuery.value = it }, label = { Text("Search") })
            Row {
                // Chips come from all finds, not just the shown ones, so narrowing the search
                // never removes a chip. Null comes first and shows as "All"; blank and repeated
                // collections are dropped.
                for (name in listOf(null) + finds.value.map { it.collection }.filter { it.isNotBlank() }.distinct()) {
                    FilterChip(collectionFilter.value == name, { collectionFilter.value = name }, { Text(name ?: "All") })
                }
            }
            Row {
                val idle = backupBusy.value == null
                Button({ backupPicker.launch("finds.zip") }, enabled = idle) { Text("Back up") }
                Button({ restorePicker.launch(arrayOf("application/zip")) }, enabled = idle) { Text("Restore") }
            }
            // While a backup or restore runs, its busy label hides the last result.
            Text(backupBusy.value ?: backupStatus.value ?: "")
        }
        // Rows are keyed by find id, so a row keeps its identity when finds are added at the top
        // or filtered out.
        items(shown.size, ItemKeySelector({ it.id }, shown), ItemContentTypeSelector(NoContentType, shown)) { index -> content(this, index) }
    }
    findToDelete.value?.let { item ->
        val close = { findToDelete.value = null }
        val delete = {
            finds.value -= item
            if (item.photo.isNotBlank()) File(context.filesDir, item.photo).delete()
            close()
        }
        AlertDialog(close, { Button(delete) { Text("Delete") } }, dismissButton = { Button(close) { Text("Cancel") } }, title = { Text("Delete ${item.title}?") })
    }
    photoToView.value?.let { path ->
        val zoom = state(1f)
        val offset = state(Offset.Zero)
        val close = { photoToView.value = null }
        Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
            Column {
                Button(close) { Text("Close") }
                Image(
                    remember { loadPhotoPreview(path)!!.asImageBitmap() }, "Photo",
                    Modifier.fillMaxSize().pointerInput(Unit, PhotoViewerGestureHandler(zoom, offset))
                        .graphicsLayer(zoom.value, zoom.value, translationX = offset.value.x, translationY = offset.value.y),
                )
            }
        }
    }
}

@Composable
fun FindCard(item: FoundItem, onEdit: () -> Unit, onDelete: () -> Unit, onPhotoClick: () -> Unit) {
    val filesDir = LocalContext.current.filesDir
    Card {
        // Keyed on the photo name, so the file is decoded again only when the photo changes; a
        // find with no photo shows no image.
        remember(item.photo) { item.photo.takeIf { it.isNotBlank() }?.let { loadPhotoPreview(File(filesDir, it).path) } }?.let {
            Image(it.asImageBitmap(), "Photo of ${item.title}", Modifier.clickable(onClick = onPhotoClick))
        }
        for (text in listOf(item.title, item.collection, item.notes)) Text(text, Modifier.padding(8.dp))
        Row {
            Button(onEdit) { Text("Edit") }
            Button(onDelete) { Text("Delete") }
        }
    }
}

fun clearCapture(
    capturedPhotoPath: MutableState<String?>, editingId: MutableState<String?>, collection: MutableState<String>,
    title: MutableState<String>, notes: MutableState<String>, photo: MutableState<Bitmap?>,
) {
    capturedPhotoPath.value = null
    editingId.value = null
    collection.value = ""
    title.value = ""
    notes.value = ""
    photo.value = null
}

/**
 * BitmapFactory returns null when the file is missing or cannot be decoded.
 */
fun loadPhotoPreview(path: String): Bitmap? = BitmapFactory.decodeFile(path)

private const val FINDS_FILE = "finds.json"

/**
 * Each find becomes a positional array [id, title, notes, photo, created, collection].
 * findsFromJson reads the same indices, so both must change together.
 */
private fun findsToJson(finds: List<FoundItem>) =
    JSONArray(finds.map { with(it) { JSONArray(listOf(id, title, notes, photo, created, collection)) } }).toString()

private fun findsFromJson(json: String) = JSONArray(json).let { array ->
    List(array.length()) {
        with(array.getJSONArray(it)) { FoundItem(getString(0), getString(1), getString(2), getString(3), getLong(4), getString(5)) }
    }
}

/**
 * The finds file is written as the first entry, ahead of the photos. restoreBackup depends on this
 * order. Only photo files that exist are added, each under its bare file name.
 */
fun exportBackup(context: Context, uri: Uri, snapshot: List<FoundItem>) = ZipOutputStream(context.contentResolver.openOutputStream(uri)!!).use { zip ->
    zip.putNextEntry(ZipEntry(FINDS_FILE))
    zip.write(findsToJson(snapshot).toByteArray())
    for (photo in snapshot.map { File(context.filesDir, it.photo) }.filter { it.isFile }) {
        zip.putNextEntry(ZipEntry(photo.name))
        photo.inputStream().use { it.copyTo(zip) }
    }
}

/**
 * Finds whose id is already on the device are skipped and left as they are. The others are
 * appended. For example, a device holding Stone and a backup of Shell and Stone gives 1 added and
 * 1 skipped.
 */
internal fun restoreBackup(context: Context, uri: Uri, snapshot: List<FoundItem>): RestoreResult {
    var backup: Pair<List<FoundItem>, List<FoundItem>>? = null
    ZipInputStream(context.contentResolver.openInputStream(uri)!!).use { zip ->
        generateSequence { zip.nextEntry }.forEach { entry ->
            if (entry.name == FINDS_FILE) backup = findsFromJson(zip.readBytes().decodeToString()).partition { new -> snapshot.none { it.id == new.id } }
            // A photo entry is extracted only after the finds entry is read, and only if it
            // belongs to an added find, so the photos of skipped finds are not overwritten.
            if (backup?.first.orEmpty().any { it.photo == entry.name }) File(context.filesDir, entry.name).outputStream().use { zip.copyTo(it) }
        }
    }
    // An archive without the finds entry, or any file that is not a ZIP, ends here with an error.
    val (added, skipped) = backup ?: error("Not a backup of finds.")
    return RestoreResult(snapshot + added, added.size, skipped.size)
}
