package com.allevo.hypermodes.data

/**
 * Maps a mode symbol (emoji or "miuix:" id) to the name of the status-bar icon drawable shown while
 * the mode is active; symbols without their own icon use the do-not-disturb one.
 */
object ModeIconMapper {
    private const val DEFAULT_ICON = "stat_sys_dnd"
    private val icons = mapOf(
        "🌙" to "stat_sys_mode_bedtime",
        "🚗" to "stat_sys_mode_driving"
    )

    fun getStatusBarIcon(icon: String): String = icons[icon] ?: DEFAULT_ICON
}
