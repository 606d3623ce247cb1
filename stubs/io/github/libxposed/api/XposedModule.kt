// Stand-in for io.github.libxposed.api.XposedModule and XposedModuleInterface (libxposed API 101), which no
// registry serves: the base class of a module's entry and the callbacks the framework calls on it.
package io.github.libxposed.api

import android.util.Log
import java.lang.reflect.Executable

interface XposedModuleInterface {
    interface SystemServerStartingParam { val classLoader: ClassLoader }
    interface PackageLoadedParam {
        val packageName: String
        val defaultClassLoader: ClassLoader
    }

    fun onSystemServerStarting(param: SystemServerStartingParam) {}
    fun onPackageLoaded(param: PackageLoadedParam) {}
}

/** Hooks go to [XposedFramework], which records them and runs calls of hooked methods through them. */
abstract class XposedModule : XposedInterface, XposedModuleInterface {
    override fun hook(origin: Executable): XposedInterface.HookBuilder = XposedFramework.Builder(origin)

    override fun log(priority: Int, tag: String, msg: String) {
        Log.println(priority, tag, msg)
    }
}
