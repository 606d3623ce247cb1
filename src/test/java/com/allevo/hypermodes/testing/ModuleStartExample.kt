package com.allevo.hypermodes.testing

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.allevo.hypermodes.systemserver.RoutineCoreEngine
import com.android.server.input.shortcut.singlekeyrule.MiAiKeyRule
import io.github.libxposed.api.XposedFramework
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The module's start, for the README: the Xposed framework stand-in loads the module's entry in a
 * stand-in system_server (SystemServerHost), then the AI key, set to a mode, is pressed twice on the
 * stand-in MiAiKeyRule. Run it with
 * `mvn -B -o test -Dtest=ModuleStartExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleStartExample {
    @Test
    fun start() {
        val app: Application = ApplicationProvider.getApplicationContext()
        SystemServerHost.install(app)
        println("Hooks the module installed in system_server:")
        XposedFramework.hooks.forEach { println("  ${it.executable}") }

        Settings.System.putString(app.contentResolver, "hypermodes_ai_key_click_target", "mode:bedtime")
        val rule = MiAiKeyRule()
        repeat(2) {
            rule.press("click_mi_ai_key")
            shadowOf(Looper.getMainLooper()).idle()
            val active = RoutineCoreEngine.getInstance().getCurrentActiveMode()
            println("AI key click (target mode:bedtime) -> active mode: ${active?.name ?: "none"}")
        }
        println("Stock AI-key functions run: ${rule.stockRuns}")
    }
}
