/*
 * Names the five sounds; each constant keys a player and its state.
 */
package com.lorlerix.whitenoise

enum class SoundType {
    RAIN, WHITE, JUNGLE, OCEAN, THUNDER
}
