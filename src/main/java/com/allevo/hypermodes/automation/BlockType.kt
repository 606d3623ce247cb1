/*
 * Defines the closed set of automation block kinds, each a singleton carrying the id that is
 * persisted, plus Unsupported for ids that nothing matches. AutomationBlock.toDto stores type.id,
 * and AutomationBlockDto.toModel turns it back through fromId, which searches all. Other code
 * reads the groups: isTriggerBlock matches the trigger objects by type, and isConditionBlock
 * matches AndCondition, OrCondition and any id beginning with check_.
 */
package com.allevo.hypermodes.automation

/**
 * The kind of an automation block. The id is what gets stored, so it must never change; condition
 * ids start with `check_`. Stored ids that no type knows load as [Unsupported].
 */
sealed class BlockType(open val id: String) {
    // Triggers
    data object TriggerTime : BlockType("trigger_time")
    /**
     * fromId compares ids as exact strings, so a change of case or underscore in any id here makes
     * stored blocks of that kind load as Unsupported.
     */
    data object TriggerWifi : BlockType("trigger_wifi")
    data object TriggerBluetooth : BlockType("trigger_bluetooth")
    data object TriggerBattery : BlockType("trigger_battery")
    data object TriggerCharging : BlockType("trigger_charging")
    data object TriggerNetwork : BlockType("trigger_network")
    data object TriggerMusic : BlockType("trigger_music")
    data object TriggerApp : BlockType("trigger_app")
    data object TriggerDayOfWeek : BlockType("trigger_day_of_week")
    data object TriggerIntent : BlockType("trigger_intent")
    data object TriggerLocation : BlockType("trigger_location")
    data object TriggerAlarm : BlockType("trigger_alarm")
    data object TriggerScreen : BlockType("trigger_screen")
    data object TriggerSun : BlockType("trigger_sun")
    data object TriggerHoliday : BlockType("trigger_holiday")
    /**
     * A trigger added here must also go into isTriggerBlock, which matches triggers by type and
     * not by the trigger_ prefix, and into all, or fromId will not find it.
     */
    data object TriggerNfc : BlockType("trigger_nfc")

    // Conditions
    data object CheckWifiState : BlockType("check_wifi")
    /**
     * isConditionBlock recognises these by the check_ prefix alone, so a new condition needs that
     * prefix in its id, while no other kind may start with it.
     */
    data object CheckBluetoothState : BlockType("check_bluetooth")
    data object CheckBatteryLevel : BlockType("check_battery")
    data object CheckChargingState : BlockType("check_charging")
    data object CheckNetworkType : BlockType("check_network")
    data object CheckMusicPlaying : BlockType("check_music")
    data object CheckAppForeground : BlockType("check_app_foreground")
    data object CheckDayOfWeek : BlockType("check_day_of_week")
    data object CheckGpsState : BlockType("check_gps")
    data object CheckScreenState : BlockType("check_screen")
    data object CheckNfcState : BlockType("check_nfc")
    data object CheckMobileDataState : BlockType("check_mobile_data")
    data object CheckAirplaneState : BlockType("check_airplane")
    data object CheckHotspotState : BlockType("check_hotspot")
    data object CheckAutoRotateState : BlockType("check_auto_rotate")
    data object CheckSilentState : BlockType("check_silent")
    data object CheckDndState : BlockType("check_dnd")
    data object CheckVolumeLevel : BlockType("check_volume")
    data object CheckBrightnessLevel : BlockType("check_brightness")
    data object CheckTimeRange : BlockType("check_time_range")

    // Logic and control
    data object AndCondition : BlockType("and_condition")
    /**
     * AndCondition and OrCondition count as conditions despite lacking the check_ prefix;
     * IfCondition does not, since isConditionBlock names only those two.
     */
    data object OrCondition : BlockType("or_condition")
    data object IfCondition : BlockType("if_condition")
    data object RepeatCount : BlockType("repeat_count")
    data object Wait : BlockType("wait")
    data object Comment : BlockType("comment")

