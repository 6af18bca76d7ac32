/*
 * Checks that EditorDraftStorage keeps one draft per program id and loads null for an id with no
 * draft or after a delete. It also checks that EditorDraftArchive's byte format round-trips and
 * rejects damaged bytes.
 */
package com.torrotix.android.editor

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorDraftStorageTest {
    @Test
    fun draftsRoundTripPerProgramAndRejectDamage() {
        val storage = EditorDraftStorage(ApplicationProvider.getApplicationContext())
        // The id holds a slash and the text holds non-ASCII characters, so both must survive
        // storage.
        val draft = EditorDraft("prog/1", "G00 X0\n刀具 T1", 3, 7, 2, 42L)
        storage.save(draft)
        assertEquals(draft, storage.load("prog/1"))
        assertNull(storage.load("prog/2"))
        storage.delete("prog/1")
        assertNull(storage.load("prog/1"))

        val bytes = EditorDraftArchive.encode(draft)
        assertEquals(draft, EditorDraftArchive.decode(bytes))
        val incomplete = assertThrows(IllegalArgumentException::class.java) { EditorDraftArchive.decode(bytes.copyOf(bytes.size - 1)) }
        assertEquals("Editor draft is incomplete or damaged.", incomplete.message)
        // encode accepts a selection end past the 12-character text, and only decode rejects it.
        val badSelection = EditorDraftArchive.encode(draft.copy(selectionEnd = 99))
        assertEquals("Invalid editor selection.", assertThrows(IllegalArgumentException::class.java) { EditorDraftArchive.decode(badSelection) }.message)
    }
}
