/*
 * Checks whether a broadcast sender is the desk clock app by matching both its claimed package and
 * its UID against the installed package record.
 */
package com.allevo.hypermodes.hook

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

internal fun isFromDeskClock(
    context: Context,
    senderPackage: String?,
    senderUid: Int,
): Boolean {
    // Any other package name, or a negative UID, is rejected without a package lookup.
    if (senderPackage != "com.android.deskclock" || senderUid < 0) return false
    return try {
        @Suppress("HardwareIds", "MissingPermission")
        val deskClock = context.packageManager.getApplicationInfo("com.android.deskclock", 0)
        // The UID must match, and the app must be a system app or an updated system app.
        deskClock.uid == senderUid &&
            (deskClock.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
    } catch (_: PackageManager.NameNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }
}
