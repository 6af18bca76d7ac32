/*
 * Checks how ProgramLibraryShareArchive picks a share mode and lays out zip entry paths for a
 * selection of programs and folders, then writes the zip and reads one entry back.
 */
package com.torrotix.android.data

import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Test

class ProgramLibraryShareArchiveTest {
    @Test
    fun entriesNestFoldersAndNumberClashingNames() {
        val folders = ProgramLibraryTree.defaultFolders() + listOf(
            CncFolder(id = "f1", name = "Jobs", parentFolderId = "library-my-programs"),
            CncFolder(id = "f2", name = "part.nc", parentFolderId = "f1"),
        )
        val programs = listOf(
            CncProgram(id = "p1", name = "part", content = "A", folderId = "f1"),
            CncProgram(id = "p2", name = "PART", content = "B", folderId = "f1"),
            CncProgram(id = "p3", name = "a/b", content = "C", folderId = "f2"),
            CncProgram(id = "p4", name = "jobs", content = "D", folderId = "library-my-programs", fileExtension = ""),
        )
        // A selected program makes it ZIP; a single folder alone makes it SINGLE_FOLDER.
        assertEquals(ProgramLibraryShareMode.ZIP, ProgramLibraryShareArchive.mode(setOf("p4"), setOf("f1")))
        assertEquals(ProgramLibraryShareMode.SINGLE_FOLDER, ProgramLibraryShareArchive.mode(emptySet(), setOf("f1")))
        // p1 lies inside the selected folder and f2 inside f1, so both come only through Jobs.
        val entries = ProgramLibraryShareArchive.entries(programs, folders, setOf("p1", "p4"), setOf("f1", "f2"))
        // p4 has an empty extension but becomes jobs.nc; PART clashes with part regardless of case
        // and gets " (2)"; the folder part.nc clashes with the file part.nc and also gets " (2)";
        // the slash in a/b becomes "_".
        assertEquals(
            listOf("jobs.nc", "Jobs/", "Jobs/part.nc", "Jobs/PART (2).nc", "Jobs/part.nc (2)/", "Jobs/part.nc (2)/a_b.nc"),
            entries.map { it.path },
        )
        val zip = File.createTempFile("share", ".zip")
        ProgramLibraryShareArchive.writeZip(zip, entries)
        // Reading back the nested entry checks that paths and content were written as listed.
        ZipFile(zip).use { file ->
            assertEquals("C", file.getInputStream(file.getEntry("Jobs/part.nc (2)/a_b.nc")).reader().readText())
            assertEquals(entries.size, file.size())
        }
        // The temp file is deleted after the zip is closed by use.
        zip.delete()
    }
}
