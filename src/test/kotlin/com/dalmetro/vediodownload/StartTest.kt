/*
 * Checks MainActivity's first start and the NeumorphicButton click handler under Robolectric. The
 * first test expects the five tab labels and the disclaimer dialog, and that confirming the dialog
 * stores the flag so a recreated activity shows no dialog. The second test replaces the activity's
 * content with a single button whose handler changes on recomposition.
 */
package com.dalmetro.vediodownload

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalmetro.vediodownload.ui.designsystem.component.NeumorphicButton
import com.dalmetro.vediodownload.util.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * This rule launches MainActivity before each test, so each test begins with the disclaimer
     * not yet confirmed.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartShowsTabsAndDisclaimerUntilConfirmed() {
        // Moves the Compose test clock 500 ms forward before the screen is checked.
        rule.mainClock.advanceTimeBy(500)
        for (tab in listOf("视频", "图片", "Live", "作者", "设置")) {
            // onFirst is used because the same text can match several nodes; only existence is
            // checked.
            rule.onAllNodesWithText(tab).onFirst().assertExists()
        }
        rule.onNode(isDialog()).assertExists()
        rule.onNodeWithText("我已知悉").performClick()
        rule.onNode(isDialog()).assertDoesNotExist()
        assertTrue(CookieManager(ApplicationProvider.getApplicationContext()).isDisclaimerShown)

        // The disclaimer flag is kept across the recreation, so the dialog must not come back.
        rule.activityRule.scenario.recreate()
        rule.mainClock.advanceTimeBy(500)
        rule.onAllNodesWithText("设置").onFirst().assertExists()
        rule.onNode(isDialog()).assertDoesNotExist()
    }

    @Test
    fun buttonsCallTheClickHandlerOfTheirLatestComposition() {
        // shown is read inside setContent, so changing it recomposes and builds a new onClick that
        // captures the new value.
        val shown = mutableStateOf(0)
        val clicked = mutableListOf<Int>()
        rule.runOnUiThread {
            rule.activity.setContent {
                val value = shown.value
                NeumorphicButton(text = "按钮", onClick = { clicked += value })
            }
        }
        // The first tap starts the tap detector; the second comes after a recomposition with a new handler.
        rule.onNodeWithText("按钮").performClick()
        shown.value = 1
        rule.onNodeWithText("按钮").performClick()
        // The second tap must run the handler from the latest composition (1), not the first one's
        // captured 0.
        assertEquals(listOf(0, 1), clicked)
    }
}
