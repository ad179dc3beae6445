/*
 * One enum type as scripts see it (Enum.Material, Enum.KeyCode …); its items are looked up by name
 * in Enums when a script indexes it.
 */
package com.obrirel.mobilestudiotest.lua

/** The `Enum.X` value: only the enum type's name. */
data class EnumTypeV(val name: String)
