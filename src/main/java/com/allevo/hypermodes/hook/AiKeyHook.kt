/*
 * Routes the AI key's click and long-press to HyperModes actions in system_server. A press reaches
 * this code in three places: the hooked getters map the configured Settings.System target to one
 * of three prefixed ids, the fallback guard exempts those ids, and the triggerFunction hook takes
 * any prefixed id. The trigger path reads the target setting again rather than receiving it from
 * the getter, then posts the toggle to the main looper. The system context is cached lazily and
 * shared by settings reads, launches and force-stops.
 */
package com.allevo.hypermodes.hook

import android.app.ActivityManager
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.allevo.hypermodes.automation.AutomationStore
import com.allevo.hypermodes.systemserver.RoutineCoreEngine
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule

/**
 * Hooks HyperOS's AI-key rule (MiAiKeyRule) in system_server. The click and
 * long-press function getters return a custom "hypermodes_*" id when a target is
 * configured in Settings.System; triggerFunction() then runs the configured app,
 * mode or automation toggle instead of the stock function, and the
 * AppStatusCheck.needFallbackToNone guard lets those custom ids through.
 */
class AiKeyHook(private val module: XposedModule) {

    /**
     * Null until context() first succeeds; a failed lookup leaves it null, so the next call tries
     * again.
     */
    private var systemContext: Context? = null
    /**
     * Lazy, so the main-looper handler is only created when the first action is posted; every
     * toggle runs on that thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * If MiAiKeyRule is missing, nothing is hooked at all; otherwise each of the hooks below is
     * installed on its own, so one failing to hook is logged and leaves the others in place.
     */
    fun install(classLoader: ClassLoader) {
        val ruleClass = try {
            classLoader.loadClass(MI_AI_KEY_RULE)
        } catch (t: Throwable) {
            log("MiAiKeyRule not found (AI key unsupported on this build): ${t.message}")
            return
        }
        hookFunctionGetters(classLoader)
        hookFallbackGuard(classLoader)
        try {
            val triggerFunction = ruleClass.getDeclaredMethod(
                "triggerFunction", String::class.java, String::class.java,
            ).apply { isAccessible = true }
            module.hook(triggerFunction)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(object : XposedInterface.Hooker {
                    override fun intercept(chain: XposedInterface.Chain): Any? {
                        val functionId = chain.getArg<Any>(0) as? String
                        val action = chain.getArg<Any>(1) as? String // click_mi_ai_key / long_press_mi_ai_key
                        // Only ids produced by the hooked getters carry the prefix, e.g.
                        // "hypermodes_mode" with action "click_mi_ai_key"; such a call returns
                        // null whatever the outcome.
                        if (functionId?.startsWith(HYPERMODES_PREFIX) == true) {
                            // ok here only says the action was posted; whether the toggle worked
                            // is logged later from the handler.
                            val ok = executeHyperModesAction(functionId, action)
                            log("AI key $action -> $functionId (ok=$ok)")
                            return null // fully consumed -- don't run HyperOS's rule
                        }
                        return chain.proceed() // a stock HyperOS function
                    }
                })
            log("MiAiKeyRule.triggerFunction hooked")
        } catch (t: Throwable) {
            log("Failed to hook MiAiKeyRule.triggerFunction: ${t.message}")
        }
    }

    // Point the rule at our custom functions depending on which target is configured.
    private fun hookFunctionGetters(classLoader: ClassLoader) {
        val handleClass = try {
            classLoader.loadClass(HANDLE_MI_AI_KEY)
        } catch (t: Throwable) {
            log("HandleMiAiKey not found: ${t.message}"); return
        }
        hookGetter(handleClass, "getClickFunction", "hypermodes_ai_key_click_target")
        hookGetter(handleClass, "getLongPressFunction", "hypermodes_ai_key_long_target")
    }

    /**
     * Shared by both getters, which differ only in the Settings.System key that holds their
     * target.
     */
    private fun hookGetter(handleClass: Class<*>, methodName: String, targetKey: String) {
        try {
            val getter = handleClass.getDeclaredMethod(methodName).apply { isAccessible = true }
            module.hook(getter)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(object : XposedInterface.Hooker {
                    override fun intercept(chain: XposedInterface.Chain): Any? {
                        // A missing or unreadable setting becomes "", which reaches the else
                        // branch. Example: " mode:work " trims to "mode:work" and returns
                        // "hypermodes_mode". Matching is case-sensitive.
                        val target = readSetting(targetKey)?.trim().orEmpty()
                        val fn = when {
                            target.startsWith("app:") -> "hypermodes_app"
                            target.startsWith("mode:") -> "hypermodes_mode"
                            target.startsWith("automation:") -> "hypermodes_automation"
                            else -> return chain.proceed() // no target configured -> stock function
                        }
                        return fn
                    }
                })
            log("$methodName hooked")
        } catch (t: Throwable) {
            log("Failed to hook $methodName: ${t.message}")
        }
    }

