/*
 * Adds three extra choices (open an app, a mode, an automation) to the two AI-key dropdowns of a
 * host settings fragment, for short and long press. Each press keeps a prefixed target and a
 * display label in Settings.System. After the fragment creates or resumes its preferences, each
 * dropdown gets the extra entries, a wrapping change listener and a summary built from the stored
 * target. The fragment's o(key) getter reports the choice derived from that target, and
 * DropDownPreference.k accepts the extra values without running its own setter. Picking an extra
 * entry opens the picker activity and rejects the change, while any other choice clears the stored
 * target first.
 */
package com.allevo.hypermodes.hook

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/**
 * Adds “打开应用 / 模式 / 自动化” options to the MIUI AI-key settings (short press and long press).
 * Targets are picked via AiKeyActionPickerActivity.
 *
 *  - `DropDownPreference.k(value)` with a value starting with "hypermodes_" stores the value directly
 *    and skips the original setter.
 *  - The fragment's `o(key)` value getter returns the AI function derived from the stored target prefix.
 *  - Each option preference gets a change listener that launches the picker or clears the stored target,
 *    then delegates to the original listener.
 */
class AiKeySettingsHook(private val module: XposedModule) {

    /**
     * Must be given the host's class loader. If the fragment class cannot be loaded, none of the
     * four hooks is installed, including the DropDownPreference one.
     */
    fun install(classLoader: ClassLoader) {
        val fragmentClass = runCatching { classLoader.loadClass(FRAGMENT_CLASS) }
            .getOrElse { t ->
                log("AI key settings fragment not found: ${t.message}")
                return
            }

        // Decorating again on resume re-reads the stored target and label, so the summary reflects
        // what was saved while the fragment was in the background.
        hookAfter(fragmentClass, "onCreatePreferences", Bundle::class.java, String::class.java) { frag ->
            decorate(frag, classLoader)
        }
        hookAfter(fragmentClass, "onResume") { frag ->
            decorate(frag, classLoader)
        }
        hookValueGetter(fragmentClass)
        hookDropDownValueSetter(classLoader)
        log("AI key settings hook installed")
    }

    /**
     * Runs the original method first, then hands the receiver to after. A failure in after is only
     * logged, and the original result is still returned, so the host method's outcome is
     * unchanged.
     */
    private fun hookAfter(cls: Class<*>, name: String, vararg params: Class<*>, after: (Any) -> Unit) {
        runCatching {
            val m = cls.getDeclaredMethod(name, *params)
            m.isAccessible = true
            module.hook(m)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(XposedInterface.Hooker { chain ->
                    val r = chain.proceed()
                    runCatching {
                        HookUtils.getThisObject(chain)?.let(after)
                    }.onFailure { log("$name post-processing failed: ${it.message}") }
                    r
                })
        }.onFailure { log("Failed to hook $name: ${it.message}") }
    }

    // $a.o(key: String) -> value shown for the two AI-key options.
    private fun hookValueGetter(cls: Class<*>) {
        // For a key with a stored target, the derived value replaces the original result without
        // calling it. Example: key long_press_mi_ai_key with target "mode:x" returns
        // hypermodes_mode. With no usable target, the original getter runs.
        runCatching {
            val m = cls.getDeclaredMethod("o", String::class.java)
            m.isAccessible = true
            module.hook(m)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(XposedInterface.Hooker { chain ->
                    val key = chain.getArg(0) as? String
                    val frag = HookUtils.getThisObject(chain)
                    if (key != null && frag != null) {
                        val override = derivedFunction(frag, pressForKey(key))
                        if (override != null) return@Hooker override
                    }
                    chain.proceed()
                })
        }.onFailure { log("Failed to hook value getter: ${it.message}") }
    }

    // DropDownPreference.k(String): "hypermodes_" values are stored directly, skipping the original setter.
    private fun hookDropDownValueSetter(classLoader: ClassLoader) {
        runCatching {
            val prefCls = classLoader.loadClass(DROP_DOWN_PREFERENCE_CLASS)
            val m = prefCls.getDeclaredMethod("k", String::class.java)
            m.isAccessible = true
            module.hook(m)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(XposedInterface.Hooker { chain ->
                    val value = chain.getArg(0) as? String
                    // Only prefixed values take this path; every other value goes to the original
                    // setter unchanged.
                    if (value != null && value.startsWith(HYPERMODES_PREFIX)) {
                        // Without a receiver there is nothing to write into, so the original
                        // setter handles the value.
                        val self = HookUtils.getThisObject(chain) ?: return@Hooker chain.proceed()
                        // The value goes into field l and true into field m, then notifyChanged is
                        // invoked and null is returned in place of the original call.
                        findField(self.javaClass, "l")?.set(self, value)
                        findField(self.javaClass, "m")?.setBoolean(self, true)
                        invokeMethod(self, "notifyChanged")
                        return@Hooker null
                    }
                    chain.proceed()
                })
            log("DropDownPreference.k hooked")
        }.onFailure { log("Failed to hook DropDownPreference.k: ${it.message}") }
    }

