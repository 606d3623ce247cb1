/*
 * Maps mode icon keys to Miuix symbols and draws the symbol for a given key. The modeSymbols
 * catalogue pairs each key with a symbol and a label resource. symbolsByValue indexes that
 * catalogue by key once, when the file is initialized. ModeIcon looks its value up in that index,
 * swaps in the quiet-mode symbol on a miss, and paints the result with rememberSymbolPainter
 * inside a Miuix Icon. Keys come in two forms, an emoji string or a name with a miuix: prefix, but
 * both are matched as whole strings and neither form is parsed.
 */
package com.allevo.hypermodes.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.allevo.hypermodes.R

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.symbol.ai
import top.yukonga.miuix.kmp.icon.symbol.alarm
import top.yukonga.miuix.kmp.icon.symbol.audio
import top.yukonga.miuix.kmp.icon.symbol.batteryPowerSavingMode
import top.yukonga.miuix.kmp.icon.symbol.bluetoothHeadphones
import top.yukonga.miuix.kmp.icon.symbol.book
import top.yukonga.miuix.kmp.icon.symbol.camera1
import top.yukonga.miuix.kmp.icon.symbol.car
import top.yukonga.miuix.kmp.icon.symbol.computer
import top.yukonga.miuix.kmp.icon.symbol.date
import top.yukonga.miuix.kmp.icon.symbol.document
import top.yukonga.miuix.kmp.icon.symbol.educationTraining
import top.yukonga.miuix.kmp.icon.symbol.eyeProtection
import top.yukonga.miuix.kmp.icon.symbol.flashlight
import top.yukonga.miuix.kmp.icon.symbol.gameConsole
import top.yukonga.miuix.kmp.icon.symbol.healthyPhoneUsage
import top.yukonga.miuix.kmp.icon.symbol.highlighterPen
import top.yukonga.miuix.kmp.icon.symbol.homeScreen
import top.yukonga.miuix.kmp.icon.symbol.indoorSports
import top.yukonga.miuix.kmp.icon.symbol.location
import top.yukonga.miuix.kmp.icon.symbol.lock
import top.yukonga.miuix.kmp.icon.symbol.mapAlbum
import top.yukonga.miuix.kmp.icon.symbol.miHome
import top.yukonga.miuix.kmp.icon.symbol.movie
import top.yukonga.miuix.kmp.icon.symbol.outdoorSports
import top.yukonga.miuix.kmp.icon.symbol.pet
import top.yukonga.miuix.kmp.icon.symbol.profile
import top.yukonga.miuix.kmp.icon.symbol.quietMode
import top.yukonga.miuix.kmp.icon.symbol.recording
import top.yukonga.miuix.kmp.icon.symbol.repair1
import top.yukonga.miuix.kmp.icon.symbol.sleep
import top.yukonga.miuix.kmp.icon.symbol.starred
import top.yukonga.miuix.kmp.icon.symbol.steps
import top.yukonga.miuix.kmp.icon.symbol.store
import top.yukonga.miuix.kmp.icon.symbol.suitableForHeavyJacket
import top.yukonga.miuix.kmp.icon.symbol.tags
import top.yukonga.miuix.kmp.icon.symbol.timer
import top.yukonga.miuix.kmp.icon.symbol.volumeOff
import top.yukonga.miuix.kmp.icon.symbol.wifi73Bars
import top.yukonga.miuix.kmp.icon.symbol.worldClock
import top.yukonga.miuix.kmp.symbol.rememberSymbolPainter
import top.yukonga.miuix.kmp.theme.MiuixTheme

