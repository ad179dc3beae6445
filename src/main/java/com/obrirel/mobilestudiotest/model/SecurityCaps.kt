/*
 * A SecurityCapabilities property value: a 64-bit set of capability flags.
 */
package com.obrirel.mobilestudiotest.model

data class SecurityCaps(val value: Long)
