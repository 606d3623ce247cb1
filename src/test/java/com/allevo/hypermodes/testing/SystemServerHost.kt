package com.allevo.hypermodes.testing

import android.app.ActivityThread
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.allevo.hypermodes.hook.HyperModesModule
import com.android.providers.settings.SettingsProvider
import io.github.libxposed.api.XposedFramework
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Plays system_server for a Robolectric test: the stand-in SettingsProvider under the "settings"
 * authority, and the module's entry loaded through the libxposed stand-in, so that after the
 * system providers are "installed" ModeConfigSettingsHook serves the compare-and-set and
 * RoutineCoreEngine runs, and plays the boot.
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
        // On a device the system context has an application; Robolectric leaves it null.
        val systemContext = ActivityThread.currentActivityThread().systemContext
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(systemContext, "mPackageInfo"), "mApplication", context.applicationContext)
        // system_server may change the notification policy; the boot starts the mode triggers and effects.
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        notifications.notificationPolicy = NotificationManager.Policy(0, 0, 0)
        context.sendBroadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        return module
    }

    /** The app's package (applicationId), the one the settings hook authorises. */
    const val APP_ID = "io.github.example.hypermodes"
}
