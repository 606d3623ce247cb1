package com.allevo.hypermodes.automation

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
