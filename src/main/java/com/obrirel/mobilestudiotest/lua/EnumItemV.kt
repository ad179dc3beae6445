package com.obrirel.mobilestudiotest.lua

/** An EnumItem value: its enum type, its name and its numeric value. */
data class EnumItemV(val type: String, val name: String, val value: Int)
