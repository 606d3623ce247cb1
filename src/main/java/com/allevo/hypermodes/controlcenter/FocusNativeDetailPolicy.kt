package com.allevo.hypermodes.controlcenter

/**
 * Decisions and reflection on the native control-center detail content that the Focus card reuses:
 * its item list is the native items, then the suffix, then the Focus rows while the Focus detail is shown.
 */
internal object FocusNativeDetailPolicy {
    const val ITEMS_FIELD = "items"
    const val SUFFIX_FIELD = "suffix"

    fun shouldMapToFocusSpec(row: Any?, registry: FocusNativeDetailRegistry): Any? =
        if (registry.isFocusRow(row)) registry.focusSpec else null

    /** The content itself, or the content an inner object (an adapter) belongs to through a field of its type. */
    fun resolveOuterContent(target: Any, contentClass: Class<*>): Any? {
        if (contentClass.isInstance(target)) return target
        var type: Class<*>? = target.javaClass
        while (type != null) {
            type.declaredFields.firstOrNull { contentClass.isAssignableFrom(it.type) }?.let { field ->
                field.isAccessible = true
                return field.get(target)
            }
            type = type.superclass
        }
        return null
    }

    fun readItemsArray(outerContent: Any): Array<*>? = readField(outerContent, ITEMS_FIELD) as? Array<*>

    fun readSuffix(outerContent: Any): Any? = readField(outerContent, SUFFIX_FIELD)

    fun shouldReturnFullItemCount(
        outerContent: Any?,
        suffix: Any?,
        nativeItemCount: Int,
        registry: FocusNativeDetailRegistry,
    ): Int? {
        if (!registry.isShown(outerContent)) return null
        return nativeItemCount + (if (suffix != null) 1 else 0) + registry.rowsOf(outerContent).size
    }

    fun shouldCleanBoundRow(outerContent: Any?, registry: FocusNativeDetailRegistry): Boolean =
        registry.isShown(outerContent)

    private fun readField(target: Any, name: String): Any? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            runCatching { type.getDeclaredField(name) }.getOrNull()?.let { field ->
                field.isAccessible = true
                return field.get(target)
            }
            type = type.superclass
        }
        return null
    }
}
