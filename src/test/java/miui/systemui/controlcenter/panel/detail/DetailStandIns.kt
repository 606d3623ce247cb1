// Stand-ins for the control-center plugin's detail panel classes (a host, not rebuilt); see ControlCenterStandIns.kt.
package miui.systemui.controlcenter.panel.detail

import android.view.View
import io.github.libxposed.api.XposedFramework

/**
 * items and suffix matter only to the unhooked count, where a non-null suffix adds one row.
 */
class DetailPanelContent(private val items: Array<Any?>, private val suffix: Any?) {
    inner class DetailAdapter {
        /**
         * Unhooked, 3 items plus a suffix give 4; any hooker may return another count.
         */
        fun getItemCount(): Int = XposedFramework.dispatch(method("getItemCount"), this, emptyArray()) {
            items.size + (if (suffix != null) 1 else 0)
        } as Int

        fun onBindViewHolder(holder: View, position: Int) {
            XposedFramework.dispatch(method("onBindViewHolder"), this, arrayOf(holder, position)) { null }
        }

        /**
         * Unhooked, every row gets the fixed spec "native".
         */
        fun getItemSpec(row: Any?): Any? =
            XposedFramework.dispatch(method("getItemSpec"), this, arrayOf(row)) { "native" }

        /**
         * Matches by name alone and takes the first declared method with that name.
         */
        private fun method(name: String) = DetailAdapter::class.java.declaredMethods.first { it.name == name }
    }
}

class DetailPanelController(private var detailAdapter: DetailPanelContent.DetailAdapter?) {
    fun closeDetail() {
        // Hookers run before this body clears detailAdapter, so they can still read it until they
        // call proceed().
        XposedFramework.dispatch(javaClass.getDeclaredMethod("closeDetail"), this, emptyArray()) {
            detailAdapter = null
        }
    }
}
