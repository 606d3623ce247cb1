/*
 * Stores config JSON: nullable reads, and writes given an expected prior value.
 */
package com.allevo.hypermodes.controlcenter

import com.allevo.hypermodes.data.ModeConfigWriteResult

internal interface FocusCardConfigStore {
    fun read(): String?
    fun compareAndSet(expected: String?, json: String): ModeConfigWriteResult
}
