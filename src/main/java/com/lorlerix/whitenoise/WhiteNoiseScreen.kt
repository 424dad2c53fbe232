/*
 * Draws the white noise screen: a full-screen background image behind a scrolling column of five
 * sound cards, a timer card and a privacy-policy button, with an ad banner pinned underneath.
 * WhiteNoiseScreen reads the view model's uiState flow and hands each card its part of that state.
 * It sends every tap, slider move and text edit back to the view model, passing the host Activity
 * to the model methods that take one. SoundControlCard and TimerControl keep no state of their own
 * and only show what they are given. The privacy dialog is driven by a local flag that the button
 * sets and the dialog's dismiss callback clears.
 */
package com.lorlerix.whitenoise

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * Root composable. The default viewModel() scopes the model to the nearest ViewModelStoreOwner, so
 * it outlives recomposition and configuration changes, unlike the remember state below.
 */
@Composable
fun WhiteNoiseScreen(
    model: WhiteNoiseViewModel = viewModel()
) {
    // collectAsState recomposes the screen whenever the flow emits, so every read of state below
    // sees the latest snapshot.
    val state by model.uiState.collectAsState()
    // Held with remember rather than rememberSaveable, so the dialog flag resets to false if the
    // activity is recreated, for example on rotation.
    var showWebView by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The cast throws ClassCastException during composition if LocalContext is not itself an
    // Activity, so the screen must be hosted directly in one.
    val activity = context as Activity

    // Box draws its children in order, so the image comes first and the column is laid over it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Background image
        Image(
            painter = painterResource(id = R.drawable.nighttime),
            contentDescription = "Background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Main content
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Scrollable column
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // getValue throws NoSuchElementException when a key is absent, so uiState.sounds
                // must hold an entry for each of the five SoundType values used here. Slider drags
                // reach setVolume on every step, while the call that takes the activity runs once
                // when the finger lifts.
                SoundControlCard(
                    title = stringResource(R.string.play_white_noise),
                    soundState = state.sounds.getValue(SoundType.WHITE),
                    onToggle = { model.toggleSound(SoundType.WHITE, activity) },
                    onVolumeChange = { model.setVolume(SoundType.WHITE, it) },
                    onVolumeChangeFinished = { model.onVolumeChangeFinished(activity) }
                )

                // Same wiring as the white-noise card; only the SoundType and the title differ, so
                // adding a sound means adding a card here and a matching map entry.
                SoundControlCard(
                    title = stringResource(R.string.play_rain_noise),
                    soundState = state.sounds.getValue(SoundType.RAIN),
                    onToggle = { model.toggleSound(SoundType.RAIN, activity) },
                    onVolumeChange = { model.setVolume(SoundType.RAIN, it) },
                    onVolumeChangeFinished = { model.onVolumeChangeFinished(activity) }
                )

                SoundControlCard(
                    title = stringResource(R.string.play_jungle_noise),
                    soundState = state.sounds.getValue(SoundType.JUNGLE),
                    onToggle = { model.toggleSound(SoundType.JUNGLE, activity) },
                    onVolumeChange = { model.setVolume(SoundType.JUNGLE, it) },
                    onVolumeChangeFinished = { model.onVolumeChangeFinished(activity) }
                )

                SoundControlCard(
                    title = stringResource(R.string.play_ocean_noise),
                    soundState = state.sounds.getValue(SoundType.OCEAN),
                    onToggle = { model.toggleSound(SoundType.OCEAN, activity) },
                    onVolumeChange = { model.setVolume(SoundType.OCEAN, it) },
                    onVolumeChangeFinished = { model.onVolumeChangeFinished(activity) }
                )

                SoundControlCard(
                    title = stringResource(R.string.play_thunder_noise),
                    soundState = state.sounds.getValue(SoundType.THUNDER),
                    onToggle = { model.toggleSound(SoundType.THUNDER, activity) },
                    onVolumeChange = { model.setVolume(SoundType.THUNDER, it) },
                    onVolumeChangeFinished = { model.onVolumeChangeFinished(activity) }
                )

                // onTimerInputChange and cancelTimers are passed as method references, while
                // startTimer needs the activity and so is wrapped in a lambda. The start button's
                // label is whatever the model puts in timerDisplayText.
                TimerControl(
                    timerInput = state.timerInput,
                    onTimerInputChange = model::onTimerInputChange,
                    timerButtonText = state.timerDisplayText,
                    isTimerRunning = state.isTimerRunning,
                    onStartClick = { model.startTimer(activity) },
                    onCancelClick = model::cancelTimers
                )

                // Only sets the local flag; the dialog itself is composed after the Box while the
                // flag is true.
                Button(
                    onClick = { showWebView = true },
                    modifier = Modifier.padding(top = 24.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = Color.White.copy(alpha = 0.5f))
                ) {
                    Text("Privacy Policy")
                }
            }
            // Placed outside the weighted column, so weight(1f) gives the scroll area all the
            // height left after the banner, keeping the banner fixed at the bottom while the cards
            // scroll.
            AdBanner()
        }
    }

    // Dialog opens in its own window, so it appears above the whole screen even though it is
    // composed after the Box.
    if (showWebView) {
        WebViewDialog(
            url = "https://privacy.example/policy",
            onDismiss = { showWebView = false }
        )
    }
}

/**
 * Stateless card for one sound: a title, a play/stop toggle and a volume slider, all showing the
 * given soundState and reporting changes through the three callbacks.
 */
