// Stand-ins for the classes of SystemUI's control-center plugin (a host, not rebuilt) that the Focus card
// hooks: they carry the target names, and their hooked bodies run through the Xposed framework stand-in.
package miui.systemui.controlcenter.panel.main

import io.github.libxposed.api.XposedFramework

class MainPanelContentDistributor {
    private val panels = mutableListOf<Any?>("wifi", "bluetooth")
    fun panels(): List<Any?> = panels
    fun distributePanels() {
        XposedFramework.dispatch(javaClass.getDeclaredMethod("distributePanels"), this, emptyArray()) { null }
    }
}
