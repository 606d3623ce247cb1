/*
 * Models one automation step as an immutable tree node, and builds the starting parameters each
 * block type gets when it is created. A new AutomationBlock takes its default label from
 * AutomationCatalog and its parameters from defaultParametersFor. The executor later reads those
 * parameters back by key and compares choice values against the same literals defined here. Keys,
 * labels and choice literals are therefore shared with AutomationExecutor and
 * AutomationPresentation. If one of them changes here but not in the readers, a missing key reads
 * as an empty string, and an unknown choice falls into the readers' default branches.
 */
package com.allevo.hypermodes.automation

import java.util.UUID

/**
 * One block of an automation. [label] holds the catalog's default name until the user renames the
 * block. Nested blocks: [conditions] are the condition list of If/And/Or, [actions] the then-branch
 * of If and the body of RepeatCount, [elseActions] the else-branch of If.
 */
data class AutomationBlock(
    val id: String = UUID.randomUUID().toString(),
    val type: BlockType,
    val label: String = AutomationCatalog.byId(type.id)?.name.orEmpty(),
    val parameters: List<BlockParameter> = defaultParametersFor(type),
    val conditions: List<AutomationBlock> = emptyList(),
    val actions: List<AutomationBlock> = emptyList(),
    val elseActions: List<AutomationBlock> = emptyList(),
)

/**
 * A parameter of a block. The executor looks up key and takes the first match, so a second
 * parameter with the same key in one block is never read. The label is only shown to the user.
 */
sealed class BlockParameter {
    abstract val key: String
    abstract val label: String

    /**
     * Free text. The executor parses numbers out of it itself, and each block decides whether
     * unparseable text fails the block or falls back to a default.
     */
    data class StringParam(
        override val key: String,
        override val label: String,
        val value: String = "",
    ) : BlockParameter()

    /** [value] is one of [options], each a choice literal that AutomationPresentation translates. */
    data class ChoiceParam(
        override val key: String,
        override val label: String,
        val value: String,
        val options: List<String>,
    ) : BlockParameter()
}

/**
 * The value starts empty when none is given, which numeric readers treat as unparseable.
 */
private fun text(key: String, label: String, value: String = "") = BlockParameter.StringParam(key, label, value)

/**
 * The first option becomes the starting value, so the order of options decides each block's
 * default. At least one option must be passed, because first() throws on an empty array.
 */
private fun choice(key: String, label: String, vararg options: String) =
    BlockParameter.ChoiceParam(key, label, options.first(), options.toList())

/**
 * The executor treats any state other than the second entry, 关闭, as on. A block with no state
 * parameter therefore also counts as on.
 */
private val ON_OFF = arrayOf("开启", "关闭")
/**
 * The executor's dayMatches takes the first entry as every day and the third as Saturday and
 * Sunday. Any other value counts as Monday to Friday.
 */
private val DAYS = arrayOf("每天", "周一至周五", "周末")
/**
 * The executor's compare reads the first entry as greater-than and the second as less-than. Any
 * other value compares for equality.
 */
private val COMPARE = arrayOf("大于", "小于", "等于")
/**
 * The executor's stream helper maps the second, third and fourth entries to the ring, alarm and
 * notification streams. Everything else, including the first entry, maps to the music stream.
 */
private val STREAMS = arrayOf("媒体", "铃声", "闹钟", "通知")
private val CONNECT_EVENTS = arrayOf("已连接", "已断开连接", "已连接或断开连接")

/**
 * The parameters a new block of [type] starts with. Labels are the keys AutomationPresentation
 * translates; choice values are its choice literals.
 */
