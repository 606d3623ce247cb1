/*
 * Carries out a list of automation blocks on the device and reports the outcome. execute hands the
 * list to run, which walks it in order and recurses into If branches and RepeatCount bodies.
 * Condition blocks are tested with holds and actions go to perform; a false answer from either
 * throws the private Stop, which execute turns into a failed Result naming that block. perform and
 * holds both read parameters by key through param and match them against the literals that
 * defaultParametersFor puts into blocks. Many platform writes go through the injected
 * AutomationSystemOps, and the executor keeps no state between runs beyond context and systemOps.
 */
package com.allevo.hypermodes.automation

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Log
import com.allevo.hypermodes.bridge.ModeControlBridge
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs automation blocks. Trigger blocks are skipped (they only say when an automation runs); a
 * condition block at the top level stops the run when it does not hold; If, And and Or evaluate
 * their nested conditions from the device state. Operations an app may not perform go through
 * [systemOps].
 */
class AutomationExecutor internal constructor(
    val context: Context,
    private val systemOps: AutomationSystemOps,
) {
    /**
     * The public constructor routes operations through SystemOpBroadcasts. The internal one
     * accepts any AutomationSystemOps.
     */
    constructor(context: Context) : this(context, SystemOpBroadcasts(context))

    /** [message] names the blocks that ran, or the block that failed or stopped the run. */
    data class Result(val success: Boolean, val message: String)

    /**
     * Carries the failing or unmet block out of any depth of recursion in run. A failure inside an
     * If branch or a repeat body therefore ends the whole run.
     */
    private class Stop(val block: AutomationBlock) : Exception()

    /**
     * On success, the message lists the labels of the blocks that ran; an empty list succeeds with
     * an empty message. When a block stops the run, the labels already gathered are dropped and
     * the message is only the stopping block's label. Only Stop is caught, so any other exception
     * from perform or holds reaches the caller.
     */
    suspend fun execute(blocks: List<AutomationBlock>): Result {
        val ran = mutableListOf<String>()
        return try {
            run(blocks, ran)
            Result(true, ran.joinToString(", "))
        } catch (stop: Stop) {
            Result(false, stop.block.localizedLabel(context))
        }
    }

    /**
     * ran is shared down the recursion, so labels appear in execution order, once per execution. A
     * Wait inside a body repeated three times adds its label three times.
     */
    private suspend fun run(blocks: List<AutomationBlock>, ran: MutableList<String>) {
        for (block in blocks) {
            // Trigger blocks are passed over wherever they sit, including inside If branches and
            // repeat bodies.
            if (block.isTriggerBlock()) continue
            if (block.isConditionBlock()) {
                // A condition that does not hold ends the whole run, not just the blocks after it.
                if (!holds(block)) throw Stop(block)
                continue
            }
            when (block.type) {
                // An If's conditions are tested directly with holds, so a false one only selects
                // the else-branch. With no conditions, all is true and the then-branch runs.
                BlockType.IfCondition ->
                    run(if (block.conditions.all { holds(it) }) block.actions else block.elseActions, ran)
                // If the count does not parse, the body runs once. A count of 0 or a negative
                // number runs it zero times, and each pass reuses the same nested blocks.
                BlockType.RepeatCount -> repeat(block.param("count").toIntOrNull() ?: 1) { run(block.actions, ran) }
                // Comments do nothing and add no label.
                BlockType.Comment -> Unit
                else -> if (perform(block)) ran += block.localizedLabel(context) else throw Stop(block)
            }
        }
    }

    /**
     * A false result is turned into Stop by run. on is computed once for every branch: it is true
     * unless the state is exactly 关闭, so it is also true for blocks without a state parameter.
     */
    private suspend fun perform(block: AutomationBlock): Boolean {
        val on = block.param("state") != "关闭"
        return when (val type = block.type) {
            BlockType.Wait -> {
                // 2.5 seconds becomes 2500 ms. Unparseable text gives 0, and a negative value also
                // returns at once.
                delay(((block.param("seconds").toDoubleOrNull() ?: 0.0) * 1000).toLong())
                true
            }
            // The block succeeds or fails with whatever ModeControlBridge.activateMode returns.
            BlockType.SetMode -> ModeControlBridge.activateMode(context, block.param("modeId"))
            BlockType.OpenApp -> openApp(block.param("packageName"))
            // Both fields are trimmed, so spaces around the action or package never reach
            // AutomationIntentDispatch.
            BlockType.SendIntent ->
                AutomationIntentDispatch.send(context, block.param("action").trim(), block.param("packageName").trim())
            // speak suspends until its continuation is resumed, so the next block does not start
            // while that is pending.
            BlockType.Speak -> speak(block.param("text"))
            BlockType.AdjustVolume -> {
                val audio = service<AudioManager>()
                val stream = stream(block.param("stream"))
                val percent = block.param("volume").toIntOrNull() ?: return false
                // The percent is clamped to 0–100 and scaled with integer math. With a maximum of
                // 15, 50 percent gives index 15 * 50 / 100 = 7.
                audio.setStreamVolume(stream, audio.getStreamMaxVolume(stream) * percent.coerceIn(0, 100) / 100, 0)
                true
            }
            BlockType.AdjustBrightness -> {
                val percent = block.param("brightness").toIntOrNull() ?: return false
                // The clamped percent is scaled to 0–255 with integer division, so 50 gives 127.
                // The block's result is whatever writeSetting returns.
                systemOps.writeSetting("system", Settings.System.SCREEN_BRIGHTNESS, "${255 * percent.coerceIn(0, 100) / 100}")
            }
            // Setting the ringer mode can throw SecurityException. Catching it makes the block
            // fail through Stop instead of escaping execute.
            BlockType.SetSilentMode -> try {
                service<AudioManager>().ringerMode =
                    if (on) AudioManager.RINGER_MODE_SILENT else AudioManager.RINGER_MODE_NORMAL
                true
            } catch (e: SecurityException) {
                Log.w(TAG, "Ringer mode not changed", e)
                false
            }
            // These seven switches delegate entirely to systemOps, whose Boolean decides success.
            BlockType.ToggleWifi -> systemOps.setWifiEnabled(on)
            BlockType.ToggleBluetooth -> systemOps.setBluetoothEnabled(on)
            BlockType.ToggleMobileData -> systemOps.setMobileDataEnabled(on)
            BlockType.ToggleAirplane -> systemOps.setAirplaneEnabled(on)
            BlockType.ToggleHotspot -> systemOps.setHotspotEnabled(on)
            BlockType.ToggleFlashlight -> systemOps.setFlashlightEnabled(on)
            BlockType.SetMotionSicknessRelief -> systemOps.setMotionSicknessReliefEnabled(on)
            // The user types the SIM's number, 1 or 2; its slot index is one less.
            BlockType.SetPreferredSim -> systemOps.setPreferredSimSlot((block.param("slot").toIntOrNull() ?: return false) - 1)
            // Suspend and unsuspend share one call, and the flag is true only for SuspendApps.
            // Empty text yields an empty list, because the single empty piece is filtered out.
            BlockType.SuspendApps, BlockType.UnsuspendApps -> systemOps.setAppsSuspended(
                block.param("packages").split(',').map { it.trim() }.filter { it.isNotEmpty() },
                type == BlockType.SuspendApps,
            )
            // Any level not listed, including 关闭 and a missing parameter, writes 0.
            BlockType.SetDnd -> systemOps.writeSetting(
                "global", "zen_mode",
                when (block.param("level")) { "仅优先" -> "1"; "完全静音" -> "2"; "仅闹钟" -> "3"; else -> "0" },
            )
            // Any mode other than 深色 writes 1, including a missing mode parameter.
            BlockType.SetDarkMode -> systemOps.writeSetting("secure", "ui_night_mode", if (block.param("mode") == "深色") "2" else "1")
            BlockType.SetRefreshRate -> {
                // The value is written as the Float's string form, so 120 becomes 120.0.
                // Unparseable text fails the block.
                val rate = block.param("refreshRate").toFloatOrNull() ?: return false
                systemOps.writeSetting("system", "peak_refresh_rate", "$rate")
            }
            else -> {
                // On/off blocks backed by one platform setting; the others have no setting to write.
                val (namespace, key) = switchSettings[type] ?: return false
                // Off writes 0. On writes 1, except for ToggleGps, which writes 3. A type with no
                // switchSettings entry returns false above and stops the run.
                systemOps.writeSetting(namespace, key, if (!on) "0" else if (type == BlockType.ToggleGps) "3" else "1")
            }
        }
    }

    /**
     * If the package has no launch intent, the block fails. FLAG_ACTIVITY_NEW_TASK is needed
     * because context need not be an Activity.
     */
    private fun openApp(packageName: String): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    /**
     * The engine is read from tts after TtsInitRoutine returns, and finally shuts down whatever
     * engine is there, even on cancellation. If the status is not SUCCESS, && short-circuits and
     * the block fails without speaking.
     */
    private suspend fun speak(text: String): Boolean = coroutineScope {
        val tts = Ref.ObjectRef<TextToSpeech?>()
        try {
            val status = with(TtsInitRoutine(tts, this@AutomationExecutor)) { invoke() }
            val engine = tts.element
            status == TextToSpeech.SUCCESS && engine != null && suspendCancellableCoroutine { cont ->
                val utterance = UUID.randomUUID().toString()
                // completed is shared between the listener and the failure path below.
                // finishSpeakAndWait lets only one of them resume the continuation.
                val completed = AtomicBoolean()
                engine.setOnUtteranceProgressListener(SpeakAndWaitListener(utterance, completed, cont))
                // If speak itself reports an error, the wait ends at once with false instead of
                // waiting for the listener.
                if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utterance) != TextToSpeech.SUCCESS) {
                    finishSpeakAndWait(completed, cont, false)
                }
            }
        } finally {
            tts.element?.shutdown()
        }
    }

    /** Whether a condition block holds on the device now. */
    internal fun holds(block: AutomationBlock): Boolean {
        // expected mirrors perform's on: any state except 关闭 means the check wants the feature on.
        // Checks that read other keys ignore it.
        val expected = block.param("state") != "关闭"
        val resolver = context.contentResolver
        return when (block.type) {
            // All of an empty list is true and any of it is false. Nested conditions are evaluated
            // recursively in list order and stop early.
            BlockType.AndCondition -> block.conditions.all { holds(it) }
            BlockType.OrCondition -> block.conditions.any { holds(it) }
            BlockType.CheckWifiState -> service<WifiManager>().isWifiEnabled == expected
            BlockType.CheckBluetoothState -> (Settings.Global.getInt(resolver, Settings.Global.BLUETOOTH_ON, 0) != 0) == expected
            BlockType.CheckBatteryLevel -> compare(
                service<BatteryManager>().getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
                block,
                "percent",
            )
            BlockType.CheckChargingState -> {
                // Reads the current battery broadcast without keeping a receiver registered. If
                // there is no broadcast, status is null, which is neither charging nor full, so
                // only the second choice holds.
                val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                    ?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                when (block.param("state")) {
                    "充满电" -> status == BatteryManager.BATTERY_STATUS_FULL
                    "停止充电" -> status != BatteryManager.BATTERY_STATUS_CHARGING && status != BatteryManager.BATTERY_STATUS_FULL
                    else -> status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
                }
            }
            BlockType.CheckNetworkType -> {
                val cm = service<ConnectivityManager>()
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                // Null capabilities match the third choice. The first two choices test only the
                // transport of the active network.
                when (block.param("networkType")) {
                    "WiFi" -> caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                    "移动数据" -> caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
                    else -> caps == null
                }
            }
            BlockType.CheckMusicPlaying ->
                service<AudioManager>().isMusicActive == (block.param("state") != "停止播放")
            // A null process list counts as no processes. The package must be in the pkgList of a
            // process with foreground importance.
            BlockType.CheckAppForeground -> service<ActivityManager>().runningAppProcesses.orEmpty()
                .any { it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && block.param("packageName") in it.pkgList }
            // Uses today's date in the system default time zone.
            BlockType.CheckDayOfWeek -> dayMatches(block.param("days"), LocalDate.now().dayOfWeek)
            BlockType.CheckGpsState -> service<LocationManager>().isLocationEnabled == expected
            // The first choice, or any unknown value, falls to else and tests whether the screen
            // is interactive.
            BlockType.CheckScreenState -> when (block.param("state")) {
                "灭屏" -> !service<PowerManager>().isInteractive
                "锁定" -> service<KeyguardManager>().isKeyguardLocked
                "解锁" -> !service<KeyguardManager>().isKeyguardLocked
                else -> service<PowerManager>().isInteractive
            }
            // A device without an NFC adapter counts as NFC off, so the check holds only when 关闭
            // is expected.
            BlockType.CheckNfcState -> (NfcAdapter.getDefaultAdapter(context)?.isEnabled == true) == expected
            // A missing setting reads as 0, which counts as off.
            BlockType.CheckMobileDataState -> (Settings.Global.getInt(resolver, "mobile_data", 0) != 0) == expected
            BlockType.CheckAirplaneState -> (Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0) == expected
            // isWifiApEnabled is called by reflection. Any failure, including a missing method,
            // counts as hotspot off.
            BlockType.CheckHotspotState -> (service<WifiManager>().let { wifi ->
                runCatching { wifi.javaClass.getMethod("isWifiApEnabled").invoke(wifi) as Boolean }.getOrDefault(false)
            }) == expected
            BlockType.CheckAutoRotateState ->
                (Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) != 0) == expected
            BlockType.CheckSilentState ->
                (service<AudioManager>().ringerMode == AudioManager.RINGER_MODE_SILENT) == expected
            // Any interruption filter other than INTERRUPTION_FILTER_ALL counts as do-not-disturb
            // on.
            BlockType.CheckDndState -> (service<NotificationManager>().currentInterruptionFilter !=
                NotificationManager.INTERRUPTION_FILTER_ALL) == expected
            BlockType.CheckVolumeLevel -> {
                val audio = service<AudioManager>()
                val stream = stream(block.param("stream"))
                // coerceAtLeast(1) avoids dividing by zero when a stream reports a maximum of 0. A
                // volume of 7 of 15 gives 700 / 15 = 46.
                compare(audio.getStreamVolume(stream) * 100 / audio.getStreamMaxVolume(stream).coerceAtLeast(1), block, "volume")
            }
            BlockType.CheckBrightnessLevel ->
                compare(Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0) * 100 / 255, block, "brightness")
            BlockType.CheckTimeRange -> {
                // An unparseable start or end makes the check false instead of throwing.
                val start = time(block.param("startTime")) ?: return false
                val end = time(block.param("endTime")) ?: return false
                // The start is inclusive and the end exclusive. For 22:00–06:00, both 23:30 and
                // 05:59 match but 06:00 does not. Equal start and end match at every time of day.
                val now = LocalTime.now()
                // A range whose end is not after its start runs past midnight.
                if (start < end) now >= start && now < end else now >= start || now < end
            }
            else -> false
        }
    }

    /**
     * Target text that does not parse makes the comparison false. Operators from both the check
     * list and the battery trigger list are accepted; anything else compares for equality.
     */
    private fun compare(actual: Int, block: AutomationBlock, key: String): Boolean {
        val target = block.param(key).toIntOrNull() ?: return false
        return when (block.param("operator")) {
            "大于", "高于" -> actual > target
            "小于", "低于" -> actual < target
            else -> actual == target
        }
    }

    /**
     * Unknown choices, including the first STREAMS entry, use the music stream.
     */
    private fun stream(choice: String): Int = when (choice) {
        "铃声" -> AudioManager.STREAM_RING
        "闹钟" -> AudioManager.STREAM_ALARM
        "通知" -> AudioManager.STREAM_NOTIFICATION
        else -> AudioManager.STREAM_MUSIC
    }

    /**
     * Throws IllegalStateException when the service is unavailable. execute does not catch it, so
     * it reaches the caller.
     */
    private inline fun <reified T : Any> service(): T = checkNotNull(context.getSystemService(T::class.java))

    /**
     * LocalTime.parse expects ISO format, so 09:00 and 09:00:30 parse but 9:00 gives null.
     * Surrounding spaces are trimmed first.
     */
    private fun time(text: String): LocalTime? = runCatching { LocalTime.parse(text.trim()) }.getOrNull()

    /**
     * The first parameter with a matching key wins. A missing key reads as an empty string, which
     * the numeric branches treat as unparseable.
     */
    private fun AutomationBlock.param(key: String): String = when (val p = parameters.firstOrNull { it.key == key }) {
        is BlockParameter.StringParam -> p.value
        is BlockParameter.ChoiceParam -> p.value
        null -> ""
    }

    companion object {
        private const val TAG = "AutomationExecutor"

        /**
         * Gives each listed on/off type a settings namespace and key for writeSetting. The
         * namespace is secure, system or global, as in the other writeSetting calls in perform.
         */
        private val switchSettings: Map<BlockType, Pair<String, String>> = mapOf(
            BlockType.ToggleGps to ("secure" to Settings.Secure.LOCATION_MODE),
            BlockType.ToggleAutoRotate to ("system" to Settings.System.ACCELEROMETER_ROTATION),
            BlockType.ToggleBatterySaver to ("global" to "low_power"),
            BlockType.SetAutoBrightness to ("system" to Settings.System.SCREEN_BRIGHTNESS_MODE),
            BlockType.SetGrayscale to ("secure" to "accessibility_display_daltonizer_enabled"),
            BlockType.SetRaiseToWake to ("secure" to "wake_gesture_enabled"),
            BlockType.SetWakeForNotifications to ("secure" to "doze_enabled"),
            BlockType.SetEyeCare to ("secure" to "night_display_activated"),
            BlockType.SetAod to ("secure" to "doze_always_on"),
        )

        /** 每天 is every day, 周末 Saturday and Sunday, 周一至周五 and 工作日 Monday to Friday. */
        private fun dayMatches(choice: String, day: DayOfWeek): Boolean = when (choice) {
            "每天" -> true
            "周末" -> day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY
            else -> day != DayOfWeek.SATURDAY && day != DayOfWeek.SUNDAY
        }

        /** Resumes [continuation] with [result] only the first time it is called. */
        fun finishSpeakAndWait(
            completed: AtomicBoolean,
            continuation: CancellableContinuation<Boolean>,
            result: Boolean,
        ) {
            // compareAndSet lets exactly one caller through even when two threads race. isActive
            // skips the resume once the coroutine has been cancelled.
            if (completed.compareAndSet(false, true) && continuation.isActive) continuation.resume(result)
        }
    }
}
