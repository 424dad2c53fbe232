package com.lorlerix.whitenoise

// Data class to hold the state of a single sound
data class SoundState(
    val isPlaying: Boolean = false,
    val volume: Float = 0.5f,
)
