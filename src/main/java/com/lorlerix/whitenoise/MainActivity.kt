package com.lorlerix.whitenoise

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.ads.MobileAds

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property so it exists before the activity starts, which
     * registerForActivityResult requires.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            // The result is ignored
        }

    // Ask for notification permission on Android 13 and higher
    private fun askNotificationPermission() {
        // This is only necessary for API level 33 (Android 13) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asked on every onCreate while not granted, including after recreation; a denial
            // changes nothing here.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts ad setup without waiting; the empty callback ignores the result.
        MobileAds.initialize(this) {}
        askNotificationPermission()
        setContent {
            WhiteNoiseScreen()
        }
    }
}
