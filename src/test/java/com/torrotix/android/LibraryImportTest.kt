/*
 * Exercises import, send-to-app, transfer, backup and restore through the real activity. Pickers
 * are answered through Robolectric's shadow, and files are written under a temporary folder. Each
 * test starts from seed, which stores a returning paid user and imports O1000.nc plus the Jigs
 * tree, so conflict names and folder counts are predictable. Folder import reads through
 * TreeProvider, which serves the temporary folder as a document tree. Results are checked on
 * screen and by reading ProgramRepository.
 */
package com.torrotix.android

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torrotix.android.data.Controller
import com.torrotix.android.data.ImportConflictResolution
import com.torrotix.android.data.ImportedCncFolder
import com.torrotix.android.data.ImportedCncProgram
import com.torrotix.android.data.MachineType
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.membership.MembershipEntitlement
import com.torrotix.android.membership.MembershipPlan
import com.torrotix.android.membership.SecureMembershipStore
import com.torrotix.android.membership.StoredMembership
import java.io.File
import java.time.Instant
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryImportTest {
    /**
     * createEmptyComposeRule launches nothing, so each test starts the activity itself, with or
     * without an intent.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Fresh for each test; picked files and the backup are written here.
     */
    @get:Rule val temp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()

    // A returning paid user (membership state written by the test) in My Programs, which holds
    // O1000.nc and the folder Jigs (J1.nc, Sub/J2.nc).
    @Before
    fun seed() {
        AppPreferences(context).apply {
            acceptSafetyDisclaimer(); setFirstUseGuideCompleted(true); dismissTrialIntroduction()
            setLanguage(AppLanguage.ENGLISH); setLastLibraryFolderId("library-my-programs")
        }
        paid()
        fun program(name: String) = ImportedCncProgram(name, "G0 X1 Y2", Controller.FANUC, MachineType.MILLING)
        ProgramRepository(context).apply {
            importPrograms(listOf(program("O1000.nc")), "library-my-programs", ImportConflictResolution.CREATE_COPY)
            importFolder(ImportedCncFolder("Jigs", listOf(program("J1.nc")), listOf(ImportedCncFolder("Sub", listOf(program("J2.nc"))))),
                "library-my-programs", ImportConflictResolution.CREATE_COPY)
        }
    }

    // Imports read files off the main thread, so a dialog may come a moment later.
    private fun paid() = SecureMembershipStore(context).save(StoredMembership(
        "u", "t", "r", MembershipEntitlement(MembershipPlan.LIFETIME, serverTime = Instant.now()),
        SystemClock.elapsedRealtime(), Instant.now(), -1,
    ))
    /**
     * Searches the unmerged tree so text inside merged rows and buttons is matched, and fails if
     * the text has not appeared within 5 s.
     */
    private fun click(text: String) {
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text, useUnmergedTree = true).performClick()
    }
    /**
     * Menu items may be off screen, so each is scrolled to before the click.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText(item, useUnmergedTree = true).performScrollTo().performClick()
    }
    /**
     * Creates parent folders as needed, so names like Parts/Deep/B.mpf build a tree under the temp
     * root; returns a file Uri.
     */
    private fun file(name: String, content: String) = Uri.fromFile(File(temp.root, name).apply { parentFile?.mkdirs(); writeText(content) })
    /**
     * Matches on each program's folder field, so programs nested deeper, such as B.mpf under Deep,
     * are not in the Parts set.
     */
    private fun fileNames(folder: String? = "My Programs") = ProgramRepository(context).programs.value.filter { it.folder == folder }.map { it.fileName }.toSet()

    // Answers the picker the flow has just started.
    private fun ActivityScenario<MainActivity>.pick(result: Intent) {
        compose.waitForIdle()
        onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, result) } }
    }

    @Test
    fun importFilesWithConflictCopyThenFolder() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            menu("Import"); click("Files")
            // Of the two picked files, O1000.nc clashes with the seeded program and PART.NC does
            // not.
            val picked = ClipData.newRawUri("", file("O1000.nc", "G0 X5")).apply { addItem(ClipData.Item(file("PART.NC", "G0 X6"))) }
            scenario.pick(Intent().apply { clipData = picked })
            // Milling answers the machine-type question for the picked files. Keep Both then names
            // the new copy O1000 (2).nc, so three names follow.
            click("Milling")
            click("Keep Both")
            compose.onNodeWithText("2 program(s) imported.").assertExists()
            click("OK")
            assertEquals(setOf("O1000.nc", "O1000 (2).nc", "PART.NC"), fileNames())
            compose.onNodeWithContentDescription("Actions for PART.NC").assertExists()

            // A folder tree: A.nc needs a machine type, B.mpf is detected, readme.pdf is skipped.
            file("Parts/A.nc", "G0 X1"); file("Parts/Deep/B.mpf", "G17 G0 Y1"); file("Parts/readme.pdf", "x")
            // Registers the provider under authority test.tree and roots it at the temp folder, so
            // the tree id Parts maps to temp/Parts.
            Robolectric.setupContentProvider(TreeProvider::class.java, "test.tree").root = temp.root
            menu("Import"); click("Folder")
            scenario.pick(Intent().setData(DocumentsContract.buildTreeDocumentUri("test.tree", "Parts")))
            // Turning is applied to A.nc, while B.mpf keeps MILLING, as the assertions below
            // check.
            click("Turning")
            // A.nc and B.mpf are the 2 programs, Parts and Deep the 2 folders, and readme.pdf the
            // 1 skipped file.
            compose.onNodeWithText("2 program(s) imported.\n2 folder(s) created.\n1 unsupported file(s) skipped.").assertExists()
            assertEquals(setOf("A.nc"), fileNames("Parts"))
            assertEquals(MachineType.MILLING, ProgramRepository(context).programs.value.single { it.fileName == "B.mpf" }.machineType)
        }
    }

    @Test
    fun fileSentByAnotherAppIsImported_freeUserGetsThePaywall() {
        // ACTION_SEND with the file in EXTRA_STREAM; the same intent is reused for both launches.
        val send = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, file("SENT.nc", "G0 X1"))
        // Clearing the membership makes this launch a free user.
        SecureMembershipStore(context).clear()
        ActivityScenario.launch<MainActivity>(send).use {
            compose.onNodeWithText("Import and transfer is available with a Pro membership.").assertExists()
            compose.onNodeWithContentDescription("More").performClick()
            click("Import")
            // For the free user the import menu offers no Files entry, and the sent file stays out
            // of the library.
            compose.onNodeWithText("Files").assertDoesNotExist()
        }
        assertEquals(setOf("O1000.nc"), fileNames())
        paid()
        ActivityScenario.launch<MainActivity>(send).use {
            // Now paid, the same send asks for a machine type, and Turning is stored on SENT.nc.
            click("Turning")
            click("OK")
            assertEquals(MachineType.TURNING, ProgramRepository(context).programs.value.single { it.fileName == "SENT.nc" }.machineType)
            // Turning the device keeps the launch intent; its file is not offered again.
            it.recreate()
            compose.onNodeWithText("Choose Machine Type").assertDoesNotExist()
        }
    }

    @Test
    fun shareFolderAsZipThenBackUpChangeAndRestore() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            menu("Transfer"); click("Jigs"); click("Share")
            compose.waitForIdle()
            var stream: Uri? = null
            scenario.onActivity {
                @Suppress("DEPRECATION")
                stream = shadowOf(it).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM)
            }
            // Reads entry names in archive order until nextEntry returns null.
            val entries = ZipInputStream(context.contentResolver.openInputStream(stream!!)).use { zip ->
                generateSequence { zip.nextEntry?.name }.toList()
            }
            // Each folder is a trailing-slash entry written before its contents, with every path
            // rooted at Jigs.
            assertEquals(listOf("Jigs/", "Jigs/J1.nc", "Jigs/Sub/", "Jigs/Sub/J2.nc"), entries)
            click("Done")

            val backup = Uri.fromFile(File(temp.root, "library.bin"))
            // The picker result names library.bin in the temp folder as the backup target.
            menu("Back Up Library"); scenario.pick(Intent().setData(backup)); click("OK")
            compose.onNodeWithContentDescription("Actions for O1000.nc").performClick(); click("Move to Trash")
            // After O1000.nc is trashed and the trash emptied, My Programs holds no programs, so
            // only the restore can bring O1000.nc back.
            compose.onNodeWithContentDescription("Back").performClick(); click("Trash"); menu("Empty Trash"); click("Delete")
            assertEquals(setOf<String>(), fileNames())
            menu("Restore Library"); scenario.pick(Intent().setData(backup))
            compose.onNodeWithText("Restored", substring = true).assertExists()
            assertEquals(setOf("O1000.nc"), fileNames())
        }
    }

    /** A document tree over files on disk: document ids are paths below root. */
    class TreeProvider : ContentProvider() {
        /**
         * Null until the test assigns it after setupContentProvider; file() resolves every
         * document id against it.
         */
        var root: File? = null
        private fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri))
        override fun onCreate() = true
        /**
         * A Uri ending in children lists the directory as one row per entry, each with id
         * parent/name. Any other Uri yields one row for the document itself. For Parts, the
         * children are Parts/A.nc, Parts/Deep and Parts/readme.pdf.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                val id = DocumentsContract.getDocumentId(uri)
                val files = if (uri.lastPathSegment == "children") file(uri).listFiles().orEmpty().map { "$id/${it.name}" } else listOf(id)
                files.forEach { child ->
                    val values = mapOf(
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID to child,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME to child.substringAfterLast('/'),
                        DocumentsContract.Document.COLUMN_MIME_TYPE to if (File(root, child).isDirectory) DocumentsContract.Document.MIME_TYPE_DIR else "text/plain",
                    )
                    // Fills columns in the order of the caller's projection, with null for any
                    // column not in values; projection must be non-null.
                    addRow(projection!!.map(values::get))
                }
            }
        /**
         * Opens every file read-only, whatever mode is asked for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
