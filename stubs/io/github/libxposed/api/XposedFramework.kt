// Stand-in for the Xposed framework's own side (not part of libxposed's API): it records each hook a module
// installs and runs a call of a hooked method through its hookers, the last proceed() calling the method itself.
// Host stand-in classes route the bodies of their hooked methods through dispatch().
package io.github.libxposed.api

import android.util.Log
import java.lang.reflect.Executable
import java.util.concurrent.CopyOnWriteArrayList

object XposedFramework {
    class Hook(
        override val executable: Executable,
        val mode: XposedInterface.ExceptionMode,
        val hooker: XposedInterface.Hooker,
    ) : XposedInterface.HookHandle

    /** Every installed hook, in installation order. */
    val hooks = CopyOnWriteArrayList<Hook>()

    internal class Builder(private val origin: Executable) : XposedInterface.HookBuilder {
        private var mode = XposedInterface.ExceptionMode.DEFAULT
        override fun setExceptionMode(mode: XposedInterface.ExceptionMode) = apply { this.mode = mode }
        override fun intercept(hooker: XposedInterface.Hooker): XposedInterface.HookHandle =
            Hook(origin, mode, hooker).also { hooks += it }
    }

    /** What the framework does when system_server starts: hands the module the system's class loader. */
    fun startSystemServer(module: XposedModule, classLoader: ClassLoader) =
        module.onSystemServerStarting(object : XposedModuleInterface.SystemServerStartingParam {
            override val classLoader = classLoader
        })

    /** What the framework does when a package in the module's scope loads in its process. */
    fun loadPackage(module: XposedModule, packageName: String, classLoader: ClassLoader) =
        module.onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
            override val packageName = packageName
            override val defaultClassLoader = classLoader
        })

    fun hooksOf(executable: Executable): List<Hook> = hooks.filter { it.executable == executable }

    /** For a hooked method's body in a host stand-in: runs the hookers, then [original] (the body itself). */
    fun dispatch(executable: Executable, thisObject: Any?, args: Array<Any?>, original: () -> Any?): Any? =
        ChainImpl(hooksOf(executable), 0, thisObject, args.toList(), original).proceed()

    /** Public, as the real chain is: callers reach getThisObject/getArgs by reflection. */
    class ChainImpl(
        private val chainHooks: List<Hook>,
        private val index: Int,
        override val thisObject: Any?,
        override val args: List<Any?>,
        private val original: () -> Any?,
    ) : XposedInterface.Chain {
        override fun getArg(index: Int): Any? = args[index]

        override fun proceed(): Any? {
            val hook = chainHooks.getOrNull(index) ?: return original()
            val next = ChainImpl(chainHooks, index + 1, thisObject, args, original)
            if (hook.mode != XposedInterface.ExceptionMode.PROTECTIVE) return hook.hooker.intercept(next)
            return try {
                hook.hooker.intercept(next)
            } catch (t: Throwable) {
                Log.w("XposedFramework", "hooker of ${hook.executable} threw", t)
                next.proceed()
            }
        }
    }
}
