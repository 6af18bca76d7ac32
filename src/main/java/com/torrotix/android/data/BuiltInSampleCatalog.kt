/*
 * Builds a fixed sample subtree from BuiltInSampleData and merges it into a stored library. The
 * folders list comes first. It has one folder per controller under the library-samples root, then
 * one folder for each category-path prefix of each visible definition. Each program points at the
 * leaf folder of its own path. Folder ids come from folderId, a hash of controller and path, so
 * every build yields the same ids and programs line up with their folders. synchronize discards
 * whatever the library holds under the samples root and puts these lists in its place.
 */
package com.torrotix.android.data

import java.security.MessageDigest

/**
 * Built-in samples are a managed subtree, not ordinary editable folders or files.
 */
object BuiltInSampleCatalog {

    /**
     * Definitions with these ids are dropped from both folders and programs, so they never reach a
     * synchronized library.
     */
    private val internalOnlyDefinitionIds = setOf(
        "sample-1b9d17bf9a9f5d0e8c41",
        "sample-25a706852a02b2fe71c6"
    )

    private val visibleDefinitions = BuiltInSampleData.definitions.filterNot { definition ->
        definition.id in internalOnlyDefinitionIds
    }

    /**
     * Each controller folder is added before its categories, and each prefix before longer ones,
     * so a parent always precedes its children in this list.
     */
    val folders: List<CncFolder> = buildList {
        Controller.entries.forEach { controller ->
            add(
                CncFolder(
                    id = folderId(controller, emptyList()),
                    name = controllerName(controller),
                    parentFolderId = "library-samples",
                    kind = LibraryFolderKind.SAMPLES,
                    createdAt = 0L,
                    updatedAt = 0L
                )
            )
            visibleDefinitions
                .filter { it.controller == controller }
                .forEach { definition ->
                    definition.categoryPath.indices.forEach { index ->
                        val path = definition.categoryPath.take(index + 1)
                        // First-level categories hang off the controller folder, whose id is
                        // folderId with an empty path.
                        val parentPath = if (index == 0) emptyList() else path.dropLast(1)
                        val folder = CncFolder(
                            id = folderId(controller, path),
                            name = path.last(),
                            parentFolderId = folderId(controller, parentPath),
                            kind = LibraryFolderKind.SAMPLES,
                            createdAt = 0L,
                            updatedAt = 0L
                        )
                        // Definitions sharing a prefix produce the same folder id, so only the
                        // first such folder is kept.
                        if (none { it.id == folder.id }) add(folder)
                    }
                }
        }
    }

    /**
     * Each visible definition needs a non-empty categoryPath, and folderId here matches the leaf
     * folder built in folders.
     */
    val programs: List<CncProgram> = visibleDefinitions.map { definition ->
        CncProgram(
            id = definition.id,
            name = definition.name,
            folder = definition.categoryPath.last(),
            controller = definition.controller,
            content = definition.content,
            0L,
            folderId = folderId(definition.controller, definition.categoryPath),
            0L,
            machineType = definition.machineType,
            fileExtension = definition.fileExtension
        )
    }

    fun synchronize(library: StoredProgramLibrary): StoredProgramLibrary {
        val tree = ProgramLibraryTree(library.folders)
        val legacySampleFolderNames = setOf("Sample Programs")
        // Every folder that the tree places under the built-in samples root, plus the root itself,
        // is removed and rebuilt below.
        val protectedSubtrees = library.folders
            .filter { tree.isInBuiltInSamples(it.id) }
            .mapTo(mutableSetOf()) { it.id }
            .also { it.add("library-samples") }

        // Keeps the stored root object when present and otherwise falls back to the default root
        // folder.
        val root = library.folders.firstOrNull { it.id == "library-samples" }
            ?: ProgramLibraryTree.defaultFolders().first { it.id == "library-samples" }
        return StoredProgramLibrary(
            folders = library.folders
                .filterNot { it.id in protectedSubtrees }
                .plus(root) + folders,
            programs = library.programs
                .filterNot {
                    // Drops programs inside the replaced subtree and older programs with no
                    // folderId that sit under the legacy folder name. The catalog programs
                    // appended below take their place.
                    it.folderId in protectedSubtrees ||
                        (it.folderId == null && it.folder in legacySampleFolderNames)
                }
                .plus(programs)
        )
    }

    private fun folderId(controller: Controller, categoryPath: List<String>): String {
        // Example: controller X with path [A, B] hashes "X|A/B", while its controller folder
        // hashes "X|".
        val source = "${controller.name}|${categoryPath.joinToString("/")}"
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
        // Keeps the first 10 digest bytes, which gives 20 lowercase hex characters after the
        // prefix.
        return "sample-folder-" + digest.take(10).joinToString("") { byte ->
            "%02x".format(byte)
        }
    }

    private fun controllerName(controller: Controller): String = controller.name
}
