/*
 * After the original panel distribution runs, inserts the Focus tail into the main panel content
 * and logs only the first success.
 */
package com.allevo.hypermodes.hook

import io.github.libxposed.api.XposedInterface.Chain
import io.github.libxposed.api.XposedInterface.Hooker

internal class DistributePanelsHooker(
    private val classLoader: ClassLoader,
    private val hook: ControlCenterCardHook,
) : Hooker {
    override fun intercept(chain: Chain): Any? {
        val result = chain.proceed()
        runCatching {
            // The shared flag moves from false to true once, so only one successful insertion is
            // logged across all calls.
            if (ControlCenterCardHook.insertFocusTailFromDistributor(chain.thisObject, classLoader) &&
                ControlCenterCardHook.focusTailInsertionLogged.compareAndSet(false, true)
            ) {
                hook.logMsg("Focus tail inserted into main panel content")
            }
        }.onFailure { throwable ->
            hook.logMsg(
                "failed to insert Focus tail in " +
                    "miui.systemui.controlcenter.panel.main.MainPanelContentDistributor.distributePanels",
                throwable,
            )
        }
        // The original result is returned whether insertion succeeded, was skipped or threw.
        return result
    }
}
