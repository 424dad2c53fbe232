/*
 * Keeps one looping ExoPlayer per sound and mirrors each sound's playing flag and volume in a
 * StateFlow that the UI observes. Each UI action writes to the player first, then records the
 * change in state through updateSoundState. The sleep timer writes the remaining time into state
 * every second, then starts a five-second fade that scales player volumes down and finally pauses
 * everything. The fade changes players without touching state, so cancelTimers and toggleSound
 * reapply stored volumes. A review prompt fetched at construction is reused after pauses, volume
 * drags and the timer's end.
 */
package com.lorlerix.whitenoise

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.CountDownTimer
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// The ViewModel holds the logic and state for our screen
class WhiteNoiseViewModel(application: Application) : AndroidViewModel(application) {

    // Backing property to avoid state updates from other classes
    private val _uiState = MutableStateFlow(WhiteNoiseUiState())
    // Publicly exposed state
    val uiState = _uiState.asStateFlow()

    /**
     * Used only to launch the flow; requestReviewInfo fetches through its own separately created
     * manager.
     */
    private val reviewManager: ReviewManager = ReviewManagerFactory.create(application)

    /**
     * Null until the async request from init succeeds; while null, every launch request is
     * skipped.
     */
    private var reviewInfo: ReviewInfo? = null

    // Map to hold the ExoPlayer instance for each sound
    private val exoPlayers: Map<SoundType, ExoPlayer> = initializeExoPlayers()

    // Timers
    private var countDownTimer: CountDownTimer? = null
    private var fadeOutTimer: CountDownTimer? = null

    /**
     * Runs during construction, so each of the five sound types has a prepared player whose key
     * matches the state map's keys, which getValue lookups rely on.
     */
    private fun initializeExoPlayers(): Map<SoundType, ExoPlayer> {
        val context = getApplication<Application>().applicationContext
        return mapOf(
            SoundType.RAIN to buildExoPlayer(context, R.raw.rain),
            SoundType.WHITE to buildExoPlayer(context, R.raw.white_noise),
            SoundType.JUNGLE to buildExoPlayer(context, R.raw.jungle),
            SoundType.OCEAN to buildExoPlayer(context, R.raw.ocean),
            SoundType.THUNDER to buildExoPlayer(context, R.raw.thunder)
        )
    }

