/*
 * Checks the start-up gates in front of the camera screen: the consent notice, its two answers,
 * and the expired screen that shows instead of consent.
 */
package com.brireto.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun consentIsAskedOnceThenTheCameraOpens() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("使用须知").assertExists()
            // AppDriver.start gives consent with this same click.
            compose.onNodeWithText("同意").performClick()
            compose.onNodeWithText("拍照").assertExists()
            // Recreating the activity must not ask again, so the agreement outlives the activity
            // instance.
            scenario.recreate()
            compose.onNodeWithText("拍照").assertExists()
            compose.onNodeWithText("使用须知").assertDoesNotExist()
        }
    }

    @Test
    fun declineClosesTheApp() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("不同意").performClick()
            // After declining, the activity must be finishing.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    /** Instrumenting the app's package puts its clock on Robolectric's, near 1970: outside the window. */
    @Test
    @Config(instrumentedPackages = ["com.brireto.app"])
    fun outsideTheTrialWindowTheExpiredScreenShows() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The expired text appears and the consent notice does not, so the expiry check comes
            // before consent.
            compose.onNodeWithText("授权已过期").assertExists()
            compose.onNodeWithText("使用须知").assertDoesNotExist()
        }
    }
}
