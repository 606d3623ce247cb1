package com.allevo.hypermodes.systemserver.trigger

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.location.LocationManager
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.allevo.hypermodes.data.LocationTransition
import com.allevo.hypermodes.data.ModeConfigSettings
import com.allevo.hypermodes.data.ModeSchedule
import com.allevo.hypermodes.data.ModeTrigger
import com.allevo.hypermodes.data.ModeTriggerGroup
import com.allevo.hypermodes.systemserver.RoutineCoreEngine
import com.allevo.hypermodes.systemserver.config.ConfigParser
import com.allevo.hypermodes.systemserver.config.ModeConfig
import java.util.Calendar

/** What the triggers are evaluated against; [nfcTag] is set only while a scanned tag is handled. */
data class TriggerState(
    val now: Long = 0L,
    val batteryLevel: Int? = null,
    val ssid: String? = null,
    /** Connected Bluetooth devices: address to whether it is car audio or a hands-free kit. */
    val bluetooth: Map<String, Boolean> = emptyMap(),
    val foregroundPackages: Set<String> = emptySet(),
    val musicActive: Boolean = false,
    /** Location trigger id to whether its last proximity event was an entry. */
    val inside: Map<String, Boolean> = emptyMap(),
    /** Intent triggers whose activate action came last. */
    val intents: Set<ModeTrigger.Intent> = emptySet(),
    val nfcTag: String? = null,
)

fun ModeTriggerGroup.triggerList(): List<ModeTrigger> = when (this) {
    is ModeTriggerGroup.Single -> listOf(trigger)
    is ModeTriggerGroup.Compound -> triggers
}

/** A compound group holds when all of its triggers hold. */
fun ModeTriggerGroup.holds(state: TriggerState): Boolean = triggerList().let { it.isNotEmpty() && it.all { t -> t.holds(state) } }

fun ModeTrigger.holds(s: TriggerState): Boolean = when (this) {
    is ModeTrigger.Time -> schedule.windows(s.now, -1..0).any { (start, end) -> s.now in start until end }
    is ModeTrigger.Battery -> s.batteryLevel?.let {
        when (operator) { "below" -> it < threshold; "above" -> it > threshold; else -> it == threshold }
    } ?: false
    is ModeTrigger.Wifi -> s.ssid in ssids
    is ModeTrigger.Bluetooth -> s.bluetooth.any { (address, car) -> address in deviceAddresses || (matchAnyCarAudio && car) }
    is ModeTrigger.App -> s.foregroundPackages.any { it in packageNames }
    // ARRIVE holds while inside; LEAVE once the area was left, until it is entered again.
    is ModeTrigger.Location -> s.inside[id] == (transition == LocationTransition.ARRIVE)
    is ModeTrigger.Intent -> this in s.intents
    ModeTrigger.Music -> s.musicActive
    is ModeTrigger.Nfc -> s.nfcTag?.let { tagId.isBlank() || tagId.trim().equals(it, ignoreCase = true) } ?: false
    // No holiday calendar exists on the device: weekends count as holidays, weekdays as workdays.
    is ModeTrigger.Holiday -> calendarAt(s.now).get(Calendar.DAY_OF_WEEK)
        .let { it == Calendar.SATURDAY || it == Calendar.SUNDAY } == (kind == "节假日")
}

/** The next time after [now] at which this trigger can start or stop holding by the clock alone. */
fun ModeTrigger.nextChange(now: Long): Long? = when (this) {
    is ModeTrigger.Time -> schedule.windows(now, -1..7).flatMap { listOf(it.first, it.second) }.filter { it > now }.minOrNull()
    is ModeTrigger.Holiday -> calendarAt(now).apply { add(Calendar.DAY_OF_YEAR, 1) }.at(0, 0)
    else -> null
}

/** The start and end of each window starting on a repeat day (bit 0 = Monday) [days] days from [now]'s day. */
private fun ModeSchedule.windows(now: Long, days: IntRange): List<Pair<Long, Long>> = days.mapNotNull { offset ->
    val day = calendarAt(now).apply { add(Calendar.DAY_OF_YEAR, offset) }
    if (repeatDays and (1 shl (day.get(Calendar.DAY_OF_WEEK) + 5) % 7) == 0) return@mapNotNull null
    val start = day.at(startHour, startMinute)
    // An end not after the start, such as 22:00 to 07:00, falls on the next day.
    val end = day.at(endHour, endMinute).takeIf { it > start }
        ?: day.apply { add(Calendar.DAY_OF_YEAR, 1) }.at(endHour, endMinute)
    start to end
}

