/*
 * Lists every block type the picker offers. Each Entry carries a stored default name, localized
 * name and description resources, and a category. Each Entry takes its icon and color from its
 * Category, so all entries in a section look the same. entries keeps picker order, and entriesById
 * serves id lookups such as AutomationBlock's default label. grouped splits the list into sections
 * in the order their categories first appear. Finally, the blockType extension maps an
 * AutomationAction back to a BlockType through its id.
 */
package com.allevo.hypermodes.automation

import androidx.compose.ui.graphics.Color
import com.allevo.hypermodes.R
import com.allevo.hypermodes.ui.AutomationAction

/**
 * Every block type the editor can add, one entry per [BlockType], keyed by its id. [Entry.name] is
 * the default label that new blocks store.
 */
object AutomationCatalog {
    /**
     * A picker section. labelRes is its localized heading, and entry() copies icon and iconColor
     * onto every entry of the section. The order of these constants does not set the section
     * order; grouped follows the order of entries.
     */
    enum class Category(val labelRes: Int, val icon: String, val iconColor: Color) {
        /**
         * Sixteen entries, one for each Trigger type in entries.
         */
        TRIGGER(R.string.automation_category_trigger, "\u26A1", Color(0xFFFF9500)),
        /**
         * Twenty-two entries: twenty Check types plus AndCondition and OrCondition. IfCondition
         * sits under CONTROL instead.
         */
        CONDITION(R.string.automation_category_condition, "\uD83D\uDD0D", Color(0xFF5856D6)),
        /**
         * Four entries. IfCondition and RepeatCount are the only ones whose nested action lists
         * the executor runs.
         */
        CONTROL(R.string.automation_category_control, "\uD83D\uDD04", Color(0xFF8E8E93)),
        /**
         * Nine entries. All but SetPreferredSim are on/off switches with a single state choice.
         */
        CONNECTIVITY(R.string.automation_category_connectivity, "\uD83D\uDCF6", Color(0xFF007AFF)),
        /**
         * Seven entries. SetPerformanceMode picks one of three modes; the other six are on/off
         * switches.
         */
        DEVICE(R.string.automation_category_device, "\uD83D\uDCF1", Color(0xFF34C759)),
        /**
         * Eight entries. AdjustBrightness, SetDarkMode and SetRefreshRate take values; the other
         * five are on/off switches.
         */
        DISPLAY(R.string.automation_category_display, "\u2600\uFE0F", Color(0xFFFFCC00)),
        /**
         * Four entries. For Speak, the executor suspends until the speech continuation is resumed.
         */
        SOUND(R.string.automation_category_sound, "\uD83D\uDD0A", Color(0xFFFF2D55)),
        /**
         * Only SetMode, which the executor hands to ModeControlBridge.activateMode with the typed
         * mode id.
         */
        MODE(R.string.automation_category_mode, "\uD83C\uDF19", Color(0xFFAF52DE)),
        /**
         * Four entries. OpenApp and SendIntent take a package name, while the suspend and
         * unsuspend pair take a comma-separated list.
         */
        APP(R.string.automation_category_app, "\uD83D\uDCE6", Color(0xFF5AC8FA)),
    }

    /**
     * id equals the BlockType id the entry was built from. name is what AutomationBlock stores as
     * its default label, while nameRes and descriptionRes are the display resources. Names are not
     * unique: 打开应用, 电量, 星期 and 音乐播放 each appear twice, so only id tells entries apart. Entry is a
     * plain class, so two entries are equal only when they are the same object.
     */
    class Entry(
        val id: String,
        val name: String,
        val icon: String,
        val iconColor: Color,
        val nameRes: Int,
        val descriptionRes: Int,
        val category: Category,
    )

    /**
     * The id comes from type.id, and the icon and color come from the category, so no entry can
     * look different from the rest of its section.
     */
    private fun entry(category: Category, type: BlockType, name: String, nameRes: Int, descriptionRes: Int) =
        Entry(type.id, name, category.icon, category.iconColor, nameRes, descriptionRes, category)

