/*
 * After the original bind call runs, clears visuals left on the bound item view when the policy
 * says the resolved outer content needs cleaning.
 */
package com.allevo.hypermodes.hook

import com.allevo.hypermodes.controlcenter.FocusNativeDetailPolicy
import com.allevo.hypermodes.controlcenter.FocusNativeDetailRegistry
import com.allevo.hypermodes.controlcenter.FocusNativeRowVisualCleaner

import io.github.libxposed.api.XposedInterface.Chain
import io.github.libxposed.api.XposedInterface.Hooker

internal class RowVisualCleanupHooker(
    private val contentClass: Class<*>,
    private val classLoader: ClassLoader,
) : Hooker {
    override fun intercept(chain: Chain): Any? {
        // Cleanup runs after the original bind; any failure inside runCatching is dropped and the
        // original result is still returned.
        val result = chain.proceed()
        runCatching {
            @Suppress("kotlin:S6619")
            val outerContent = chain.thisObject?.let { FocusNativeDetailPolicy.resolveOuterContent(it, contentClass) }
            if (FocusNativeDetailPolicy.shouldCleanBoundRow(outerContent, FocusNativeDetailRegistry)) {
                // The first argument, if present, is resolved to an item view; a null view skips
                // cleanup.
                ControlCenterCardHook.resolveBoundItemView(chain.args.firstOrNull())?.let { itemView ->
                    FocusNativeRowVisualCleaner.clear(itemView, classLoader)
                }
            }
        }
        return result
    }
}
