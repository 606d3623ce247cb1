// Stand-in for Android's SettingsProvider (the "settings" authority, which runs inside system_server) for hosts
// that have none, e.g. Robolectric: what ModeConfigSettingsHook expects of it, an `mLock` field and `call()`,
// with call() running through the hooks installed by the Xposed framework stand-in (XposedFramework).
package com.android.providers.settings

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import io.github.libxposed.api.XposedFramework

class SettingsProvider : ContentProvider() {
    private val mLock = Any()

    override fun onCreate() = true

    // Unhooked, an unknown method gets null, as from the real provider.
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
        XposedFramework.dispatch(CALL, this, arrayOf(method, arg, extras)) { null } as Bundle?

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        private val CALL = SettingsProvider::class.java
            .getMethod("call", String::class.java, String::class.java, Bundle::class.java)
    }
}
