/*
 * Bundles seven values given at construction into a no-argument function object; each call to
 * invoke passes them, unchanged and in constructor order, to handleProgramDraftAction and returns
 * whatever that call returns.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.editor.EditorDraftStorage

internal class MainActivityLambda122(private val action: () -> kotlin.Any?,private val repository: ProgramRepository,private val program: CncProgram,private val state: MutableState<Any?>,private val storage: EditorDraftStorage,private val action1: (kotlin.Any?) -> kotlin.Any?,private val state1: MutableState<Any?>) : () -> kotlin.Any? {
  override fun invoke(): kotlin.Any? = handleProgramDraftAction(action, repository, program, state, storage, action1, state1)
}