fun defaultParametersFor(type: BlockType): List<BlockParameter> = when (type) {
    // This when is an expression with no else, so it must cover every BlockType, and a new type
    // fails to compile until it has a branch here. The time trigger starts at 08:00 and takes the
    // first DAYS entry.
    BlockType.TriggerTime -> listOf(text("time", "开始时间 (HH:mm)", "08:00"), choice("repeat", "重复", *DAYS))
    // The executor parses both values with LocalTime.parse, so hours need two digits, as in 09:00.
    // With these defaults the start comes before the end, so the range is matched as a same-day
    // window.
    BlockType.CheckTimeRange ->
        listOf(text("startTime", "开始时间 (HH:mm)", "09:00"), text("endTime", "结束时间 (HH:mm)", "18:00"))
    BlockType.TriggerWifi -> listOf(text("ssid", "WiFi 名称 (SSID)"), choice("event", "事件", *CONNECT_EVENTS))
    BlockType.TriggerBluetooth -> listOf(text("device", "蓝牙设备"), choice("event", "事件", *CONNECT_EVENTS))
    // The battery trigger uses its own comparison words rather than COMPARE. The executor's
    // compare accepts both sets, reading the first two here as less-than and greater-than.
    BlockType.TriggerBattery ->
        listOf(text("percent", "电量百分比", "20"), choice("operator", "比较运算符", "低于", "高于", "等于"))
    BlockType.CheckBatteryLevel -> listOf(text("percent", "电量百分比", "20"), choice("operator", "比较运算符", *COMPARE))
    // The trigger and the check share one list. For the check, the third choice matches only a
    // full battery, and the second matches any status that is neither charging nor full. The first
    // choice, the default, matches charging or full.
    BlockType.TriggerCharging, BlockType.CheckChargingState ->
        listOf(choice("state", "充电状态", "开始充电", "停止充电", "充满电"))
    BlockType.TriggerNetwork -> listOf(
        choice("networkType", "网络类型", "WiFi", "移动数据", "无网络"),
        choice("event", "事件", "已加入", "已断开连接", "已加入或断开连接"),
    )
    // For the check, the first two choices test the active network's transport, and the third
    // holds only when there are no network capabilities.
    BlockType.CheckNetworkType -> listOf(choice("networkType", "网络类型", "WiFi", "移动数据", "无网络"))
    // The check compares isMusicActive with whether the state is anything other than the second
    // choice.
    BlockType.TriggerMusic, BlockType.CheckMusicPlaying -> listOf(choice("state", "音乐状态", "开始播放", "停止播放"))
    BlockType.TriggerApp, BlockType.CheckAppForeground, BlockType.OpenApp -> listOf(text("packageName", "应用包名"))
    // One comma-separated string. The executor splits it on commas, trims each part and drops
    // empty ones, so "a, ,b" yields two packages.
    BlockType.SuspendApps, BlockType.UnsuspendApps -> listOf(text("packages", "应用包名（逗号分隔）"))
    BlockType.TriggerDayOfWeek, BlockType.CheckDayOfWeek -> listOf(choice("days", "星期", *DAYS))
    BlockType.TriggerIntent -> listOf(text("intentName", "意图名称"), text("action", "广播 Action"))
    BlockType.SendIntent ->
        listOf(text("intentName", "意图名称"), text("action", "广播 Action"), text("packageName", "应用包名"))
    BlockType.TriggerLocation -> listOf(
        text("latitude", "纬度"),
        text("longitude", "经度"),
        text("radius", "半径（米）", "200"),
        choice("event", "事件", "进入", "离开"),
    )
    BlockType.TriggerAlarm -> listOf(text("label", "闹钟标签（可选）"))
    BlockType.TriggerScreen -> listOf(choice("state", "屏幕状态", "亮屏", "灭屏", "解锁"))
    // The check has a fourth choice, 锁定, that the trigger lacks. The executor answers it from the
    // keyguard rather than from the screen's power state.
    BlockType.CheckScreenState -> listOf(choice("state", "屏幕状态", "亮屏", "灭屏", "锁定", "解锁"))
    BlockType.TriggerSun -> listOf(
        choice("event", "事件", "日出", "日落"),
        text("offset", "偏移（分钟）", "0"),
        text("latitude", "纬度（可选）"),
        text("longitude", "经度（可选）"),
    )
    BlockType.TriggerHoliday -> listOf(choice("type", "类型", "节假日", "工作日"))
    BlockType.TriggerNfc -> listOf(text("tagId", "标签 ID（十六进制，留空匹配任意）"))
    // All ten checks read the same state key. Each compares a device flag with whether the state
    // is anything other than 关闭.
    BlockType.CheckWifiState, BlockType.CheckBluetoothState, BlockType.CheckGpsState, BlockType.CheckNfcState,
    BlockType.CheckMobileDataState, BlockType.CheckAirplaneState, BlockType.CheckHotspotState,
    BlockType.CheckAutoRotateState, BlockType.CheckSilentState, BlockType.CheckDndState ->
        listOf(choice("state", "期望状态", *ON_OFF))
    // The executor turns the stream volume into a percentage of its maximum, rounding down, so 7
    // of 15 compares as 46.
    BlockType.CheckVolumeLevel ->
        listOf(choice("stream", "音量类型", *STREAMS), text("volume", "音量", "50"), choice("operator", "比较运算符", *COMPARE))
    BlockType.CheckBrightnessLevel -> listOf(text("brightness", "亮度", "50"), choice("operator", "比较运算符", *COMPARE))
    // If the count does not parse, the body runs once. A count of 0 or a negative number runs the
    // body zero times.
    BlockType.RepeatCount -> listOf(text("count", "重复次数", "3"))
    // Seconds may be fractional: 1.5 becomes a 1500 ms delay. Unparseable text waits 0 ms.
    BlockType.Wait -> listOf(text("seconds", "等待秒数", "1"))
    BlockType.ToggleWifi, BlockType.ToggleBluetooth, BlockType.ToggleGps, BlockType.ToggleNfc,
    BlockType.ToggleMobileData, BlockType.ToggleAirplane, BlockType.ToggleHotspot, BlockType.ToggleFlashlight,
    BlockType.ToggleAutoRotate, BlockType.ToggleBatterySaver, BlockType.SetAutoBrightness, BlockType.SetSilentMode,
    BlockType.SetGrayscale, BlockType.SetRaiseToWake, BlockType.SetWakeForNotifications, BlockType.SetEyeCare,
    BlockType.SetAdaptiveRefreshRatePro, BlockType.SetAod, BlockType.Set5g, BlockType.SetMotionSicknessRelief ->
        listOf(choice("state", "状态", *ON_OFF))
    // The executor writes zen_mode 1, 3 and 2 for the first three levels, and 0 for the fourth or
    // any other value.
    BlockType.SetDnd -> listOf(choice("level", "勿扰级别", "仅优先", "仅闹钟", "完全静音", "关闭"))
    BlockType.SetDarkMode -> listOf(choice("mode", "模式", "深色", "浅色"))
    // The value is parsed as a float, so the default 120 is written to the setting as 120.0.
    BlockType.SetRefreshRate -> listOf(text("refreshRate", "刷新率", "120"))
    BlockType.SetPerformanceMode -> listOf(choice("performanceMode", "性能模式", "省电", "均衡", "性能"))
    BlockType.SetPreferredSim -> listOf(text("slot", "数据卡", "1"))
    BlockType.SetMode -> listOf(text("modeId", "模式 ID"))
    BlockType.AdjustVolume -> listOf(choice("stream", "音量类型", *STREAMS), text("volume", "音量百分比", "50"))
    BlockType.AdjustBrightness -> listOf(text("brightness", "亮度百分比", "50"))
    BlockType.Speak -> listOf(text("text", "朗读文本"))
    // These blocks keep their content in conditions, actions and elseActions instead of
    // parameters.
    BlockType.AndCondition, BlockType.OrCondition, BlockType.IfCondition, BlockType.Comment, is BlockType.Unsupported ->
        emptyList()
}
