/*
 * Builds a (Composer?, Int) function object that stores thirty-two values at construction. On each
 * invoke, it forwards them to simulationScreenContent, followed by the composer and changed
 * integer it was called with. Nothing here reads, checks or replaces a stored value. The
 * references stay fixed for the life of the instance, so passing different ones means building a
 * new instance.
 */
package com.torrotix.android

import androidx.compose.runtime.Composer
import com.torrotix.android.data.CncProgram
import com.torrotix.android.data.ProgramRepository
import com.torrotix.android.simulation.MillingAxisMappingRepository
import com.torrotix.android.simulation.MillingAxisMappingState
import com.torrotix.android.simulation.ToolCompensationRepository

/**
 * Order matters, because many parameters share a type: the untyped callbacks of equal arity, the
 * three lists, the two programs and the three Int values. A swap in this list or in the call below
 * still compiles but routes the wrong value.
 */
internal class MainActivityLambda149(private val program: CncProgram,private val program1: CncProgram,private val repository: ProgramRepository,private val action: () -> kotlin.Any?,private val action1: () -> kotlin.Any?,private val items: List<kotlin.Any>,private val text: String,private val preferences: AppPreferenceState,private val items1: List<kotlin.Any>,private val items2: List<kotlin.Any>,private val compensationRepository: ToolCompensationRepository,private val mappingState: MillingAxisMappingState,private val mappingRepository: MillingAxisMappingRepository,private val action2: (kotlin.Any?) -> kotlin.Any?,private val action3: (kotlin.Any?,kotlin.Any?,kotlin.Any?) -> kotlin.Any?,private val action4: (kotlin.Any?,kotlin.Any?) -> kotlin.Any?,private val action5: (kotlin.Any?,kotlin.Any?) -> kotlin.Any?,private val action6: () -> kotlin.Any?,private val action7: () -> kotlin.Any?,private val action8: () -> kotlin.Any?,private val action9: (kotlin.Any?) -> kotlin.Any?,private val analysis: CachedSimulationAnalysis,private val action10: (kotlin.Any?) -> kotlin.Any?,private val action11: () -> kotlin.Any?,private val action12: (kotlin.Any?) -> kotlin.Any?,private val action13: (kotlin.Any?,kotlin.Any?) -> kotlin.Any?,private val step: InteractiveGuideStep,private val action14: (kotlin.Any?) -> kotlin.Any?,private val action15: () -> kotlin.Any?,private val value: Int,private val value1: Int,private val value2: Int) : (Composer?, Int) -> kotlin.Any? {
  /**
   * composer and changed are appended after value2, so the stored values keep their constructor
   * order in the call.
   */
  override fun invoke(composer: Composer?, changed: Int): kotlin.Any? = simulationScreenContent(program, program1, repository, action, action1, items, text, preferences, items1, items2, compensationRepository, mappingState, mappingRepository, action2, action3, action4, action5, action6, action7, action8, action9, analysis, action10, action11, action12, action13, step, action14, action15, value, value1, value2, composer, changed)
}
