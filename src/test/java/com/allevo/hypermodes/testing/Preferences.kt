// Stand-ins for the androidx and miuix preference classes of the system settings app.
package miuix.preference

import androidx.preference.Preference
import io.github.libxposed.api.XposedFramework

/**
 * Only k goes through XposedFramework.dispatch and so can be hooked; h and i replace o and p
 * directly, and notifyChanged does nothing.
 */
class DropDownPreference(key: String) : Preference(key) {
    @JvmField var l: String? = null
    @JvmField var m = false
    /**
     * o and p start with two entries each, "Stock"/"None" beside "stock"/"none".
     */
    @JvmField var o: Array<CharSequence> = arrayOf("Stock", "None")
    @JvmField var p: Array<CharSequence> = arrayOf("stock", "none")

    /**
     * Found by its String signature so calls reach any hooks on k; the lambda is the stock body,
     * which stores the value in l.
     */
    fun k(value: String) {
        XposedFramework.dispatch(DropDownPreference::class.java.getDeclaredMethod("k", String::class.java),
            this, arrayOf(value)) { l = value; null }
    }
    fun h(labels: Array<CharSequence>) { o = labels }
    fun i(values: Array<CharSequence>) { p = values }
    fun notifyChanged() {}
}
