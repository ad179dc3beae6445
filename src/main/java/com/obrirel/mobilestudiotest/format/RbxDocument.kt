/*
 * Parsed file: top-level instances, metadata strings and reader warnings.
 */
package com.obrirel.mobilestudiotest.format

import com.obrirel.mobilestudiotest.model.Instance

class RbxDocument(
    val roots: List<Instance>,
    val meta: Map<String, String>,
    val warnings: List<String>,
)
