/*
 * Steps of the interactive guide, grouped by name prefix into G71, library, editor, simulation and
 * new-program sequences.
 */
package com.torrotix.android

internal enum class InteractiveGuideStep {
    /**
     * Ordinals follow declaration order, so inserting a step shifts every later ordinal.
     */
    G71_OPEN_MY_PROGRAMS,
    G71_SELECT_PROGRAM,
    G71_OPEN_EDITOR,
    G71_OPEN_SIMULATION,
    G71_RUN,
    G71_COMPLETE,
    LIBRARY_OPEN_MY_PROGRAMS,
    LIBRARY_SWIPE,
    EDITOR_TOOLBAR,
    EDITOR_CUSTOM_INSTRUCTIONS,
    EDITOR_SIMULATION,
    SIMULATION_TOP_TOOLS,
    SIMULATION_DATA_AND_EDIT,
    SIMULATION_PLAYBACK,
    SIMULATION_EDIT,
    NEW_PROGRAM_PROPERTIES,
    NEW_PROGRAM_NAME_EXTENSION,
    NEW_PROGRAM_LOCATION,
    NEW_PROGRAM_CREATE
}
