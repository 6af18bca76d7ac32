/*
 * Launches the main activity twice in one test to check first-run gating. The first start shows
 * the safety notice, then the guide, then the library with its trial introduction. The second
 * start reads what the first one stored and goes straight to the library.
 */
package com.torrotix.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun firstStartShowsSafetyNoticeThenGuideThenLibrary_secondStartNeither() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Safety Notice").assertExists()
            compose.onNodeWithText("Welcome to CNC Path").assertDoesNotExist()
            compose.onNodeWithText("Agree and Continue").performClick()
            compose.onNodeWithText("Safety Notice").assertDoesNotExist()
            // Scrolled into view first, since the click needs the node on screen.
            compose.onNodeWithText("Skip").performScrollTo().performClick()
            compose.onNodeWithText("Welcome to CNC Path").assertDoesNotExist()
            // The library is the screen now: its trial introduction shows over it.
            compose.onNodeWithText("Apply for a 7-day trial").assertExists()
        }
        // Same test, so preferences written during the first launch are still there.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Apply for a 7-day trial").assertExists()
            compose.onNodeWithText("Safety Notice").assertDoesNotExist()
            compose.onNodeWithText("Welcome to CNC Path").assertDoesNotExist()
        }
    }
}
