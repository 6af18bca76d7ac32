/*
 * Takes a second folder at invoke time and calls onFolderTargetSelected with the stored folder
 * first and the received one last. The stored repository, callback, two lists, language and seven
 * MutableState holders go in between.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramRepository

internal class MainActivityLambda208(private val folder: CncFolder,private val repository: ProgramRepository,private val action: (kotlin.Any?) -> kotlin.Any?,private val items: List<kotlin.Any>,private val language: AppLanguage,private val items1: List<kotlin.Any>,private val state: MutableState<Any?>,private val state1: MutableState<Any?>,private val state2: MutableState<Any?>,private val state3: MutableState<Any?>,private val state4: MutableState<Any?>,private val state5: MutableState<Any?>,private val state6: MutableState<Any?>) : Function1<CncFolder, kotlin.Any?> {
  /**
   * The parameter shadows the stored property, so this.folder is needed to pass the stored folder;
   * without the prefix the received folder would be passed twice.
   */
  override fun invoke(folder: CncFolder): kotlin.Any? = onFolderTargetSelected(this.folder, repository, action, items, language, items1, state, state1, state2, state3, state4, state5, state6, folder)
}
