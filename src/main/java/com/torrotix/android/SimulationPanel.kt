/*
 * Enumerates the three simulation panels: program, variables and errors.
 */
package com.torrotix.android

internal enum class SimulationPanel { PROGRAM, VARIABLES, ERRORS }