    // Keep our custom ids from being treated as needing a fallback to none.
    private fun hookFallbackGuard(classLoader: ClassLoader) {
        try {
            // AppStatusCheck is nested inside HandleMiAiKey, which is nested inside MiAiKeyRule,
            // hence the two '$' separators.
            val appStatusClass = classLoader.loadClass("$MI_AI_KEY_RULE\$HandleMiAiKey\$AppStatusCheck")
            val needFallback = appStatusClass.getDeclaredMethod(
                "needFallbackToNone", String::class.java, String::class.java,
            ).apply { isAccessible = true }
            module.hook(needFallback)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(object : XposedInterface.Hooker {
                    override fun intercept(chain: XposedInterface.Chain): Any? {
                        val functionId = chain.getArg<Any>(0) as? String
                        // Any id with the shared prefix skips the stock check entirely and needs no
                        // fallback. The stock method never sees it.
                        if (functionId?.startsWith(HYPERMODES_PREFIX) == true) return false
                        return chain.proceed()
                    }
                })
            log("AppStatusCheck.needFallbackToNone hooked")
        } catch (t: Throwable) {
            log("Failed to hook needFallbackToNone: ${t.message}")
        }
    }

    /**
     * Returns true as soon as the action is posted; false if there is no system context, the
     * action is neither click nor long-press, or the target setting can't be read.
     */
    private fun executeHyperModesAction(functionId: String, action: String?): Boolean {
        val context = context() ?: return false
        // Resolve which target the action configures: click vs long-press.
        val targetKey = when (action) {
            "click_mi_ai_key" -> "hypermodes_ai_key_click_target"
            "long_press_mi_ai_key" -> "hypermodes_ai_key_long_target"
            else -> return false
        }
        // The action itself runs later on the main thread.
        val target = readSetting(targetKey) ?: return false
        // Posting lets the hooked triggerFunction return at once; the toggle's result exists only
        // inside this block.
        mainHandler.post {
            // An unknown prefixed id such as "hypermodes_x" gives false here, but the press was
            // already consumed.
            val ok = when (functionId) {
                "hypermodes_app" -> toggleApp(context, target)
                "hypermodes_mode" -> toggleMode(target)
                "hypermodes_automation" -> toggleAutomation(context, target)
                else -> false
            }
            log("AI key $action -> $functionId target=$target (ok=$ok)")
        }
        return true
    }

    /**
     * Toggles by foreground state: if the app is on top it is force-stopped, otherwise launched.
     * "app: pkg" yields "pkg" after removePrefix and trim.
     */
    private fun toggleApp(context: Context, target: String): Boolean {
        val packageName = target.removePrefix("app:").trim()
        if (packageName.isEmpty()) return false
        // When the foreground package can't be determined it is null, so the app is launched.
        return if (foregroundPackage(context) == packageName) forceStop(context, packageName)
        else {
            val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
            // NEW_TASK is required when starting an activity from a non-activity context such as
            // the system context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            // startActivityAsUser already falls back to startActivity; this catch handles that
            // fallback throwing too.
            try { startActivityAsUser(context, intent); true }
            catch (t: Throwable) { log("launch $packageName failed: ${t.message}"); false }
        }
    }

    /**
     * Deactivates the mode only when it is the engine's current active mode, otherwise activates
     * it; true means no exception was thrown.
     */
    private fun toggleMode(target: String): Boolean {
        val modeId = target.removePrefix("mode:").trim()
        if (modeId.isEmpty()) return false
        return try {
            val engine = RoutineCoreEngine.getInstance()
            if (engine.getCurrentActiveMode()?.id == modeId) engine.deactivateMode(modeId)
            else engine.activateMode(modeId)
            true
        } catch (t: Throwable) { log("toggle mode $modeId failed: ${t.message}"); false }
    }

    /**
     * Flips the stored enabled flag and returns whatever AutomationStore.update reports.
     */
    private fun toggleAutomation(context: Context, target: String): Boolean {
        val id = target.removePrefix("automation:").trim()
        if (id.isEmpty()) return false
        return try {
            AutomationStore.update(context, id) { it.copy(enabled = !it.enabled) }
        } catch (t: Throwable) { log("toggle automation $id failed: ${t.message}"); false }
    }