    // Toggles
    data object ToggleWifi : BlockType("toggle_wifi")
    data object ToggleBluetooth : BlockType("toggle_bluetooth")
    data object ToggleGps : BlockType("toggle_gps")
    data object ToggleNfc : BlockType("toggle_nfc")
    data object ToggleMobileData : BlockType("toggle_mobile_data")
    data object ToggleAirplane : BlockType("toggle_airplane")
    data object ToggleHotspot : BlockType("toggle_hotspot")
    data object ToggleFlashlight : BlockType("toggle_flashlight")
    data object ToggleAutoRotate : BlockType("toggle_auto_rotate")
    data object ToggleBatterySaver : BlockType("toggle_battery_saver")

    // Settings
    data object SetAutoBrightness : BlockType("set_auto_brightness")
    data object SetSilentMode : BlockType("set_silent_mode")
    data object SetDnd : BlockType("set_dnd")
    data object SetDarkMode : BlockType("set_dark_mode")
    data object SetGrayscale : BlockType("set_grayscale")
    data object SetRaiseToWake : BlockType("set_raise_to_wake")
    data object SetWakeForNotifications : BlockType("set_wake_for_notifications")
    data object SetEyeCare : BlockType("set_eye_care")
    data object SetRefreshRate : BlockType("set_refresh_rate")
    data object SetAdaptiveRefreshRatePro : BlockType("set_adaptive_refresh_rate_pro")
    data object SetAod : BlockType("set_aod")
    data object SetPerformanceMode : BlockType("set_performance_mode")
    data object Set5g : BlockType("set_5g")
    data object SetPreferredSim : BlockType("set_preferred_sim")
    data object SetMotionSicknessRelief : BlockType("set_motion_sickness_relief")
    data object SetMode : BlockType("set_mode")

    // Other actions
    data object AdjustVolume : BlockType("adjust_volume")
    data object AdjustBrightness : BlockType("adjust_brightness")
    data object OpenApp : BlockType("open_app")
    data object SuspendApps : BlockType("suspend_apps")
    data object UnsuspendApps : BlockType("unsuspend_apps")
    data object SendIntent : BlockType("send_intent")
    data object Speak : BlockType("speak")

    /** A stored id that no type knows; kept as it is so saving again does not lose it. */
    data class Unsupported(override val id: String) : BlockType(id)

    companion object {
        // Built on first use rather than when the class loads. The order here is the order in
        // which fromId searches, so if two types ever shared an id, the earlier one would always
        // win. Unsupported is deliberately absent, because it has no fixed id.
        val all: List<BlockType> by lazy {
            listOf(
                TriggerTime, TriggerWifi, TriggerBluetooth, TriggerBattery, TriggerCharging, TriggerNetwork,
                TriggerMusic, TriggerApp, TriggerDayOfWeek, TriggerIntent, TriggerLocation, TriggerAlarm,
                TriggerScreen, TriggerSun, TriggerHoliday, TriggerNfc,
                CheckWifiState, CheckBluetoothState, CheckBatteryLevel, CheckChargingState, CheckNetworkType,
                CheckMusicPlaying, CheckAppForeground, CheckDayOfWeek, CheckGpsState, CheckScreenState,
                CheckNfcState, CheckMobileDataState, CheckAirplaneState, CheckHotspotState, CheckAutoRotateState,
                CheckSilentState, CheckDndState, CheckVolumeLevel, CheckBrightnessLevel, CheckTimeRange,
                AndCondition, OrCondition, IfCondition, RepeatCount, Wait, Comment,
                ToggleWifi, ToggleBluetooth, ToggleGps, ToggleNfc, ToggleMobileData, ToggleAirplane,
                ToggleHotspot, ToggleFlashlight, ToggleAutoRotate, ToggleBatterySaver,
                SetAutoBrightness, SetSilentMode, SetDnd, SetDarkMode, SetGrayscale, SetRaiseToWake,
                SetWakeForNotifications, SetEyeCare, SetRefreshRate, SetAdaptiveRefreshRatePro, SetAod,
                SetPerformanceMode, Set5g, SetPreferredSim, SetMotionSicknessRelief, SetMode,
                AdjustVolume, AdjustBrightness, OpenApp, SuspendApps, UnsuspendApps, SendIntent, Speak,
            )
        }

        // For example, fromId("trigger_wifi") returns TriggerWifi, while an id that no entry
        // matches, such as "x", returns Unsupported("x"), whose id writes back unchanged.
        fun fromId(id: String): BlockType = all.firstOrNull { it.id == id } ?: Unsupported(id)
    }
}
