/*
 * Builds the ModeConfig that the shared config stores for a mode, copying its settings into
 * notification, wallpaper, trigger and device-control parts; ModeStore.save calls it for each
 * mode.
 */
package com.allevo.hypermodes.data

import com.allevo.hypermodes.systemserver.config.BluetoothTrigger
import com.allevo.hypermodes.systemserver.config.DeviceControlConfig
import com.allevo.hypermodes.systemserver.config.ModeConfig
import com.allevo.hypermodes.systemserver.config.MotionTrigger
import com.allevo.hypermodes.systemserver.config.NotificationConfig
import com.allevo.hypermodes.systemserver.config.TriggerConfig
import com.allevo.hypermodes.systemserver.config.WallpaperConfig
import com.allevo.hypermodes.systemserver.config.WallpaperItemConfig

/** The part of a mode that system_server and SystemUI read from the shared config. */
fun Mode.toModeConfig(): ModeConfig = ModeConfig(
    id = id,
    name = name,
    icon = icon,
    statusIcon = statusBarIcon.ifBlank { null },
    notification = NotificationConfig(
        dndLevel = if (settings.enableDnd) DndLevel.PRIORITY else DndLevel.NONE,
        allowedApps = settings.allowedApps,
        pausedApps = settings.pausedApps,
        contactFilter = settings.contactFilter
    ),
    wallpaper = settings.wallpaper?.let { WallpaperConfig(it.lock?.toConfig(), it.desktop?.toConfig()) },
    triggers = settings.takeIf { it.drivingAutoDetect }?.let {
        // Triggers exist only with driving auto-detect on; the bluetooth and motion triggers share
        // one list of target devices.
        val devices = it.drivingTargetDevices.toList()
        // The motion trigger is kept only when drivingDetectMode is 1; any other value leaves it
        // null, so only bluetooth remains.
        TriggerConfig(
            bluetooth = BluetoothTrigger(devices),
            motion = MotionTrigger(it.drivingDetectMode, devices).takeIf { _ -> it.drivingDetectMode == 1 }
        )
    },
    deviceControl = with(settings) {
        // Arguments go by position, so their order must follow DeviceControlConfig's parameters.
        DeviceControlConfig(enableWifi, enableBluetooth, enableHotspot, silentMode, airplaneMode, preferredSimSlot)
    },
    // An enabled schedule switches the mode like a time trigger; bedtime's schedule is the clock app's.
    triggerGroups = settings.triggerGroups + listOfNotNull(
        settings.schedule?.takeIf { it.enabled && id != "bedtime" }?.let { ModeTriggerGroup.Single(ModeTrigger.Time(it)) }
    )
)

/**
 * Only the image path and side carry over; the system copy and mask paths are not passed on.
 */
private fun WallpaperItem.toConfig() = WallpaperItemConfig(imagePath = imagePath, which = which)
