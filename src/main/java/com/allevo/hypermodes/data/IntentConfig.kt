package com.allevo.hypermodes.data

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The intent actions an app declares, grouped under that app. */
@Serializable
data class IntentConfig(
    val packageName: String,
    val appName: String,
    val intents: List<IntentAction>
)

/**
 * The imported intent configs, kept in the app's own preferences as one JSON list. Only the UI
 * reads them, so app-private storage is enough.
 */
object ImportedIntentStore {
    private const val PREFS = "imported_intents"
    private const val KEY = "configs"
    private val json = Json { ignoreUnknownKeys = true }

    /** Nothing imported, or a list that no longer parses, gives an empty list. */
    fun loadAll(context: Context): List<IntentConfig> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return emptyList()
        return runCatching { json.decodeFromString<List<IntentConfig>>(raw) }.getOrDefault(emptyList())
    }

    /** Drops [action] from [config]; a config left without actions goes too. */
    fun remove(context: Context, config: IntentConfig, action: IntentAction) {
        val kept = loadAll(context).mapNotNull { if (it == config) it.copy(intents = it.intents - action).takeIf { c -> c.intents.isNotEmpty() } else it }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json.encodeToString(kept)).apply()
    }
}

private val packageNamePattern = Regex("""[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+""")

/** Android package-name syntax: two or more dot-separated segments, each starting with a letter. */
fun String.isValidIntentPackageName(): Boolean = packageNamePattern.matches(this)
