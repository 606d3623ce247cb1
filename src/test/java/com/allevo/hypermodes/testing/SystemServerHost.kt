package com.allevo.hypermodes.testing

import android.content.Context
import android.os.Process
import com.allevo.hypermodes.hook.HyperModesModule
import com.android.providers.settings.SettingsProvider
import io.github.libxposed.api.XposedFramework
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays system_server for a Robolectric test: the stand-in SettingsProvider under the "settings"
 * authority, and the module's entry loaded through the libxposed stand-in, so that after the
 * system providers are "installed" ModeConfigSettingsHook serves the compare-and-set and
 * RoutineCoreEngine runs.
 */
object SystemServerHost {
    fun install(context: Context): HyperModesModule {
        XposedFramework.hooks.clear()
        // The app is installed under its applicationId, the package the settings hook authorises.
        if (context.packageName != APP_ID) shadowOf(context.packageManager)
            .setPackagesForUid(Process.myUid(), context.packageName, APP_ID)
        Robolectric.buildContentProvider(SettingsProvider::class.java).create("settings")
        val module = HyperModesModule()
        val classLoader = SystemServerHost::class.java.classLoader!!
        XposedFramework.startSystemServer(module, classLoader)
        val installSystemProviders = classLoader
            .loadClass("com.android.server.am.ContentProviderHelper").getDeclaredMethod("installSystemProviders")
        // The host installed its provider itself, so the real method's body is not run.
        XposedFramework.dispatch(installSystemProviders, null, emptyArray()) { null }
        return module
    }

    const val APP_ID = "io.github.example.hypermodes"
}
