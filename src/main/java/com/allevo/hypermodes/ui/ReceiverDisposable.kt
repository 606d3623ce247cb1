/*
 * Unregisters a DeskClockResultReceiver through the app context when a Compose DisposableEffect is
 * disposed.
 */
package com.allevo.hypermodes.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * 释放时注销广播接收器
 */
internal class ReceiverDisposable(
    private val appContext: Context,
    private val receiver: DeskClockResultReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // This throws if the receiver was never registered on this context.
        appContext.unregisterReceiver(receiver)
    }
}