    /**
     * This order is the picker order, both across sections and within each one. An entry placed
     * away from the rest of its category still lands in that category's section, at the position
     * where the category first appeared.
     */
    val entries: List<Entry> = listOf(
        entry(Category.TRIGGER, BlockType.TriggerTime, "定时", R.string.automation_action_trigger_time, R.string.automation_action_trigger_time_desc),
        entry(Category.TRIGGER, BlockType.TriggerWifi, "WiFi 连接", R.string.automation_action_trigger_wifi, R.string.automation_action_trigger_wifi_desc),
        entry(Category.TRIGGER, BlockType.TriggerBluetooth, "蓝牙连接", R.string.automation_action_trigger_bluetooth, R.string.automation_action_trigger_bluetooth_desc),
        entry(Category.TRIGGER, BlockType.TriggerBattery, "电量", R.string.automation_action_trigger_battery, R.string.automation_action_trigger_battery_desc),
        entry(Category.TRIGGER, BlockType.TriggerCharging, "充电", R.string.automation_action_trigger_charging, R.string.automation_action_trigger_charging_desc),
        entry(Category.TRIGGER, BlockType.TriggerNetwork, "网络变化", R.string.automation_action_trigger_network, R.string.automation_action_trigger_network_desc),
        entry(Category.TRIGGER, BlockType.TriggerMusic, "音乐播放", R.string.automation_action_trigger_music, R.string.automation_action_trigger_music_desc),
        entry(Category.TRIGGER, BlockType.TriggerApp, "打开应用", R.string.automation_action_trigger_app, R.string.automation_action_trigger_app_desc),
        entry(Category.TRIGGER, BlockType.TriggerDayOfWeek, "星期", R.string.automation_action_trigger_day_of_week, R.string.automation_action_trigger_day_of_week_desc),
        entry(Category.TRIGGER, BlockType.TriggerIntent, "收到广播", R.string.automation_action_trigger_intent, R.string.automation_action_trigger_intent_desc),
        entry(Category.TRIGGER, BlockType.TriggerLocation, "位置", R.string.automation_action_trigger_location, R.string.automation_action_trigger_location_desc),
        entry(Category.TRIGGER, BlockType.TriggerAlarm, "闹钟响起", R.string.automation_action_trigger_alarm, R.string.automation_action_trigger_alarm_desc),
        entry(Category.TRIGGER, BlockType.TriggerScreen, "屏幕", R.string.automation_action_trigger_screen, R.string.automation_action_trigger_screen_desc),
        entry(Category.TRIGGER, BlockType.TriggerSun, "日出日落", R.string.automation_action_trigger_sun, R.string.automation_action_trigger_sun_desc),
        entry(Category.TRIGGER, BlockType.TriggerHoliday, "节假日", R.string.automation_action_trigger_holiday, R.string.automation_action_trigger_holiday_desc),
        entry(Category.TRIGGER, BlockType.TriggerNfc, "NFC 标签", R.string.automation_action_trigger_nfc, R.string.automation_action_trigger_nfc_desc),
        entry(Category.CONDITION, BlockType.CheckWifiState, "WiFi 状态", R.string.automation_action_check_wifi, R.string.automation_action_check_wifi_desc),
        entry(Category.CONDITION, BlockType.CheckBluetoothState, "蓝牙状态", R.string.automation_action_check_bluetooth, R.string.automation_action_check_bluetooth_desc),
        entry(Category.CONDITION, BlockType.CheckBatteryLevel, "电量", R.string.automation_action_check_battery, R.string.automation_action_check_battery_desc),
        entry(Category.CONDITION, BlockType.CheckChargingState, "充电状态", R.string.automation_action_check_charging, R.string.automation_action_check_charging_desc),
        entry(Category.CONDITION, BlockType.CheckNetworkType, "网络类型", R.string.automation_action_check_network, R.string.automation_action_check_network_desc),
        entry(Category.CONDITION, BlockType.CheckMusicPlaying, "音乐播放", R.string.automation_action_check_music, R.string.automation_action_check_music_desc),
        entry(Category.CONDITION, BlockType.CheckAppForeground, "前台应用", R.string.automation_action_check_app_foreground, R.string.automation_action_check_app_foreground_desc),
        entry(Category.CONDITION, BlockType.CheckDayOfWeek, "星期", R.string.automation_action_check_day_of_week, R.string.automation_action_check_day_of_week_desc),
        entry(Category.CONDITION, BlockType.CheckGpsState, "定位状态", R.string.automation_action_check_gps, R.string.automation_action_check_gps_desc),
        entry(Category.CONDITION, BlockType.CheckScreenState, "屏幕状态", R.string.automation_action_check_screen, R.string.automation_action_check_screen_desc),
        entry(Category.CONDITION, BlockType.CheckNfcState, "NFC 状态", R.string.automation_action_check_nfc, R.string.automation_action_check_nfc_desc),
        entry(Category.CONDITION, BlockType.CheckMobileDataState, "移动数据状态", R.string.automation_action_check_mobile_data, R.string.automation_action_check_mobile_data_desc),
        entry(Category.CONDITION, BlockType.CheckAirplaneState, "飞行模式状态", R.string.automation_action_check_airplane, R.string.automation_action_check_airplane_desc),
        entry(Category.CONDITION, BlockType.CheckHotspotState, "热点状态", R.string.automation_action_check_hotspot, R.string.automation_action_check_hotspot_desc),
        entry(Category.CONDITION, BlockType.CheckAutoRotateState, "自动旋转状态", R.string.automation_action_check_auto_rotate, R.string.automation_action_check_auto_rotate_desc),
        entry(Category.CONDITION, BlockType.CheckSilentState, "静音状态", R.string.automation_action_check_silent, R.string.automation_action_check_silent_desc),
        entry(Category.CONDITION, BlockType.CheckDndState, "勿扰状态", R.string.automation_action_check_dnd, R.string.automation_action_check_dnd_desc),
        entry(Category.CONDITION, BlockType.CheckVolumeLevel, "音量", R.string.automation_action_check_volume, R.string.automation_action_check_volume_desc),
        entry(Category.CONDITION, BlockType.CheckBrightnessLevel, "亮度", R.string.automation_action_check_brightness, R.string.automation_action_check_brightness_desc),
        entry(Category.CONDITION, BlockType.CheckTimeRange, "时间段", R.string.automation_action_check_time_range, R.string.automation_action_check_time_range_desc),
        entry(Category.CONDITION, BlockType.AndCondition, "并且", R.string.automation_action_and_condition, R.string.automation_action_and_condition_desc),
        entry(Category.CONDITION, BlockType.OrCondition, "或者", R.string.automation_action_or_condition, R.string.automation_action_or_condition_desc),
        entry(Category.CONTROL, BlockType.IfCondition, "如果", R.string.automation_action_if_condition, R.string.automation_action_if_condition_desc),
        entry(Category.CONTROL, BlockType.RepeatCount, "重复", R.string.automation_action_repeat_count, R.string.automation_action_repeat_count_desc),
        entry(Category.CONTROL, BlockType.Wait, "等待", R.string.automation_action_wait, R.string.automation_action_wait_desc),
        entry(Category.CONTROL, BlockType.Comment, "注释", R.string.automation_action_comment, R.string.automation_action_comment_desc),
        entry(Category.CONNECTIVITY, BlockType.ToggleWifi, "WiFi", R.string.automation_action_toggle_wifi, R.string.automation_action_toggle_wifi_desc),
        entry(Category.CONNECTIVITY, BlockType.ToggleBluetooth, "蓝牙", R.string.automation_action_toggle_bluetooth, R.string.automation_action_toggle_bluetooth_desc),
        entry(Category.CONNECTIVITY, BlockType.ToggleGps, "定位", R.string.automation_action_toggle_gps, R.string.automation_action_toggle_gps_desc),
        entry(Category.CONNECTIVITY, BlockType.ToggleNfc, "NFC", R.string.automation_action_toggle_nfc, R.string.automation_action_toggle_nfc_desc),
        entry(Category.CONNECTIVITY, BlockType.ToggleMobileData, "移动数据", R.string.automation_action_toggle_mobile_data, R.string.automation_action_toggle_mobile_data_desc),
        entry(Category.CONNECTIVITY, BlockType.ToggleAirplane, "飞行模式", R.string.automation_action_toggle_airplane, R.string.automation_action_toggle_airplane_desc),
        entry(Category.CONNECTIVITY, BlockType.ToggleHotspot, "热点", R.string.automation_action_toggle_hotspot, R.string.automation_action_toggle_hotspot_desc),
        entry(Category.CONNECTIVITY, BlockType.Set5g, "5G", R.string.automation_action_set_5g, R.string.automation_action_set_5g_desc),
        entry(Category.CONNECTIVITY, BlockType.SetPreferredSim, "数据卡", R.string.automation_action_set_preferred_sim, R.string.automation_action_set_preferred_sim_desc),
        entry(Category.DEVICE, BlockType.ToggleFlashlight, "手电筒", R.string.automation_action_toggle_flashlight, R.string.automation_action_toggle_flashlight_desc),
        entry(Category.DEVICE, BlockType.ToggleAutoRotate, "自动旋转", R.string.automation_action_toggle_auto_rotate, R.string.automation_action_toggle_auto_rotate_desc),
        entry(Category.DEVICE, BlockType.ToggleBatterySaver, "省电模式", R.string.automation_action_toggle_battery_saver, R.string.automation_action_toggle_battery_saver_desc),
        entry(Category.DEVICE, BlockType.SetPerformanceMode, "性能模式", R.string.automation_action_set_performance_mode, R.string.automation_action_set_performance_mode_desc),
        entry(Category.DEVICE, BlockType.SetMotionSicknessRelief, "晕车缓解", R.string.automation_action_set_motion_sickness_relief, R.string.automation_action_set_motion_sickness_relief_desc),
        entry(Category.DEVICE, BlockType.SetRaiseToWake, "抬起唤醒", R.string.automation_action_set_raise_to_wake, R.string.automation_action_set_raise_to_wake_desc),
        entry(Category.DEVICE, BlockType.SetWakeForNotifications, "通知亮屏", R.string.automation_action_set_wake_for_notifications, R.string.automation_action_set_wake_for_notifications_desc),
        entry(Category.DISPLAY, BlockType.SetAutoBrightness, "自动亮度", R.string.automation_action_set_auto_brightness, R.string.automation_action_set_auto_brightness_desc),
        entry(Category.DISPLAY, BlockType.AdjustBrightness, "调节亮度", R.string.automation_action_adjust_brightness, R.string.automation_action_adjust_brightness_desc),
        entry(Category.DISPLAY, BlockType.SetDarkMode, "深色模式", R.string.automation_action_set_dark_mode, R.string.automation_action_set_dark_mode_desc),
        entry(Category.DISPLAY, BlockType.SetGrayscale, "灰度", R.string.automation_action_set_grayscale, R.string.automation_action_set_grayscale_desc),
        entry(Category.DISPLAY, BlockType.SetEyeCare, "护眼模式", R.string.automation_action_set_eye_care, R.string.automation_action_set_eye_care_desc),
        entry(Category.DISPLAY, BlockType.SetRefreshRate, "刷新率", R.string.automation_action_set_refresh_rate, R.string.automation_action_set_refresh_rate_desc),
        entry(Category.DISPLAY, BlockType.SetAdaptiveRefreshRatePro, "智能刷新率", R.string.automation_action_set_adaptive_refresh_rate_pro, R.string.automation_action_set_adaptive_refresh_rate_pro_desc),
        entry(Category.DISPLAY, BlockType.SetAod, "息屏显示", R.string.automation_action_set_aod, R.string.automation_action_set_aod_desc),
        entry(Category.SOUND, BlockType.AdjustVolume, "调节音量", R.string.automation_action_adjust_volume, R.string.automation_action_adjust_volume_desc),
        entry(Category.SOUND, BlockType.SetSilentMode, "静音", R.string.automation_action_set_silent_mode, R.string.automation_action_set_silent_mode_desc),
        entry(Category.SOUND, BlockType.SetDnd, "勿扰", R.string.automation_action_set_dnd, R.string.automation_action_set_dnd_desc),
        entry(Category.SOUND, BlockType.Speak, "朗读", R.string.automation_action_speak, R.string.automation_action_speak_desc),
        entry(Category.MODE, BlockType.SetMode, "切换模式", R.string.automation_action_set_mode, R.string.automation_action_set_mode_desc),
        entry(Category.APP, BlockType.OpenApp, "打开应用", R.string.automation_action_open_app, R.string.automation_action_open_app_desc),
        entry(Category.APP, BlockType.SuspendApps, "暂停应用", R.string.automation_action_suspend_apps, R.string.automation_action_suspend_apps_desc),
        entry(Category.APP, BlockType.UnsuspendApps, "恢复应用", R.string.automation_action_unsuspend_apps, R.string.automation_action_unsuspend_apps_desc),
        entry(Category.APP, BlockType.SendIntent, "发送广播", R.string.automation_action_send_intent, R.string.automation_action_send_intent_desc),
    )

    /**
     * Built once, when the object is initialized. associateBy keeps the last entry for a repeated
     * id, so a duplicated type would shadow its earlier entry in byId but still appear twice in
     * the picker.
     */
    private val entriesById = entries.associateBy { it.id }

    /** Every entry is offered in the picker. */
    val visibleEntries: List<Entry> get() = entries

    /**
     * Returns null for an id with no entry. AutomationBlock then falls back to an empty label.
     */
    fun byId(id: String): Entry? = entriesById[id]

    /**
     * groupBy keeps categories in first-appearance order and entries in list order. With the
     * current list, the sections come out in the same order as the Category constants. A category
     * with no entries gets no section.
     */
    fun grouped(): List<Pair<Category, List<Entry>>> =
        visibleEntries.groupBy { it.category }.toList()
}

/**
 * Maps an action to its block type by id through BlockType.fromId. How an unknown id is handled is
 * decided by fromId.
 */
fun AutomationAction.blockType(): BlockType = BlockType.fromId(id)
