/*
 * Names four font design styles: system, serif, rounded and monospaced.
 */
package com.torrotix.android.references

enum class ReferenceFontDesign { SYSTEM, SERIF, ROUNDED, MONOSPACED }
