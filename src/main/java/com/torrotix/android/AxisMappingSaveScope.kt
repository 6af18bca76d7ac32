/*
 * Two save scopes for axis mappings: per program or global.
 */
package com.torrotix.android

internal enum class AxisMappingSaveScope { PROGRAM, GLOBAL }
