/*
 * Maps every alias of each callable program name to its source: other programs with the same
 * controller in the same folder, plus sections split out of the primary's own text.
 */
package com.torrotix.android.data

import com.torrotix.android.parser.common.InlineProgramSections
import com.torrotix.android.parser.common.ProgramNameAliases

object ProgramSubprogramSources {
    fun forProgram(primary: CncProgram, library: List<CncProgram>): Map<String, String> {
        val external = library
            .asSequence()
            .filter {
                it.id != primary.id &&
                    it.controller == primary.controller &&
                    subprogramFolderKey(it) == subprogramFolderKey(primary)
            }
            .flatMap { project -> ProgramNameAliases.aliases(project.name).map { alias -> alias to project.content }.asSequence() }
        val embedded = InlineProgramSections.split(primary.content, primary.controller)
            .sources
            .flatMap { (name, source) -> ProgramNameAliases.aliases(name).map { alias -> alias to source }.asSequence() }
        // associate keeps the last pair per alias, so embedded sections override same-named
        // library programs.
        return (external + embedded).associate { it.first to it.second }
    }

    /**
     * The prefixes keep a folder id from matching a folder name.
     */
    private fun subprogramFolderKey(program: CncProgram): String = program.folderId?.let { "id:$it" }
        ?: "legacy:${program.folder.trim()}"
}
