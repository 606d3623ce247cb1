package com.allevo.hypermodes.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode
import java.text.DateFormatSymbols
import java.util.Calendar

/**
 * Only these stock names, in English or Chinese, get the localized resource name.
 */
private val defaultModeNames = mapOf(
    "dnd" to setOf("Do Not Disturb", "勿扰", "勿扰模式"),
    "bedtime" to setOf("Bedtime", "睡眠", "睡眠模式"),
    "driving" to setOf("Driving", "驾驶", "驾驶模式")
)

@Composable
fun localizedModeName(mode: Mode): String = if (mode.name in defaultModeNames[mode.id].orEmpty()) {
    val resourceId = when (mode.id) {
        "dnd" -> R.string.mode_dnd
        "bedtime" -> R.string.mode_bedtime
        "driving" -> R.string.mode_driving
        else -> null
    }
    resourceId?.let { stringResource(it) } ?: mode.name
} else {
    mode.name
}

// Both forms would compile to the same JVM method, so this one carries its own JVM name.
@JvmName("localizedModeNameOf")
@Composable
fun Mode.localizedModeName(): String = localizedModeName(this)

/**
 * Short weekday names of the days set in a schedule's repeat mask, in the locale's own words.
 * Bit 0 is Monday and bit 6 is Sunday, so 0b0011111 gives "Mon Tue Wed Thu Fri".
 */
@Composable
fun repeatSummary(repeatDays: Int): String {
    val names = DateFormatSymbols.getInstance().shortWeekdays
    // Calendar numbers Sunday as 1, so Monday..Sunday is 2..7 and then 1.
    val days = listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
        Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY)
    return days.filterIndexed { bit, _ -> repeatDays and (1 shl bit) != 0 }.joinToString(" ") { names[it] }
}
