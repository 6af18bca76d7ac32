/*
 * Two prompt outcomes: a release to offer, or text to show.
 */
package com.torrotix.android

internal sealed interface AndroidUpdatePrompt {
    data class Available(val release: AndroidRelease) : AndroidUpdatePrompt
    data class Message(val text: String) : AndroidUpdatePrompt
}
