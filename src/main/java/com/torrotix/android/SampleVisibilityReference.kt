/*
 * Wraps setSampleVisibility as a two-Boolean function value and passes both flags through in the
 * same order.
 */
package com.torrotix.android

internal class SampleVisibilityReference(
    private val receiver: AppPreferences
) : (Boolean, Boolean) -> Unit {
    override fun invoke(basics: Boolean, complexSlots: Boolean) {
        receiver.setSampleVisibility(basics, complexSlots)
    }
}
