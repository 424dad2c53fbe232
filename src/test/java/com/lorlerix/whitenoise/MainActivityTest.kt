/*
 * Drives MainActivity through Compose semantics under Robolectric and checks the effects on
 * WhiteNoiseViewModel and its players. Private view-model state is reached by reflection through
 * field, and model, players and sliders resolve afresh on every read. Time moves only through
 * advance, which runs the main looper's clock forward, so the timer and fade checks depend on
 * exact second counts. Review offers are counted from activities the shadow reports as started,
 * and tests that expect any must call giveReviewInfo first.
 */
package com.lorlerix.whitenoise

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity
import com.google.android.play.core.review.ReviewInfo
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Returns the activity-scoped instance, the same one the activity uses, and creates it if it
     * is absent.
     */
    private val model get() = ViewModelProvider(rule.activity)[WhiteNoiseViewModel::class.java]

    @Suppress("UNCHECKED_CAST")
    private val players get() = field("exoPlayers").get(model) as Map<SoundType, ExoPlayer>

    /**
     * Sliders are matched by their SetProgress action and listed in composition order, so indexes
     * follow the on-screen order of the sounds.
     */
    private val sliders get() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))

    /**
     * getDeclaredField throws NoSuchFieldException if the view model's field is renamed, and
     * isAccessible lets get and set get past private.
     */
    private fun field(name: String) =
        WhiteNoiseViewModel::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** Offline the Play Store gives no review info; this hands the model one, as the store would. */
    private fun giveReviewInfo() {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(PendingIntent.getActivity(rule.activity, 0, Intent(), PendingIntent.FLAG_IMMUTABLE), 0)
        parcel.writeInt(0)
        // Rewinds the parcel so that createFromParcel reads from the first value written rather
        // than from past the end.
        parcel.setDataPosition(0)
        field("reviewInfo").set(model, ReviewInfo.CREATOR.createFromParcel(parcel))
    }

    private fun reviewsOffered(activity: Activity = rule.activity): Int {
        val shadow = shadowOf(activity)
        // generateSequence stops at the first null, so this drains the shadow's queue of started
        // activities. Each call counts only starts made since the previous call, which is why the
        // test below sees 0 and then 1.
        return generateSequence { shadow.nextStartedActivity }
            .count { it.component?.className == PlayCoreDialogWrapperActivity::class.java.name }
    }

    private fun advance(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        // idleFor runs the looper tasks due within the fake time span, and waitForIdle then lets
        // Compose recompose.
        rule.waitForIdle()
    }

    private fun startTimer(minutes: String) {
        rule.onNodeWithText("Timer (minutes)").performScrollTo().performTextInput(minutes)
        // The button reads "Invalid Time" when the input is rejected, so the matcher finds it in
        // either state.
        rule.onNode(hasText("Start Timer") or hasText("Invalid Time")).performScrollTo().performClick()
    }

    /**
     * A depth-first search that checks the view itself before its children and returns the first
     * match in child order.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    private fun policyWindow(): View {
        val windows = WindowManagerGlobal.getInstance()
        // The dialog has its own root window, found as the one that contains a WebView. first
        // throws if no such window is open.
        return windows.viewRootNames.map { windows.getRootView(it) }.first { find(it, WebView::class.java) != null }
    }

    @Test
    fun startShowsTheScreenAndAsksForNotifications() {
        for (title in listOf("White Noise", "Rain", "Jungle", "Ocean", "Thunder", "Timer (minutes)", "Start Timer", "Privacy Policy")) {
            rule.onNodeWithText(title).performScrollTo().assertIsDisplayed()
        }
        // Five Play buttons, one per sound, in the same order as the titles above.
        assertEquals(5, rule.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().size)
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
    }

    @Test
    fun playAndPauseASoundOffersTheReviewOnPause() {
        giveReviewInfo()
        // Index 1 is Rain in the on-screen order.
        rule.onAllNodesWithContentDescription("Play")[1].performClick()
        advance(1)
        assertTrue(players.getValue(SoundType.RAIN).isPlaying)
        assertEquals(1, rule.onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().size)
        // No review is offered while a sound starts; one is offered only on the pause checked
        // below.
        assertEquals(0, reviewsOffered())

        rule.onNodeWithContentDescription("Stop").performClick()
        // Stop clears playWhenReady without releasing the player.
        assertFalse(players.getValue(SoundType.RAIN).playWhenReady)
        assertEquals(5, rule.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().size)
        assertEquals(1, reviewsOffered())
    }

    @Test
    fun volumeSlideSetsThePlayerAndEndOfEachSlideOffersTheReview() {
        giveReviewInfo()
        // Each swipe runs from the slider's centre to its right edge, and every finished slide
        // counts as one review offer, so five slides give 5.
        for (i in 0 until 5) sliders[i].performScrollTo().performTouchInput { swipeRight(startX = centerX, endX = right) }
        assertEquals(5, reviewsOffered())
        val volume = model.uiState.value.sounds.getValue(SoundType.OCEAN).volume
        assertTrue(volume > 0.9f)
        rule.onAllNodesWithContentDescription("Play")[3].performClick()
        // Starting Ocean (index 3) must apply the stored volume to the player exactly, so the
        // delta is 0.
        assertEquals(volume, players.getValue(SoundType.OCEAN).volume, 0f)
    }

    @Test
    fun timerFieldTakesDigitsOnly() {
        val input = rule.onNodeWithText("Timer (minutes)").performScrollTo()
        input.performTextInput("12")
        // A non-digit is rejected and the field keeps "12".
        input.performTextInput("a")
        assertEquals("12", model.uiState.value.timerInput)
        input.performTextClearance()
        assertEquals("", model.uiState.value.timerInput)
    }

    @Test
    fun startTimerTakesOneTo1440MinutesAndCountsDown() {
        startTimer("")
        rule.onNodeWithText("Invalid Time").assertIsEnabled()
        startTimer("1441")
        rule.onNodeWithText("Invalid Time").assertIsEnabled()
        // performTextInput appends to the text already there, so without this clearance "90" would
        // become "144190".
        rule.onNodeWithText("Timer (minutes)").performTextClearance()
        startTimer("90")
        rule.onNodeWithText("01:30:00").assertIsNotEnabled()
        rule.onNodeWithText("Cancel").assertIsEnabled()
        advance(61)
        // 90 minutes is 5400 s, and 5400 − 61 = 5339 s, which reads 01:28:59.
        rule.onNodeWithText("01:28:59").assertExists()
    }

    @Test
    fun timerEndFadesThenPausesEverySoundAndOffersTheReview() {
        giveReviewInfo()
        rule.onAllNodesWithContentDescription("Play")[0].performClick()
        startTimer("1")
        advance(60)
        // Sixty seconds reach the timer's end and two more fall inside the fade, where the volume
        // must lie strictly between 0.1 and 0.5.
        advance(2)
        val white = players.getValue(SoundType.WHITE)
        assertTrue(white.volume < 0.5f && white.volume > 0.1f)
        assertEquals(1, reviewsOffered())
        // Three seconds later the fade is over and every sound is paused.
        advance(3)
        assertFalse(white.playWhenReady)
        assertEquals(5, rule.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().size)
        rule.onNodeWithText("Start Timer").assertIsEnabled()
    }

    @Test
    fun timerEndAfterRecreationOffersNoReviewThroughTheDestroyedActivity() {
        giveReviewInfo()
        val old = rule.activity
        startTimer("1")
        rule.activityRule.scenario.recreate()
        advance(61)
        assertTrue(old.isDestroyed)
        // Only the old, destroyed activity is checked, and it must have started nothing.
        assertEquals(0, reviewsOffered(old))
    }

    @Test
    fun cancelStopsTheCountdown() {
        rule.onAllNodesWithContentDescription("Play")[0].performClick()
        startTimer("1")
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Start Timer").assertIsEnabled()
        rule.onNodeWithText("Cancel").assertIsNotEnabled()
        // 70 seconds is past the minute the cancelled timer would have run, yet the sound must
        // still be set to play.
        advance(70)
        assertTrue(players.getValue(SoundType.WHITE).playWhenReady)
    }

    @Test
    fun privacyPolicyDialogLoadsThePolicyAndClosesOnCloseOrBack() {
        rule.onNodeWithText("Privacy Policy").performScrollTo().performClick()
        rule.onNodeWithText("Close").assertIsDisplayed()
        assertEquals("https://privacy.example/policy", shadowOf(find(policyWindow(), WebView::class.java)).lastLoadedUrl)
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithText("Close").assertDoesNotExist()

        rule.onNodeWithText("Privacy Policy").performClick()
        rule.waitForIdle()
        val window = policyWindow()
        // Back goes straight to the dialog window as a down and up pair, the way a key press would
        // reach it.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) window.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        rule.onNodeWithText("Close").assertDoesNotExist()
    }

    @Test
    fun bannerIsAFullBannerWithItsUnitIdAndAdsAreInitialised() {
        // The double-bang makes the test fail at once if the layout has no AdView.
        val ad = find(rule.activity.window.decorView, AdView::class.java)!!
        assertEquals(AdSize.FULL_BANNER, ad.adSize)
        assertEquals("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", ad.adUnitId)
        // A non-null status is taken as the sign that the ads SDK was initialised.
        assertNotNull(MobileAds.getInitializationStatus())
    }

    @Test
    fun finishingReleasesEveryPlayerAndCancelsTheTimer() {
        // Both are read once before destruction, so the checks below look at the instances that
        // existed while the activity was alive.
        val players = players
        val model = model
        startTimer("1")
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertTrue(players.values.all { it.isReleased })
        assertFalse(model.uiState.value.isTimerRunning)
    }
}
