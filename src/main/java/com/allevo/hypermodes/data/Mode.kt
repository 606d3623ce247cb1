package com.allevo.hypermodes.data

import kotlinx.serialization.Serializable

/**
 * A focus mode as the app edits it. [enabled] tells whether it is the active mode; [ModeStore]
 * fills it from the shared config on every load.
 */
@Serializable
data class Mode(
    val id: String,
    val name: String,
    val icon: String = "",
    val description: String = "",
    val statusBarIcon: String = "",
    val enabled: Boolean = false,
    val settings: ModeSettings = ModeSettings()
) {
    /**
     * Adds each trigger not yet present as its own group. Returns this same instance when nothing
     * is added, so callers can skip the save.
     */
    fun withStandaloneTriggers(triggers: List<ModeTrigger>): Mode {
        val groups = settings.triggerGroups
        val added = triggers.distinct().map { ModeTriggerGroup.Single(it) }.filter { it !in groups }
        if (added.isEmpty()) return this
        return copy(settings = settings.copy(triggerGroups = groups + added))
    }
}

/**
 * What a mode does while active and when it turns on. A null device-control value leaves that
 * setting as it is.
 */
@Serializable
data class ModeSettings(
    val schedule: ModeSchedule? = null,
    val triggerGroups: List<ModeTriggerGroup> = emptyList(),
    val enableDnd: Boolean = true,
    /** 0 none, 1 all contacts, 2 starred contacts. */
    val contactFilter: Int = 0,
    val allowedApps: List<String> = emptyList(),
    val pausedApps: List<String> = emptyList(),
    val visualEffect: Boolean = false,
    val drivingAutoDetect: Boolean = false,
    /** 0 Bluetooth, 1 motion and Bluetooth. */
    val drivingDetectMode: Int = 0,
    val drivingTargetDevices: Set<String> = emptySet(),
    val wallpaper: WallpaperSet? = null,
    val wallpaperPreviewCache: String? = null,
    /** 0 balanced, 1 high performance, 2 power save. */
    val performanceMode: Int? = null,
    val enable5g: Boolean? = null,
    val enableWifi: Boolean? = null,
    val enableBluetooth: Boolean? = null,
    val enableHotspot: Boolean? = null,
    val silentMode: Boolean? = null,
    val airplaneMode: Boolean? = null,
    val preferredSimSlot: Int? = null,
    val enableMotionSicknessRelief: Boolean? = null
)

@Serializable
data class LocationTarget(
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Float = 200f,
    val addressName: String? = null
)

@Serializable
enum class LocationTransition {
    ARRIVE, LEAVE
}
