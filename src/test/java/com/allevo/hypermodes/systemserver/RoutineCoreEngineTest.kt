package com.allevo.hypermodes.systemserver

import android.app.Application
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.allevo.hypermodes.testing.SystemServerHost
import com.allevo.hypermodes.ui.NfcDispatchActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoutineCoreEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun startSystemServer() {
        SystemServerHost.install(app)
    }

    @Test
    fun writeSettingOpStoresTheAiKeyTargetForTheCurrentUser() {
        // As the AI-key picker sends it.
        app.sendBroadcast(Intent("io.github.example.hypermodes.SYSTEM_OP").setPackage("android")
            .putExtra("op", "write_setting").putExtra("namespace", "system")
            .putExtra("key", "hypermodes_ai_key_click_target").putExtra("value", "mode:dnd"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("mode:dnd", Settings.System.getStringForUser(app.contentResolver, "hypermodes_ai_key_click_target", 0))
    }

    @Test
    fun scannedNfcTagReachesTheEngine() {
        val tags = mutableListOf<String>()
        RoutineCoreEngine.getInstance().nfcTagListener = { tags += it }
        val tag = Tag.createMockTag(byteArrayOf(0x04, 0xA1.toByte()), IntArray(0), emptyArray(), 0L)
        Robolectric.buildActivity(NfcDispatchActivity::class.java,
            Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).create()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric delivers both copies NfcDispatchActivity sends (app and "android") to every receiver.
        assertEquals(listOf("04a1"), tags.distinct())
    }
}
