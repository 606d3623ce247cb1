/*
 * Adjusts an item-count call: it runs the original, resolves the outer content from the receiver
 * through contentClass, reads its native items and suffix, and lets the policy choose whether
 * another count replaces the original.
 */
package com.allevo.hypermodes.hook

import com.allevo.hypermodes.controlcenter.FocusNativeDetailPolicy
import com.allevo.hypermodes.controlcenter.FocusNativeDetailRegistry

import io.github.libxposed.api.XposedInterface.Chain
import io.github.libxposed.api.XposedInterface.Hooker

internal class ItemCountHooker(
    private val contentClass: Class<*>,
) : Hooker {
    override fun intercept(chain: Chain): Any? {
        // Computed first so it can serve as the fallback for a policy decline or any failure.
        val original = chain.proceed()
        return runCatching {
            @Suppress("kotlin:S6619")
            val outerContent = chain.thisObject?.let { FocusNativeDetailPolicy.resolveOuterContent(it, contentClass) }
            // Missing content or a null items array counts as zero native items.
            val nativeItemCount = outerContent?.let { FocusNativeDetailPolicy.readItemsArray(it) }?.size ?: 0
            val suffix = outerContent?.let { FocusNativeDetailPolicy.readSuffix(it) }
            FocusNativeDetailPolicy.shouldReturnFullItemCount(
                outerContent,
                suffix,
                nativeItemCount,
                FocusNativeDetailRegistry,
            ) ?: original
        }.getOrDefault(original)
    }
}
