/*
 * One ray hit as Geometry.raycast reports it: the part struck, the distance along the ray, the world
 * hit point and the outward surface normal there.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.Vector3

/** [t] is how far along the ray direction the hit lies, so [position] = origin + dir·t. */
class RayHit(val part: Instance, val t: Float, val position: Vector3, val normal: Vector3)
