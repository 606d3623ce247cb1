/*
 * Sends a broadcast with a given action, optionally limited to one target package. A non-system
 * uid broadcasts directly after confirming the process is this app. The system uid instead
 * resolves the automation-intent provider and passes the action and target package through a
 * provider call. It then reports whether the reply marked the broadcast as submitted. Both paths
 * check the action and package the same way.
 */
package com.allevo.hypermodes.automation

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Process
import com.allevo.hypermodes.data.isValidIntentPackageName

object AutomationIntentDispatch {
    const val AUTHORITY = "io.github.example.hypermodes.provider.automation-intent"

    private val uri: Uri = Uri.parse("content://$AUTHORITY")

    fun send(context: Context, action: String, packageName: String): Boolean {
        // Any non-system uid takes the direct path, which runs its own identity checks.
        if (Process.myUid() != Process.SYSTEM_UID) return sendFromApp(context, action, packageName)
        if (!isValid(action, packageName)) return false

        // As the system uid, the broadcast is handed to the app's own provider.
        val provider = context.packageManager.resolveContentProvider(
            AUTHORITY,
            PackageManager.ComponentInfoFlags.of(0)
        )
        // An unresolved authority gives null here, so false is returned, as it is when another
        // package owns the authority.
        if (provider?.packageName != "io.github.example.hypermodes") return false

        val extras = Bundle().apply { putString(EXTRA_TARGET_PACKAGE, packageName) }
        val response = context.contentResolver.call(uri, METHOD_SEND, action, extras)
        // A null reply, or one without the flag, counts as not submitted.
        return response?.getBoolean(RESULT_SUBMITTED) == true
    }

    fun sendFromApp(context: Context, action: String, packageName: String): Boolean {
        val uid = Process.myUid()
        if (!Process.isApplicationUid(uid) ||
            context.packageName != "io.github.example.hypermodes" ||
            context.applicationInfo.uid != uid ||
            !isValid(action, packageName)
        ) {
            return false
        }

        // An empty package name becomes null, so the broadcast is not limited to one package.
        context.sendBroadcast(Intent(action).setPackage(packageName.ifEmpty { null }))
        return true
    }

    /**
     * Blank actions and actions in either of the app's own namespaces, such as
     * "com.allevo.hypermodes.X", are refused.
     */
    private fun isValid(action: String, packageName: String): Boolean = action.isNotBlank() &&
        !action.startsWith("io.github.example.hypermodes.") &&
        !action.startsWith("com.allevo.hypermodes.") &&
        (packageName.isEmpty() || packageName.isValidIntentPackageName())

    const val METHOD_SEND = "send_broadcast"
    const val RESULT_SUBMITTED = "submitted"
    const val EXTRA_TARGET_PACKAGE = "target_package"
}
