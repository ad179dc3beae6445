/*
 * Wraps one java.util.Random, so equal seeds give equal number sequences.
 */
package com.obrirel.mobilestudiotest.lua

import java.util.Random

/** Seeded Random object. */
class RandomV(seed: Long) {
    val rng = Random(seed)
}
