package com.allevo.hypermodes.automation

private fun AutomationBlock.stringParam(
    key: String,
    default: String = "",
): String {
    // Only the first entry with this key counts; a non-string entry yields default.
    val p = parameters.firstOrNull { it.key == key } as? BlockParameter.StringParam
    return p?.value ?: default
}
