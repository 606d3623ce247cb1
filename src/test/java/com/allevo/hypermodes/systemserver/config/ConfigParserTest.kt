/*
 * Checks that ConfigParser round-trips a FullConfig whose two modes carry notification, wallpaper,
 * Bluetooth and motion triggers, and a time-trigger group, and that it rejects truncated JSON.
 */
package com.allevo.hypermodes.systemserver.config

import com.allevo.hypermodes.data.DndLevel
import com.allevo.hypermodes.data.ModeSchedule
import com.allevo.hypermodes.data.ModeTrigger
import com.allevo.hypermodes.data.ModeTriggerGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigParserTest {
    @Test
    fun configRoundTripsAndABrokenStringThrows() {
        // Default times read the clock: left out, system_server would read them at its own moment.
        val schedule = ModeSchedule(enabled = true)
        val config = FullConfig(
            activeModeId = "work", lastActiveModeId = "work",
            modes = listOf(
                ModeConfig("work", "Work", "💼", statusIcon = "ic_work",
                    notification = NotificationConfig(DndLevel.PRIORITY, listOf("com.example.mail")),
                    wallpaper = WallpaperConfig(lock = WallpaperItemConfig("/data/lock.png", 2)),
                    triggers = TriggerConfig(BluetoothTrigger(listOf("AA:BB"), true), MotionTrigger(1))),
                ModeConfig("dnd", "Do Not Disturb", triggerGroups = listOf(ModeTriggerGroup.Single(ModeTrigger.Time(schedule)))),
            ),
        )
        val json = ConfigParser.serializeConfig(config)
        assertEquals(config, ConfigParser.parseConfig(json))
        // The schedule's start hour and minute must appear as adjacent JSON fields carrying the
        // schedule's own values.
        assertTrue(json, json.contains(""""startHour":${schedule.startHour},"startMinute":${schedule.startMinute}"""))
        // Parsing and serializing again gives the identical string, so the output does not drift
        // across round trips.
        assertEquals(json, ConfigParser.serializeConfig(ConfigParser.parseConfig(json)))
        // Dropping the last character must make parsing fail rather than return a partial config.
        assertEquals(true, runCatching { ConfigParser.parseConfig(json.dropLast(1)) }.isFailure)
    }
}