    // ---- decoration (scoped to the two AI-key options) ------------------------------------------

    private fun decorate(fragment: Any, classLoader: ClassLoader) {
        // Returns silently if the fragment has no preference screen, the Preference class cannot
        // be loaded, or no public one-argument findPreference exists.
        val screen = invokeNoArg(fragment, "getPreferenceScreen") ?: return
        val prefClass = runCatching { classLoader.loadClass(PREFERENCE_CLASS) }.getOrNull() ?: return
        val findPreference = fragment.javaClass.methods.firstOrNull { it.name == "findPreference" && it.parameterTypes.size == 1 } ?: return
        applyToOption(screen, findPreference, fragment, classLoader, prefClass, KEY_AI_KEY_CLICK, "click")
        applyToOption(screen, findPreference, fragment, classLoader, prefClass, KEY_AI_KEY_LONG, "long")
    }

    private fun applyToOption(
        screen: Any,
        findPreference: java.lang.reflect.Method,
        fragment: Any,
        classLoader: ClassLoader,
        prefClass: Class<*>,
        key: String,
        press: String,
    ) {
        val pref = runCatching { findPreference.invoke(fragment, key) }.getOrNull() ?: return
        // Only preferences whose class name starts with the miuix.preference package are changed,
        // since the fields o and p and the methods h, i and k are looked up on that class and its
        // superclasses.
        if (!pref.javaClass.name.startsWith(MIUIX_PREFERENCE_PACKAGE)) return
        appendHyperModesEntries(pref)
        installChangeListener(pref, fragment, classLoader, prefClass, press)
        refreshSelection(pref, fragment, key, press)
    }

    private fun appendHyperModesEntries(pref: Any) {
        runCatching {
            // Field o holds the labels and field p the values. Both are edited at the same
            // indices, so the entries stay in step only if the two arrays already line up.
            val labelsField = findField(pref.javaClass, "o") ?: return
            val valuesField = findField(pref.javaClass, "p") ?: return
            val currentLabels = (labelsField.get(pref) as? Array<CharSequence>) ?: return
            val currentValues = (valuesField.get(pref) as? Array<CharSequence>) ?: return
            val labels = currentLabels.toMutableList()
            val values = currentValues.toMutableList()
            // Insert before the "none" entry; else append.
            var insertAt = values.indexOfFirst { it.toString() == VALUE_NONE }.let { if (it >= 0) it else values.size }
            // Example: values [a, b, none] give insertAt 2, so the three entries land at indices
            // 2, 3 and 4, producing [a, b, hypermodes_app, hypermodes_mode, hypermodes_automation,
            // none]. With no "none" entry they go at the end.
            for ((label, value) in HYPERMODE_OPTIONS) {
                // Any value already present is skipped, so a repeated decoration adds nothing and
                // the size check below then returns early.
                if (values.none { it.toString() == value }) {
                    labels.add(insertAt, label)
                    values.add(insertAt, value)
                    insertAt++
                }
            }
            if (values.size == currentValues.size) return
            // The new arrays are passed to h and i, and field p is also written directly
            // afterwards.
            invokeMethod(pref, "h", labels.toTypedArray() as Any)
            invokeMethod(pref, "i", values.toTypedArray() as Any)
            valuesField.set(pref, values.toTypedArray())
            log("Appended HyperModes AI key options to ${pref.javaClass.simpleName}")
        }.onFailure { log("appendHyperModesEntries failed: ${it.message}") }
    }

