/*
 * Starts the automation trigger engine and then hosts the Compose UI, restyling the transparent
 * system bars whenever the system dark-theme setting changes.
 */
package com.allevo.hypermodes.ui

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import com.allevo.hypermodes.automation.AutomationTriggerEngine
import com.allevo.hypermodes.ui.theme.HyperModesTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent on every onCreate, so it also runs when the activity is
        // recreated.
        AutomationTriggerEngine.start(this)
        setContent {
            val isDark = isSystemInDarkTheme()
            // The effect is keyed on isDark, so its body runs again and restyles the bars each
            // time the theme flips.
            DisposableEffect(isDark) {
                enableEdgeToEdge(
                    statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { isDark },
                    navigationBarStyle = if (isDark) SystemBarStyle.dark(Color.TRANSPARENT)
                                         else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                )
                // Stops the system from drawing a contrast scrim behind the transparent navigation
                // bar.
                window.isNavigationBarContrastEnforced = false
                // Nothing needs undoing, because the next run overwrites the bar styles.
                onDispose { }
            }
            HyperModesTheme {
                HyperModesApp()
            }
        }
    }
}
