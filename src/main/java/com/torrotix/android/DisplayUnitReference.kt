/*
 * Wraps setDisplayUnit as a function value that forwards each chosen unit.
 */
package com.torrotix.android

internal class DisplayUnitReference(
    private val receiver: AppPreferences
) : (DisplayUnit) -> Unit {
    override fun invoke(value: DisplayUnit) { receiver.setDisplayUnit(value) }
}
