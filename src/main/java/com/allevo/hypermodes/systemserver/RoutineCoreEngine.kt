package com.allevo.hypermodes.systemserver

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.WallpaperManager
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.TetheringManager
import android.net.wifi.WifiManager
import android.os.Environment
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import com.allevo.hypermodes.bridge.ModeControlBridge
import com.allevo.hypermodes.data.ModeConfigSettings
import com.allevo.hypermodes.systemserver.config.ConfigParser
import com.allevo.hypermodes.systemserver.config.DndLevel
import com.allevo.hypermodes.systemserver.config.FullConfig
import com.allevo.hypermodes.systemserver.config.ModeConfig
import com.allevo.hypermodes.systemserver.config.NotificationConfig
import com.allevo.hypermodes.systemserver.config.WallpaperConfig
import com.allevo.hypermodes.systemserver.trigger.ModeTriggerEngine
import java.io.File
import java.io.FileInputStream

/**
 * The module's core in system_server. It switches modes in the shared config the way
 * ModeControlBridge does from the app, and receives the broadcasts the app sends to package
 * "android": SYSTEM_OP (settings writes and the automation's system operations, done with this
 * process's rights) and NFC_TAG (handed to [nfcTagListener]). It puts the active mode's
 * effects in place ([onConfig]).
 */
class RoutineCoreEngine private constructor(private val context: Context) {

    /** Set by the trigger engine; gets the id of each scanned NFC tag. */
    @Volatile
    var nfcTagListener: ((tagId: String) -> Unit)? = null

    fun getCurrentActiveMode(): ModeConfig? {
        val config = ModeConfigSettings.read(context)
            ?.let { runCatching { ConfigParser.parseConfig(it) }.getOrNull() } ?: return null
        return config.modes.firstOrNull { it.id == config.activeModeId }
    }

    /** The active mode whose effects are in place; its allowed apps pass the zen filter. */
    @Volatile
    private var appliedMode: ModeConfig? = null
    private var keptPolicy: NotificationManager.Policy? = null
    // The wallpaper that showed before a mode's own, one file per side; it survives a restart.
    private val keptWallpaper get() = File(Environment.getDataSystemDirectory(), "hypermodes_kept_wallpaper")

    /**
     * Called with each read of the shared config. When the active mode changes, the last one's
     * paused apps, call senders and wallpaper are undone and the new one's put in place; an edit
     * of the active mode's notification part redoes its paused apps and call senders; the
     * interruption filter follows the active mode's dndLevel (all when none is active).
     */
    fun onConfig(config: FullConfig) {
        val mode = config.modes.firstOrNull { it.id == config.activeModeId }
        val previous = appliedMode
        appliedMode = mode
        if (mode?.id == previous?.id) {
            if (mode == null || mode.notification == previous?.notification) return
            if (mode.notification?.dndLevel != previous?.notification?.dndLevel) applyInterruptionFilter(mode)
            undoNotification(previous?.notification)
            applyNotification(mode.notification)
            return
        }
        undoNotification(previous?.notification)
        runCatching { mode?.wallpaper?.let(::showWallpaper) ?: restoreWallpaper() }.onFailure { Log.w(TAG, "Wallpaper not set", it) }
        applyInterruptionFilter(mode)
        mode ?: return
        mode.deviceControl?.run {
            mapOf("set_airplane_enabled" to airplaneMode, "set_wifi_enabled" to enableWifi,
                "set_bluetooth_enabled" to enableBluetooth, "set_hotspot_enabled" to enableHotspot)
                .forEach { (name, on) -> on?.let { op(name) { putExtra("enabled", it) } } }
            preferredSimSlot?.let { op("set_preferred_sim_slot") { putExtra("slot", it) } }
            silentMode?.let { service<AudioManager>().ringerMode = if (it) AudioManager.RINGER_MODE_SILENT else AudioManager.RINGER_MODE_NORMAL }
        }
        applyNotification(mode.notification)
    }

    private fun undoNotification(n: NotificationConfig?) {
        suspendApps(n?.pausedApps ?: return, false)
        keptPolicy?.let { service<NotificationManager>().notificationPolicy = it }
        keptPolicy = null
    }

