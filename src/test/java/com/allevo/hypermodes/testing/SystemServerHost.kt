package com.allevo.hypermodes.testing

import android.content.Context
import com.allevo.hypermodes.hook.HyperModesModule
import com.android.providers.settings.SettingsProvider
import io.github.libxposed.api.XposedFramework
import org.robolectric.Robolectric

/**
 * Plays system_server for a Robolectric test: the stand-in SettingsProvider under the "settings"
 * authority, and the module's entry loaded through the libxposed stand-in, so that after the
 * system providers are "installed" ModeConfigSettingsHook serves the compare-and-set and
 * RoutineCoreEngine runs.
 */
object SystemServerHost {
    fun install(context: Context): HyperModesModule {
        XposedFramework.hooks.clear()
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

    /** The app's package (applicationId), the one the settings hook authorises. */
    const val APP_ID = "io.github.example.hypermodes"
}
