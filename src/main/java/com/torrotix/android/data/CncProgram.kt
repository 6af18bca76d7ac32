/*
 * Describes a stored CNC program: its text, controller, machine type, folder placement, timestamps
 * and references. createdAt defaults to updatedAt, and the extension defaults from the controller.
 */
package com.torrotix.android.data

import com.torrotix.android.references.ProgramReference
import java.util.UUID

data class CncProgram(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val folder: String = "My Programs",
    val controller: Controller = Controller.FANUC,
    val content: String,
    val updatedAt: Long = System.currentTimeMillis(),
    val folderId: String? = null,
    val createdAt: Long = updatedAt,
    val machineType: MachineType = MachineType.MILLING,
    val trashedFromFolderId: String? = null,
    val fileExtension: String = defaultProgramExtension(controller),
    val references: List<ProgramReference> = emptyList(),
    val unreadableReferenceMetadata: String? = null
) {
    /**
     * Trims whitespace and leading dots from the extension, and falls back to the controller
     * default when blank; e.g. name "PART" with " .NC" gives "PART.NC".
     */
    val fileName: String
        get() = "$name.${fileExtension.trim().trimStart('.').ifBlank { defaultProgramExtension(controller) }}"
}
