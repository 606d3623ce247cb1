package com.allevo.hypermodes.controlcenter

import android.content.res.Resources
import com.allevo.hypermodes.systemserver.config.ModeConfig

/**
 * The display name of a mode in another process: built-in modes with their stock name get the
 * module's localized name, every other mode keeps its own.
 */
class FocusModeDisplayNameResolver(
    private val resources: Resources,
    private val packageName: String,
) {
    fun resolve(mode: ModeConfig): String {
        if (mode.name !in stockNames[mode.id].orEmpty()) return mode.name
        val id = resources.getIdentifier("mode_${mode.id}", "string", packageName)
        return if (id != 0) resources.getString(id) else mode.name
    }

    private companion object {
        val stockNames = mapOf(
            "dnd" to setOf("Do Not Disturb", "勿扰", "勿扰模式"),
            "bedtime" to setOf("Bedtime", "睡眠", "睡眠模式"),
            "driving" to setOf("Driving", "驾驶", "驾驶模式"),
        )
    }
}
