/*
 * Pairs a stored string key with a Miuix symbol and a label resource id.
 */
package com.allevo.hypermodes.ui.components

import top.yukonga.miuix.kmp.symbol.VariableSymbol

data class ModeSymbol(
    val storedValue: String,
    val symbol: VariableSymbol,
    val label: Int,
)
