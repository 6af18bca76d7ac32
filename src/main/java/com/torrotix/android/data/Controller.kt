/*
 * Lists the two controller dialects a program can be tagged with.
 */
package com.torrotix.android.data

enum class Controller { FANUC, SIEMENS }