private fun calendarAt(time: Long) = Calendar.getInstance().apply { timeInMillis = time }

private fun Calendar.at(hour: Int, minute: Int): Long = (clone() as Calendar).apply {
    set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * Switches modes by their trigger groups in system_server: each kind is watched with the plainest
 * platform signal, a mode is activated when one of its groups starts holding and deactivated when
 * none holds any more. A scanned NFC tag toggles the modes whose NFC group it completes.
 */
class ModeTriggerEngine private constructor(private val context: Context, private val core: RoutineCoreEngine) {
    private val handler = Handler(Looper.getMainLooper())
    private var modes: List<ModeConfig> = emptyList()
    private val held = mutableMapOf<String, Boolean>()
    private var state = TriggerState()
    private val foregroundUids = mutableMapOf<Int, List<String>>()
    private var intentActions = emptySet<String>()
    private var proximityAlerts = emptyMap<String, PendingIntent>()
    private var alarmAt: Long? = null
    private val alarms by lazy { context.getSystemService(AlarmManager::class.java)!! }
    private val alarmIntent by lazy {
        PendingIntent.getBroadcast(
            context, 0, Intent(ACTION_ALARM).setPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private val signals = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) = guard {
            when (intent.action) {
                Intent.ACTION_BATTERY_CHANGED -> state = state.copy(
                    batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 /
                        intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100),
                )
                BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return@guard
                    val car = device.bluetoothClass?.deviceClass.let {
                        it == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || it == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                    }
                    state = state.copy(bluetooth = if (intent.action == BluetoothDevice.ACTION_ACL_CONNECTED)
                        state.bluetooth + (device.address to car) else state.bluetooth - device.address)
                }
                ACTION_PROXIMITY -> state = state.copy(inside = state.inside +
                    (intent.getStringExtra(EXTRA_ID).orEmpty() to intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)))
            }
            // Wi-Fi, the clock and the rest are read by evaluate itself.
            evaluate()
        }
    }

    private val intentReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) = guard {
            val sender = sentFromPackage
            val triggers = allTriggers().filterIsInstance<ModeTrigger.Intent>()
                .filter { it.packageName == null || it.packageName == sender }
            state = state.copy(intents = state.intents + triggers.filter { it.activateAction == intent.action } -
                triggers.filter { it.deactivateAction == intent.action }.toSet())
            evaluate()
        }
    }

    /** Toggles each mode with a group that holds with this tag (an NFC trigger matching it, blank = any). */
    fun onNfcTag(tagId: String) = guard {
        val s = current().copy(nfcTag = tagId)
        val active = core.getCurrentActiveMode()?.id
        modes.filter { m -> m.triggerGroups.any { g -> g.triggerList().any { it is ModeTrigger.Nfc } && g.holds(s) } }
            .forEach { if (it.id == active) core.deactivateMode(it.id) else core.activateMode(it.id) }
    }

    private fun allTriggers() = modes.flatMap { m -> m.triggerGroups.flatMap { it.triggerList() } }

    private fun current(): TriggerState {
        @Suppress("DEPRECATION")
        val ssid = context.getSystemService(WifiManager::class.java)?.connectionInfo?.ssid?.removeSurrounding("\"")
        return state.copy(
            now = clock(), ssid = ssid, foregroundPackages = foregroundUids.values.flatten().toSet(),
            musicActive = context.getSystemService(AudioManager::class.java)?.isMusicActive == true,
        )
    }

    /** Activates the modes whose groups started holding, deactivates those whose groups stopped. */
    private fun evaluate() {
        val s = current()
        for (mode in modes) {
            val holds = mode.triggerGroups.any { it.holds(s) }
            if ((held.put(mode.id, holds) ?: false) == holds) continue
            if (holds) core.activateMode(mode.id) else core.deactivateMode(mode.id)
        }
        val next = allTriggers().mapNotNull { it.nextChange(s.now) }.minOrNull()
        if (next == alarmAt) return
        alarmAt = next
        if (next == null) alarms.cancel(alarmIntent)
        else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarmIntent)
    }

    /** Re-reads the modes from the shared config and registers what their triggers need. */
    private fun reload() = guard {
        val config = ModeConfigSettings.read(context)?.let { runCatching { ConfigParser.parseConfig(it) }.getOrNull() }
        config?.let { guard { core.onConfig(it) } }
        // Driving detection's devices switch the mode like a Bluetooth trigger group.
        modes = config?.modes.orEmpty().map { mode ->
            val bluetooth = mode.triggers?.bluetooth ?: return@map mode
            mode.copy(triggerGroups = mode.triggerGroups +
                ModeTriggerGroup.Single(ModeTrigger.Bluetooth(bluetooth.deviceAddresses.toSet(), bluetooth.matchAnyCarAudio)))
        }
        val triggers = allTriggers()
        val actions = triggers.filterIsInstance<ModeTrigger.Intent>()
            .flatMap { listOfNotNull(it.activateAction, it.deactivateAction) }.toSet()
        if (actions != intentActions) {
            if (intentActions.isNotEmpty()) context.unregisterReceiver(intentReceiver)
            intentActions = actions
            if (actions.isNotEmpty()) context.registerReceiver(
                intentReceiver, IntentFilter().apply { actions.forEach(::addAction) }, Context.RECEIVER_EXPORTED,
            )
        }
        val locations = triggers.filterIsInstance<ModeTrigger.Location>().associateBy { it.id }
        if (locations.keys != proximityAlerts.keys) {
            val manager = context.getSystemService(LocationManager::class.java)!!
            proximityAlerts.values.forEach(manager::removeProximityAlert)
            // Mutable, so the location service can add KEY_PROXIMITY_ENTERING.
            proximityAlerts = locations.mapValues { (id, trigger) ->
                PendingIntent.getBroadcast(
                    context, id.hashCode(), Intent(ACTION_PROXIMITY).setPackage(context.packageName).putExtra(EXTRA_ID, id),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ).also { with(trigger.target) { manager.addProximityAlert(latitude, longitude, radiusMeters, -1, it) } }
            }
        }
        evaluate()
    }

    private fun register() {
        @Suppress("DEPRECATION")
        val filter = IntentFilter().apply {
            listOf(
                Intent.ACTION_BATTERY_CHANGED, WifiManager.NETWORK_STATE_CHANGED_ACTION, ConnectivityManager.CONNECTIVITY_ACTION,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
                BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED, ACTION_ALARM, ACTION_PROXIMITY,
            ).forEach(::addAction)
        }
        context.registerReceiver(signals, filter, Context.RECEIVER_NOT_EXPORTED)
        context.getSystemService(AudioManager::class.java)?.registerAudioPlaybackCallback(object : AudioManager.AudioPlaybackCallback() {
            override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>) = guard { evaluate() }
        }, handler)
        context.getSystemService(ActivityManager::class.java)?.addOnUidImportanceListener({ uid, importance ->
            handler.post {
                guard {
                    if (importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) foregroundUids.remove(uid)
                    else foregroundUids[uid] = context.packageManager.getPackagesForUid(uid)?.toList().orEmpty()
                    evaluate()
                }
            }
        }, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(ModeConfigSettings.KEY), false,
            object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) = reload()
            },
        )
        reload()
    }

    // A failure in system_server's main thread would take the system down; it is only logged.
    private inline fun guard(block: () -> Unit) {
        runCatching(block).onFailure { Log.w(TAG, "Mode trigger update failed", it) }
    }

    companion object {
        private const val TAG = "HyperModes.Triggers"
        private const val ACTION_ALARM = "io.github.example.hypermodes.MODE_TRIGGER_ALARM"
        private const val ACTION_PROXIMITY = "io.github.example.hypermodes.MODE_TRIGGER_PROXIMITY"
        private const val EXTRA_ID = "triggerId"

        /** The wall clock the triggers are evaluated at. */
        internal var clock: () -> Long = System::currentTimeMillis

        /**
         * Called by [RoutineCoreEngine.start]. The services the triggers use start after the settings
         * provider, so the triggers are watched once the system user's locked boot has completed.
         */
        fun start(systemContext: Context, core: RoutineCoreEngine): ModeTriggerEngine =
            ModeTriggerEngine(systemContext, core).also { engine ->
                systemContext.registerReceiver(object : BroadcastReceiver() {
                    override fun onReceive(c: Context, intent: Intent) = engine.guard {
                        systemContext.unregisterReceiver(this)
                        engine.register()
                    }
                }, IntentFilter(Intent.ACTION_LOCKED_BOOT_COMPLETED), Context.RECEIVER_NOT_EXPORTED)
            }
    }
}
