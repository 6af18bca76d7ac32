/*
 * Holds a four-step new-program wizard as an immutable value, where each action returns a copy and
 * step gating depends on name and extension validity.
 */
package com.torrotix.android

import com.torrotix.android.data.Controller
import com.torrotix.android.data.MachineType

internal data class NewProgramDraft(
    val step: Int = 1,
    val controller: Controller = Controller.FANUC,
    val machineType: MachineType = MachineType.TURNING,
    val name: String = "",
    val extension: String = "nc",
    val customExtension: Boolean = false
) {
    val validName: Boolean get() = name.isNotBlank()
    /**
     * One to eight ASCII letters or digits: "nc" passes, "" or "n.c" fail.
     */
    val validExtension: Boolean get() = extension.matches(Regex("[A-Za-z0-9]{1,8}"))
    /**
     * Steps 1 and 2 advance freely; from step 3 both checks must pass.
     */
    val canAdvance: Boolean get() = step < 3 || (validName && validExtension)
    val canCreate: Boolean get() = step == 4 && validName && validExtension

    /**
     * Keeps a custom extension; otherwise SIEMENS gets mpf and any other controller nc.
     */
    fun selectController(value: Controller): NewProgramDraft = copy(
        controller = value,
        extension = if (customExtension) extension else if (value == Controller.SIEMENS) "mpf" else "nc"
    )

    /**
     * When blocked returns this; at step 4 stays at 4.
     */
    fun next(): NewProgramDraft = if (canAdvance) copy(step = (step + 1).coerceAtMost(4)) else this

    fun back(): NewProgramDraft = copy(step = (step - 1).coerceAtLeast(1))
}