    /**
     * The setter, getter and listener interface are all found by name on the public methods of the
     * Preference class. If onPreferenceChange is absent, the first two-parameter method of the
     * interface is used.
     */
    private fun installChangeListener(pref: Any, fragment: Any, classLoader: ClassLoader, prefClass: Class<*>, press: String) {
        runCatching {
            val setterMethod = prefClass.methods.firstOrNull {
                it.name == "setOnPreferenceChangeListener" && it.parameterTypes.size == 1
            } ?: run { log("setOnPreferenceChangeListener not found"); return }
            val getterMethod = prefClass.methods.firstOrNull {
                it.name == "getOnPreferenceChangeListener" && it.parameterTypes.isEmpty()
            } ?: run { log("getOnPreferenceChangeListener not found"); return }
            val listenerType = setterMethod.parameterTypes[0]
            val listenerLoader = listenerType.classLoader ?: classLoader
            val changeMethod = listenerType.methods.firstOrNull { it.name == "onPreferenceChange" }
                ?: listenerType.methods.firstOrNull { it.parameterTypes.size == 2 }
                ?: run { log("onPreferenceChange not found on ${listenerType.name}"); return }

            // The listener in place at install time is captured once. The proxy forwards
            // non-HyperModes changes to it.
            val priorListener = runCatching { getterMethod.invoke(pref) }.getOrNull()
            val proxy = Proxy.newProxyInstance(listenerLoader, arrayOf(listenerType), InvocationHandler { p, method, args ->
                when (method.name) {
                    changeMethod.name -> {
                        val value = args?.getOrNull(1) as? String
                        // A prefixed value opens the picker for this press and kind, and false
                        // rejects the change. The visible selection is set later by
                        // refreshSelection from the stored target.
                        if (value != null && value.startsWith(HYPERMODES_PREFIX)) {
                            launchPicker(fragment, press, kindOf(value))
                            return@InvocationHandler false
                        }
                        // Any other value first empties this press's target and label. The prior
                        // listener's Boolean result is returned, or true when there is no prior
                        // listener, its call fails or it returns a non-Boolean.
                        clearTarget(fragment, press)
                        val r = if (priorListener != null) {
                            runCatching { changeMethod.invoke(priorListener, args?.getOrNull(0), args?.getOrNull(1)) }.getOrNull()
                        } else null
                        return@InvocationHandler (r as? Boolean) ?: true
                    }
                    "equals" -> return@InvocationHandler (p === (args?.getOrNull(0)))
                    "hashCode" -> return@InvocationHandler System.identityHashCode(p)
                    "toString" -> return@InvocationHandler "HyperModesAiKeyListener"
                    else -> return@InvocationHandler null
                }
            })
            setterMethod.invoke(pref, proxy)
            log("change listener installed (interface=${listenerType.name})")
        }.onFailure { log("installChangeListener failed: ${it.message}") }
    }

    // ---- current selection -----------------------------------------------------------------------

    private fun refreshSelection(pref: Any, fragment: Any, settingKey: String, press: String) {
        // With a stored target, the derived value goes back through k, which the setter hook
        // accepts because it starts with the prefix. The summary combines that value with the
        // stored label.
        runCatching {
            val derived = derivedFunction(fragment, press)
            if (derived != null) {
                invokeMethod(pref, "k", derived)
                val label = readSettingFrom(fragment, labelKeyFor(press))
                setSummary(pref, buildSummary(derived, label, press))
            } else {
                // No saved target: only the long-press option gets an explicit empty summary.
                if (press == "long") setSummary(pref, "")
            }
        }.onFailure { log("refreshSelection failed: ${it.message}") }
    }

    private fun setSummary(pref: Any, text: String) {
        // Any failure, including a missing setSummary(CharSequence), is swallowed.
        runCatching { pref.javaClass.getMethod("setSummary", CharSequence::class.java).invoke(pref, text) }
    }

    /**
     * Example: func hypermodes_mode, a blank label and press click give the mode name, the fixed
     * unselected placeholder and the short-press suffix. Any func other than the app or mode value
     * falls through to the automation name.
     */
    private fun buildSummary(func: String, label: String?, press: String): String {
        val fname = when (func) {
            VALUE_APP -> "打开应用"
            VALUE_MODE -> "模式"
            else -> "自动化"
        }
        val target = label?.takeIf { it.isNotBlank() } ?: "未选择"
        val short = if (press == "click") "（长按可另行设置）" else ""
        return "$fname：$target$short"
    }

    // ---- pickers ---------------------------------------------------------------------------------

