// Stand-in for the Xposed framework's own side (not part of libxposed's API): it records each hook a module
// installs and runs a call of a hooked method through its hookers, the last proceed() calling the method itself.
// Host stand-in classes route their hooked methods through dispatch(); callers can also use invoke().
package io.github.libxposed.api

import android.util.Log
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList

object XposedFramework {
    class Hook(
        override val executable: Executable,
        val mode: XposedInterface.ExceptionMode,
        val hooker: XposedInterface.Hooker,
    ) : XposedInterface.HookHandle {
        override fun unhook() { hooks.remove(this) }
    }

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

    /** Calls [executable] on [thisObject] through its hookers; the last proceed() invokes it by reflection. */
    fun invoke(executable: Executable, thisObject: Any?, vararg args: Any?): Any? =
        dispatch(executable, thisObject, arrayOf(*args)) { callOriginal(executable, thisObject, args) }

    /** For a hooked method's body in a host stand-in: runs the hookers, then [original] (the body itself). */
    fun dispatch(executable: Executable, thisObject: Any?, args: Array<Any?>, original: () -> Any?): Any? {
        val active = running.get()
        if (executable in active) return original() // re-entered from the last proceed()
        return ChainImpl(hooksOf(executable), 0, thisObject, args.toList()) {
            active += executable
            try { original() } finally { active -= executable }
        }.proceed()
    }

    private val running = ThreadLocal.withInitial { mutableSetOf<Executable>() }

    private fun callOriginal(executable: Executable, thisObject: Any?, args: Array<out Any?>): Any? = try {
        executable.isAccessible = true
        when (executable) {
            is Method -> executable.invoke(thisObject, *args)
            is Constructor<*> -> executable.newInstance(*args)
            else -> error("unsupported executable $executable")
        }
    } catch (e: InvocationTargetException) { throw e.targetException }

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