    // Helper to build a configured ExoPlayer instance
    private fun buildExoPlayer(context: Context, rawResId: Int): ExoPlayer {
        // Raw resources are addressed by package name and numeric id, letting ExoPlayer load them
        // like any URI.
        val uri =
            Uri.parse("android.resource://" + context.packageName + "/" + rawResId)
        return ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            // Loops the single item endlessly, so a sound plays until paused.
            repeatMode = Player.REPEAT_MODE_ONE
            // Prepared once here and never again, so every later play() call can start playback.
            prepare()
        }
    }

    // Public functions to be called from the UI (actions)

    fun toggleSound(soundType: SoundType, activity: Activity) {
        // getValue would throw on a missing key, but every state update keeps all five keys from
        // the defaults.
        val soundState = _uiState.value.sounds.getValue(soundType)
        val player = exoPlayers.getValue(soundType)

        val wasPlayingBeforeToggle = soundState.isPlaying

        // The decision follows the state flag, not the player, so every path that pauses must also
        // clear the flag.
        if (wasPlayingBeforeToggle) {
            // --- ACTION: PAUSE THE SOUND ---
            player.pause()
            updateSoundState(soundType, isPlaying = false)
            // Pausing is one moment chosen to offer a review; it does nothing until reviewInfo has
            // arrived.
            launchReviewFlowIfAvailable(activity)
        } else {
            // --- ACTION: PLAY THE SOUND ---
            player.volume = soundState.volume
            // The stored volume was just reapplied because a finished fade leaves players paused
            // at a small fraction of it.
            player.play()
            updateSoundState(soundType, isPlaying = true)
        }
    }

    /**
     * Applied even while paused, so the next play uses it; during a fade the next tick rescales
     * from this new value.
     */
    fun setVolume(soundType: SoundType, volume: Float) {
        exoPlayers.getValue(soundType).volume = volume
        updateSoundState(soundType, volume = volume)
    }

    // Called when a volume slide ends
    fun onVolumeChangeFinished(activity: Activity) {
        launchReviewFlowIfAvailable(activity)
    }

    /**
     * An empty string passes all(), so clearing the field works; input with any non-digit is
     * dropped and the old text stays.
     */
    fun onTimerInputChange(input: String) {
        // Allow only digits
        if (input.all { it.isDigit() }) {
            _uiState.update { it.copy(timerInput = input) }
        }
    }

    fun startTimer(activity: Activity) {
        // Blank input, or a number beyond Long range, becomes 0 and is rejected below.
        val minutes = _uiState.value.timerInput.toLongOrNull() ?: 0L
        // Accepts 1 to 1440 minutes (24 hours); on rejection the field keeps its text.
        if (minutes <= 0 || minutes > 1440) {
            _uiState.update { it.copy(timerDisplayText = "Invalid Time") }
            return
        }
        // For example, 90 minutes gives 5,400,000 ms.
        val millis = minutes * 60 * 1000
        // Stops any earlier countdown or fade and restores volumes, so only one timer runs.
        cancelTimers()

        // Set after cancelTimers, which has just reset it to false.
        _uiState.update { it.copy(isTimerRunning = true) }
        // Held weakly: a rotation destroys this activity while the timer runs on in the model.
        val activityRef = WeakReference(activity)

        countDownTimer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates: 3,725,400 ms left gives 3725 s, split into 1 h, 2
                // min, 5 s and shown as 01:02:05.
                val seconds = millisUntilFinished / 1000
                val hours = seconds / 3600
                val minutes = (seconds % 3600) / 60
                val remainingSeconds = seconds % 60
                _uiState.update {
                    it.copy(timerDisplayText = String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds))
                }
            }

            override fun onFinish() {
                // isTimerRunning stays true until the fade finishes.
                startFadeOut()
                // A cleared or destroyed activity is skipped and no review is offered.
                activityRef.get()?.takeUnless { it.isDestroyed }?.let { launchReviewFlowIfAvailable(it) }
            }
        }.start()
    }

    fun cancelTimers() {
        countDownTimer?.cancel()
        fadeOutTimer?.cancel()
        // A cancelled fade leaves the players quieter than the state; this restores them.
        _uiState.value.sounds.forEach { (type, state) -> exoPlayers.getValue(type).volume = state.volume }
        _uiState.update { it.copy(timerDisplayText = "Start Timer", isTimerRunning = false) }
    }

    // Private helper functions for internal logic

    // Fades out the playing sounds, then pauses all players
    private fun startFadeOut() {
        // The fade lasts 5000 ms with ticks about every 100 ms.
        val fadeDuration = 5000L
        fadeOutTimer = object : CountDownTimer(fadeDuration, 100) {
            override fun onTick(millisUntilFinished: Long) {
                // Linear factor: 2500 ms left gives 0.5, so a sound stored at 0.8 plays at 0.4;
                // the stored volume never changes.
                val currentVolumeFactor = millisUntilFinished.toFloat() / fadeDuration
                _uiState.value.sounds.forEach { (type, state) ->
                    if (state.isPlaying) {
                        // Only playing sounds are scaled; paused players keep their volume.
                        exoPlayers.getValue(type).volume = state.volume * currentVolumeFactor
                    }
                }
            }

            override fun onFinish() {
                // Pauses every player; volumes stay at the last faded tick until play or
                // cancelTimers restores them.
                exoPlayers.values.forEach { it.pause() }
                val newSounds = _uiState.value.sounds.mapValues { it.value.copy(isPlaying = false) }
                _uiState.update { currentState ->
                    currentState.copy(sounds = newSounds, timerDisplayText = "Start Timer", isTimerRunning = false)
                }
            }
        }.start()
    }

    // Updates the playing flag and/or volume of a single sound
    private fun updateSoundState(
        soundType: SoundType,
        isPlaying: Boolean? = null,
        volume: Float? = null
    ) {
        // update may rerun the lambda if the state changed meanwhile, so it computes only from
        // currentState.
        _uiState.update { currentState ->
            val newSounds = currentState.sounds.toMutableMap()
            val currentSoundState = newSounds.getValue(soundType)
            // A null argument keeps the existing field; setVolume passes only volume, leaving the
            // playing flag untouched.
            newSounds[soundType] = currentSoundState.copy(
                isPlaying = isPlaying ?: currentSoundState.isPlaying,
                volume = volume ?: currentSoundState.volume
            )
            currentState.copy(sounds = newSounds)
        }
    }

    /**
     * Review info is fetched once per ViewModel, ahead of any action that may show it.
     */
    init {
        requestReviewInfo()
    }

    private fun requestReviewInfo() {
        // The result arrives asynchronously; on failure reviewInfo stays null and this ViewModel
        // never offers a review.
        ReviewManagerFactory.create(getApplication<Application>()).requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                reviewInfo = task.result
            }
        }
    }

    /**
     * The same ReviewInfo serves every call: after pauses, volume drags and the timer's end.
     */
    fun launchReviewFlowIfAvailable(activity: Activity) {
        reviewInfo?.let { info ->
            reviewManager.launchReviewFlow(activity, info)
            // DO NOT clear the reviewInfo here.
        }
    }

    /**
     * Players and timers must not outlive the ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
        // Release all ExoPlayer instances when the ViewModel is destroyed
        exoPlayers.values.forEach { it.release() }
        cancelTimers()
    }
}
