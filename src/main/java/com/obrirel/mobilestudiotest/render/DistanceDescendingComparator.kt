/*
 * Orders loose draws farthest first, so transparent parts blend back to front.
 */
package com.obrirel.mobilestudiotest.render

class DistanceDescendingComparator : Comparator<ViewportRenderer.Loose> {
    // Arguments are swapped for descending order: a draw 50 studs away sorts before one 5 away.
    override fun compare(a: ViewportRenderer.Loose, b: ViewportRenderer.Loose) = b.dist.compareTo(a.dist)
}
