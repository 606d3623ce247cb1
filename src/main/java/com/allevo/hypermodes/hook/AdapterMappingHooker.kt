/*
 * Intercepts an adapter mapping call and lets FocusNativeDetailPolicy decide the result from the
 * first argument.
 */
package com.allevo.hypermodes.hook

import com.allevo.hypermodes.controlcenter.FocusNativeDetailPolicy
import com.allevo.hypermodes.controlcenter.FocusNativeDetailRegistry

import io.github.libxposed.api.XposedInterface.Chain
import io.github.libxposed.api.XposedInterface.Hooker

internal class AdapterMappingHooker : Hooker {
    override fun intercept(chain: Chain): Any? {
        val row = chain.args.firstOrNull()
        // A null policy answer means it declines, so the original mapping runs; an empty argument
        // list passes a null row.
        return FocusNativeDetailPolicy.shouldMapToFocusSpec(row, FocusNativeDetailRegistry) ?: chain.proceed()
    }
}
