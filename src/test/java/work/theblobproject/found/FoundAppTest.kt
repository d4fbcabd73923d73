/*
 * Runs the jobs through MainActivity as a user would, answering the camera and the pickers.
 */
package work.theblobproject.found

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap.CompressFormat.PNG
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FoundAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Clicks the index-th node showing this text. The index picks between repeated labels such as
     * a card's Delete and the dialog's Delete.
     */
    private fun tap(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()

    /**
     * Finds the field by its label or its current text and replaces its contents.
     */
    private fun type(field: String, text: String) = rule.onAllNodesWithText(field)[0].performTextReplacement(text)

    private fun count(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    /**
     * Answers the pending activity request. For the camera, it copies an icon into the file named
     * by the output URI's last segment. It then returns OK, with the given file as the data URI,
     * and waits for the status text to appear.
     */
    private fun answer(file: File? = null, status: String = "") = shadowOf(rule.activity).run {
        val request = peekNextStartedActivityForResult().intent
        request.getParcelableExtra<Uri>("output")?.let { File("src/main/res/mipmap/ic_launcher.png").copyTo(File(rule.activity.filesDir, it.lastPathSegment!!)) }
        receiveResult(request, RESULT_OK, file?.let { Intent().setData(Uri.fromFile(it)) })
        rule.waitUntil(9000) { count(status, true) > 0 }
    }

    // One test: FileProvider keeps the first files folder it sees.
    @Test fun opensAndAddsEditsSearchesFiltersViewsBacksUpDeletesAndRestoresFinds() {
        assert(count("Found") == 1)
        File("target/start.png").outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(PNG, 100, it) }
        val zip = File("target/backup.zip")
        // The title is blank, so Save is disabled and nothing is stored.
        tap("Save")
        type("Title", "Shell")
        type("Collection", "Beach")
        tap("Take photo")
        answer()
        tap("Save")
        type("Title", "Leaf")
        tap("Save")
        rule.waitForIdle()
        // Recreating the activity checks that the finds survive through the finds file.
        rule.activityRule.scenario.recreate()
        // The newest find, Leaf, is first, so the first Edit loads it; its title field is then
        // found by the text "Leaf".
        tap("Edit")
        type("Leaf", "Stone")
        tap("Save")
        type("Search", "sHE")
        assert(count("Shell") == 1 && count("Stone") == 0)
        type("sHE", "")
        tap("Beach")
        assert(count("Shell") == 1 && count("Stone") == 0)
        tap("All")
        rule.onNodeWithContentDescription("Photo of Shell").performClick()
        val photo = rule.onNodeWithContentDescription("Photo")
        photo.performTouchInput { pinch(center - Offset(9f, 0f), centerLeft, center + Offset(9f, 0f), centerRight) }
        // A pinch outward zooms the image, which pushes its left edge well past the screen's left
        // side.
        assert(photo.fetchSemanticsNode().layoutInfo.coordinates.localToRoot(Offset.Zero).x < -100)
        tap("Close")
        tap("Back up")
        answer(zip, "Backup saved: 2 finds, with photos.")
        // Index 1 is Shell's card, since Stone is newer. The dialog's own Delete is then index 2.
        // Afterwards only the finds file remains, so Shell's photo went with it.
        tap("Delete", 1)
        tap("Cancel")
        tap("Delete", 1)
        tap("Delete", 2)
        assert(rule.activity.filesDir.list()!!.single() == "finds.json")
        tap("Restore")
        // Shell comes back with its photo, and Stone, still on the device, is skipped.
        answer(zip, "Restored 1 finds. Skipped 1 already on this phone.")
        rule.onNodeWithContentDescription("Photo of Shell").assertExists()
        tap("Restore")
        // A file that is not a ZIP has no finds entry, so the restore fails and both finds stay.
        answer(File("pom.xml"), "Restore failed")
        assert(count("Edit") == 2)
    }
}
