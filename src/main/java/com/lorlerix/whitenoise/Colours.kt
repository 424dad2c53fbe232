/*
 * Declares one shared Compose colour, teal, for use across the UI.
 */
package com.lorlerix.whitenoise

import androidx.compose.ui.graphics.Color

val teal = Color(0xAA018786)
