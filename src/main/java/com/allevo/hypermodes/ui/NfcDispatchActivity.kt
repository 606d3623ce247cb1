/*
 * Turns an NFC tag-discovered intent into a lowercase hex tag id and rebroadcasts it as an NFC_TAG
 * intent, once to this app and once to the system package, then closes.
 */
package com.allevo.hypermodes.ui

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.BadParcelableException
import android.os.Bundle
import com.allevo.hypermodes.automation.AutomationTriggerEngine

class NfcDispatchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app's receiver of NFC_TAG is the automation trigger engine.
        AutomationTriggerEngine.start(this)
        try {
            if (intent.action != NfcAdapter.ACTION_TAG_DISCOVERED) {
                return
            }
            val tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
            if (tag != null) {
                // Each byte becomes two hex digits, so the bytes 0x0A and 0xFF give "0aff"; a tag
                // with a null id sends an empty string.
                val tagId = tag.id?.joinToString(separator = "") { "%02x".format(it) } ?: ""
                val broadcast = Intent("io.github.example.hypermodes.NFC_TAG").putExtra("nfcTagId", tagId)
                // Deliver to this app and to the system process
                sendBroadcast(Intent(broadcast).setPackage(packageName))
                sendBroadcast(Intent(broadcast).setPackage("android"))
            }
        } catch (e: BadParcelableException) {
            return
        } finally {
            // Runs on every path, including the early returns and the caught exception, so the
            // activity never stays open.
            finish()
        }
    }
}
