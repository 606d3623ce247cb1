/*
 * Keeps a mode config string in one global setting and changes it through an optimistic
 * compare-and-set loop. The update and clear methods read the current value, build a replacement,
 * and send a SHA-256 fingerprint of the value they read, along with the replacement, through a
 * ContentResolver call on the settings URI. handleRequest takes those extras, compares the
 * fingerprint with one taken from the value stored now, writes only on a match, and returns the
 * result name in a Bundle. repeatOnConflict retries only on CONFLICT, up to MAX_ATTEMPTS times,
 * and stops at once on WRITTEN or FAILED.
 */
package com.allevo.hypermodes.data

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import com.allevo.hypermodes.systemserver.config.ConfigParser
import com.allevo.hypermodes.systemserver.config.FullConfig
import java.security.MessageDigest
import java.util.Arrays

/**
 * Compare-and-swap access to the global full-config setting.
 *
 * All writers use this primitive and apply their transform to the freshly
 * read current value on each conflict retry.
 */
object ModeConfigSettings {
    const val KEY = "pixel_routines_full_config"
    const val METHOD = "io.github.example.hypermodes.COMPARE_AND_SET_MODE_CONFIG"

    private const val TAG = "ModeConfigSettings"
    private const val MAX_ATTEMPTS = 4
    private const val EXPECTED = "expected"
    private const val REPLACEMENT = "replacement"
    private const val RESULT = "result"
    private val uri: Uri by lazy { Uri.parse("content://settings") }

    fun read(context: Context): String? =
        Settings.Global.getString(context.contentResolver, KEY)

    fun update(
        context: Context,
        transform: (String?) -> String?
    ): Boolean = update(
        read = { read(context) },
        compareAndSet = { expected, replacement -> compareAndSet(context, expected, replacement) },
        transform = transform
    )

    fun updateConfig(
        context: Context,
        transform: (FullConfig) -> FullConfig?
    ): Boolean = update(context) { current ->
        val config = current?.let(ConfigParser::parseConfig) ?: return@update null
        val updated = transform(config) ?: return@update null
        // An unchanged config returns the original text, so handleRequest sees equal strings and
        // reports WRITTEN without writing again.
        if (updated == config) current else ConfigParser.serializeConfig(updated)
    }

    fun clear(context: Context): Boolean = repeatOnConflict {
        // A setting that is already absent counts as cleared, so no call is made.
        val expected = read(context) ?: return@repeatOnConflict ModeConfigWriteResult.WRITTEN
        compareAndSet(context, expected, null)
    }

    fun update(
        read: () -> String?,
        compareAndSet: (expected: String?, replacement: String) -> ModeConfigWriteResult,
        transform: (String?) -> String?
    ): Boolean = repeatOnConflict {
        val expected = read()
        // A null replacement stops the loop as FAILED, so a transform that declines is never
        // retried.
        val replacement = transform(expected)
            ?: return@repeatOnConflict ModeConfigWriteResult.FAILED
        compareAndSet(expected, replacement)
    }

    private fun repeatOnConflict(
        commit: () -> ModeConfigWriteResult
    ): Boolean {
        repeat(MAX_ATTEMPTS) {
            when (commit()) {
                ModeConfigWriteResult.WRITTEN -> return true
                ModeConfigWriteResult.FAILED -> return false
                ModeConfigWriteResult.CONFLICT -> Unit
            }
        }
        // Four CONFLICT results in a row end the loop with false.
        return false
    }

    fun compareAndSet(
        context: Context,
        expected: String?,
        replacement: String?
    ): ModeConfigWriteResult {
        val extras = Bundle().apply {
            // A null expected value sends a null array under the key, so containsKey still passes
            // and Arrays.equals(null, null) matches an absent setting.
            putByteArray(EXPECTED, fingerprint(expected))
            putString(REPLACEMENT, replacement)
        }

        return try {
            val name = context.contentResolver.call(uri, METHOD, null, extras)
                ?.getString(RESULT)
            // A null Bundle, a missing result or any other name is all treated as FAILED.
            when (name) {
                "WRITTEN" -> ModeConfigWriteResult.WRITTEN
                "CONFLICT" -> ModeConfigWriteResult.CONFLICT
                else -> ModeConfigWriteResult.FAILED
            }
        } catch (exception: RuntimeException) {
            Log.w(TAG, "Unable to commit mode config", exception)
            ModeConfigWriteResult.FAILED
        }
    }

    fun handleRequest(context: Context, request: Bundle?): Bundle {
        if (request == null ||
            !request.containsKey(EXPECTED) || !request.containsKey(REPLACEMENT)
        ) {
            return result(ModeConfigWriteResult.FAILED)
        }

        val current = read(context)
        // A mismatch means another writer changed the value after the caller read it, which sends
        // the caller back to read and transform again.
        if (!Arrays.equals(fingerprint(current), request.getByteArray(EXPECTED))) {
            return result(ModeConfigWriteResult.CONFLICT)
        }

        val replacement = request.getString(REPLACEMENT)
        val outcome = when {
            current == replacement -> ModeConfigWriteResult.WRITTEN
            // The stored value is read back after putString, so only a write that can be seen
            // counts as WRITTEN.
            Settings.Global.putString(context.contentResolver, KEY, replacement) &&
                read(context) == replacement -> ModeConfigWriteResult.WRITTEN
            else -> ModeConfigWriteResult.FAILED
        }
        return result(outcome)
    }

    private fun result(result: ModeConfigWriteResult): Bundle =
        Bundle().apply { putString(RESULT, result.name) }

    private fun fingerprint(raw: String?): ByteArray? =
        raw?.let {
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray(Charsets.UTF_8))
        }
}