val modeSymbols: List<ModeSymbol> = listOf(
    ModeSymbol("🌙", MiuixIcons.Symbol.sleep, R.string.mode_symbol_bedtime),
    ModeSymbol("🚗", MiuixIcons.Symbol.car, R.string.mode_symbol_driving),
    ModeSymbol("💼", MiuixIcons.Symbol.document, R.string.mode_symbol_work),
    ModeSymbol("🎮", MiuixIcons.Symbol.gameConsole, R.string.mode_symbol_gaming),
    ModeSymbol("📖", MiuixIcons.Symbol.book, R.string.mode_symbol_reading),
    ModeSymbol("🏠", MiuixIcons.Symbol.homeScreen, R.string.mode_symbol_home),
    ModeSymbol("💡", MiuixIcons.Symbol.flashlight, R.string.mode_symbol_light),
    ModeSymbol("📅", MiuixIcons.Symbol.date, R.string.mode_symbol_calendar),
    ModeSymbol("🎧", MiuixIcons.Symbol.bluetoothHeadphones, R.string.mode_symbol_headphones),
    ModeSymbol("🚶", MiuixIcons.Symbol.steps, R.string.mode_symbol_walking),
    ModeSymbol("🎨", MiuixIcons.Symbol.highlighterPen, R.string.mode_symbol_art),
    ModeSymbol("❄️", MiuixIcons.Symbol.suitableForHeavyJacket, R.string.mode_symbol_winter),
    ModeSymbol("🔕", MiuixIcons.Symbol.quietMode, R.string.mode_symbol_quiet),
    ModeSymbol("🛠️", MiuixIcons.Symbol.repair1, R.string.mode_symbol_repair),
    ModeSymbol("🎹", MiuixIcons.Symbol.audio, R.string.mode_symbol_music),
    ModeSymbol("🎬", MiuixIcons.Symbol.movie, R.string.mode_symbol_movies),
    ModeSymbol("🌿", MiuixIcons.Symbol.outdoorSports, R.string.mode_symbol_outdoors),
    ModeSymbol("🖥️", MiuixIcons.Symbol.computer, R.string.mode_symbol_computer),
    ModeSymbol("🚆", MiuixIcons.Symbol.location, R.string.mode_symbol_commute),
    ModeSymbol("🍴", MiuixIcons.Symbol.timer, R.string.mode_symbol_meal),
    ModeSymbol("🛒", MiuixIcons.Symbol.store, R.string.mode_symbol_shopping),
    ModeSymbol("🐾", MiuixIcons.Symbol.pet, R.string.mode_symbol_pet),
    ModeSymbol("🎟️", MiuixIcons.Symbol.tags, R.string.mode_symbol_tickets),
    ModeSymbol("👨\u200D👩\u200D👧", MiuixIcons.Symbol.profile, R.string.mode_symbol_family),
    ModeSymbol("⭐", MiuixIcons.Symbol.starred, R.string.mode_symbol_star),
    ModeSymbol("⏰", MiuixIcons.Symbol.alarm, R.string.mode_symbol_alarm),
    ModeSymbol("🧘", MiuixIcons.Symbol.healthyPhoneUsage, R.string.mode_symbol_focus),
    ModeSymbol("✈️", MiuixIcons.Symbol.worldClock, R.string.mode_symbol_travel),
    ModeSymbol("📍", MiuixIcons.Symbol.mapAlbum, R.string.mode_symbol_location),
    ModeSymbol("🏋️", MiuixIcons.Symbol.indoorSports, R.string.mode_symbol_exercise),
    ModeSymbol("miuix:eye-protection", MiuixIcons.Symbol.eyeProtection, R.string.mode_symbol_eye_protection),
    ModeSymbol("miuix:battery-saver", MiuixIcons.Symbol.batteryPowerSavingMode, R.string.mode_symbol_battery_saver),
    ModeSymbol("miuix:silent", MiuixIcons.Symbol.volumeOff, R.string.mode_symbol_silent),
    ModeSymbol("miuix:camera", MiuixIcons.Symbol.camera1, R.string.mode_symbol_camera),
    ModeSymbol("miuix:recording", MiuixIcons.Symbol.recording, R.string.mode_symbol_recording),
    ModeSymbol("miuix:wi-fi", MiuixIcons.Symbol.wifi73Bars, R.string.mode_symbol_wifi),
    ModeSymbol("miuix:privacy", MiuixIcons.Symbol.lock, R.string.mode_symbol_privacy),
    ModeSymbol("miuix:study", MiuixIcons.Symbol.educationTraining, R.string.mode_symbol_study),
    ModeSymbol("miuix:smart-home", MiuixIcons.Symbol.miHome, R.string.mode_symbol_smart_home),
    ModeSymbol("miuix:ai", MiuixIcons.Symbol.ai, R.string.mode_symbol_ai),
)

/**
 * Built once from modeSymbols, so each lookup is a hash access instead of a scan of the list.
 * associateBy keeps the last entry for a repeated key, so adding a key that already exists would
 * silently hide the earlier entry. storedValue must therefore stay unique across the list.
 */
private val symbolsByValue = modeSymbols.associateBy { it.storedValue }

/**
 * Draws the symbol for one stored key. The default tint is read from the current Miuix color
 * scheme at call time, and contentDescription and modifier pass to Icon unchanged. Example: value
 * "🚗" draws the car symbol, while "miuix:unknown" draws quiet mode.
 */
@Composable
fun ModeIcon(
    value: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    tint: Color = MiuixTheme.colorScheme.onSurface,
) {
    // Unknown stored values fall back to the quiet-mode symbol
    val symbol = symbolsByValue[value]?.symbol ?: MiuixIcons.Symbol.quietMode
    // A miss resolves to the same symbol as the "🔕" entry, so an unknown key looks identical to
    // that mode. The tint colors whichever symbol was picked.
    Icon(
        painter = rememberSymbolPainter(symbol),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}