    private fun launchPicker(fragment: Any, press: String, kind: String) {
        runCatching {
            // The activity is preferred over the plain context. Without either, nothing is
            // launched.
            val ctx = (invokeNoArg(fragment, "getActivity") as? Context)
                ?: (invokeNoArg(fragment, "getContext") as? Context)
                ?: return
            val intent = Intent().apply {
                setClassName("io.github.example.hypermodes", "com.allevo.hypermodes.ui.AiKeyActionPickerActivity")
                putExtra(EXTRA_PRESS, press)
                putExtra(EXTRA_KIND, kind)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. An
                // Activity context keeps the launch in its own task.
                if (ctx !is android.app.Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // setShareIdentityEnabled lets the started activity see the launching app's identity.
            val opts = android.app.ActivityOptions.makeBasic()
                .setShareIdentityEnabled(true)
                .toBundle()
            // Defer so the dropdown closes before our launch.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                runCatching { ctx.startActivity(intent, opts) }
                    .onFailure { log("launchPicker failed: ${it.message}") }
            }, 150L)
        }.onFailure { log("launchPicker failed: ${it.message}") }
    }

    /**
     * Empty strings in both keys make derivedFunction return null afterwards, so the getter hook
     * and refreshSelection fall back to the host's own value. Any failure is swallowed.
     */
    private fun clearTarget(fragment: Any, press: String) {
        runCatching {
            val cr = fragment.javaClass.methods.firstOrNull { it.name == "getContentResolver" && it.parameterTypes.isEmpty() }
                ?.invoke(fragment) as? ContentResolver ?: return
            writeSettingDirect(cr, targetKeyFor(press), "")
            writeSettingDirect(cr, labelKeyFor(press), "")
        }
    }

    /**
     * Write a Settings.System key via reflected Settings.System.putStringForUser(cr, key, value,
     * userId) for the current user.
     */
    private fun writeSettingDirect(cr: ContentResolver, key: String, value: String): Result<*> =
        runCatching {
            // putStringForUser is looked up by reflection and called statically for the user
            // returned by currentUserId. Errors are captured in the Result instead of being
            // thrown.
            Settings.System::class.java
                .getMethod("putStringForUser", ContentResolver::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType!!)
                .invoke(null, cr, key, value, currentUserId())
        }

    // ---- target helpers --------------------------------------------------------------------------

    private fun targetKeyFor(press: String) = if (press == "long") KEY_AI_KEY_LONG_TARGET else KEY_AI_KEY_CLICK_TARGET
    /**
     * Only the exact string "long" selects the long-press keys; any other press string uses the
     * click keys.
     */
    private fun labelKeyFor(press: String) = if (press == "long") KEY_AI_KEY_LONG_LABEL else KEY_AI_KEY_CLICK_LABEL
    /**
     * Only these two keys map to the long press; every other key maps to "click".
     */
    private fun pressForKey(key: String): String =
        if (key == KEY_AI_KEY_LONG_DEFAULT || key == KEY_AI_KEY_LONG_TARGET) "long" else "click"

    /**
     * The stored target is trimmed, and a missing setting becomes empty and yields null. Example:
     * " app:com.x " gives hypermodes_app, while "app" without the colon gives null.
     */
    private fun derivedFunction(fragment: Any, press: String): String? {
        val target = readSettingFrom(fragment, targetKeyFor(press))?.trim().orEmpty()
        return when {
            target.startsWith("app:") -> VALUE_APP
            target.startsWith("mode:") -> VALUE_MODE
            target.startsWith("automation:") -> VALUE_AUTO
            else -> null
        }
    }

    /**
     * Anything other than the app or mode value, including an unknown prefixed value, maps to the
     * automation kind.
     */
    private fun kindOf(value: String) = when (value) {
        VALUE_APP -> KIND_APP
        VALUE_MODE -> KIND_MODE
        else -> KIND_AUTOMATION
    }

    // ---- reflection helpers ----------------------------------------------------------------------

