package com.allevo.hypermodes.automation

import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json

/**
 * The saved automations, kept like the mode config in one global setting holding
 * [AutomationConfigDto], so the app and system_server (the AI key) share them. system_server writes
 * the setting itself; the app hands its writes to system_server through the SYSTEM_OP
 * `write_setting` broadcast.
 */
object AutomationStore {
    const val KEY = "hypermodes_automations"
    private const val TAG = "AutomationStore"
    private const val OWN_WRITE_MS = 2000L

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // The app's last write and when it was sent; the broadcast lands a moment later, and until then
    // this process reads its own write.
    @Volatile
    private var ownWrite: Pair<String, Long>? = null

    fun load(context: Context): List<SavedAutomation> {
        val raw = read(context) ?: return emptyList()
        return try {
            json.decodeFromString(AutomationConfigDto.serializer(), raw).automations.map { it.toModel() }
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Unreadable automations", e)
            emptyList()
        }
    }

    /** Applies [transform] to the automation with [id]; false when there is none or the write fails. */
    fun update(context: Context, id: String, transform: (SavedAutomation) -> SavedAutomation): Boolean {
        val list = load(context)
        if (list.none { it.id == id }) return false
        return save(context, list.map { if (it.id == id) transform(it) else it })
    }

    /** Adds a new, empty automation and returns it, or null when it could not be written. */
    fun create(context: Context, name: String, icon: String): SavedAutomation? {
        val automation = SavedAutomation(id = UUID.randomUUID().toString(), name = name, icon = icon)
        return automation.takeIf { save(context, load(context) + it) }
    }

    fun delete(context: Context, id: String): Boolean {
        val list = load(context)
        return list.any { it.id == id } && save(context, list.filterNot { it.id == id })
    }

    private fun save(context: Context, automations: List<SavedAutomation>): Boolean {
        val value = json.encodeToString(AutomationConfigDto.serializer(), AutomationConfigDto(automations = automations.map { it.toDto() }))
        if (Process.myUid() == Process.SYSTEM_UID) {
            return Settings.Global.putString(context.contentResolver, KEY, value)
        }
        context.sendBroadcast(
            Intent(SystemOpBroadcasts.ACTION)
                .setPackage("android")
                .putExtra("op", "write_setting")
                .putExtra("namespace", "global")
                .putExtra("key", KEY)
                .putExtra("value", value),
        )
        ownWrite = value to SystemClock.elapsedRealtime()
        return true
    }

    private fun read(context: Context): String? {
        val stored = Settings.Global.getString(context.contentResolver, KEY)
        val own = ownWrite ?: return stored
        if (stored == own.first || SystemClock.elapsedRealtime() - own.second > OWN_WRITE_MS) {
            ownWrite = null
            return stored
        }
        return own.first
    }
}

object AutomationRepository {
    /** Emits the current list of automations. */
    fun getAutomations(context: Context): Flow<List<SavedAutomation>> =
        flow { emit(AutomationStore.load(context)) }.flowOn(Dispatchers.IO)
}
