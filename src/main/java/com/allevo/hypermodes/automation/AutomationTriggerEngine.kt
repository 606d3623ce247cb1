/*
 * Turns system broadcasts into automation events and runs the automations they trigger. A
 * broadcast goes from the fixed receiver through eventFor to onEvent, launched on the main-thread
 * scope, where each enabled automation is tested against the event, its conditions are checked,
 * and its blocks are executed. Connection triggers keep state between broadcasts: the set of
 * connected Bluetooth devices and each block's last connected state, so a broadcast becomes an
 * event only when some block's state changed. Actions for intent triggers go to a second receiver,
 * which is re-registered whenever the stored automations change. start must run before any of this
 * listens.
 */
package com.allevo.hypermodes.automation

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs automations when their trigger fires. The system's broadcasts are turned into
 * [AutomationEvent]s; for each enabled automation whose trigger block matches, the automation's
 * conditions are checked and [AutomationExecutor] runs it. Lives in the app process: [start] it once.
 */
class AutomationTriggerEngine internal constructor(
    private val context: Context,
    private val executor: AutomationExecutor,
) {
    /**
     * SupervisorJob keeps one failed onEvent run from cancelling the other launched runs; Main
     * puts every run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Connected Bluetooth devices (names and addresses) seen since start.
    private val bluetoothDevices = mutableSetOf<String>()

    // Whether each connection trigger block (by block id) held at the last connection change.
    private val connectionStates = mutableMapOf<String, Boolean>()

    /**
     * Registered without a handler, so it is called on the main thread, the same thread as
     * onEvent; the Bluetooth set and the state map are only touched there.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // A null event means the broadcast changed no trigger, so nothing is launched.
            val event = eventFor(intent) ?: return
            scope.launch { onEvent(event) }
        }
    }

    /**
     * The receiver for the current trigger-intent actions, or null while no enabled automation has
     * one.
     */
    private var intentReceiver: BroadcastReceiver? = null

    /** Runs every enabled automation with a trigger block matching [event] whose conditions hold. */
    suspend fun onEvent(event: AutomationEvent) {
        // The store is read again for each event, so saved edits take effect without restarting
        // the engine.
        for (automation in AutomationStore.load(context)) {
            // A single matching trigger block is enough when an automation has several.
            if (!automation.enabled || automation.blocks.none { it.isTriggerBlock() && it.matches(event) }) continue
            // all() is true on an empty list, so an automation with no condition blocks always
            // runs once triggered.
            if (!automation.blocks.filter { it.isConditionBlock() }.all { executor.holds(it) }) continue
            val result = executor.execute(automation.blocks)
            Log.i(TAG, "Ran ${automation.name}: ${result.success} ${result.message}")
        }
    }

    /**
     * Nfc: a blank tagId matches any tag, and "04A1" matches "04a1". ConnectionChanged: the block
     * must be in the changed set, and its direction is checked against the live state.
     */
    private fun AutomationBlock.matches(event: AutomationEvent): Boolean = when (event) {
        AutomationEvent.Alarm -> type == BlockType.TriggerAlarm
        is AutomationEvent.Nfc -> type == BlockType.TriggerNfc &&
            stringParam("tagId").trim().let { it.isEmpty() || it.equals(event.tagId, ignoreCase = true) }
        is AutomationEvent.Screen -> type == BlockType.TriggerScreen && choiceParam("state") == event.state
        is AutomationEvent.IntentReceived -> type == BlockType.TriggerIntent && stringParam("action").trim() == event.action
        // A connection trigger fires on the change its event names: connecting, disconnecting or either.
        is AutomationEvent.ConnectionChanged -> id in event.blockIds && when (choiceParam("event")) {
            "已连接", "已加入" -> connected(this)
            "已断开连接" -> !connected(this)
            else -> true
        }
    }

    /**
     * The Screen strings must equal the choices that Screen blocks compare against in matches.
     */
    private fun eventFor(intent: Intent): AutomationEvent? = when (intent.action) {
        NFC_TAG -> AutomationEvent.Nfc(intent.getStringExtra("nfcTagId").orEmpty())
        Intent.ACTION_SCREEN_ON -> AutomationEvent.Screen("亮屏")
        Intent.ACTION_SCREEN_OFF -> AutomationEvent.Screen("灭屏")
        Intent.ACTION_USER_PRESENT -> AutomationEvent.Screen("解锁")
        ALARM_ALERT -> AutomationEvent.Alarm
        BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
            val device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            // The address and the name are both stored, so a block's device may name either one.
            // If reading the name fails, for example without permission, only the address is kept.
            val names = listOfNotNull(device?.address, runCatching { device?.name }.getOrNull())
            // On disconnect both entries are removed, so a device leaves the set even when the
            // connect broadcast carried a name.
            if (intent.action == BluetoothDevice.ACTION_ACL_CONNECTED) bluetoothDevices += names else bluetoothDevices -= names.toSet()
            connectionChanged()
        }
        @Suppress("DEPRECATION") ConnectivityManager.CONNECTIVITY_ACTION -> connectionChanged()
        else -> intent.action?.let { AutomationEvent.IntentReceived(it) }
    }

    /** The connection trigger blocks whose state changed since the last change, as one event. */
    private fun connectionChanged(): AutomationEvent? {
        // put returns the previous value, which is null the first time a block is seen. So the
        // first broadcast after start reports every connection block whose state is known.
        // Example: a Wi-Fi block stored false becomes true on joining, so its id is included.
        val changed = AutomationStore.load(context).filter { it.enabled }.flatMap { it.blocks }
            .filter { it.type == BlockType.TriggerWifi || it.type == BlockType.TriggerBluetooth || it.type == BlockType.TriggerNetwork }
            .filter { block -> connected(block).let { connectionStates.put(block.id, it) != it } }
            .map { it.id }
            .toSet()
        return if (changed.isEmpty()) null else AutomationEvent.ConnectionChanged(changed)
    }

    /**
     * For a network block, any choice other than the two named ones holds only when there is no
     * active network, since caps is then null.
     */
    private fun connected(block: AutomationBlock): Boolean {
        val cm = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        return when (block.type) {
            BlockType.TriggerWifi -> caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                block.stringParam("ssid").trim().let { ssid ->
                    @Suppress("DEPRECATION")
                    ssid.isEmpty() || context.getSystemService(WifiManager::class.java)?.connectionInfo?.ssid?.trim('"') == ssid
                }
            BlockType.TriggerBluetooth -> block.stringParam("device").trim()
                .let { if (it.isEmpty()) bluetoothDevices.isNotEmpty() else it in bluetoothDevices }
            else -> when (block.choiceParam("networkType")) {
                "WiFi" -> caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                "移动数据" -> caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
                else -> caps == null
            }
        }
    }

    private fun register() {
        @Suppress("DEPRECATION")
        val filter = IntentFilter().apply {
            listOf(
                Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT, ALARM_ALERT,
                BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED,
                ConnectivityManager.CONNECTIVITY_ACTION,
            ).forEach(::addAction)
        }
        // Exported, because these broadcasts come from the system and from other apps.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        // Not exported, so the NFC action is accepted only from the system or this app.
        context.registerReceiver(receiver, IntentFilter(NFC_TAG), Context.RECEIVER_NOT_EXPORTED)
        registerIntentTriggers()
        // The TriggerIntent actions follow the saved automations.
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(AutomationStore.KEY),
            false,
            object : ContentObserver(Handler(Looper.getMainLooper())) {
                // Runs on the main looper whenever the stored automations change, so it rebuilds
                // the action list.
                override fun onChange(selfChange: Boolean) = registerIntentTriggers()
            },
        )
    }

    /**
     * Unregistering first stops actions removed from the automations. A separate receiver lets
     * this one be replaced while the fixed receiver stays registered.
     */
    private fun registerIntentTriggers() {
        intentReceiver?.let(context::unregisterReceiver)
        intentReceiver = null
        val actions = AutomationStore.load(context).filter { it.enabled }.flatMap { it.blocks }
            .filter { it.type == BlockType.TriggerIntent }
            .map { it.stringParam("action").trim() }
            .filter { it.isNotEmpty() }
            .toSet()
        if (actions.isEmpty()) return
        val intents = object : BroadcastReceiver() {
            // Passes to the fixed receiver, so these actions become IntentReceived events through
            // eventFor.
            override fun onReceive(c: Context, intent: Intent) = receiver.onReceive(c, intent)
        }
        context.registerReceiver(intents, IntentFilter().apply { actions.forEach(::addAction) }, Context.RECEIVER_EXPORTED)
        intentReceiver = intents
    }

    companion object {
        private const val TAG = "AutomationTriggerEngine"
        private const val NFC_TAG = "io.github.example.hypermodes.NFC_TAG"
        private const val ALARM_ALERT = "com.android.deskclock.ALARM_ALERT"

        private var instance: AutomationTriggerEngine? = null

        /** Starts listening in this process; later calls return the running engine. */
        fun start(context: Context): AutomationTriggerEngine = instance ?: context.applicationContext.let {
            AutomationTriggerEngine(it, AutomationExecutor(it)).also { engine ->
                engine.register()
                instance = engine
            }
        }
    }
}

private fun AutomationBlock.stringParam(
    key: String,
    default: String = "",
): String {
    // The first parameter with this key wins. If it is not a StringParam, the default is returned.
    val p = parameters.firstOrNull { it.key == key } as? BlockParameter.StringParam
    return p?.value ?: default
}

/**
 * A missing choice gives "", which falls to the else branches: fire on either change, or the
 * no-network case.
 */
private fun AutomationBlock.choiceParam(key: String): String =
    (parameters.firstOrNull { it.key == key } as? BlockParameter.ChoiceParam)?.value.orEmpty()
