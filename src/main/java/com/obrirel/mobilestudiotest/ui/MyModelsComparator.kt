/*
 * Sorts files newest first by swapping the arguments to lastModified comparison.
 */
package com.obrirel.mobilestudiotest.ui

import java.io.File
import java.util.Comparator

// Newest first.
class MyModelsComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(b.lastModified(), a.lastModified())
}
