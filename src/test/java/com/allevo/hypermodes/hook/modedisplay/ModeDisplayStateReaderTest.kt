/*
 * Checks that ModeDisplayStateReader turns serialized config JSON into the active mode's name and
 * status-bar icon.
 */
package com.allevo.hypermodes.hook.modedisplay

import com.allevo.hypermodes.data.ModeIconMapper
import com.allevo.hypermodes.systemserver.config.ConfigParser
import com.allevo.hypermodes.systemserver.config.FullConfig
import com.allevo.hypermodes.systemserver.config.ModeConfig
import org.junit.Assert.assertEquals
import org.junit.Test

class ModeDisplayStateReaderTest {
    /**
     * Builds the JSON through ConfigParser with the given mode both active and last active; "work"
     * has a custom icon padded with spaces, "sleep" has none.
     */
    private fun json(activeModeId: String) = ConfigParser.serializeConfig(FullConfig(activeModeId, activeModeId, listOf(
        ModeConfig("work", "Work", "💼", statusIcon = " ic_custom "),
        ModeConfig("sleep", "Sleep", "🌙"),
    )))

    @Test
    fun activeModeGivesItsNameAndStatusBarIconWithACustomIconWinning() {
        // The padded " ic_custom " comes back trimmed and wins over the icon mapped from the
        // emoji.
        assertEquals(ModeDisplayState("Work", "ic_custom"), ModeDisplayStateReader.fromJson(json("work")))
        // With no custom icon, the icon is whatever ModeIconMapper derives from the mode's emoji.
        assertEquals(ModeDisplayState("Sleep", ModeIconMapper.getStatusBarIcon("🌙")),
            ModeDisplayStateReader.fromJson(json("sleep")))
    }
}
