/*
 * Stores a preferences state, an enabled flag, nine callbacks and two Int values. On each invoke
 * it passes them in that order to preferencesContent, together with the composer and changed
 * integer it receives.
 */
package com.torrotix.android

import androidx.compose.runtime.Composer

internal class MainActivityLambda171(private val preferences: AppPreferenceState,private val enabled: Boolean,private val action: () -> kotlin.Any?,private val action1: (kotlin.Any?) -> kotlin.Any?,private val action2: (kotlin.Any?) -> kotlin.Any?,private val action3: (kotlin.Any?) -> kotlin.Any?,private val action4: (kotlin.Any?,kotlin.Any?) -> kotlin.Any?,private val action5: () -> kotlin.Any?,private val action6: () -> kotlin.Any?,private val action7: () -> kotlin.Any?,private val action8: () -> kotlin.Any?,private val value: Int,private val value1: Int) : (Composer?, Int) -> kotlin.Any? {
  /**
   * Whatever preferencesContent returns is handed back as is.
   */
  override fun invoke(composer: Composer?, changed: Int): kotlin.Any? = preferencesContent(preferences, enabled, action, action1, action2, action3, action4, action5, action6, action7, action8, value, value1, composer, changed)
}
