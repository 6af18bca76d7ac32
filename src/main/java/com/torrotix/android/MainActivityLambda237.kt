/*
 * When invoked with a CncFolder, it forwards the stored coroutine scope, context, repository and
 * seven MutableState holders to launchFolderAction, with the folder last. The scope and context
 * stay referenced for as long as this object is alive.
 */
package com.torrotix.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torrotix.android.data.CncFolder
import com.torrotix.android.data.ProgramRepository
import kotlinx.coroutines.CoroutineScope

internal class MainActivityLambda237(private val scope: CoroutineScope,private val state: MutableState<Any?>,private val context: Context,private val state1: MutableState<Any?>,private val state2: MutableState<Any?>,private val repository: ProgramRepository,private val state3: MutableState<Any?>,private val state4: MutableState<Any?>,private val state5: MutableState<Any?>,private val state6: MutableState<Any?>) : Function1<CncFolder, kotlin.Any?> {
  override fun invoke(folder: CncFolder): kotlin.Any? = launchFolderAction(scope, state, context, state1, state2, repository, state3, state4, state5, state6, folder)
}
