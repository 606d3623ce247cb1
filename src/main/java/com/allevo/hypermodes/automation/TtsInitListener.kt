package com.allevo.hypermodes.automation

import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes the enclosing [kotlinx.coroutines.suspendCancellableCoroutine] when
 * the engine reports initialisation status.
 */
internal class TtsInitListener(
    private val cont: CancellableContinuation<Int>
) : TextToSpeech.OnInitListener {
    override fun onInit(status: Int) {
        // A late callback after cancellation or an earlier resume is dropped, so the continuation
        // never resumes twice.
        if (cont.isActive) cont.resume(status)
    }
}
