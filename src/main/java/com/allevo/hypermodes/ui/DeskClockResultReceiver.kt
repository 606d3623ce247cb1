/*
 * Takes result broadcasts, filters them by action and by sender, and passes their extras to
 * DeskClockState.applyResult.
 */
package com.allevo.hypermodes.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.allevo.hypermodes.hook.isFromDeskClock

// 接收时钟端回传的结果，仅接受来自时钟应用的广播
class DeskClockResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "io.github.example.hypermodes.RESULT") return
        // Drops the broadcast unless isFromDeskClock accepts the sender's package and uid.
        if (!isFromDeskClock(context, sentFromPackage, sentFromUid)) return
        // A broadcast with no extras is ignored.
        val extras = intent.extras ?: return
        DeskClockState.applyResult(context, extras)
    }
}
