/*
 * Two display unit systems: metric or imperial.
 */
package com.torrotix.android

enum class DisplayUnit { METRIC, IMPERIAL }
