/*
 * Maps saved automation icon strings and automation block types to Miuix symbols, and draws them.
 * A fixed list of choices mixes symbols defined here with entries taken from modeSymbols. Both
 * lists are indexed by a key with variation selectors removed, so a saved value matches whether or
 * not it carries one. AutomationIcon resolves a saved value through the automation index, then the
 * mode index, then a default, while automationBlockSymbol and AutomationBlockIcon handle block
 * types. The top-level properties read one another and depend on their declaration order.
 */
package com.allevo.hypermodes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.allevo.hypermodes.R
import com.allevo.hypermodes.automation.BlockType

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.symbol.Alarm
import top.yukonga.miuix.kmp.icon.symbol.Annotation
import top.yukonga.miuix.kmp.icon.symbol.Battery
import top.yukonga.miuix.kmp.icon.symbol.BatteryNew100Charging
import top.yukonga.miuix.kmp.icon.symbol.BatteryPowerSavingMode
import top.yukonga.miuix.kmp.icon.symbol.BeastMode
import top.yukonga.miuix.kmp.icon.symbol.Blocklist
import top.yukonga.miuix.kmp.icon.symbol.Bluetooth
import top.yukonga.miuix.kmp.icon.symbol.Car
import top.yukonga.miuix.kmp.icon.symbol.Carrier
import top.yukonga.miuix.kmp.icon.symbol.Compass
import top.yukonga.miuix.kmp.icon.symbol.ConnectionSpeed
import top.yukonga.miuix.kmp.icon.symbol.ControlCenter
import top.yukonga.miuix.kmp.icon.symbol.CoolFeatures
import top.yukonga.miuix.kmp.icon.symbol.CoverDisplay
import top.yukonga.miuix.kmp.icon.symbol.Cycle
import top.yukonga.miuix.kmp.icon.symbol.Date
import top.yukonga.miuix.kmp.icon.symbol.DisplayBrightness
import top.yukonga.miuix.kmp.icon.symbol.ECard
import top.yukonga.miuix.kmp.icon.symbol.EyeProtection
import top.yukonga.miuix.kmp.icon.symbol.Filter
import top.yukonga.miuix.kmp.icon.symbol.Flashlight
import top.yukonga.miuix.kmp.icon.symbol.Gift
import top.yukonga.miuix.kmp.icon.symbol.GridView
import top.yukonga.miuix.kmp.icon.symbol.Help
import top.yukonga.miuix.kmp.icon.symbol.Hotspot
import top.yukonga.miuix.kmp.icon.symbol.Location
import top.yukonga.miuix.kmp.icon.symbol.LockScreen
import top.yukonga.miuix.kmp.icon.symbol.Merge
import top.yukonga.miuix.kmp.icon.symbol.MindMap
import top.yukonga.miuix.kmp.icon.symbol.MobileNetwork
import top.yukonga.miuix.kmp.icon.symbol.MoreConnections
import top.yukonga.miuix.kmp.icon.symbol.Music1
import top.yukonga.miuix.kmp.icon.symbol.NewMessage
import top.yukonga.miuix.kmp.icon.symbol.NotificationReminders
import top.yukonga.miuix.kmp.icon.symbol.Notifications
import top.yukonga.miuix.kmp.icon.symbol.OpenWithOtherApp
import top.yukonga.miuix.kmp.icon.symbol.Phone
import top.yukonga.miuix.kmp.icon.symbol.PhoneIcon
import top.yukonga.miuix.kmp.icon.symbol.Power
import top.yukonga.miuix.kmp.icon.symbol.QuietMode
import top.yukonga.miuix.kmp.icon.symbol.Recent
import top.yukonga.miuix.kmp.icon.symbol.Refresh
import top.yukonga.miuix.kmp.icon.symbol.RotateLeft
import top.yukonga.miuix.kmp.icon.symbol.Scan
import top.yukonga.miuix.kmp.icon.symbol.Send
import top.yukonga.miuix.kmp.icon.symbol.Settings
import top.yukonga.miuix.kmp.icon.symbol.SignalStrength
import top.yukonga.miuix.kmp.icon.symbol.SimilarFilter
import top.yukonga.miuix.kmp.icon.symbol.Sleep
import top.yukonga.miuix.kmp.icon.symbol.SunProtectionAdvised
import top.yukonga.miuix.kmp.icon.symbol.Talkback
import top.yukonga.miuix.kmp.icon.symbol.Tasks
import top.yukonga.miuix.kmp.icon.symbol.Timer
import top.yukonga.miuix.kmp.icon.symbol.ToggleControlShortcut
import top.yukonga.miuix.kmp.icon.symbol.Unlock
import top.yukonga.miuix.kmp.icon.symbol.VolumeOff
import top.yukonga.miuix.kmp.icon.symbol.VolumeUp
import top.yukonga.miuix.kmp.icon.symbol.Waiting
import top.yukonga.miuix.kmp.icon.symbol.Wifi73Bars
import top.yukonga.miuix.kmp.icon.symbol.WorldClock
import top.yukonga.miuix.kmp.symbol.VariableSymbol
import top.yukonga.miuix.kmp.symbol.rememberSymbolPainter
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * storedValue is what an automation saves as its icon; label holds a string resource id.
 */
