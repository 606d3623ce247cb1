/*
 * Wraps a detail-panel call so that, when it is a closing call, the Focus mode session found for
 * the panel is told the panel was hidden after the original call finishes.
 */
package com.allevo.hypermodes.hook

import com.allevo.hypermodes.controlcenter.FocusModeDetailSession

import io.github.libxposed.api.XposedInterface.Chain
import io.github.libxposed.api.XposedInterface.Hooker

import java.lang.reflect.Field

internal class DetailCloseHooker(
    private val detailAdapterField: Field,
    private val hook: ControlCenterCardHook,
) : Hooker {
    override fun intercept(chain: Chain): Any? {
        // Looked up before proceeding; null for non-closing calls, so nothing is notified.
        val closingSession: FocusModeDetailSession? =
            if (ControlCenterCardHook.isClosingDetailInvocation(chain.thisObject, detailAdapterField)) {
                hook.findSession(chain.thisObject)
            } else {
                null
            }
        val result = chain.proceed()
        // Errors from the session callback are discarded so they never replace the original
        // result.
        closingSession?.let { session -> runCatching { session.onPanelHidden() } }
        return result
    }
}
