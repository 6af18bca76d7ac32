/*
 * Keeps the floating reference ball's settings in a private SharedPreferences file and shows a
 * full-screen dialog for changing them. referencePreferences turns the stored keys into a
 * ReferenceUiState snapshot. A change listener bumps a counter whenever any key changes, which
 * makes the snapshot be rebuilt. The dialog's rows write straight to the preferences and hold no
 * state of their own. Each write triggers the listener, so the check marks redraw from the new
 * snapshot.
 */
package com.torrotix.android.references

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.torrotix.android.AppLanguage
import com.torrotix.android.text
import com.torrotix.android.ui.CncAppHeaderBar
import com.torrotix.android.ui.CncColors
import com.torrotix.android.ui.CncFullScreenModal
import com.torrotix.android.ui.CncTypeScale

/**
 * Returns the store itself, so callers can write to it, together with the current snapshot of it.
 * Callers recompose whenever any key in the file changes.
 */
@Composable
fun referencePreferences(): Pair<SharedPreferences, ReferenceUiState> {
    val context = LocalContext.current
    // remember keeps the lookup from repeating on every recomposition; the file name ties all
    // reads and writes here to one store.
    val sharedPreferences = remember { context.getSharedPreferences("program_reference_ui", Context.MODE_PRIVATE) }
    // Bumped on every preference change so the state below is re-read.
    val version = remember { mutableIntStateOf(0) }

    // Keyed on the store, so one listener is registered while this composable is on screen.
    // onDispose removes it, so no counter is bumped after the composable leaves.
    DisposableEffect(sharedPreferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            version.intValue += 1
        }
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    // Rebuilt only when the counter moves. Any key change, even to a position key, produces a
    // fresh snapshot. Absent keys fall back to visible and not suppressed.
    val preferences = remember(version.intValue) {
        ReferenceUiState(
            visible = sharedPreferences.getBoolean("visible", true),
            suppressReminder = sharedPreferences.getBoolean("suppress", false),
            sharedPreferences.savedPosition("editor"),
            sharedPreferences.savedPosition("simulation")
        )
    }

    return sharedPreferences to preferences
}

/**
 * Presence of the x key alone decides whether a position exists. With only "editor-x" = 0.3
 * stored, this yields (0.3, 0.0) because y falls back to 0. With no x key it yields null, meaning
 * no saved position.
 */
private fun SharedPreferences.savedPosition(prefix: String): Pair<Float, Float>? {
    if (!contains("$prefix-x")) return null
    return getFloat("$prefix-x", 1f) to getFloat("$prefix-y", 0f)
}

@Composable
fun ReferenceSettingsDialog(
    language: AppLanguage,
    onDismiss: () -> Unit
) {
    // Reading through referencePreferences lets the dialog see its own writes: a tap writes a key,
    // the listener fires, and the rows recompose.
    val (sharedPreferences, preferences) = referencePreferences()

    CncFullScreenModal(onDismiss = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = CncColors.surface
        ) {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                CncAppHeaderBar(
                    title = text(language, "Floating Ball Settings", "悬浮球设置"),
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Default.ChevronLeft, contentDescription = text(language, "Back", "返回"), tint = CncColors.accent)
                        }
                    }
                )

                // Each row pairs a label with whether to draw a check and a click action. The
                // toggles store the negation of the snapshot value they were built with. The reset
                // row passes false, so it never shows a check; removing both x keys makes
                // savedPosition return null for the editor and the simulation.
                val rows = listOf(
                    Triple(text(language, "Show Drawing Floating Ball", "显示图纸悬浮球"), preferences.visible) {
                        sharedPreferences.edit().putBoolean("visible", !preferences.visible).apply()
                    },
                    Triple(text(language, "Do not remind me again", "下次不再提示"), preferences.suppressReminder) {
                        sharedPreferences.edit().putBoolean("suppress", !preferences.suppressReminder).apply()
                    },
                    Triple(text(language, "Reset Floating Ball Position", "重置悬浮球位置"), false) {
                        sharedPreferences.edit()
                            .remove("editor-x").remove("editor-y")
                            .remove("simulation-x").remove("simulation-y")
                            .apply()
                    }
                )

                rows.forEach { (title, checked, onClick) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onClick)
                            .padding(horizontal = 16.dp)
                            .heightIn(min = 44.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            text = title,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = CncTypeScale.L
                        )
                        if (checked) {
                            Icon(Icons.Default.Check, contentDescription = null, tint = CncColors.accent)
                        }
                    }

                    // The reminder row is found by comparing its localized label, so the
                    // explanatory note appears under it only while both strings match exactly.
                    if (title == text(language, "Do not remind me again", "下次不再提示")) {
                        Text(
                            text = text(
                                language,
                                "Hiding keeps your attachments. Import and viewing require active Pro access.",
                                "隐藏只关闭入口，不删除附件。导入和查看需要有效专业版权益。"
                            ),
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = CncColors.secondaryText,
                            fontSize = CncTypeScale.S
                        )
                    }

                    // Drawn after every row, below the note where one is shown.
                    HorizontalDivider(color = CncColors.border)
                }
            }
        }
    }
}