    private fun applyNotification(n: NotificationConfig?) {
        suspendApps(n?.pausedApps ?: return, true)
        val manager = service<NotificationManager>()
        val policy = manager.notificationPolicy.also { keptPolicy = it }
        val calls = NotificationManager.Policy.PRIORITY_CATEGORY_CALLS
        manager.notificationPolicy = NotificationManager.Policy(
            if (n.contactFilter == 0) policy.priorityCategories and calls.inv() else policy.priorityCategories or calls,
            if (n.contactFilter == 2) NotificationManager.Policy.PRIORITY_SENDERS_STARRED else NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS,
            policy.priorityMessageSenders, policy.suppressedVisualEffects, policy.priorityConversationSenders,
        )
    }

    private fun applyInterruptionFilter(mode: ModeConfig?) = service<NotificationManager>().setInterruptionFilter(
        when (mode?.notification?.dndLevel) {
            DndLevel.PRIORITY -> NotificationManager.INTERRUPTION_FILTER_PRIORITY
            DndLevel.ALARMS -> NotificationManager.INTERRUPTION_FILTER_ALARMS
            else -> NotificationManager.INTERRUPTION_FILTER_ALL
        },
    )

    /** For the zen filter hook: whether the active mode lets the notifications of [packageName] through. */
    fun allowsThrough(packageName: () -> String?): Boolean =
        appliedMode?.notification?.allowedApps?.takeIf { it.isNotEmpty() }?.contains(packageName()) == true

