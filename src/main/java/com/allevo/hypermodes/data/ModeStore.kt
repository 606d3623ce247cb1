package com.allevo.hypermodes.data

import android.content.Context
import com.allevo.hypermodes.systemserver.config.ConfigParser
import com.allevo.hypermodes.systemserver.config.FullConfig
import kotlinx.serialization.json.Json

/**
 * The app's mode list. The full modes live in the app's own preferences; what system_server and
 * SystemUI read (each mode as a ModeConfig, and which one is active) lives in the global setting
 * behind [ModeConfigSettings], written only through its compare-and-set.
 */
object ModeStore {
    private const val PREFS = "modes"
    private const val KEY = "modes"
    // Defaults are written out too: ModeSchedule's defaults read the clock, so they must not be
    // recomputed on load.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** The stored modes, or [defaults] when none are stored; enabled marks the active mode. */
    fun load(context: Context, defaults: () -> List<Mode>): List<Mode> {
        val raw = prefs(context).getString(KEY, null)
        val modes = raw?.let { runCatching { json.decodeFromString<List<Mode>>(it) }.getOrNull() }
            ?: defaults()
        val activeId = getCurrentActiveModeId(context)
        return modes.map { it.copy(enabled = it.id == activeId) }
    }

    fun getCurrentActiveModeId(context: Context): String? =
        readConfig(context)?.activeModeId

    /**
     * Stores [modes] as the whole list. The shared config gets the new list and keeps its active
     * mode; the app's copy is written only once that succeeded.
     */
    fun save(context: Context, modes: List<Mode>): Boolean {
        val shared = ModeConfigSettings.update(context) { stored ->
            val config = stored?.let { runCatching { ConfigParser.parseConfig(it) }.getOrNull() }
                ?: FullConfig(modes = emptyList())
            ConfigParser.serializeConfig(config.copy(modes = modes.map { it.toModeConfig() }))
        }
        return shared && prefs(context).edit().putString(KEY, json.encodeToString(modes)).commit()
    }

    private fun readConfig(context: Context): FullConfig? =
        ModeConfigSettings.read(context)?.let { runCatching { ConfigParser.parseConfig(it) }.getOrNull() }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
