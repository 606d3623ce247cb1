/*
 * Runs the automation model, store, executor and trigger engine under Robolectric. Blocks are
 * built from their type's default parameters, then saved and loaded through AutomationStore, run
 * by AutomationExecutor and dispatched by AutomationTriggerEngine. Most executor tests pass
 * recordingOps, so each system operation becomes one string in ops and the test asserts the exact
 * sequence. Tests that need system_server's real answer install SystemServerHost and build an
 * executor without ops. Store writes made on the tests' behalf go through saveAsSystem under the
 * system uid, and idle drains the main looper before results are read.
 */
package com.allevo.hypermodes.automation

import android.app.ActivityThread
import android.content.Context
import android.content.ContextWrapper
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.allevo.hypermodes.systemserver.RoutineCoreEngine
import com.allevo.hypermodes.testing.SystemServerHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowTextToSpeech

/** The automation model, store, executor and trigger engine (issues 9 and 14). */
@RunWith(RobolectricTestRunner::class)
class AutomationEngineTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** Records the system operations instead of sending them. */
    private val ops = mutableListOf<String>()
    /**
     * Each override appends one string naming the call and its argument, so setPreferredSimSlot(0)
     * records "sim 0" and setWifiEnabled(true) records "wifi true". setAppsSuspended records only
     * the package list, not the suspend flag.
     */
    private val recordingOps = object : AutomationSystemOps {
        private fun record(op: String) = ops.add(op)
        override suspend fun writeSetting(namespace: String, key: String, value: String) = record("$namespace/$key=$value")
        override suspend fun setPreferredSimSlot(slot: Int) = record("sim $slot")
        override suspend fun setWifiEnabled(enabled: Boolean) = record("wifi $enabled")
        override suspend fun setMobileDataEnabled(enabled: Boolean) = record("data $enabled")
        override suspend fun setHotspotEnabled(enabled: Boolean) = record("hotspot $enabled")
        override suspend fun setAirplaneEnabled(enabled: Boolean) = record("airplane $enabled")
        override suspend fun setBluetoothEnabled(enabled: Boolean) = record("bluetooth $enabled")
        override suspend fun setFlashlightEnabled(enabled: Boolean) = record("flashlight $enabled")
        override suspend fun setMotionSicknessReliefEnabled(enabled: Boolean) = record("relief $enabled")
        override suspend fun setAppsSuspended(packages: List<String>, suspend: Boolean) = record("suspend $packages")
    }
    /**
     * Shared by the tests that assert on ops: every system operation it runs lands in
     * recordingOps, not on the device.
     */
    private val executor = AutomationExecutor(context, recordingOps)

    /**
     * Maps over the type's default parameter list and swaps in the value for each key named in
     * values. A key that isn't among the defaults is silently dropped. For example, block(Wait,
     * "seconds" to "2") keeps Wait's parameter list and changes only its seconds value.
     */
    private fun block(type: BlockType, vararg values: Pair<String, String>) = AutomationBlock(
        type = type,
        parameters = defaultParametersFor(type).map { p ->
            val value = values.toMap()[p.key] ?: return@map p
            // Both parameter kinds are copied with the new value, so each parameter keeps its kind
            // and its other fields.
            when (p) {
                is BlockParameter.StringParam -> p.copy(value = value)
                is BlockParameter.ChoiceParam -> p.copy(value = value)
            }
        },
    )

    /**
     * Runs the tasks queued on Robolectric's paused main looper, so callbacks posted there finish
     * before the test reads results.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Saves automations the way system_server does. */
    private fun saveAsSystem(vararg automations: SavedAutomation) {
        // The caller's uid is saved and restored afterwards, so only the store calls in between
        // run as SYSTEM_UID.
        val uid = Process.myUid()
        ShadowProcess.setUid(Process.SYSTEM_UID)
        automations.forEach { a ->
            val created = AutomationStore.create(context, a.name, a.icon)!!
            AutomationStore.update(context, created.id) { a.copy(id = it.id) }
        }
        ShadowProcess.setUid(uid)
    }

    @Test
    fun savedAutomationLoadsBackEqualThroughSystemServer_unknownBlockLoadsAsUnsupported() {
        // With system_server installed, the store's writes pass through it; the test checks that
        // what comes back is equal.
        SystemServerHost.install(context)
        // The IfCondition nests a condition list, a then list and an else list, so the round trip
        // also covers nested block lists, not only top-level ones.
        val blocks = listOf(
            block(BlockType.TriggerNfc, "tagId" to "04a1"),
            AutomationBlock(
                type = BlockType.IfCondition,
                conditions = listOf(block(BlockType.CheckWifiState, "state" to "关闭")),
                actions = listOf(block(BlockType.Speak, "text" to "hi")),
                elseActions = listOf(block(BlockType.Wait, "seconds" to "2")),
            ),
        )
        val created = AutomationStore.create(context, "Home", "\u26A1")!!
        assertTrue(AutomationStore.update(context, created.id) { it.copy(blocks = blocks, description = "d") })
        idle()
        // The raw Settings.Global JSON is checked for a version field of 2, i.e. the current
        // format is what gets written.
        val stored = Settings.Global.getString(context.contentResolver, AutomationStore.KEY)
        assertTrue(stored.contains("\"version\":2"))
        // load returns exactly the created automation with the new blocks and description, so the
        // save loses no field.
        assertEquals(listOf(created.copy(blocks = blocks, description = "d")), AutomationStore.load(context))

        // Written straight to Settings.Global, bypassing the store, with no version field and a
        // block type name the code doesn't know.
        Settings.Global.putString(
            context.contentResolver, AutomationStore.KEY,
            """{"automations":[{"id":"x","name":"Old","blocks":[{"id":"b","type":"teleport"}]}]}""",
        )
        // The unknown type name is kept inside BlockType.Unsupported; the load neither drops the
        // block nor fails.
        assertEquals(BlockType.Unsupported("teleport"), AutomationStore.load(context).single().blocks.single().type)
    }

    @Test
    fun aiKeyToggleFlipsEnabled() {
        // create replaces the empty id, so the real id is read back from load. The toggle below
        // ending at false shows the automation was saved enabled.
        saveAsSystem(SavedAutomation(id = "", name = "A", icon = ""))
        val id = AutomationStore.load(context).single().id
        // The update below runs as the system uid, like the calls in saveAsSystem; this test
        // doesn't switch back.
        ShadowProcess.setUid(Process.SYSTEM_UID)
        assertTrue(AutomationStore.update(context, id) { it.copy(enabled = !it.enabled) })
        assertFalse(AutomationStore.load(context).single().enabled)
        // An id that matches no automation makes update return false without writing.
        assertFalse(AutomationStore.update(context, "missing") { it.copy(enabled = !it.enabled) })
    }

    @Test
    fun waitThenSetModeActivatesTheMode() = runBlocking {
        SystemServerHost.install(context)
        // No ops argument, so the block goes through the executor's own path to system_server. The
        // effect is read from RoutineCoreEngine. A Wait of "0.05" shows fractional seconds are
        // accepted.
        val result = AutomationExecutor(context).execute(
            listOf(block(BlockType.Wait, "seconds" to "0.05"), block(BlockType.SetMode, "modeId" to "bedtime")),
        )
        // result.message is printed as the assertion text if the run fails.
        assertTrue(result.message, result.success)
        assertEquals("bedtime", RoutineCoreEngine.getInstance().getCurrentActiveMode()?.id)
    }

    @Test
    fun ifWithFalseConditionRunsOnlyItsElseBranch() = runBlocking {
        // Airplane mode is off, so the condition asking for "开启" is false and only the else branch
        // should run.
        Settings.Global.putInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0)
        val ifBlock = AutomationBlock(
            type = BlockType.IfCondition,
            conditions = listOf(block(BlockType.CheckAirplaneState, "state" to "开启")),
            actions = listOf(block(BlockType.ToggleWifi)),
            elseActions = listOf(block(BlockType.ToggleBluetooth, "state" to "关闭")),
        )
        assertTrue(executor.execute(listOf(ifBlock)).success)
        // The ToggleWifi in the then branch recorded nothing. The else block's "关闭" state reached
        // the ops as bluetooth false.
        assertEquals(listOf("bluetooth false"), ops)
    }

    @Test
    fun repeatThreeTimesRunsItsBodyThreeTimes() = runBlocking {
        // Only the body is given; the default RepeatCount parameters yield three runs, and each
        // ToggleFlashlight with default parameters records "flashlight true".
        val repeat = AutomationBlock(
            type = BlockType.RepeatCount,
            parameters = defaultParametersFor(BlockType.RepeatCount),
            actions = listOf(block(BlockType.ToggleFlashlight)),
        )
        assertTrue(executor.execute(listOf(repeat)).success)
        assertEquals(List(3) { "flashlight true" }, ops)
    }

    @Test
    fun sendIntentSendsTheBroadcast_ownNamespaceAndBadPackageAreRefused() = runBlocking {
        // The app as installed: its applicationId, running under its own uid.
        val app = object : ContextWrapper(context) {
            // The wrapper reports the installed applicationId as its package name, so the
            // executor's namespace check sees the app's id rather than the test package.
            override fun getPackageName() = SystemServerHost.APP_ID
        }
        // The sends run under the app's own uid, not the system uid some earlier calls use.
        ShadowProcess.setUid(context.applicationInfo.uid)
        val send = AutomationExecutor(app, recordingOps)
        val ok = send.execute(listOf(block(BlockType.SendIntent, "action" to "com.example.PING", "packageName" to "com.example.app")))
        assertTrue(ok.message, ok.success)
        // The wrapper passes sendBroadcast through to the base context, so the sent intent shows
        // up in that context's shadow.
        val sent = shadowOf(context).broadcastIntents.single { it.action == "com.example.PING" }
        assertEquals("com.example.PING" to "com.example.app", sent.action to sent.`package`)

        // An action in the app's own namespace is refused.
        assertFalse(send.execute(listOf(block(BlockType.SendIntent, "action" to "io.github.example.hypermodes.NFC_TAG"))).success)
        // A package name that isn't a valid package is refused.
        assertFalse(send.execute(listOf(block(BlockType.SendIntent, "action" to "com.example.PING", "packageName" to "not a package"))).success)
        // Still one PING broadcast: the two refused blocks sent nothing.
        assertEquals(1, shadowOf(context).broadcastIntents.count { it.action == "com.example.PING" })
    }

    @Test
    fun speakFinishesWhenTheEngineReportsDone() {
        var result: AutomationExecutor.Result? = null
        // Dispatchers.Unconfined starts execute inline on this thread. It runs until the Speak
        // block suspends waiting on TTS, so the shadow instance exists on the next line.
        CoroutineScope(Dispatchers.Unconfined).launch { result = executor.execute(listOf(block(BlockType.Speak, "text" to "hello"))) }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reporting a successful init lets the block speak, but it doesn't end it.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Still unfinished: the block waits for the engine's done report, which the shadow
        // delivers only when the main looper runs.
        assertEquals(null, result)
        idle()
        assertEquals(true, result?.success)
        assertEquals("hello", tts.lastSpokenText)
        // After speaking finishes, the executor shuts the engine down.
        assertTrue(tts.isShutdown)
    }

    @Test
    fun systemOpsReportSystemServersAnswer_wifiIsDoneAndReliefHasNoOp() {
        SystemServerHost.install(context)
        val relief = block(BlockType.SetMotionSicknessRelief)
        var result: AutomationExecutor.Result? = null
        CoroutineScope(Dispatchers.Unconfined).launch {
            // No recording ops, so both blocks go through system_server. The Wi-Fi block runs
            // first, then the relief block.
            result = AutomationExecutor(context).execute(listOf(block(BlockType.ToggleWifi, "state" to "关闭"), relief))
        }
        idle()
        // The run fails on the relief block, and the message is that block's localized label, so a
        // failing block is reported by its label.
        assertEquals(false to relief.localizedLabel(context), result?.success to result?.message)
        val system: Context = ActivityThread.currentActivityThread().systemContext
        // The Wi-Fi change made before the failure still took effect in the system context.
        assertFalse(system.getSystemService(WifiManager::class.java)!!.isWifiEnabled)
    }

    @Test
    fun simBlockWithItsDefaultOneAsksForTheFirstSlot() = runBlocking {
        // Unchanged defaults make the SIM block ask for slot index 0.
        assertTrue(executor.execute(listOf(block(BlockType.SetPreferredSim))).success)
        assertEquals(listOf("sim 0"), ops)
    }

    @Test
    fun nfcEventRunsTheEnabledAutomationWhoseTagMatches() = runBlocking {
        // The trigger tag is "04A1" while the event below sends "04a1", so tag matching ignores
        // case.
        val nfc = listOf(block(BlockType.TriggerNfc, "tagId" to "04A1"), block(BlockType.ToggleWifi))
        // The second automation has the same trigger plus a hotspot block but is disabled, so
        // nothing of it may run.
        saveAsSystem(
            SavedAutomation(id = "", name = "On", icon = "", blocks = nfc),
            SavedAutomation(id = "", name = "Off", icon = "", blocks = nfc + block(BlockType.ToggleHotspot), enabled = false),
        )
        val engine = AutomationTriggerEngine(context, executor)
        // An event with a tag no automation names runs nothing.
        engine.onEvent(AutomationEvent.Nfc("ffff"))
        engine.onEvent(AutomationEvent.Nfc("04a1"))
        // Only the enabled, matching automation ran, and only once.
        assertEquals(listOf("wifi true"), ops)
    }

    @Test
    fun screenEventRunsTheAutomationWhoseScreenStateMatches() = runBlocking {
        // Two automations with different screen states; only the one whose state equals the
        // event's may run.
        saveAsSystem(
            SavedAutomation(id = "", name = "Off", icon = "", blocks = listOf(block(BlockType.TriggerScreen, "state" to "灭屏"), block(BlockType.ToggleWifi))),
            SavedAutomation(id = "", name = "Unlock", icon = "", blocks = listOf(block(BlockType.TriggerScreen, "state" to "解锁"), block(BlockType.ToggleBluetooth))),
        )
        AutomationTriggerEngine(context, executor).onEvent(AutomationEvent.Screen("解锁"))
        // Only the bluetooth block ran, so the "灭屏" automation did not match "解锁".
        assertEquals(listOf("bluetooth true"), ops)
    }
}
