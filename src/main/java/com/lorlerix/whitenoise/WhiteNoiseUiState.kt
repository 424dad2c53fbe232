package com.lorlerix.whitenoise

// Data class for the entire screen's state
data class WhiteNoiseUiState(
    val sounds: Map<SoundType, SoundState> = mapOf(
        SoundType.RAIN to SoundState(),
        SoundType.WHITE to SoundState(),
        SoundType.JUNGLE to SoundState(),
        SoundType.OCEAN to SoundState(),
        SoundType.THUNDER to SoundState()
    ),
    val timerInput: String = "",
    val timerDisplayText: String = "Start Timer",
    val isTimerRunning: Boolean = false
)
