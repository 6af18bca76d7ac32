/*
 * Enumerates the five simulation settings pages, from speed to view colors.
 */
package com.torrotix.android

internal enum class SimulationSettingsPage { SPEED, PRECISION, MARKERS, PROGRAM_DISPLAY, VIEW_COLORS }
