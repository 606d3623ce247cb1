/*
 * Presses the AI key through MiAiKeyRule while AiKeyHook is installed in system_server by
 * SystemServerHost. The click target is read from the Settings.System key
 * "hypermodes_ai_key_click_target" as a "mode:" or "automation:" prefix plus an id. click drains
 * the main looper so work the hook posts finishes before assertions. rule.stockRuns lists the
 * stock functions that ran, to show whether the hook took over the press.
 */
package com.allevo.hypermodes.hook

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.allevo.hypermodes.automation.AutomationStore
import com.allevo.hypermodes.systemserver.RoutineCoreEngine
import com.allevo.hypermodes.testing.SystemServerHost
import com.android.server.input.shortcut.singlekeyrule.MiAiKeyRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Presses of the AI key, through AiKeyHook installed by the module's entry in system_server. */
@RunWith(RobolectricTestRunner::class)
class AiKeyHookTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val rule = MiAiKeyRule()

    @Before
    fun startSystemServer() {
        SystemServerHost.install(app)
    }

    private fun click() {
        rule.press("click_mi_ai_key")
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun clickWithModeTargetActivatesThenDeactivatesTheMode() {
        // The same target pressed twice toggles the mode: on the first time, off the second, with
        // the stock function never run.
        Settings.System.putString(app.contentResolver, "hypermodes_ai_key_click_target", "mode:bedtime")
        click()
        assertEquals("bedtime", RoutineCoreEngine.getInstance().getCurrentActiveMode()?.id)
        click()
        assertNull(RoutineCoreEngine.getInstance().getCurrentActiveMode())
        assertEquals(emptyList<String>(), rule.stockRuns)
    }

    @Test
    fun clickWithAutomationTargetFlipsItsEnabledFlag() {
        val automation = AutomationStore.create(app, "Night", "🌙")!!
        // Lets the store's queued work finish before the key is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        Settings.System.putString(app.contentResolver, "hypermodes_ai_key_click_target", "automation:${automation.id}")
        click()
        // The new automation starts enabled, so one click flips it to false.
        assertEquals(false, AutomationStore.load(app).single().enabled)
    }

    @Test
    fun withoutTargetTheStockFunctionRuns() {
        // With no target stored, the hook leaves the press to the stock click function.
        click()
        assertEquals(listOf("stock_click"), rule.stockRuns)
    }
}
