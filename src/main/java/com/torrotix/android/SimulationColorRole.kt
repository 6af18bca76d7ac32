/*
 * Enumerates five color roles: the background and four path element kinds.
 */
package com.torrotix.android

enum class SimulationColorRole { BACKGROUND, RAPID, LINEAR, HELIX, DWELL }
