// Stand-ins for the system settings page that AiKeySettingsHook decorates (androidx/miuix preferences and the
// AI-key settings fragment); calls of their hooked methods go through the libxposed stand-in.
package com.miui.miinput.gesture.aikey

import android.content.ContentResolver
import android.content.Context
import android.os.Bundle
import io.github.libxposed.api.XposedFramework
import miuix.preference.DropDownPreference

class GestureShortcutAiKeySettingsActivity {
    class a(private val context: Context) {
        val click = DropDownPreference("gesture_shortcut_ai_key_option1")
        val long = DropDownPreference("gesture_shortcut_ai_key_option2")

        fun onCreatePreferences(state: Bundle?, rootKey: String?) {
            XposedFramework.dispatch(a::class.java.getDeclaredMethod(
                "onCreatePreferences", Bundle::class.java, String::class.java), this, arrayOf(state, rootKey)) { null }
        }

        fun getPreferenceScreen(): Any = this
        fun findPreference(key: CharSequence) = listOf(click, long).firstOrNull { it.key == key }
        fun getContext(): Context = context
        fun getContentResolver(): ContentResolver = context.contentResolver
    }
}
