/*
 * Checks which methods HyperModesModule hooks in system_server and in the Settings app. It also
 * drives the hooked AI key settings page to see that it offers the module's three options and
 * opens the module's picker. hooked() names each hook as its declaring class's simple name plus
 * the method name.
 */
package com.allevo.hypermodes.hook

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.allevo.hypermodes.testing.SystemServerHost
import com.miui.miinput.gesture.aikey.GestureShortcutAiKeySettingsActivity
import io.github.libxposed.api.XposedFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HyperModesModuleTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun hooked() = XposedFramework.hooks.map { "${it.executable.declaringClass.simpleName}.${it.executable.name}" }

    @Test
    fun entryInstallsItsHooksInSystemServerAndSettings() {
        // Installing the system_server part alone must hook the AI key rule, the key handler, the
        // fallback check and the settings provider methods.
        SystemServerHost.install(app)
        assertTrue(hooked().toString(), hooked().containsAll(listOf(
            "MiAiKeyRule.triggerFunction", "HandleMiAiKey.getClickFunction", "HandleMiAiKey.getLongPressFunction",
            "AppStatusCheck.needFallbackToNone", "ContentProviderHelper.installSystemProviders", "SettingsProvider.call",
        )))
        // Loading for "com.android.settings" adds the hooks on the settings page and its dropdown.
        XposedFramework.loadPackage(HyperModesModule(), "com.android.settings", javaClass.classLoader!!)
        assertTrue(hooked().toString(), hooked().containsAll(listOf("a.onCreatePreferences", "DropDownPreference.k")))
    }

    @Test
    fun settingsPageShowsTheThreeOptionsAndOpensThePicker() {
        // XposedFramework.hooks is shared, so earlier loads are cleared and only the Settings
        // hooks act on the page below.
        XposedFramework.hooks.clear()
        XposedFramework.loadPackage(HyperModesModule(), "com.android.settings", javaClass.classLoader!!)
        val page = GestureShortcutAiKeySettingsActivity.a(app)
        page.onCreatePreferences(null, null)
        // The module's three entries sit between the stock entry and "None", with matching values
        // in p at the same positions.
        assertEquals(listOf("Stock", "打开应用", "模式", "自动化", "None"), page.long.o.map { it.toString() })
        assertEquals(listOf("stock", "hypermodes_app", "hypermodes_mode", "hypermodes_automation", "none"),
            page.long.p.map { it.toString() })

        page.long.onPreferenceChangeListener!!.onPreferenceChange(page.long, "hypermodes_automation")
        // Lets up to 200 ms of delayed main-looper work run, so the picker start posted after the
        // change is executed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val started: Intent = shadowOf(app).nextStartedActivity
        assertEquals("com.allevo.hypermodes.ui.AiKeyActionPickerActivity", started.component!!.className)
        assertEquals("io.github.example.hypermodes", started.component!!.packageName)
        // The extras carry which press (from page.long) and which kind (from the chosen
        // "hypermodes_automation" value) the picker is for.
        assertEquals("long", started.getStringExtra("hypermodes_ai_key_press"))
        assertEquals("automation", started.getStringExtra("hypermodes_ai_key_kind"))
    }
}
