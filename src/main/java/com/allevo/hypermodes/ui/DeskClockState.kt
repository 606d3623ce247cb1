package com.allevo.hypermodes.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.allevo.hypermodes.data.ModeSchedule

/**
 * The bedtime schedule and sleep reminder as the clock app reports them. Commands go to the clock
 * app as broadcasts; its replies arrive through DeskClockResultReceiver and [applyResult].
 */
object DeskClockState {
    private const val DESK_CLOCK = "com.android.deskclock"
    private const val SET_BEDTIME_ACTIVE = "io.github.example.hypermodes.SET_BEDTIME_ACTIVE"

    /** Null until the clock app has reported a schedule. */
    var schedule by mutableStateOf<ModeSchedule?>(null)
        private set
    var reminderMinutes by mutableIntStateOf(0)
        private set

    fun sendCommand(context: Context, action: String, extras: Intent.() -> Unit = {}) {
        context.sendBroadcast(Intent(action).setPackage(DESK_CLOCK).apply(extras))
    }

    fun updateBedtimeActive(context: Context, active: Boolean) {
        sendCommand(context, SET_BEDTIME_ACTIVE) { putExtra("active", active) }
    }

    /** Takes the schedule and the reminder from a reply; a value the reply lacks stays as it was. */
    fun applyResult(context: Context, extras: Bundle) {
        if (extras.containsKey("startHour")) {
            schedule = ModeSchedule(
                enabled = extras.getBoolean("enabled", true),
                startHour = extras.getInt("startHour"),
                startMinute = extras.getInt("startMinute"),
                endHour = extras.getInt("endHour"),
                endMinute = extras.getInt("endMinute"),
                repeatDays = extras.getInt("repeatDays", 0b1111111)
            )
        }
        if (extras.containsKey("reminderMinutes")) reminderMinutes = extras.getInt("reminderMinutes")
    }
}