    // The wallpaper showing is kept once, before the first mode's own replaces it.
    private fun showWallpaper(config: WallpaperConfig) {
        val manager = WallpaperManager.getInstance(context)
        if (keptWallpaper.mkdirs()) for (which in listOf(WallpaperManager.FLAG_LOCK, WallpaperManager.FLAG_SYSTEM)) {
            (manager.getWallpaperFile(which) ?: manager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM))?.use { pfd ->
                FileInputStream(pfd.fileDescriptor).use { input -> File(keptWallpaper, "$which").outputStream().use(input::copyTo) }
            }
        }
        for (item in listOfNotNull(config.lock, config.desktop)) {
            File(item.imagePath ?: continue).inputStream().use { manager.setStream(it, null, true, item.which) }
        }
    }

    private fun restoreWallpaper() {
        val files = keptWallpaper.listFiles() ?: return
        for (file in files) file.inputStream().use { WallpaperManager.getInstance(context).setStream(it, null, true, file.name.toInt()) }
        keptWallpaper.deleteRecursively()
    }

    private fun suspendApps(packages: List<String>, suspend: Boolean) {
        if (packages.isNotEmpty()) op("set_apps_suspended") { putExtra("packages", packages.toTypedArray()).putExtra("suspend", suspend) }
    }

    /** Performs one of the SYSTEM_OP ops for a mode; a failure is only logged. */
    private fun op(name: String, extras: Intent.() -> Unit) {
        runCatching { check(performSystemOp(name, Intent().apply(extras))) }.onFailure { Log.w(TAG, "$name failed", it) }
    }

    fun activateMode(modeId: String): Boolean = ModeControlBridge.activateMode(context, modeId)

    fun deactivateMode(modeId: String): Boolean = ModeControlBridge.deactivateMode(context, modeId)

    private val systemOpReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val op = intent.getStringExtra("op")
            val ok = runCatching { performSystemOp(op, intent) }
                .onFailure { Log.w(TAG, "SYSTEM_OP $op failed", it) }.getOrDefault(false)
            Log.i(TAG, "SYSTEM_OP $op (ok=$ok)")
            // The app's ops are sent ordered and wait for this answer.
            if (isOrderedBroadcast) resultCode = if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED
        }
    }

    private val nfcTagReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // NfcDispatchActivity sends one copy to the app and one to "android"; only this process's counts.
            if (intent.`package` != context.packageName) return
            val tagId = intent.getStringExtra("nfcTagId") ?: return
            nfcTagListener?.invoke(tagId)
        }
    }

    /** The ops of AutomationSystemOps, with its parameter names as extras; any other op is refused. */
    private fun performSystemOp(op: String?, intent: Intent): Boolean {
        val enabled = intent.getBooleanExtra("enabled", false)
        return when (op) {
            "write_setting" -> writeSetting(
                intent.getStringExtra("namespace"),
                intent.getStringExtra("key") ?: return false,
                intent.getStringExtra("value"),
            )
            "set_preferred_sim_slot" -> {
                val info = service<SubscriptionManager>()
                    .getActiveSubscriptionInfoForSimSlotIndex(intent.getIntExtra("slot", -1)) ?: return false
                service<SubscriptionManager>().setDefaultDataSubId(info.subscriptionId)
                true
            }
            "set_wifi_enabled" -> service<WifiManager>().setWifiEnabled(enabled)
            "set_mobile_data_enabled" -> {
                service<TelephonyManager>().setDataEnabled(enabled); true
            }
            "set_hotspot_enabled" -> {
                val tethering = service<TetheringManager>()
                if (enabled) tethering.startTethering(
                    TetheringManager.TetheringRequest.Builder(TetheringManager.TETHERING_WIFI).build(),
                    Runnable::run, object : TetheringManager.StartTetheringCallback {},
                ) else tethering.stopTethering(TetheringManager.TETHERING_WIFI)
                true
            }
            "set_airplane_enabled" -> {
                service<ConnectivityManager>().setAirplaneMode(enabled); true
            }
            "set_bluetooth_enabled" -> service<BluetoothManager>().adapter
                ?.let { if (enabled) it.enable() else it.disable() } ?: false
            "set_flashlight_enabled" -> {
                val camera = service<CameraManager>()
                val id = camera.cameraIdList.firstOrNull {
                    camera.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                } ?: return false
                camera.setTorchMode(id, enabled); true
            }
            "set_apps_suspended" -> {
                val packages = intent.getStringArrayExtra("packages") ?: return false
                context.packageManager.setPackagesSuspended(
                    packages, intent.getBooleanExtra("suspend", false), null, null, null as String?,
                )?.isEmpty() == true
            }
            else -> false
        }
    }

    // A missing service throws, which the receiver reports as a failed op.
    private inline fun <reified T : Any> service(): T = context.getSystemService(T::class.java)!!

    // For the current user, as AiKeyHook reads it with getStringForUser.
    private fun writeSetting(namespace: String?, key: String, value: String?): Boolean {
        val cr = context.contentResolver
        val user = ActivityManager.getCurrentUser()
        return when (namespace) {
            "system" -> Settings.System.putStringForUser(cr, key, value, user)
            "secure" -> Settings.Secure.putStringForUser(cr, key, value, user)
            "global" -> Settings.Global.putString(cr, key, value)
            else -> false
        }
    }

    companion object {
        private const val TAG = "HyperModes.Engine"
        const val ACTION_SYSTEM_OP = "io.github.example.hypermodes.SYSTEM_OP"
        const val ACTION_NFC_TAG = "io.github.example.hypermodes.NFC_TAG"

        @Volatile
        private var instance: RoutineCoreEngine? = null

        @JvmStatic
        fun getInstance(): RoutineCoreEngine = checkNotNull(instance) { "RoutineCoreEngine not started" }

        /** The engine, or null before it is started. */
        fun current(): RoutineCoreEngine? = instance

        /** Called once SettingsProvider runs in system_server; registers the receivers with [systemContext]. */
        fun start(systemContext: Context): RoutineCoreEngine = RoutineCoreEngine(systemContext).also { engine ->
            systemContext.registerReceiver(
                engine.systemOpReceiver, IntentFilter(ACTION_SYSTEM_OP), Context.RECEIVER_EXPORTED,
            )
            systemContext.registerReceiver(
                engine.nfcTagReceiver, IntentFilter(ACTION_NFC_TAG), Context.RECEIVER_EXPORTED,
            )
            instance = engine
            engine.nfcTagListener = ModeTriggerEngine.start(systemContext, engine)::onNfcTag
        }
    }
}
