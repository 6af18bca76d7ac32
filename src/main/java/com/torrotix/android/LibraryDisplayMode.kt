/*
 * Lists the two library display choices: a flat list or a tree.
 */
package com.torrotix.android

enum class LibraryDisplayMode {
    LIST, TREE
}
