// Stand-in for io.github.libxposed.api.XposedInterface (libxposed API 101), which no registry serves:
// only the members this project calls. The framework's side lives in XposedFramework.kt.
package io.github.libxposed.api

import java.lang.reflect.Executable

interface XposedInterface {
    enum class ExceptionMode { DEFAULT, PROTECTIVE }

    /** Runs instead of the hooked method; [Chain.proceed] runs the next hooker and finally the method itself. */
    fun interface Hooker {
        @Throws(Throwable::class)
        fun intercept(chain: Chain): Any?
    }

    interface Chain {
        val thisObject: Any?
        val args: List<Any?>
        fun getArg(index: Int): Any?
        @Throws(Throwable::class)
        fun proceed(): Any?
    }

    interface HookBuilder {
        fun setExceptionMode(mode: ExceptionMode): HookBuilder
        fun intercept(hooker: Hooker): HookHandle
    }

    interface HookHandle {
        val executable: Executable
    }

    fun hook(origin: Executable): HookBuilder
    fun log(priority: Int, tag: String, msg: String)
}
