package com.allevo.hypermodes.automation

import android.speech.tts.TextToSpeech
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the TextToSpeech engine reports its init status.
 * Uses [suspendCancellableCoroutine] so that, when the wait is cancelled,
 * the engine is shut down.
 */
internal class TtsInitRoutine(
    private val tts: Ref.ObjectRef<TextToSpeech?>,
    private val executor: AutomationExecutor
) {
    /**
     * Returns the status passed to onInit, such as TextToSpeech.SUCCESS or TextToSpeech.ERROR.
     */
    suspend operator fun CoroutineScope.invoke(): Int =
        suspendCancellableCoroutine { cont ->
            tts.element = TextToSpeech(executor.context, TtsInitListener(cont))
            // Registered after the engine is stored in tts.element, so a cancelled wait finds and
            // shuts down this engine.
            cont.invokeOnCancellation(TtsShutdownHandler(this@invoke, tts))
        }
}
