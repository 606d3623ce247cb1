/*
 * Drives RoutineCoreEngine inside the system_server that SystemServerHost plays, and checks each
 * mode effect through the system context's services. Each test stores a mode and switches it on
 * through ModeControlBridge. It then idles the main looper so the engine's posted work runs, and
 * asserts the effect. After switching the mode off, it asserts that the earlier state came back.
 * The tests cover the interruption filter and zen filtering, the lock wallpaper, Wi-Fi and
 * Bluetooth, app suspension, call senders, a live edit, the write_setting system op and NFC tag
 * delivery.
 */
package com.allevo.hypermodes.systemserver

import android.app.ActivityThread
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.WallpaperManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import android.os.UserHandle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.allevo.hypermodes.bridge.ModeControlBridge
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeSettings
import com.allevo.hypermodes.data.ModeStore
import com.allevo.hypermodes.data.WallpaperItem
import com.allevo.hypermodes.data.WallpaperSet
import com.allevo.hypermodes.testing.SystemServerHost
import com.allevo.hypermodes.ui.NfcDispatchActivity
import com.android.server.notification.NotificationRecord
import com.android.server.notification.ZenModeFiltering
import io.github.libxposed.api.XposedFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Stands in for the notification service's NotificationRecord, whose constructor needs its internals. */
private class Record(private val sbn: StatusBarNotification) {
    /**
     * Gives hooked code the wrapped notification under the getter name NotificationRecord uses.
     */
    fun getSbn() = sbn
}

