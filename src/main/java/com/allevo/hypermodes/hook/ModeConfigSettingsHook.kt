/*
 * Hooks the local settings provider's call method so one mode-config method is served by
 * ModeConfigSettings. install finds the provider and its lock by reflection, then registers
 * ModeConfigCallHooker, which checks the caller, clears the binder identity and runs the request
 * under that lock.
 */
package com.allevo.hypermodes.hook

import android.content.Context
import android.os.Binder
import android.os.Bundle
import android.provider.Settings

import com.allevo.hypermodes.data.ModeConfigSettings
import com.allevo.hypermodes.utils.HyperLog

import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedInterface.Chain
import io.github.libxposed.api.XposedInterface.Hooker
import io.github.libxposed.api.XposedModule

internal object ModeConfigSettingsHook {
    private const val TAG = "ModeConfigSettingsHook"
    private const val SYSTEM_UI = "com.android.systemui"

    fun install(
        context: Context,
        module: XposedModule,
    ) {
        // Any failure, such as a non-local provider or a missing field, is logged and leaves the
        // provider unhooked.
        runCatching {
            // The client is only needed to reach the in-process provider; it is closed right after.
            val provider =
                context.contentResolver.acquireContentProviderClient(Settings.AUTHORITY).use { client ->
                    client?.localContentProvider
                } ?: error("SettingsProvider is not local to system_server")
            // The provider's own lock is read so that mode-config requests are serialized with its
            // other mutations.
            val lockField = provider.javaClass.getDeclaredField("mLock").apply { isAccessible = true }
            val lock = lockField.get(provider) ?: error("SettingsProvider has no mutation lock")
            val call =
                provider.javaClass.getMethod(
                    "call",
                    String::class.java,
                    String::class.java,
                    Bundle::class.java,
                )
            module.hook(call)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(ModeConfigCallHooker(context, lock))
            HyperLog.i(TAG, "Mode config transaction hook installed")
        }.onFailure { HyperLog.i(TAG, "Mode config transaction hook unavailable: ${it.message}") }
    }

    private fun authorized(
        context: Context,
        uid: Int,
    ): Boolean {
        // The system UID passes directly; otherwise a package sharing the UID must be this module
        // or SystemUI, and a UID with no packages yields false.
        if (uid == android.os.Process.SYSTEM_UID) return true
        return context.packageManager.getPackagesForUid(uid)?.any {
            it == "io.github.example.hypermodes" || it == SYSTEM_UI
        } ?: false
    }

    private class ModeConfigCallHooker(
        private val context: Context,
        private val lock: Any,
    ) : Hooker {
        override fun intercept(chain: Chain): Any? {
            // Every other call method passes through untouched.
            if (chain.getArg(0) != ModeConfigSettings.METHOD) return chain.proceed()
            // The caller UID is captured before clearCallingIdentity, because after that call it
            // would report this process instead.
            val callerUid = Binder.getCallingUid()
            val token = Binder.clearCallingIdentity()
            return try {
                // Unauthorized callers get a null result, and the finally block still restores the
                // identity.
                if (!authorized(context, callerUid)) return null
                synchronized(lock) {
                    ModeConfigSettings.handleRequest(
                        context,
                        chain.getArg(2) as? Bundle,
                    )
                }
            } finally {
                Binder.restoreCallingIdentity(token)
            }
        }
    }
}