data class AutomationSymbolChoice(
    val storedValue: String,
    val symbol: VariableSymbol,
    val label: Int,
)

val automationTriggerSymbol: VariableSymbol = MiuixIcons.Symbol.ToggleControlShortcut

/**
 * Index of modeSymbols keyed by normalized storedValue. It must stay above
 * automationSymbolChoices, because Kotlin initializes a file's top-level properties in textual
 * order and sharedAutomationSymbol reads this map while that list is built. If two mode entries
 * normalize to the same key, associateBy keeps the later one.
 */
private val sharedModeSymbols = modeSymbols.associateBy { it.storedValue.withoutEmojiPresentation() }

/**
 * Entries built with sharedAutomationSymbol copy the matching mode entry's symbol and label, so
 * editing that mode entry changes the automation choice as well. Each argument passed to
 * sharedAutomationSymbol must exist in modeSymbols.
 */
val automationSymbolChoices: List<AutomationSymbolChoice> = listOf(
    AutomationSymbolChoice("\uD83E\uDD16", MiuixIcons.Symbol.Tasks, R.string.automation_title),
    AutomationSymbolChoice("\u26A1", MiuixIcons.Symbol.Power, R.string.automation_symbol_power),
    AutomationSymbolChoice("\uD83D\uDD04", MiuixIcons.Symbol.Refresh, R.string.automation_symbol_refresh),
    sharedAutomationSymbol("\u23F0"),
    sharedAutomationSymbol("\uD83D\uDCCD"),
    AutomationSymbolChoice("\uD83C\uDFAF", MiuixIcons.Symbol.Compass, R.string.automation_symbol_target),
    AutomationSymbolChoice("\uD83D\uDD14", MiuixIcons.Symbol.Notifications, R.string.automation_symbol_notifications),
    sharedAutomationSymbol("\uD83C\uDF19"),
    AutomationSymbolChoice("\u2600\uFE0F", MiuixIcons.Symbol.SunProtectionAdvised, R.string.automation_symbol_sun),
    sharedAutomationSymbol("\uD83C\uDFE0"),
    sharedAutomationSymbol("\uD83D\uDE97"),
    sharedAutomationSymbol("\uD83D\uDCBC"),
    AutomationSymbolChoice("\uD83D\uDCF1", MiuixIcons.Symbol.Phone, R.string.automation_symbol_phone),
    AutomationSymbolChoice("\uD83C\uDFB5", MiuixIcons.Symbol.Music1, R.string.mode_symbol_music),
    AutomationSymbolChoice("\uD83D\uDD0A", MiuixIcons.Symbol.VolumeUp, R.string.automation_param_volume),
    sharedAutomationSymbol("\uD83D\uDCA1"),
    AutomationSymbolChoice("\uD83D\uDCF6", MiuixIcons.Symbol.Wifi73Bars, R.string.mode_symbol_wifi),
    AutomationSymbolChoice("\uD83D\uDD35", MiuixIcons.Symbol.Bluetooth, R.string.bluetooth_control),
    sharedAutomationSymbol("\uD83D\uDD15"),
    AutomationSymbolChoice("\uD83D\uDD0B", MiuixIcons.Symbol.Battery, R.string.automation_symbol_battery),
    AutomationSymbolChoice("\u2699\uFE0F", MiuixIcons.Symbol.Settings, R.string.automation_symbol_settings),
    sharedAutomationSymbol("\uD83C\uDFAE"),
    sharedAutomationSymbol("\uD83D\uDCD6"),
    sharedAutomationSymbol("\uD83D\uDEE0\uFE0F"),
    AutomationSymbolChoice("\uD83C\uDFAA", MiuixIcons.Symbol.Gift, R.string.automation_symbol_events),
    sharedAutomationSymbol("\uD83C\uDFA8"),
    AutomationSymbolChoice("\uD83E\uDDEA", MiuixIcons.Symbol.CoolFeatures, R.string.automation_symbol_experiments),
    AutomationSymbolChoice("\uD83D\uDD2C", MiuixIcons.Symbol.Scan, R.string.automation_symbol_research),
    sharedAutomationSymbol("\uD83C\uDFAC")
)

