/*
 * Five first-use actions, one per listed workflow area.
 */
package com.torrotix.android

internal enum class FirstUseAction {
    G71_WORKFLOW,
    NEW_PROGRAM,
    LIBRARY_OPERATIONS,
    EDITOR_OPERATIONS,
    SIMULATION_TOOLS
}
