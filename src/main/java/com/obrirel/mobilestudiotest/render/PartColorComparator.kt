/*
 * Orders loose draws by their packed RGB colour, so draws of one colour run together and the
 * colour is set once per run.
 */
package com.obrirel.mobilestudiotest.render

class PartColorComparator : Comparator<ViewportRenderer.Loose> {
    override fun compare(a: ViewportRenderer.Loose, b: ViewportRenderer.Loose) = a.rgb.compareTo(b.rgb)
}