private val automationSymbolsByValue = automationSymbolChoices.associateBy { it.storedValue.withoutEmojiPresentation() }

// Strips the emoji and text variation selectors so lookups ignore presentation style
private fun String.withoutEmojiPresentation() = replace("\uFE0F", "").replace("\uFE0E", "")

/**
 * Builds a choice from the mode entry whose normalized storedValue equals the normalized argument.
 * It keeps that entry's own storedValue, symbol and label rather than the argument text.
 */
private fun sharedAutomationSymbol(value: String): AutomationSymbolChoice {
    // getValue throws NoSuchElementException when no mode entry matches. Because this runs inside
    // the initializer of automationSymbolChoices, such a failure makes initialization of this
    // file's properties fail.
    val shared = sharedModeSymbols.getValue(value.withoutEmojiPresentation())
    return AutomationSymbolChoice(shared.storedValue, shared.symbol, shared.label)
}

/**
 * Returns the full choice, including its label, for a saved value, or null when the normalized
 * value is not among automationSymbolChoices. Unlike AutomationIcon, it does not fall back to the
 * mode symbols.
 */
fun automationSymbolChoice(value: String): AutomationSymbolChoice? = automationSymbolsByValue[value.withoutEmojiPresentation()]

@Composable
fun AutomationIcon(
    value: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    tint: Color = MiuixTheme.colorScheme.onSurface
) {
    // Normalized once so that both index lookups below use the same key.
    val normalized = value.withoutEmojiPresentation()
    // Falls back to the mode index, so a value that exists only in modeSymbols still draws its own
    // symbol. Any other value draws Tasks, so a saved value always renders some symbol.
    val symbol = automationSymbolsByValue[normalized]?.symbol
        ?: sharedModeSymbols[normalized]?.symbol
        ?: MiuixIcons.Symbol.Tasks
    // contentDescription defaults to null, which leaves the icon decorative unless the caller
    // passes text. The tint defaults to the theme's onSurface color.
    Icon(
        painter = rememberSymbolPainter(symbol),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint
    )
}

/**
 * Exhaustive when with no else branch, so adding a BlockType subtype stops compilation until it
 * gets a symbol here. Related trigger, toggle and check blocks for one feature share a symbol; for
 * example, TriggerWifi, ToggleWifi and CheckWifiState all give Wifi73Bars. Unsupported is matched
 * by type, so every instance of it shows Help.
 */
