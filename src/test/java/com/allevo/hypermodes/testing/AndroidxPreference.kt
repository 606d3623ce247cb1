// Stand-in for androidx.preference.Preference, which the build doesn't carry.
package androidx.preference

open class Preference(val key: String) {
    fun interface OnPreferenceChangeListener {
        fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean
    }
    var onPreferenceChangeListener: OnPreferenceChangeListener? = null
    var summary: CharSequence? = null
}
