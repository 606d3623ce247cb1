package com.allevo.hypermodes.data

/** The built-in modes, in list order. The stock names are localized by the UI. */
object DefaultModes {
    fun get(): List<Mode> = listOf(
        Mode(id = "dnd", name = "Do Not Disturb", icon = "🔕"),
        Mode(id = "bedtime", name = "Bedtime", icon = "🌙"),
        Mode(id = "driving", name = "Driving", icon = "🚗")
    )
}
