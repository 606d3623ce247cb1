package com.allevo.hypermodes.automation

import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * Shuts down the [TextToSpeech] engine when the init coroutine is cancelled
 * before the engine reports status.
 */
internal class TtsShutdownHandler(
    private val scope: CoroutineScope,
    private val tts: Ref.ObjectRef<TextToSpeech?>
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        // The engine may still be unset; any shutdown failure is swallowed so the cancellation
        // handler never throws.
        runCatching { tts.element?.shutdown() }
    }
}
