/*
 * Mutable holder for a nullable draft string, null unless given one.
 */
package com.torrotix.android

internal class EditorDraftSnapshot(var value: String? = null)