    // Reads Settings.System for the current user through the hidden getStringForUser.
    private fun readSetting(key: String): String? = try {
        // Thrown only to reach the catch below, so a missing context yields null like any other
        // failure.
        val context = context() ?: throw IllegalStateException("system context unavailable")
        // getStringForUser is hidden, so it is called reflectively, passing currentUserId() so the
        // foreground user's settings are read.
        Settings.System::class.java
            .getMethod("getStringForUser", ContentResolver::class.java, String::class.java, Int::class.javaPrimitiveType)
            .invoke(null, context.contentResolver, key, currentUserId()) as? String
    } catch (_: Throwable) { null }

    /**
     * Obtained through ActivityThread.currentActivityThread().getSystemContext() and cached only
     * when the result is a Context.
     */
    private fun context(): Context? {
        systemContext?.let { return it }
        return try {
            val thread = Class.forName("android.app.ActivityThread")
            val activityThread = thread.getMethod("currentActivityThread").invoke(null)
            (thread.getMethod("getSystemContext").invoke(activityThread) as? Context)?.also { systemContext = it }
        } catch (t: Throwable) { log("system context unavailable: ${t.message}"); null }
    }

    /**
     * Falls back to user 0 when the reflective call fails or doesn't return an Int.
     */
    private fun currentUserId(): Int = try {
        val activityManager = Class.forName("android.app.ActivityManager")
        activityManager.getMethod("getCurrentUser").invoke(null) as? Int
    } catch (_: Throwable) { null } ?: 0

    /**
     * Launches for the current user through UserHandle.of and Context.startActivityAsUser; any
     * failure, including the launch itself throwing inside invoke, retries with plain
     * startActivity.
     */
    private fun startActivityAsUser(context: Context, intent: Intent) {
        try {
            val userHandle = Class.forName("android.os.UserHandle")
            val currentUser = userHandle.getMethod("of", Int::class.javaPrimitiveType).invoke(null, currentUserId())
            Context::class.java.getMethod("startActivityAsUser", Intent::class.java, userHandle)
                .invoke(context, intent, currentUser)
        } catch (_: Throwable) { context.startActivity(intent) }
    }

    /**
     * Asks for a single running task, reads its top activity's package, and returns null on any
     * failure.
     */
    private fun foregroundPackage(context: Context): String? = try {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val tasks = ActivityManager::class.java
            .getMethod("getRunningTasks", Int::class.javaPrimitiveType)
            .invoke(activityManager, 1) as? List<*>
        // topActivity is read through a getter looked up on the element's runtime class, since the
        // list is untyped here.
        val topActivity = tasks?.firstOrNull()?.let { it.javaClass.getMethod("getTopActivity").invoke(it) }
        (topActivity as? ComponentName)?.packageName
    } catch (_: Throwable) { null }

    /**
     * Prefers the per-user forceStopPackageAsUser; if that method can't be found, forceStopPackage
     * is used instead. True means the reflective call returned without throwing.
     */
    private fun forceStop(context: Context, pkg: String): Boolean = try {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val forceStopAsUser = runCatching {
            ActivityManager::class.java
                .getMethod("forceStopPackageAsUser", String::class.java, Int::class.javaPrimitiveType)
                .apply { isAccessible = true }
        }.getOrNull()
        if (forceStopAsUser != null) forceStopAsUser.invoke(activityManager, pkg, currentUserId())
        else ActivityManager::class.java.getMethod("forceStopPackage", String::class.java)
            .apply { isAccessible = true }.invoke(activityManager, pkg)
        log("force-stopped $pkg"); true
    } catch (t: Throwable) { log("force-stop $pkg failed: ${t.message}"); false }

    /**
     * Every message is logged at WARN level under one tag.
     */
    private fun log(message: String) = module.log(Log.WARN, TAG, message)

    companion object {
        private const val TAG = "HyperModes.AiKey"
        private const val MI_AI_KEY_RULE = "com.android.server.input.shortcut.singlekeyrule.MiAiKeyRule"
        private const val HANDLE_MI_AI_KEY =
            "com.android.server.input.shortcut.singlekeyrule.MiAiKeyRule\$HandleMiAiKey"
        // The getters' three ids all begin with this, and both the trigger hook and the fallback
        // guard recognise them by it alone.
        private const val HYPERMODES_PREFIX = "hypermodes_"
    }
}
