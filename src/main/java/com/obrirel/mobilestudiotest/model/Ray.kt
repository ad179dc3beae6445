/*
 * Pairs an origin with a direction; toString wraps each vector's own text in braces.
 */
package com.obrirel.mobilestudiotest.model

/** Ray value, displayed as `{origin}, {direction}`. */
data class Ray(val origin: Vector3, val direction: Vector3) {
    override fun toString(): String = "{$origin}, {$direction}"
}