fun automationBlockSymbol(type: BlockType): VariableSymbol = when (type) {
    BlockType.TriggerTime -> MiuixIcons.Symbol.Recent
    BlockType.TriggerWifi, BlockType.ToggleWifi, BlockType.CheckWifiState -> MiuixIcons.Symbol.Wifi73Bars
    BlockType.TriggerBluetooth, BlockType.ToggleBluetooth, BlockType.CheckBluetoothState -> MiuixIcons.Symbol.Bluetooth
    BlockType.TriggerBattery, BlockType.CheckBatteryLevel -> MiuixIcons.Symbol.Battery
    BlockType.TriggerCharging, BlockType.CheckChargingState -> MiuixIcons.Symbol.BatteryNew100Charging
    BlockType.TriggerNetwork, BlockType.CheckNetworkType -> MiuixIcons.Symbol.MoreConnections
    BlockType.TriggerMusic, BlockType.CheckMusicPlaying -> MiuixIcons.Symbol.Music1
    BlockType.TriggerApp, BlockType.CheckAppForeground -> MiuixIcons.Symbol.GridView
    BlockType.TriggerDayOfWeek, BlockType.CheckDayOfWeek -> MiuixIcons.Symbol.Date
    BlockType.TriggerIntent -> MiuixIcons.Symbol.NewMessage
    BlockType.TriggerLocation, BlockType.ToggleGps, BlockType.CheckGpsState -> MiuixIcons.Symbol.Location
    BlockType.TriggerAlarm -> MiuixIcons.Symbol.Alarm
    BlockType.TriggerScreen, BlockType.CheckScreenState -> MiuixIcons.Symbol.LockScreen
    // TriggerSun and SetAutoBrightness share the sun symbol. Gift, Refresh, Music1, Battery and
    // others also appear in automationSymbolChoices, so a block icon and a saved automation icon
    // can look the same.
    BlockType.TriggerSun, BlockType.SetAutoBrightness -> MiuixIcons.Symbol.SunProtectionAdvised
    BlockType.TriggerHoliday -> MiuixIcons.Symbol.Gift
    BlockType.TriggerNfc, BlockType.ToggleNfc, BlockType.CheckNfcState -> MiuixIcons.Symbol.ECard
    BlockType.ToggleMobileData, BlockType.CheckMobileDataState -> MiuixIcons.Symbol.MobileNetwork
    BlockType.ToggleAirplane, BlockType.CheckAirplaneState -> MiuixIcons.Symbol.WorldClock
    BlockType.ToggleHotspot, BlockType.CheckHotspotState -> MiuixIcons.Symbol.Hotspot
    BlockType.ToggleFlashlight -> MiuixIcons.Symbol.Flashlight
    BlockType.ToggleAutoRotate, BlockType.CheckAutoRotateState -> MiuixIcons.Symbol.RotateLeft
    BlockType.ToggleBatterySaver -> MiuixIcons.Symbol.BatteryPowerSavingMode
    BlockType.SetSilentMode, BlockType.CheckSilentState -> MiuixIcons.Symbol.VolumeOff
    BlockType.SetDnd, BlockType.CheckDndState -> MiuixIcons.Symbol.QuietMode
    BlockType.AdjustVolume, BlockType.CheckVolumeLevel -> MiuixIcons.Symbol.VolumeUp
    BlockType.AdjustBrightness, BlockType.CheckBrightnessLevel -> MiuixIcons.Symbol.DisplayBrightness
    BlockType.SetDarkMode -> MiuixIcons.Symbol.Sleep
    BlockType.SetGrayscale -> MiuixIcons.Symbol.SimilarFilter
    BlockType.SetRaiseToWake -> MiuixIcons.Symbol.PhoneIcon
    BlockType.SetWakeForNotifications -> MiuixIcons.Symbol.NotificationReminders
    BlockType.SetEyeCare -> MiuixIcons.Symbol.EyeProtection
    BlockType.SetRefreshRate -> MiuixIcons.Symbol.Refresh
    BlockType.SetAdaptiveRefreshRatePro -> MiuixIcons.Symbol.ConnectionSpeed
    BlockType.SetAod -> MiuixIcons.Symbol.CoverDisplay
    BlockType.SetPerformanceMode -> MiuixIcons.Symbol.BeastMode
    BlockType.Set5g -> MiuixIcons.Symbol.SignalStrength
    BlockType.SetPreferredSim -> MiuixIcons.Symbol.Carrier
    BlockType.SetMotionSicknessRelief -> MiuixIcons.Symbol.Car
    BlockType.SetMode -> MiuixIcons.Symbol.ControlCenter
    BlockType.OpenApp -> MiuixIcons.Symbol.OpenWithOtherApp
    BlockType.SuspendApps -> MiuixIcons.Symbol.Blocklist
    BlockType.UnsuspendApps -> MiuixIcons.Symbol.Unlock
    BlockType.SendIntent -> MiuixIcons.Symbol.Send
    BlockType.Speak -> MiuixIcons.Symbol.Talkback
    BlockType.IfCondition -> MiuixIcons.Symbol.MindMap
    BlockType.RepeatCount -> MiuixIcons.Symbol.Cycle
    BlockType.Wait -> MiuixIcons.Symbol.Waiting
    BlockType.Comment -> MiuixIcons.Symbol.Annotation
    BlockType.AndCondition -> MiuixIcons.Symbol.Merge
    BlockType.OrCondition -> MiuixIcons.Symbol.Filter
    BlockType.CheckTimeRange -> MiuixIcons.Symbol.Timer
    is BlockType.Unsupported -> MiuixIcons.Symbol.Help
}

/**
 * Draws a block's symbol centered on a rounded tile filled with backgroundTint at 15% alpha. The
 * symbol itself is always tinted onSurface, so backgroundTint affects only the tile.
 */
@Composable
fun AutomationBlockIcon(
    type: BlockType,
    backgroundTint: Color,
    modifier: Modifier = Modifier,
    iconSize: Dp = 15.dp
) {
    // The caller's modifier comes before background, so a size set by the caller fixes the area
    // the tint fills, while padding passed in lies outside the tinted area. Without a caller size,
    // the Box wraps the icon and the tile is only as large as iconSize.
    Box(
        modifier = modifier.background(backgroundTint.copy(alpha = 0.15f), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        // contentDescription is null, so accessible text must come from surrounding content.
        // iconSize sizes only the symbol and defaults to 15.dp.
        Icon(
            painter = rememberSymbolPainter(automationBlockSymbol(type)),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = MiuixTheme.colorScheme.onSurface
        )
    }
}
