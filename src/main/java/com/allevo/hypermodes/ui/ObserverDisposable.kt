/*
 * Lets a Compose DisposableEffect remove a LifecycleEventObserver from its owner's lifecycle when
 * the effect leaves composition.
 */
package com.allevo.hypermodes.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 释放时移除生命周期观察者
 */
internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // This must be the same observer object that was added.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
