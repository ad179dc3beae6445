/*
 * Orders clothing in the layers it is drawn in: pants first, then the shirt over them, then the
 * shirt graphic on top; other classes come last.
 */
package com.obrirel.mobilestudiotest.render

import com.obrirel.mobilestudiotest.model.Instance

class ClothingOrderComparator : Comparator<Instance> {
    private fun layer(i: Instance) = when (i.className) { "Pants" -> 0; "Shirt" -> 1; "ShirtGraphic" -> 2; else -> 3 }
    override fun compare(a: Instance, b: Instance) = layer(a).compareTo(layer(b))
}
