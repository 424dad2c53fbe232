package com.lorlerix.whitenoise

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheScreenAndAsksForNotifications() {
        for (title in listOf("White Noise", "Rain", "Jungle", "Ocean", "Thunder", "Timer (minutes)", "Start Timer", "Privacy Policy")) {
            rule.onNodeWithText(title).performScrollTo().assertIsDisplayed()
        }
        assertEquals(5, rule.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().size)
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
    }
}
