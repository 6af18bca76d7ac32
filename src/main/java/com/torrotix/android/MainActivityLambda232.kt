/*
 * Waits for a MachineType choice: when invoked with one, it calls onImportMachineTypeSelected with
 * the stored pending import, repository and six MutableState holders, passing the chosen type
 * last.
 */
package com.torrotix.android

import androidx.compose.runtime.MutableState
import com.torrotix.android.data.MachineType
import com.torrotix.android.data.ProgramRepository

internal class MainActivityLambda232(private val pendingImport: PendingImport,private val state: MutableState<Any?>,private val repository: ProgramRepository,private val state1: MutableState<Any?>,private val state2: MutableState<Any?>,private val state3: MutableState<Any?>,private val state4: MutableState<Any?>,private val state5: MutableState<Any?>) : (MachineType) -> kotlin.Any? {
  override fun invoke(machineType: MachineType): kotlin.Any? = onImportMachineTypeSelected(pendingImport, state, repository, state1, state2, state3, state4, state5, machineType)
}
