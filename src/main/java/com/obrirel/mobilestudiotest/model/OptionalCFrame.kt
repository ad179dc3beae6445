/*
 * Wraps a CFrame that may be absent, printed as nil.
 */
package com.obrirel.mobilestudiotest.model

data class OptionalCFrame(val cframe: CFrame?) {
    override fun toString() = cframe?.toString() ?: "nil"
}
