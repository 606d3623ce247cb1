package com.allevo.hypermodes.hook

import android.content.Context
import android.service.notification.StatusBarNotification
import android.util.Log
import com.allevo.hypermodes.systemserver.RoutineCoreEngine
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

/**
 * The module's entry, which the Xposed framework loads (META-INF/xposed/java_init.list) in each
 * process of scope.list and which installs the hooks that process's classes need.
 */
class HyperModesModule : XposedModule() {

    override fun onSystemServerStarting(param: XposedModuleInterface.SystemServerStartingParam) {
        AiKeyHook(this).install(param.classLoader)
        // While a mode is on, its allowed apps' notifications pass the zen filter.
        try {
            val filtering = param.classLoader.loadClass("com.android.server.notification.ZenModeFiltering")
            hook(filtering.declaredMethods.single { it.name == "shouldIntercept" })
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val record = chain.getArg<Any>(2)
                    // The record's package is looked up only while a mode with allowed apps is on.
                    val allowed = RoutineCoreEngine.current()?.allowsThrough {
                        val sbn = record?.javaClass?.getDeclaredMethod("getSbn")?.apply { isAccessible = true }?.invoke(record)
                        (sbn as? StatusBarNotification)?.packageName
                    }
                    if (allowed == true) false else chain.proceed()
                }
        } catch (t: Throwable) {
            log(Log.WARN, TAG, "ZenModeFiltering not hooked: ${t.message}")
        }
        // The settings hook needs SettingsProvider running inside system_server, so it and the
        // engine wait until ContentProviderHelper has installed the system providers.
        try {
            val helper = param.classLoader.loadClass("com.android.server.am.ContentProviderHelper")
            hook(helper.getDeclaredMethod("installSystemProviders"))
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain -> chain.proceed().also { onSystemProvidersInstalled() } }
        } catch (t: Throwable) {
            log(Log.WARN, TAG, "installSystemProviders not hooked: ${t.message}")
        }
    }

    private fun onSystemProvidersInstalled() {
        val thread = Class.forName("android.app.ActivityThread")
        val activityThread = thread.getMethod("currentActivityThread").invoke(null)
        val systemContext = thread.getMethod("getSystemContext").invoke(activityThread) as Context
        ModeConfigSettingsHook.install(systemContext, this)
        RoutineCoreEngine.start(systemContext)
    }

    override fun onPackageLoaded(param: XposedModuleInterface.PackageLoadedParam) {
        when (param.packageName) {
            "com.android.settings", "com.miui.securitycore" ->
                AiKeySettingsHook(this).install(param.defaultClassLoader)
            // SystemUI loads its control-center plugin as a package of its own, with its own class loader.
            CONTROL_CENTER_PLUGIN -> ControlCenterCardHook(this, currentApplication()).install(param.defaultClassLoader)
        }
    }

    private fun currentApplication(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

    private companion object {
        const val TAG = "HyperModes.Module"
        const val CONTROL_CENTER_PLUGIN = "miui.systemui.plugin"
    }
}
