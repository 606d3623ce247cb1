package com.allevo.hypermodes.automation

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Every operation suspends, so callers need a coroutine; the returned Boolean is the only outcome
 * they receive.
 */
internal interface AutomationSystemOps {
    suspend fun writeSetting(namespace: String, key: String, value: String): Boolean
    suspend fun setPreferredSimSlot(slot: Int): Boolean
    suspend fun setWifiEnabled(enabled: Boolean): Boolean
    suspend fun setMobileDataEnabled(enabled: Boolean): Boolean
    suspend fun setHotspotEnabled(enabled: Boolean): Boolean
    suspend fun setAirplaneEnabled(enabled: Boolean): Boolean
    suspend fun setBluetoothEnabled(enabled: Boolean): Boolean
    suspend fun setFlashlightEnabled(enabled: Boolean): Boolean
    suspend fun setMotionSicknessReliefEnabled(enabled: Boolean): Boolean
    suspend fun setAppsSuspended(packages: List<String>, suspend: Boolean): Boolean
}

/**
 * The app's operations: each is sent to system_server as the `SYSTEM_OP` broadcast to package
 * "android", the way the AI-key picker sends `write_setting`. The `op` extra is the method name in
 * snake_case (write_setting, set_preferred_sim_slot, set_wifi_enabled, set_mobile_data_enabled,
 * set_hotspot_enabled, set_airplane_enabled, set_bluetooth_enabled, set_flashlight_enabled,
 * set_motion_sickness_relief_enabled, set_apps_suspended); the other extras are the parameters
 * under their names: namespace, key, value (String), slot (Int), enabled (Boolean), packages
 * (String array), suspend (Boolean). It is sent ordered, and system_server's receiver sets the
 * result code to RESULT_OK when the op is done; no receiver (the module is not active) leaves it
 * RESULT_CANCELED, which is false.
 */
internal class SystemOpBroadcasts(private val context: Context) : AutomationSystemOps {
    private suspend fun send(op: String, extras: Intent.() -> Unit): Boolean = suspendCancellableCoroutine { cont ->
        context.sendOrderedBroadcast(
            Intent(ACTION).setPackage("android").putExtra("op", op).apply(extras), null,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (cont.isActive) cont.resume(resultCode == Activity.RESULT_OK)
                }
            },
            null, Activity.RESULT_CANCELED, null, null,
        )
    }

    override suspend fun writeSetting(namespace: String, key: String, value: String) =
        send("write_setting") { putExtra("namespace", namespace).putExtra("key", key).putExtra("value", value) }

    override suspend fun setPreferredSimSlot(slot: Int) = send("set_preferred_sim_slot") { putExtra("slot", slot) }

    override suspend fun setWifiEnabled(enabled: Boolean) = send("set_wifi_enabled") { putExtra("enabled", enabled) }

    override suspend fun setMobileDataEnabled(enabled: Boolean) =
        send("set_mobile_data_enabled") { putExtra("enabled", enabled) }

    override suspend fun setHotspotEnabled(enabled: Boolean) = send("set_hotspot_enabled") { putExtra("enabled", enabled) }

    override suspend fun setAirplaneEnabled(enabled: Boolean) =
        send("set_airplane_enabled") { putExtra("enabled", enabled) }

    override suspend fun setBluetoothEnabled(enabled: Boolean) =
        send("set_bluetooth_enabled") { putExtra("enabled", enabled) }

    override suspend fun setFlashlightEnabled(enabled: Boolean) =
        send("set_flashlight_enabled") { putExtra("enabled", enabled) }

    override suspend fun setMotionSicknessReliefEnabled(enabled: Boolean) =
        send("set_motion_sickness_relief_enabled") { putExtra("enabled", enabled) }

    override suspend fun setAppsSuspended(packages: List<String>, suspend: Boolean) =
        send("set_apps_suspended") { putExtra("packages", packages.toTypedArray()).putExtra("suspend", suspend) }

    companion object {
        const val ACTION = "io.github.example.hypermodes.SYSTEM_OP"
    }
}
