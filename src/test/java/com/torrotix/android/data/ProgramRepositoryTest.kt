/*
 * Drives ProgramRepository through folders, trash, sample protection, imports and backups on the
 * Robolectric application context. Operations report success as a Boolean or a nullable result,
 * and the assertions pin down when each one refuses. ImportConflictResolution settles name
 * clashes: CREATE_COPY adds a numbered name, and REPLACE takes the same-named item's place.
 * Repositories built later from the same context must see the stored state.
 */
package com.torrotix.android.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgramRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val my = ProgramLibraryFolderIds.MY_PROGRAMS
    private val trash = ProgramLibraryFolderIds.TRASH

    @Test
    fun libraryOperationsAreSavedAndReloaded() {
        val repo = ProgramRepository(context)
        val part = repo.save(CncProgram(name = "Part", content = "G00 X0", folderId = my))
        val jigs = repo.createFolder("Jigs", my)!!
        // Padding the name does not get around the duplicate check: " Jigs " under the same parent
        // is refused with null.
        assertNull(repo.createFolder(" Jigs ", my))
        assertTrue(repo.renameFolder(jigs.id, "Fixtures"))
        assertTrue(repo.moveProgram(part.id, jigs.id))
        // Moving a program into the folder it already sits in is reported as false.
        assertFalse(repo.moveProgram(part.id, jigs.id))

        val copy = repo.copyProgram(part.id, jigs.id)!!
        // The copy lands beside the original "Part", so it takes the next free number.
        assertEquals("Part (2)", copy.name)
        assertNull(repo.copyProgram(part.id, jigs.id, conflictResolution = ImportConflictResolution.REPLACE))
        val other = repo.save(CncProgram(name = "Part", content = "G01 X1", folderId = my))
        assertTrue(repo.moveProgram(other.id, jigs.id, ImportConflictResolution.REPLACE))
        // The earlier "Part" with G00 X0 has been replaced by the moved one with G01 X1, and the
        // numbered copy is untouched.
        assertEquals(listOf("Part (2)" to "G00 X0", "Part" to "G01 X1"), repo.programsIn(jigs.id).map { it.name to it.content })

        assertTrue(repo.moveProgramToTrash(copy.id))
        assertFalse(repo.moveProgramToTrash(copy.id))
        assertTrue(repo.moveFolderToTrash(jigs.id))
        // A folder in the trash can no longer be renamed.
        assertFalse(repo.renameFolder(jigs.id, "Again"))
        // The program's folder is in the trash now, so it goes back to My Programs.
        assertEquals(my, repo.restoreProgramFromTrash(copy.id))
        assertEquals(my, repo.restoreFolderFromTrash(jigs.id))
        assertTrue(repo.moveFolderToTrash(jigs.id))
        assertTrue(repo.emptyTrash())
        // emptyTrash is true only when it removed something, so a second call on an empty trash is
        // false.
        assertFalse(repo.emptyTrash())
        assertNull(repo.folderPath(jigs.id).lastOrNull())
        // Replacing its own same-named parent would take the moved folder with it.
        val outer = repo.createFolder("Jobs", my)!!
        val inner = repo.createFolder("Jobs", outer.id)!!
        assertFalse(repo.moveFolder(inner.id, my, ImportConflictResolution.REPLACE))
        assertEquals(outer.id, repo.folderEntries.value.single { it.id == inner.id }.parentFolderId)

        val reloaded = ProgramRepository(context)
        assertEquals(repo.folderEntries.value, reloaded.folderEntries.value)
        assertEquals(repo.programs.value, reloaded.programs.value)
        // "Part" went with Jigs when the trash was emptied, which leaves only the restored copy in
        // My Programs.
        assertEquals(listOf("Part (2)"), reloaded.programsIn(my).map { it.name })
        assertTrue(reloaded.programs.value.none { it.folderId == trash })
    }

    @Test
    fun editingASampleSavesACopyInMyPrograms() {
        val repo = ProgramRepository(context)
        val sample = repo.programsInHierarchy(ProgramLibraryFolderIds.SAMPLES).first()
        // Saving a sample unchanged returns it as it is.
        assertEquals(sample, repo.save(sample))
        val saved = repo.save(sample.copy(content = "M30"))
        assertEquals(my, saved.folderId)
        // An edited sample is saved as a new program in My Programs, named after the sample with "
        // Copy" added. The sample itself stays as it was and cannot be trashed.
        assertEquals("${sample.name} Copy", saved.name)
        assertEquals(sample, repo.programs.value.first { it.id == sample.id })
        assertFalse(repo.moveProgramToTrash(sample.id))
    }

    @Test
    fun importedFilesTakeNumberedNamesOrReplace() {
        val repo = ProgramRepository(context)
        val files = listOf("PART.NC" to "G00 X0".toByteArray(), "b.mpf" to "G17 G0 Y10".toByteArray())
        val programs = CncProgramImport.finalize(CncProgramImport.prepare(files), MachineType.TURNING)!!
        val first = repo.importPrograms(programs, my, ImportConflictResolution.CREATE_COPY)
        assertEquals(listOf("PART.NC"), repo.importConflicts(programs.take(1), my))
        val again = repo.importPrograms(programs.take(1), my, ImportConflictResolution.CREATE_COPY)
        // The number goes before the extension: PART.NC clashes, so the copy is PART (2).NC.
        assertEquals("PART (2).NC", again.single().fileName)
        val replaced = repo.importPrograms(programs.takeLast(1), my, ImportConflictResolution.REPLACE).single()
        val imported = repo.programsIn(my).map { it.fileName to it.machineType }
        // b.mpf comes out as MILLING although TURNING was passed to finalize, so that argument
        // does not set every file's machine type.
        assertEquals(listOf("PART.NC" to MachineType.TURNING, "PART (2).NC" to MachineType.TURNING, "b.mpf" to MachineType.MILLING), imported)
        // REPLACE keeps the id of the program it replaces.
        assertEquals(first.last().id, replaced.id)
        // Nothing can be imported into the trash.
        assertTrue(repo.importPrograms(programs, trash, ImportConflictResolution.CREATE_COPY).isEmpty())
    }

    @Test
    fun backupRestoresDeletedItemsAndSkipsExistingOnes() {
        val repo = ProgramRepository(context)
        val folder = repo.createFolder("Jobs", my)!!
        val kept = repo.save(CncProgram(name = "Kept", content = "G00 X0", folderId = folder.id))
        val lost = repo.save(CncProgram(name = "Lost", content = "G01 X5", folderId = my, controller = Controller.SIEMENS))
        val backup = ByteArrayOutputStream().also(repo::writeBackup).toByteArray()

        assertTrue(repo.moveProgramToTrash(lost.id) && repo.emptyTrash())
        val summary = repo.restoreBackup(ByteArrayInputStream(backup))
        // Lost was deleted and comes back, while Kept still exists and is skipped rather than
        // duplicated.
        assertEquals(ProgramLibraryRestoreSummary(restoredPrograms = 1, skippedPrograms = 1), summary)
        val restored = repo.programsIn(my).single { it.name == "Lost" }
        assertEquals(lost.copy(updatedAt = restored.updatedAt), restored)
        assertEquals(listOf(kept.id), repo.programsIn(folder.id).map { it.id })

        val damaged = backup.copyOf(backup.size / 2)
        // A backup cut off halfway makes restoreBackup throw.
        assertTrue(runCatching { repo.restoreBackup(ByteArrayInputStream(damaged)) }.isFailure)
    }
}
