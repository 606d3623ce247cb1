/*
 * Turns stored automation catalog entries, blocks and parameters into text for the current locale.
 * Blocks and parameters keep their labels and choice values as fixed literals. Each localizer
 * first checks the catalog entry or the default label to decide whether the stored text is still
 * the default. It swaps in a string resource only in that case and otherwise returns the stored
 * text unchanged. Choice values go through a separate literal-to-resource table, and search
 * matching checks both the localized and the stored text.
 */
package com.allevo.hypermodes.automation

import android.content.Context
import android.content.res.Resources
import com.allevo.hypermodes.R
import com.allevo.hypermodes.ui.AutomationAction

/**
 * Resolves labelRes against the given Resources, so the result follows that Resources' current
 * configuration.
 */
fun AutomationCatalog.Category.localizedLabel(resources: Resources): String =
    resources.getString(labelRes)

/**
 * Copies id, name, icon and iconColor into the UI action; the name carried here is the catalog's
 * raw name, which localizedName later replaces by looking the id back up.
 */
fun AutomationCatalog.Entry.toAutomationAction(): AutomationAction =
    AutomationAction(id, name, icon, iconColor)

/**
 * The catalog's nameRes wins whenever the id is found; an id absent from the catalog falls back to
 * the action's stored name.
 */
fun AutomationAction.localizedName(resources: Resources): String =
    AutomationCatalog.byId(id)?.let { resources.getString(it.nameRes) } ?: name

/**
 * Same lookup as localizedName, but for descriptionRes, falling back to the action's own
 * description when the id is not in the catalog.
 */
fun AutomationAction.localizedDescription(resources: Resources): String =
    AutomationCatalog.byId(id)?.let { resources.getString(it.descriptionRes) } ?: description

/**
 * Case-insensitive substring match on the localized name, then the localized description, then the
 * stored name, so a query typed in the stored-literal language still hits under another locale; an
 * empty query matches every action because contains("") is true.
 */
fun AutomationAction.matchesQuery(resources: Resources, query: String): Boolean =
    localizedName(resources).contains(query, ignoreCase = true) ||
        localizedDescription(resources).contains(query, ignoreCase = true) ||
        name.contains(query, ignoreCase = true)

fun AutomationBlock.localizedLabel(context: Context): String {
    // Block types missing from the catalog have no resource, so their stored label is shown as is.
    val entry = AutomationCatalog.byId(type.id) ?: return label
    // A non-blank label that differs from the catalog's raw name counts as user-set and is kept; a
    // blank label or one equal to entry.name falls through to localization.
    if (label.isNotBlank() && label != entry.name) return label
    // Intent / Trigger blocks whose label equals their intent name keep that
    // label instead of showing the localised type name.
    if (type == BlockType.SendIntent || type == BlockType.TriggerIntent) {
        // Takes the first string parameter keyed "intentName"; parameters of other kinds with that
        // key are ignored.
        val intentName = parameters.filterIsInstance<BlockParameter.StringParam>()
            .find { it.key == "intentName" }?.value
        // Reached only when the label is blank or equals entry.name, so this matches only an
        // intent named exactly like the catalog entry; a blank label never matches because
        // intentName must be non-blank.
        if (intentName != null && intentName.isNotBlank() && intentName == label) {
            return label // label IS the intent name, not a user label
        }
    }
    // Default case: a blank label, or one still equal to the raw catalog name, is replaced by the
    // localized catalog name.
    return context.getString(entry.nameRes)
}

/**
 * The stored label is compared with the default label registered for this key under the given
 * block type, so the same key can carry different defaults in different types.
 */
fun BlockParameter.localizedLabel(context: Context, type: BlockType): String {
    // An unknown type or key has no default to compare against, so the stored label is returned.
    val defaultLabel = defaultParameterLabels[type]?.get(key) ?: return label
    // Only translate if the label wasn't overridden
    if (label.isNotBlank() && label != defaultLabel) return label
    // Looked up by the default literal, not by parameter key, so parameters that share a default
    // label also share one resource.
    val resId = parameterLabelResources[defaultLabel]
    // Default labels with no entry in parameterLabelResources stay in their stored literal form.
    return if (resId != null) context.getString(resId) else label
}

/**
 * Map a Chinese-literal Spinner option (the raw [BlockParameter.ChoiceParam]
 * storage value) to the user-facing localised string. Unknown values pass
 * through unchanged so user-typed text is preserved. See [choiceResources] for
 * the full set of literals.
 */
fun String.localizedAutomationChoice(context: Context): String {
    val resId = automationChoiceResource() ?: return this
    return context.getString(resId)
}

/**
 * Look up the Android string resource id for a Chinese-literal automation
 * choice. Returns `null` when the literal has no mapped resource.
 */
fun String.automationChoiceResource(): Int? = choiceResources[this]

/**
 * Built on first access by calling defaultParametersFor for each type in BlockType.all, then kept
 * for later calls; it maps each type to a table of parameter key to default label. If two defaults
 * in one type share a key, associate keeps the last one.
 */
private val defaultParameterLabels: Map<BlockType, Map<String, String>> by lazy {
    BlockType.all.associateWith { type ->
        defaultParametersFor(type).associate { it.key to it.label }
    }
}

/**
 * Keys must equal the default labels from defaultParametersFor exactly, including spacing and
 * punctuation. A default label that changes there without a matching key here stops being
 * translated and shows its stored literal.
 */