    private fun invokeNoArg(target: Any, name: String): Any? = runCatching {
        // Only public methods, including inherited ones, are searched. A missing method or a
        // failed call gives null.
        target.javaClass.methods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }?.invoke(target)
    }.getOrNull()

    private fun invokeMethod(target: Any, name: String, vararg params: Any): Any? = runCatching {
        // The first method, of any visibility, matching by name and argument count is used, walking
        // up from the target's class (notifyChanged is protected). A missing method or a failed
        // call yields null.
        val m = generateSequence<Class<*>>(target.javaClass) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }
            .firstOrNull { it.name == name && it.parameterTypes.size == params.size }
            ?: return null
        m.isAccessible = true
        m.invoke(target, *params)
    }.getOrNull()

    /**
     * Walks from cls up through its superclasses, so fields of any visibility declared on a parent
     * are found. Returns null if no class in the chain declares the name.
     */
    private fun findField(cls: Class<*>?, name: String): java.lang.reflect.Field? {
        var c: Class<*>? = cls
        while (c != null) {
            try {
                val f = c.getDeclaredField(name)
                f.isAccessible = true
                return f
            } catch (_: Throwable) { c = c.superclass }
        }
        return null
    }

    /**
     * ActivityManager.getCurrentUser is called reflectively. Any failure or non-Int result falls
     * back to user 0.
     */
    private fun currentUserId(): Int = runCatching {
        (Class.forName("android.app.ActivityManager").getMethod("getCurrentUser").invoke(null) as? Int) ?: 0
    }.getOrDefault(0)

    private fun readSetting(chain: XposedInterface.Chain, key: String): String? {
        val fragment = HookUtils.getThisObject(chain) ?: return null
        return readSettingFrom(fragment, key)
    }

    /**
     * Reads through the reflected Settings.System.getStringForUser for the current user, resolved
     * the same way as currentUserId. Returns null when the fragment exposes no content resolver or
     * the call fails.
     */
    private fun readSettingFrom(fragment: Any, key: String): String? = runCatching {
        val cr = fragment.javaClass.methods.firstOrNull { it.name == "getContentResolver" && it.parameterTypes.isEmpty() }
            ?.invoke(fragment) as? ContentResolver
        if (cr != null) {
            val userId = runCatching {
                (Class.forName("android.app.ActivityManager").getMethod("getCurrentUser").invoke(null) as? Int) ?: 0
            }.getOrDefault(0)
            Settings.System::class.java
                .getMethod("getStringForUser", ContentResolver::class.java, String::class.java, Int::class.javaPrimitiveType!!)
                .invoke(null, cr, key, userId) as? String
        } else {
            null
        }
    }.getOrNull()

    private fun log(message: String) {
        // Every message, including success notices, is logged at WARN level under TAG.
        module.log(Log.WARN, TAG, message)
    }

    companion object {
        private const val TAG = "HyperModes.AiKeySettings"
        /**
         * The nested class $a is the fragment whose creation, resume and o(key) calls are hooked.
         */
        private const val FRAGMENT_CLASS = "com.miui.miinput.gesture.aikey.GestureShortcutAiKeySettingsActivity\$a"
        private const val DROP_DOWN_PREFERENCE_CLASS = "miuix.preference.DropDownPreference"
        private const val PREFERENCE_CLASS = "androidx.preference.Preference"
        private const val MIUIX_PREFERENCE_PACKAGE = "miuix.preference"

        private const val KEY_AI_KEY_CLICK = "gesture_shortcut_ai_key_option1"
        private const val KEY_AI_KEY_LONG = "gesture_shortcut_ai_key_option2"
        private const val KEY_AI_KEY_CLICK_TARGET = "hypermodes_ai_key_click_target"
        private const val KEY_AI_KEY_LONG_TARGET = "hypermodes_ai_key_long_target"

        /**
         * Both the extra dropdown values and the setting keys start with this prefix. The setter
         * hook and the change listener test only the prefix, not the full value.
         */
        private const val HYPERMODES_PREFIX = "hypermodes_"
        private const val VALUE_APP = "hypermodes_app"
        private const val VALUE_MODE = "hypermodes_mode"
        private const val VALUE_AUTO = "hypermodes_automation"
        private const val VALUE_NONE = "none"

        private const val KEY_AI_KEY_CLICK_LABEL = "hypermodes_ai_key_click_label"
        private const val KEY_AI_KEY_LONG_LABEL = "hypermodes_ai_key_long_label"
        private const val KEY_AI_KEY_LONG_DEFAULT = "long_press_mi_ai_key"

        private const val EXTRA_PRESS = "hypermodes_ai_key_press"
        private const val EXTRA_KIND = "hypermodes_ai_key_kind"
        private const val KIND_APP = "app"
        private const val KIND_MODE = "mode"
        private const val KIND_AUTOMATION = "automation"

        /**
         * Each pair is a label and its dropdown value. List order is the order in which the
         * entries are inserted into the dropdown.
         */
        private val HYPERMODE_OPTIONS: List<Pair<String, String>> = listOf(
            "打开应用" to VALUE_APP,
            "模式" to VALUE_MODE,
            "自动化" to VALUE_AUTO,
        )
    }
}
