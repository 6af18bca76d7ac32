/*
 * When invoked with a CncFolder, it forwards that folder, last, to onProgramFolderChosen. Before
 * it come the stored program, language, repository, callback, two lists and seven MutableState
 * holders. Here language is the second argument rather than following the lists, so any reordering
 * must follow the call below and not a similar constructor.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository

internal class MainActivityLambda200(private val program: CncProgram,private val language: AppLanguage,private val repository: ProgramRepository,private val action: (kotlin.Any?) -> kotlin.Any?,private val items: List<kotlin.Any>,private val items1: List<kotlin.Any>,private val state: MutableState<Any?>,private val state1: MutableState<Any?>,private val state2: MutableState<Any?>,private val state3: MutableState<Any?>,private val state4: MutableState<Any?>,private val state5: MutableState<Any?>,private val state6: MutableState<Any?>) : Function1<CncFolder, kotlin.Any?> {
  override fun invoke(folder: CncFolder): kotlin.Any? = onProgramFolderChosen(program, language, repository, action, items, items1, state, state1, state2, state3, state4, state5, state6, folder)
}
