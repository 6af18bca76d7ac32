package com.torrotix.android.data

private const val CURRENT_BUILT_IN_SAMPLE_CATALOG_VERSION = 2

fun defaultProgramExtension(controller: Controller): String =
    if (controller == Controller.SIEMENS) "mpf" else "nc"

fun CncProgram.copyForLibraryDestination(
    newId: String,
    newName: String,
    destinationFolder: CncFolder,
    timestamp: Long
): CncProgram = CncProgram(
    id = newId,
    name = newName,
    folder = destinationFolder.name,
    controller = controller,
    content = content,
    createdAt = timestamp,
    folderId = destinationFolder.id,
    modifiedAt = timestamp,
    machineType = machineType,
    accountUid = null,
    fileExtension = fileExtension
)

private const val FIRST_USE_G71_NAME = "G71 外径粗削循环"

fun normalizeProgramFileMetadata(program: CncProgram): CncProgram {
    // Matches "base.ext (N)". For example, "part.nc (2)" gives base "part (2)" and extension "nc".
    val versionedName = Regex("^(.+)\\.([A-Za-z][A-Za-z0-9]{0,7})( \\(\\d+\\))$").matchEntire(program.name)
    // Extension taken from the name itself, when it looks like one
    val nameExtension = program.name.substringAfterLast('.', "")
        .takeIf { it.matches(Regex("[A-Za-z][A-Za-z0-9]{0,7}")) }
    // Extension order: versioned name, then name suffix, then stored extension without leading
    // dots, then the controller default.
    val extension = (versionedName?.groupValues?.get(2) ?: nameExtension)
        ?.lowercase() ?: program.fileExtension.trim().trimStart('.').lowercase().ifBlank {
            defaultProgramExtension(program.controller)
        }
    val base = when {
        versionedName != null -> versionedName.groupValues[1] + versionedName.groupValues[3]
        // Drops the extension and its dot: "part.NC" becomes "part", with extension "nc".
        nameExtension != null -> program.name.dropLast(nameExtension.length + 1)
        else -> program.name
    }.ifBlank { "Untitled" }
    return program.copy(name = base, fileExtension = extension)
}
