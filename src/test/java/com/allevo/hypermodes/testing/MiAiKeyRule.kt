// Stand-in for HyperOS's AI-key rule in system_server (the classes AiKeyHook hooks); calls of its hooked
// methods go through the libxposed stand-in.
package com.android.server.input.shortcut.singlekeyrule

import io.github.libxposed.api.XposedFramework

class MiAiKeyRule {
    /** The functions the stock rule ran. */
    val stockRuns = mutableListOf<String>()

    private fun triggerFunction(function: String, action: String) {
        XposedFramework.dispatch(TRIGGER, this, arrayOf(function, action)) { stockRuns += function; null }
    }

    /** One press of the key, as the rule handles it: the function for the press, then its run. */
    fun press(action: String) {
        val handle = HandleMiAiKey()
        val function = if (action == "click_mi_ai_key") handle.getClickFunction() else handle.getLongPressFunction()
        if (!HandleMiAiKey.AppStatusCheck().needFallbackToNone(function, action)) triggerFunction(function, action)
    }

    class HandleMiAiKey {
        fun getClickFunction() = XposedFramework.dispatch(
            HandleMiAiKey::class.java.getDeclaredMethod("getClickFunction"), this, emptyArray()) { "stock_click" } as String

        fun getLongPressFunction() = XposedFramework.dispatch(
            HandleMiAiKey::class.java.getDeclaredMethod("getLongPressFunction"), this, emptyArray()) { "stock_long" } as String

        class AppStatusCheck {
            // The stock check doesn't know the module's functions and falls back to none for them.
            fun needFallbackToNone(function: String, action: String) = XposedFramework.dispatch(
                AppStatusCheck::class.java.getDeclaredMethod("needFallbackToNone", String::class.java, String::class.java),
                this, arrayOf(function, action)) { !function.startsWith("stock_") } as Boolean
        }
    }

    private companion object {
        val TRIGGER = MiAiKeyRule::class.java
            .getDeclaredMethod("triggerFunction", String::class.java, String::class.java)
    }
}
