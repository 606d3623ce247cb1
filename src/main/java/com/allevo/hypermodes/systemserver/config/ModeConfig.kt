package com.allevo.hypermodes.systemserver.config

import com.allevo.hypermodes.data.ModeTriggerGroup
import kotlinx.serialization.Serializable

/**
 * One mode as system_server and SystemUI see it. [statusIcon], when set, overrides the status-bar
 * icon mapped from [icon]. [notification], [wallpaper] and [deviceControl] take effect while
 * the mode is on. [triggerGroups] switch the mode on and off in system_server.
 */
@Serializable
data class ModeConfig(
    val id: String,
    val name: String,
    val icon: String = "",
    val statusIcon: String? = null,
    val notification: NotificationConfig? = null,
    val wallpaper: WallpaperConfig? = null,
    val triggers: TriggerConfig? = null,
    val deviceControl: DeviceControlConfig? = null,
    val triggerGroups: List<ModeTriggerGroup> = emptyList()
)