@Composable
fun SoundControlCard(
    title: String,
    soundState: SoundState,
    onToggle: () -> Unit,
    onVolumeChange: (Float) -> Unit,
    onVolumeChangeFinished: () -> Unit
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        backgroundColor = Color.Black.copy(alpha = 0.2f),
        elevation = 0.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 24.sp
                )

                // The image switches between the on and off drawables, and the contentDescription
                // names the action a tap will perform, "Stop" while playing and "Play" otherwise.
                IconButton(
                    onClick = onToggle,
                    modifier = Modifier.size(50.dp)
                ) {
                    Image(
                        painter = painterResource(
                            if (soundState.isPlaying) R.drawable.state_on_button
                            else R.drawable.state_off_button
                        ),
                        contentDescription = if (soundState.isPlaying) "Stop" else "Play"
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // The slider is controlled by soundState.volume in the range 0 to 1. If the state is
            // not updated through onVolumeChange, the thumb returns to the old value on the next
            // recomposition. onValueChangeFinished fires once, when the drag ends.
            Slider(
                value = soundState.volume,
                onValueChange = onVolumeChange,
                onValueChangeFinished = onVolumeChangeFinished,
                valueRange = 0f..1f,
                colors = SliderDefaults.colors(
                    thumbColor = teal,
                    activeTrackColor = teal.copy(alpha = 0.7f),
                    inactiveTrackColor = teal.copy(alpha = 0.3f)
                )
            )
        }
    }
}

/**
 * Stateless timer card: a text field for minutes plus Cancel and Start buttons, whose enabled
 * states follow isTimerRunning.
 */
@Composable
fun TimerControl(
    timerInput: String,
    onTimerInputChange: (String) -> Unit,
    timerButtonText: String,
    isTimerRunning: Boolean,
    onStartClick: () -> Unit,
    onCancelClick: () -> Unit
) {
    Card(
        modifier = Modifier.padding(vertical = 12.dp),
        shape = RoundedCornerShape(12.dp),
        backgroundColor = Color.Black.copy(alpha = 0.2f),
        elevation = 0.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // KeyboardType.Number only chooses the soft keyboard; it does not filter text, so
            // pasted or hardware-keyboard input reaches onTimerInputChange as the raw string.
            OutlinedTextField(
                value = timerInput,
                onValueChange = onTimerInputChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Timer (minutes)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = teal,
                    cursorColor = teal,
                    focusedBorderColor = teal,
                    unfocusedBorderColor = teal.copy(alpha = 0.5f),
                    disabledBorderColor = teal,
                    errorBorderColor = teal,
                    leadingIconColor = teal,
                    disabledLeadingIconColor = teal,
                    errorLeadingIconColor = teal,
                    trailingIconColor = teal,
                    disabledTrailingIconColor = teal,
                    errorTrailingIconColor = teal,
                    focusedLabelColor = teal,
                    unfocusedLabelColor = teal,
                    disabledLabelColor = teal,
                    errorLabelColor = teal,
                    placeholderColor = teal.copy(alpha = 0.5f),
                    disabledPlaceholderColor = teal
                )
            )

            Spacer(modifier = Modifier.height(12.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The two enabled flags are opposites, so exactly one button is clickable: Cancel
                // while a timer runs and Start otherwise.
                Button(
                    onClick = onCancelClick,
                    modifier = Modifier.weight(1f),
                    enabled = isTimerRunning,
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = teal
                    )
                ) {
                    Text("Cancel")
                }

                Button(
                    onClick = onStartClick,
                    modifier = Modifier.weight(1f),
                    enabled = !isTimerRunning,
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = teal
                    )
                ) {
                    Text(timerButtonText)
                }
            }
        }
    }
}

/**
 * Hosts a Google Mobile Ads AdView inside Compose through AndroidView.
 */
@Composable
fun AdBanner() {
    // The factory runs once, when the view enters composition, and there is no update block, so
    // the ad is requested once and recompositions do not reload it.
    AndroidView(
        factory = { context ->
            AdView(context).apply {
                // The modifier below fixes the height to this size's dp height, so the layout
                // reserves the space before the ad loads and the content above does not shift.
                adSize = AdSize.FULL_BANNER
                adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                loadAd(AdRequest.Builder().build())
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(AdSize.FULL_BANNER.height.dp)
    )
}

/**
 * Modal dialog that shows a titled WebView of the given url above a Close button.
 */
@Composable
fun WebViewDialog(url: String, onDismiss: () -> Unit) {
    // onDismissRequest fires on back press or a tap outside the dialog, and the Close button calls
    // the same callback, so every close path clears the caller's flag.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.fillMaxSize()) {
                Text(
                    text = "Privacy Policy",
                    modifier = Modifier.padding(16.dp),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )

                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            // MATCH_PARENT fills the area the AndroidView gets, and the weight(1f)
                            // below gives it all the height left between the title and the Close
                            // button.
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // With a WebViewClient set, link navigation stays inside this WebView
                            // instead of being handed to an external browser.
                            webViewClient = WebViewClient()
                            // loadUrl runs only in the factory, so a different url passed to a
                            // dialog that is already showing is not loaded.
                            loadUrl(url)
                        }
                    },
                    modifier = Modifier.weight(1f)
                )

                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                ) {
                    Text("Close")
                }
            }
        }
    }
}