@RunWith(RobolectricTestRunner::class)
class RoutineCoreEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    // system_server's own context, whose services the engine uses.
    private val system: Context = ActivityThread.currentActivityThread().systemContext

    @Before
    fun startSystemServer() {
        // Every test starts from a fresh host, with hooks cleared, the settings provider and
        // module reinstalled and the boot broadcast sent.
        SystemServerHost.install(app)
    }

    /**
     * Work the engine posts after activate, deactivate or save is visible only after this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Stores [mode] and switches it on, runs [whileOn], then switches it off, as the mode page does. */
    private fun whileActive(mode: Mode, whileOn: () -> Unit) {
        // activateMode is given only the id, so the mode has to be stored first; each step asserts
        // success so a failed save cannot pass silently.
        assertTrue(ModeStore.save(app, listOf(mode)))
        assertTrue(ModeControlBridge.activateMode(app, mode.id))
        idle()
        whileOn()
        assertTrue(ModeControlBridge.deactivateMode(app, mode.id))
        idle()
    }

    @Test
    fun activeModeSetsTheInterruptionFilterAndItsAllowedAppsPassTheZenFilter() {
        val notifications = system.getSystemService(NotificationManager::class.java)!!
        val filtering = ZenModeFiltering(system)
        // Looked up by its exact (int, Policy, NotificationRecord) signature so dispatch reaches
        // the hooks registered on that method.
        val shouldIntercept = ZenModeFiltering::class.java.getDeclaredMethod(
            "shouldIntercept", Int::class.java, NotificationManager.Policy::class.java, NotificationRecord::class.java)
        // The notification service's call through the hooks the framework installed; its own filter holds back all.
        fun intercepted(pkg: String) = XposedFramework.dispatch(shouldIntercept, filtering, arrayOf(
            Settings.Global.ZEN_MODE_IMPORTANT_INTERRUPTIONS, NotificationManager.Policy(0, 0, 0),
            Record(StatusBarNotification(pkg, pkg, 1, null, 0, 0, Notification(), UserHandle.CURRENT, null, 0L)),
        )) { true } as Boolean
        // The mode allows one app, so the expected pair is false for chat (let through) and true
        // for game (held back).
        whileActive(Mode("dnd", "Do Not Disturb", settings = ModeSettings(allowedApps = listOf("com.example.chat")))) {
            assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
            assertEquals(false to true, intercepted("com.example.chat") to intercepted("com.example.game"))
        }
        // Once the mode is off, the filter is back to ALL and nothing lets chat through, so the
        // stock lambda's true is the result.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)
        assertTrue(intercepted("com.example.chat"))
    }

    @Test
    fun modesLockWallpaperShowsWhileItIsOnAndThePreviousOneAfter() {
        val wallpapers = WallpaperManager.getInstance(system)
        // Widths tell the images apart: 30 is the lock wallpaper set before the mode, 60 is the
        // mode's own.
        fun image(width: Int) = Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888)
        wallpapers.setBitmap(image(30), null, true, WallpaperManager.FLAG_LOCK)
        // The mode's image is written as a PNG into filesDir, and the WallpaperItem points at that
        // path.
        val captured = File(app.filesDir, "lock.png").apply { outputStream().use { image(60).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        fun lockWidth() = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK)?.width
        val lock = WallpaperItem(captured.path, which = WallpaperManager.FLAG_LOCK)
        whileActive(Mode("work", "Work", settings = ModeSettings(wallpaper = WallpaperSet(lock = lock)))) {
            assertEquals(60, lockWidth())
        }
        // After the mode is switched off, the earlier 30-wide lock wallpaper is back.
        assertEquals(30, lockWidth())
    }

    @Test
    fun activeModeSetsItsDeviceControlsPausesItsAppsAndLetsStarredContactsCallAndFollowsAnEdit() {
        val apps = listOf("com.example.game", "com.example.video", "com.example.shop")
        apps.forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }
        fun suspended() = apps.map { app.packageManager.isPackageSuspended(it) }
        val notifications = system.getSystemService(NotificationManager::class.java)!!
        // Captured so the test can check, at the end, that the policy comes back exactly as it
        // was.
        val before = notifications.notificationPolicy
        // Wi-Fi off, Bluetooth on, game and video paused, and contactFilter 2, which shows up
        // below as starred senders for calls.
        val settings = ModeSettings(enableWifi = false, enableBluetooth = true, pausedApps = apps.take(2), contactFilter = 2)
        val mode = Mode("work", "Work", settings = settings)
        whileActive(mode) {
            assertFalse(system.getSystemService(WifiManager::class.java)!!.isWifiEnabled)
            assertTrue(system.getSystemService(BluetoothManager::class.java)!!.adapter.isEnabled)
            // Only the first two apps are suspended; shop, left out of pausedApps, is not.
            assertEquals(listOf(true, true, false), suspended())
            assertEquals(NotificationManager.Policy.PRIORITY_SENDERS_STARRED, notifications.notificationPolicy.priorityCallSenders)
            // Edited on its page while it is on: game and shop paused, no contacts.
            val edited = settings.copy(pausedApps = listOf(apps[0], apps[2]), contactFilter = 0)
            // Saving while the mode is on, then idling, makes the engine apply the edit: video is
            // unsuspended, shop is suspended and filter 0 clears the calls category.
            assertTrue(ModeStore.save(app, listOf(mode.copy(settings = edited))))
            idle()
            assertEquals(listOf(true, false, true), suspended())
            assertEquals(0, notifications.notificationPolicy.priorityCategories and NotificationManager.Policy.PRIORITY_CATEGORY_CALLS)
        }
        // Switching off lifts every suspension and puts back the policy captured before the mode.
        assertEquals(listOf(false, false, false), suspended())
        assertEquals(before, notifications.notificationPolicy)
    }

    /**
     * The broadcast is sent to package "android" with a namespace, key and value, and the value
     * must land in that settings table.
     */
    @Test
    fun writeSettingOpStoresTheAiKeyTargetForTheCurrentUser() {
        // As the AI-key picker sends it.
        app.sendBroadcast(Intent("io.github.example.hypermodes.SYSTEM_OP").setPackage("android")
            .putExtra("op", "write_setting").putExtra("namespace", "system")
            .putExtra("key", "hypermodes_ai_key_click_target").putExtra("value", "mode:dnd"))
        shadowOf(Looper.getMainLooper()).idle()
        // Read back for user 0, the user the op is expected to write for.
        assertEquals("mode:dnd", Settings.System.getStringForUser(app.contentResolver, "hypermodes_ai_key_click_target", 0))
    }

    @Test
    fun scannedNfcTagReachesTheEngine() {
        val tags = mutableListOf<String>()
        // The listener receives each tag id the engine hears as a string.
        RoutineCoreEngine.getInstance().nfcTagListener = { tags += it }
        // Id bytes 0x04 and 0xA1 are expected to reach the engine as lowercase hex "04a1".
        val tag = Tag.createMockTag(byteArrayOf(0x04, 0xA1.toByte()), IntArray(0), emptyArray(), 0L)
        Robolectric.buildActivity(NfcDispatchActivity::class.java,
            Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).create()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric delivers both copies NfcDispatchActivity sends (app and "android") to every receiver.
        assertEquals(listOf("04a1"), tags.distinct())
    }
}
