/*
 * Holds the arguments for programEditorContent and replays them on each invoke, adding the
 * composer and changed integer supplied by the caller. It carries a program, two repositories, a
 * draft storage, preferences, two lists, a text, fifteen callbacks, an enabled flag, a guide step
 * and three Int values. It reads none of them itself.
 */
package com.torrotix.android

import androidx.compose.runtime.Composer
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.editor.EditorDraftStorage
import com.torrotix.android.parser.instructions.CustomInstructionRepository

/**
 * Several parameters share a type, such as the lists items and items1 and the many one-argument
 * callbacks. Their order here and in the call must stay aligned, or the wrong callback gets wired
 * with no compile error.
 */
internal class MainActivityLambda177(private val program: CncProgram,private val items: List<kotlin.Any>,private val text: String,private val repository: ProgramRepository,private val instructionRepository: CustomInstructionRepository,private val items1: List<kotlin.Any>,private val storage: EditorDraftStorage,private val preferences: AppPreferenceState,private val action: (kotlin.Any?) -> kotlin.Any?,private val action1: (kotlin.Any?) -> kotlin.Any?,private val action2: (kotlin.Any?) -> kotlin.Any?,private val action3: (kotlin.Any?) -> kotlin.Any?,private val action4: () -> kotlin.Any?,private val action5: (kotlin.Any?,kotlin.Any?) -> kotlin.Any?,private val action6: () -> kotlin.Any?,private val action7: (kotlin.Any?) -> kotlin.Any?,private val action8: (kotlin.Any?) -> kotlin.Any?,private val action9: (kotlin.Any?) -> kotlin.Any?,private val action10: () -> kotlin.Any?,private val action11: () -> kotlin.Any?,private val enabled: Boolean,private val step: InteractiveGuideStep,private val action12: (kotlin.Any?) -> kotlin.Any?,private val action13: () -> kotlin.Any?,private val action14: (kotlin.Any?) -> kotlin.Any?,private val value: Int,private val value1: Int,private val value2: Int) : (Composer?, Int) -> kotlin.Any? {
  override fun invoke(composer: Composer?, changed: Int): kotlin.Any? = programEditorContent(program, items, text, repository, instructionRepository, items1, storage, preferences, action, action1, action2, action3, action4, action5, action6, action7, action8, action9, action10, action11, enabled, step, action12, action13, action14, value, value1, value2, composer, changed)
}
