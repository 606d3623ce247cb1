package com.allevo.hypermodes.systemserver.config

import com.allevo.hypermodes.data.DndLevel
import org.junit.Assert.assertEquals
import org.junit.Test

class ConfigParserTest {
    @Test
    fun configRoundTripsAndABrokenStringThrows() {
        val config = FullConfig(
            activeModeId = "work", lastActiveModeId = "work",
            modes = listOf(
                ModeConfig("work", "Work", "💼", statusIcon = "ic_work",
                    notification = NotificationConfig(DndLevel.PRIORITY, listOf("com.example.mail")),
                    wallpaper = WallpaperConfig(lock = WallpaperItemConfig("/data/lock.png", 2)),
                    triggers = TriggerConfig(BluetoothTrigger(listOf("AA:BB"), true), MotionTrigger(1))),
                ModeConfig("dnd", "Do Not Disturb"),
            ),
        )
        val json = ConfigParser.serializeConfig(config)
        assertEquals(config, ConfigParser.parseConfig(json))
        assertEquals(json, ConfigParser.serializeConfig(ConfigParser.parseConfig(json)))
        assertEquals(true, runCatching { ConfigParser.parseConfig(json.dropLast(1)) }.isFailure)
    }
}
