/*
 * A stored enum property: only its number. The enum's type comes from the property (Enums.typeForProp).
 */
package com.obrirel.mobilestudiotest.model

data class EnumValue(val value: Int)
