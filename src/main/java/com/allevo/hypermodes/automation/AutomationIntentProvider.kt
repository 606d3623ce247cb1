/*
 * A content provider whose only working entry point is call, which lets system_server ask the app
 * to send a SendIntent broadcast through AutomationIntentDispatch.sendFromApp. The result bundle
 * reports whether the send was submitted. The data methods answer null or 0.
 */
package com.allevo.hypermodes.automation

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process

/**
 * Serves [AutomationIntentDispatch.AUTHORITY]: system_server hands SendIntent broadcasts to the app
 * here, and the app sends them as itself.
 */
class AutomationIntentProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any other method, or any caller whose uid is not the system uid, gets null instead of a
        // result bundle, so only system_server can make the app send.
        if (method != AutomationIntentDispatch.METHOD_SEND || Binder.getCallingUid() != Process.SYSTEM_UID) return null
        val context = context ?: return null
        // A missing extras bundle or target package becomes an empty string, as does a null arg,
        // before the dispatch sees them.
        val packageName = extras?.getString(AutomationIntentDispatch.EXTRA_TARGET_PACKAGE).orEmpty()
        val submitted = AutomationIntentDispatch.sendFromApp(context, arg.orEmpty(), packageName)
        return Bundle().apply { putBoolean(AutomationIntentDispatch.RESULT_SUBMITTED, submitted) }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = 0
}
