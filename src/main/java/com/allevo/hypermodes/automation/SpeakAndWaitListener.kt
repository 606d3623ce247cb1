package com.allevo.hypermodes.automation

import android.speech.tts.UtteranceProgressListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the enclosing [kotlinx.coroutines.suspendCancellableCoroutine] when
 * the utterance identified by [utterance] finishes (normally, with error, or
 * because it was stopped/interrupted). Only callbacks for this specific
 * utterance may resume the coroutine; overlapping utterances are ignored.
 */
internal class SpeakAndWaitListener(
    private val utterance: String,
    private val completed: AtomicBoolean,
    private val continuation: CancellableContinuation<Boolean>
) : UtteranceProgressListener() {

    /**
     * Starting is not completion; only done, error or stop end the wait.
     */
    override fun onStart(utteranceId: String?) = Unit

    override fun onDone(utteranceId: String?) {
        // Only a normal finish reports true; error and stop both report false.
        if (utteranceId == utterance) AutomationExecutor.finishSpeakAndWait(completed, continuation, true)
    }

    /**
     * This overload is abstract in UtteranceProgressListener, so it must be overridden, and it
     * also ends the wait as a failure.
     */
    @Deprecated(
        message = "Implementing the compatibility callback required by Android"
    )
    override fun onError(utteranceId: String?) {
        if (utteranceId == utterance) AutomationExecutor.finishSpeakAndWait(completed, continuation, false)
    }

    override fun onStop(utteranceId: String?, interrupted: Boolean) {
        if (utteranceId == utterance) AutomationExecutor.finishSpeakAndWait(completed, continuation, false)
    }
}
