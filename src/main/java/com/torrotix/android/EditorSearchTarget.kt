/*
 * Three editor search targets: find, replace, or the body.
 */
package com.torrotix.android

internal enum class EditorSearchTarget { FIND, REPLACE, BODY }
