/*
 * Collects file URIs delivered by view or share intents and passes them to the Compose app root as
 * pending imports. The list lives in Compose state, so setting it updates the content, and the
 * app's callback empties it.
 */
package com.torrotix.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    /**
     * Being observable state, a new value from onNewIntent reaches the existing content without
     * calling setContent again.
     */
    private var pendingExternalImports by mutableStateOf<List<Uri>>(emptyList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the launch intent only on a fresh start, so recreation with saved state does not
        // import the same URIs twice.
        if (savedInstanceState == null) pendingExternalImports = importUris(intent)
        setContent {
            TorroTixAndroidApp(
                pendingExternalImports,
                { pendingExternalImports = emptyList() }
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of intent return this one instead of the launch intent.
        setIntent(intent)
        pendingExternalImports = importUris(intent)
    }

    @Suppress("DEPRECATION")
    private fun importUris(intent: Intent): List<Uri> {
        val relevantAction = intent.action in setOf(
            Intent.ACTION_VIEW,
            Intent.ACTION_SEND,
            Intent.ACTION_SEND_MULTIPLE
        )
        if (!relevantAction) return emptyList()
        // Gathers URIs from data, both EXTRA_STREAM forms and every clip item; distinct() drops a
        // URI found in several places.
        return buildList {
            intent.data?.let(::add)
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(::add)
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let(::addAll)
            val clip = intent.clipData
            if (clip != null) {
                for (index in 0 until clip.itemCount) {
                    clip.getItemAt(index).uri?.let(::add)
                }
            }
        }.distinct()
    }
}
