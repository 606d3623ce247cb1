package com.allevo.hypermodes.ui

import android.app.ActivityClient
import android.app.Application
import android.app.IActivityClientController
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.allevo.hypermodes.data.DefaultModes
import com.allevo.hypermodes.data.ModeStore
import com.allevo.hypermodes.testing.SystemServerHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class GDebugTmpTest {
    @Test
    fun dump() {
        val context: Application = ApplicationProvider.getApplicationContext()
        SystemServerHost.install(context)
        println("GDBG SAVE " + ModeStore.save(context, DefaultModes.get()))
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.settings"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.settings"; uid = 1000; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        val info = context.packageManager.getApplicationInfo("com.android.settings", 0)
        println("GDBG INFO uid=${info.uid} flags=${info.flags}")
        val controller = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IActivityClientController::class.java)) { _, method, _ ->
            when (method.name) {
                "getLaunchedFromPackage" -> "com.android.settings"
                "getLaunchedFromUid" -> 1000
                else -> null
            }
        } as IActivityClientController
        println("GDBG PREV " + ActivityClient.setActivityClientController(controller))
        val c = Robolectric.buildActivity(AiKeyActionPickerActivity::class.java, Intent(context, AiKeyActionPickerActivity::class.java))
        val a = c.get()
        val caller = runCatching { a.initialCaller }
        println("GDBG CALLER $caller")
        println("GDBG PKG " + runCatching { caller.getOrNull()?.`package` } + " UID " + runCatching { caller.getOrNull()?.uid })
    }
}
