/*
 * Binds one CncFolder together with a repository, a callback, two lists, a language and seven
 * MutableState holders. Each time it is invoked with no arguments, it calls onFolderAction with
 * them. Because the folder is fixed at construction, every call acts on that same folder.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramRepository

internal class MainActivityLambda192(private val folder: CncFolder,private val state: MutableState<Any?>,private val state1: MutableState<Any?>,private val repository: ProgramRepository,private val action: (kotlin.Any?) -> kotlin.Any?,private val items: List<kotlin.Any>,private val language: AppLanguage,private val items1: List<kotlin.Any>,private val state2: MutableState<Any?>,private val state3: MutableState<Any?>,private val state4: MutableState<Any?>,private val state5: MutableState<Any?>,private val state6: MutableState<Any?>) : () -> kotlin.Any? {
  override fun invoke(): kotlin.Any? = onFolderAction(folder, state, state1, repository, action, items, language, items1, state2, state3, state4, state5, state6)
}
