/*
 * Six selectable tool modes; this file gives them no behaviour.
 */
package com.torrotix.android.references

enum class ReferenceTool { SELECT, PEN, SHAPE, TEXT, ERASER, CROP }
