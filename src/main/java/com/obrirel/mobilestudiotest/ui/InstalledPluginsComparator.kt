/*
 * Sorts files by lastModified, newest first, by passing b before a to compareValues.
 */
package com.obrirel.mobilestudiotest.ui

import java.io.File
import java.util.Comparator

// Newest first.
class InstalledPluginsComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(b.lastModified(), a.lastModified())
}
