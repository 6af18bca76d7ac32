/*
 * Marks in drawing order plus an optional crop; null means the full image.
 */
package com.torrotix.android.references

data class ReferenceProject(val marks: List<ReferenceMark> = emptyList(), val crop: RefRect? = null)
