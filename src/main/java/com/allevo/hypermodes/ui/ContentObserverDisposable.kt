/*
 * Wraps a ContentResolver and a ModeStoreObserver so that a Compose DisposableEffect can
 * unregister the observer when it leaves composition.
 */
package com.allevo.hypermodes.ui

import android.content.ContentResolver
import androidx.compose.runtime.DisposableEffectResult

/**
 * 释放时注销模式存储的内容观察者
 */
internal class ContentObserverDisposable(
    private val resolver: ContentResolver,
    private val observer: ModeStoreObserver
) : DisposableEffectResult {
    override fun dispose() {
        resolver.unregisterContentObserver(observer)
    }
}
