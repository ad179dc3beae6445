/*
 * Orders loose draws by the name key of their vertex array, so draws of the same mesh run
 * together and its attribute pointers are set once per run.
 */
package com.obrirel.mobilestudiotest.render

class NameKeyComparator : Comparator<ViewportRenderer.Loose> {
    override fun compare(a: ViewportRenderer.Loose, b: ViewportRenderer.Loose) = a.meshKey.compareTo(b.meshKey)
}