private val parameterLabelResources: Map<String, Int> = mapOf(
    "广播 Action" to R.string.automation_param_broadcast_action,
    "半径（米）" to R.string.automation_param_radius,
    "WiFi 名称 (SSID)" to R.string.automation_param_ssid,
    "音乐状态" to R.string.automation_param_music_state,
    "电量百分比" to R.string.automation_param_battery_percent,
    "蓝牙设备" to R.string.automation_param_bluetooth_device,
    "网络类型" to R.string.automation_param_network_type,
    "事件" to R.string.automation_param_event,
    "意图名称" to R.string.automation_param_intent_name,
    "状态" to R.string.automation_param_state,
    "类型" to R.string.automation_param_type,
    "开始时间 (HH:mm)" to R.string.automation_param_start_time,
    "结束时间 (HH:mm)" to R.string.automation_param_end_time,
    "应用包名" to R.string.intent_package,
    "应用包名（逗号分隔）" to R.string.automation_param_packages,
    "音量类型" to R.string.automation_param_volume_stream,
    "音量百分比" to R.string.automation_param_volume_percent,
    "刷新率" to R.string.automation_param_refresh_rate,
    "勿扰级别" to R.string.automation_param_dnd_level,
    "数据卡" to R.string.preferred_sim,
    "性能模式" to R.string.performance_mode,
    "模式 ID" to R.string.automation_param_mode_id,
    "期望状态" to R.string.automation_param_expected_state,
    "星期" to R.string.automation_param_day_of_week,
    "比较运算符" to R.string.automation_param_operator,
    "屏幕状态" to R.string.automation_action_check_screen,
    "充电状态" to R.string.automation_action_check_charging,
    "标签 ID（十六进制，留空匹配任意）" to R.string.automation_param_tag_id,
    "触发条件" to R.string.triggers_section,
    "朗读文本" to R.string.automation_action_speak,
    "等待秒数" to R.string.automation_param_wait_seconds,
    "偏移（分钟）" to R.string.automation_param_offset,
    "模式" to R.string.automation_category_mode,
    "纬度" to R.string.automation_param_latitude,
    "纬度（可选）" to R.string.automation_param_latitude_optional,
    "经度" to R.string.automation_param_longitude,
    "经度（可选）" to R.string.automation_param_longitude_optional,
    "重复" to R.string.repeat_label,
    "闹钟标签（可选）" to R.string.automation_param_alarm_label,
    "音量" to R.string.automation_param_volume,
    "重复次数" to R.string.automation_param_repeat_count,
    "亮度" to R.string.automation_param_brightness,
    "亮度百分比" to R.string.automation_param_brightness_percent
)

/**
 * Reverse-mapping from a Chinese-literal value sitting in [BlockParameter.ChoiceParam]
 * to the Android string resource id whose **locale-resolved** rendering should
 * be shown to the user.
 */
private val choiceResources: Map<String, Int> = mapOf(
    // Network types
    "WiFi" to R.string.wifi_control,
    "移动数据" to R.string.automation_action_toggle_mobile_data,

    // Trigger event labels
    "开启" to R.string.automation_choice_on,
    "关闭" to R.string.automation_choice_off,
    "已连接" to R.string.automation_choice_connected,
    "已断开连接" to R.string.automation_choice_disconnected,
    "离开" to R.string.location_transition_leave,
    "进入" to R.string.location_transition_arrive,

    "媒体" to R.string.automation_choice_media,
    "铃声" to R.string.automation_choice_ringtone,
    "闹钟" to R.string.automation_choice_alarm,
    "通知" to R.string.automation_choice_notification,
    "无网络" to R.string.automation_choice_no_network,
    "已加入或断开连接" to R.string.automation_choice_join_or_disconnect,

    // Scheduling concepts
    "每天" to R.string.automation_choice_daily,
    "工作日" to R.string.automation_choice_workdays,
    "周末" to R.string.automation_choice_weekends,
    "周一至周五" to R.string.automation_choice_monday_to_friday,

    "日出" to R.string.automation_choice_sunrise,
    "日落" to R.string.automation_choice_sunset,

    "省电" to R.string.performance_power_save,
    "均衡" to R.string.performance_balanced,
    "性能" to R.string.performance_high,
    "浅色" to R.string.automation_choice_light,
    "深色" to R.string.automation_choice_dark,
    "已加入" to R.string.automation_choice_joined,
    "已连接或断开连接" to R.string.automation_choice_connect_or_disconnect,
    "锁定" to R.string.automation_choice_locked,
    "亮屏" to R.string.automation_choice_screen_on,
    "灭屏" to R.string.automation_choice_screen_off,
    "停止播放" to R.string.automation_choice_stop_playing,
    "开始充电" to R.string.automation_choice_start_charging,
    "停止充电" to R.string.automation_choice_stop_charging,
    "充满电" to R.string.automation_choice_fully_charged,
    "高于" to R.string.battery_above,
    "低于" to R.string.battery_below,
    "等于" to R.string.battery_equal,
    "大于" to R.string.automation_choice_greater,
    "小于" to R.string.automation_choice_less,
    "仅闹钟" to R.string.dnd_alarms,
    "仅优先" to R.string.dnd_priority,
    "完全静音" to R.string.dnd_none,
    "节假日" to R.string.holiday_kind_holiday,
    "开始播放" to R.string.automation_choice_start_playing,
    "解锁" to R.string.automation_choice_unlocked,
)
