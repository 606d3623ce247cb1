/*
 * Tests the compare-and-set that ModeConfigSettings sends through the hooked SettingsProvider once
 * SystemServerHost has played system_server. A write lands only when the expected value matches
 * the stored one. A caller whose uid maps to neither the app nor system gets FAILED, and the
 * stored value stays as it was.
 */
package com.allevo.hypermodes.hook

import android.app.Application
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import com.allevo.hypermodes.data.ModeConfigSettings
import com.allevo.hypermodes.data.ModeConfigWriteResult.CONFLICT
import com.allevo.hypermodes.data.ModeConfigWriteResult.FAILED
import com.allevo.hypermodes.data.ModeConfigWriteResult.WRITTEN
import com.allevo.hypermodes.testing.SystemServerHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

/** The compare-and-set through the hooked SettingsProvider.call, as system_server serves it. */
@RunWith(RobolectricTestRunner::class)
class ModeConfigSettingsHookTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun compareAndSetWritesOnlyForTheAppAndSystemAndOnlyOverTheExpectedValue() {
        SystemServerHost.install(app)
        assertEquals(WRITTEN, ModeConfigSettings.compareAndSet(app, null, "one"))
        // The stored value is now "one", so expecting null again gives CONFLICT and "two" is not
        // written.
        assertEquals(CONFLICT, ModeConfigSettings.compareAndSet(app, null, "two"))
        // Writing back the same value it expects still reports WRITTEN.
        assertEquals(WRITTEN, ModeConfigSettings.compareAndSet(app, "one", "one"))

        // The system uid passes the caller check like the app does, so this write from "one" to
        // "two" lands.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID)
        assertEquals(WRITTEN, ModeConfigSettings.compareAndSet(app, "one", "two"))

        // Uid 10_999 maps only to a package that is neither the app nor system, so its write is
        // refused and the read below still sees "two".
        shadowOf(app.packageManager).setPackagesForUid(10_999, "com.example.other")
        ShadowBinder.setCallingUid(10_999)
        assertEquals(FAILED, ModeConfigSettings.compareAndSet(app, "two", "three"))
        assertEquals("two", ModeConfigSettings.read(app))
    }
}
