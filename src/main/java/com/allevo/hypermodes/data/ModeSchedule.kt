package com.allevo.hypermodes.data

import kotlinx.serialization.Serializable
import java.util.Calendar

/**
 * Time-window schedule for automatic mode activation, running from
 * [startHour]:[startMinute] to [endHour]:[endMinute] on the days in the
 * [repeatDays] bit mask.
 */
@Serializable
data class ModeSchedule(
    val enabled: Boolean = false,
    val startHour: Int = currentHour(),
    val startMinute: Int = currentMinute(),
    val endHour: Int = (currentHour() + 1) % 24,
    val endMinute: Int = currentMinute(),
    val repeatDays: Int = 0b1111111
) {
    /**
     * Defaults read the clock at construction, so default instances made at different times
     * differ; the end wraps past midnight, e.g. 23 becomes 0.
     */
    companion object {
        private fun currentHour(): Int =
            Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

        private fun currentMinute(): Int =
            Calendar.getInstance().get(Calendar.MINUTE)
    }
}
