/*
 * Represents a rigid transform as a position plus a 3x3 rotation stored row by row, whose columns
 * are the right, up and back axes. Composition multiplies the matrices and carries the other
 * frame's position through this one, and point transforms rotate first and then add the position.
 * The inverse and the object-space transforms use the transposed rotation, so they are exact only
 * while the rotation stays orthonormal, which orthonormalize restores. Angle builders multiply rx,
 * ry and rz in fixed orders that toEulerXYZ and toOrientation undo, and lerp converts both frames
 * to quaternions, slerps them and rebuilds with fromQuaternion. Instances are immutable: every
 * operation returns a new CFrame.
 */
package com.obrirel.mobilestudiotest.model

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * CFrame — координатная система с позицией и ориентацией.
 * Хранится как 12 значений: position + 3x3 rotation.
 * Поддерживает полный набор: представления, конструкторы углов,
 * интерполяция, операции с Vector3.
 */
class CFrame(
    val x: Float, val y: Float, val z: Float,
    val r00: Float = 1f, val r01: Float = 0f, val r02: Float = 0f,
    val r10: Float = 0f, val r11: Float = 1f, val r12: Float = 0f,
    val r20: Float = 0f, val r21: Float = 0f, val r22: Float = 1f
) {
    // ── Position / direction vectors ────────────────────────────────────────

    /** Vector3 position */
    val position: Vector3 get() = Vector3(x, y, z)

    /** Right direction (column 0) */
    val rightVector: Vector3 get() = Vector3(r00, r10, r20)

    /** Up direction (column 1) */
    val upVector: Vector3 get() = Vector3(r01, r11, r21)

    /** Back (−look) direction (column 2) */
    val backVector: Vector3 get() = Vector3(r02, r12, r22)

    /** Look direction (negated column 2) */
    val lookVector: Vector3 get() = Vector3(-r02, -r12, -r22)

    /** Matrix column by index 0/1/2 */
    fun column(i: Int): Vector3 = when (i) { 0 -> rightVector; 1 -> upVector; else -> backVector }

    // ── Composition ─────────────────────────────────────────────────────────

    /** Composition: this * other (apply other first, then this) */
    operator fun times(o: CFrame): CFrame {
        // Each entry is row i of this rotation dotted with column j of o's rotation, so the result
        // rotates by o first and then by this.
        val n00 = r00*o.r00 + r01*o.r10 + r02*o.r20
        val n01 = r00*o.r01 + r01*o.r11 + r02*o.r21
        val n02 = r00*o.r02 + r01*o.r12 + r02*o.r22
        val n10 = r10*o.r00 + r11*o.r10 + r12*o.r20
        val n11 = r10*o.r01 + r11*o.r11 + r12*o.r21
        val n12 = r10*o.r02 + r11*o.r12 + r12*o.r22
        val n20 = r20*o.r00 + r21*o.r10 + r22*o.r20
        val n21 = r20*o.r01 + r21*o.r11 + r22*o.r21
        val n22 = r20*o.r02 + r21*o.r12 + r22*o.r22
        // The new position is o's origin mapped through this whole frame, rotated and then
        // translated, not just summed.
        val np = this * o.position
        return CFrame(np.x, np.y, np.z, n00, n01, n02, n10, n11, n12, n20, n21, n22)
    }

    /** Transform a point: CFrame * Vector3 */
    operator fun times(v: Vector3): Vector3 =
        vectorToWorld(v) + position

    /** Add a position offset to this CFrame */
    operator fun plus(v: Vector3): CFrame =
        CFrame(x+v.x, y+v.y, z+v.z, r00, r01, r02, r10, r11, r12, r20, r21, r22)

    /** Subtract a position offset */
    operator fun minus(v: Vector3): CFrame =
        CFrame(x-v.x, y-v.y, z-v.z, r00, r01, r02, r10, r11, r12, r20, r21, r22)

    // ── Transforms ──────────────────────────────────────────────────────────

    /** Transform a direction vector to world space (no translation) */
    fun vectorToWorld(v: Vector3): Vector3 = Vector3(
        r00*v.x + r01*v.y + r02*v.z,
        r10*v.x + r11*v.y + r12*v.z,
        r20*v.x + r21*v.y + r22*v.z
    )

    /** Transform a direction vector to object space (no translation) */
    fun vectorToObject(v: Vector3): Vector3 = Vector3(
        r00*v.x + r10*v.y + r20*v.z,
        r01*v.x + r11*v.y + r21*v.z,
        r02*v.x + r12*v.y + r22*v.z
    )

    /** Transform a world point to object space */
    fun pointToObject(v: Vector3): Vector3 = vectorToObject(v - position)

    /** Transform an object-space point to world space */
    fun pointToWorld(v: Vector3): Vector3 = this * v

    /** CFrame inverse */
    fun inverse(): CFrame {
        // With an orthonormal rotation the inverse is the transpose, and its position is -p seen
        // in object space; e.g. a frame at (1,0,0) with identity rotation inverts to (-1,0,0).
        val np = vectorToObject(-position)
        return CFrame(np.x, np.y, np.z,
            r00, r10, r20, r01, r11, r21, r02, r12, r22)
    }

    /** Keep only rotation component */
    fun rotationOnly(): CFrame = CFrame(0f, 0f, 0f, r00, r01, r02, r10, r11, r12, r20, r21, r22)

    /** Replace position only */
    fun withPosition(p: Vector3): CFrame = CFrame(p.x, p.y, p.z, r00, r01, r02, r10, r11, r12, r20, r21, r22)

    // ── Angle extraction ────────────────────────────────────────────────────

    /** Euler angles in radians (Vector3(rx, ry, rz)), inverse of angles() */
    fun toEulerXYZ(): Vector3 {
        // For angles(x,y,z) = rx*ry*rz, r02 equals sin(y); clamping keeps rounding such as
        // 1.0000001 from making asin return NaN.
        val sy = r02.coerceIn(-1f, 1f)
        val ry = asin(sy)
        val rx: Float
        val rz: Float
        // Away from gimbal lock, cos(y) is a common factor in r12, r22, r01 and r00, so the atan2
        // pairs cancel it and recover x and z.
        if (abs(r02) < 0.99999f) {
            rx = atan2(-r12, r22)
            rz = atan2(-r01, r00)
        } else {
            // When cos(y) is near zero, x and z turn about the same axis, so z is fixed at 0 and
            // the whole turn is read into x from r21 and r11.
            rx = atan2(r21, r11)
            rz = 0f
        }
        return Vector3(rx, ry, rz)
    }

    /** Orientation angles in radians, inverse of fromOrientation() */
    fun toOrientation(): Vector3 {
        // For fromOrientation's order ry*rx*rz, r12 equals -sin(x), so the X angle is read first
        // and clamped the same way.
        val ax = asin((-r12).coerceIn(-1f, 1f))
        // The near-lock fallback again sets Z to 0 and reads the combined turn into Y.
        if (abs(r12) < 0.99999f) return Vector3(ax, atan2(r02, r22), atan2(r10, r11))
        return Vector3(ax, atan2(-r20, r00), 0f)
    }

    /** Rotation as quaternion [x, y, z, w] */
    fun toQuaternion(): FloatArray {
        // The branches take the largest of the trace and the three diagonal entries so the divisor
        // s is never near zero; identity has trace 3, giving s = 4, w = 1 and x = y = z = 0.
        val trace = r00 + r11 + r22
        val q = FloatArray(4)
        if (trace > 0f) {
            val s = sqrt(1f + trace) * 2f
            q[3] = 0.25f * s
            q[0] = (r21 - r12) / s; q[1] = (r02 - r20) / s; q[2] = (r10 - r01) / s
        } else if (r00 > r11 && r00 > r22) {
            val s = sqrt(r00 + 1f - r11 - r22) * 2f
            q[3] = (r21 - r12) / s; q[0] = 0.25f * s
            q[1] = (r01 + r10) / s; q[2] = (r02 + r20) / s
        } else if (r11 > r22) {
            val s = sqrt(r11 + 1f - r00 - r22) * 2f
            q[3] = (r02 - r20) / s; q[0] = (r01 + r10) / s; q[1] = 0.25f * s
            q[2] = (r12 + r21) / s
        } else {
            val s = sqrt(r22 + 1f - r00 - r11) * 2f
            q[3] = (r10 - r01) / s; q[0] = (r02 + r20) / s
            q[1] = (r12 + r21) / s; q[2] = 0.25f * s
        }
        return q
    }

    // ── Interpolation ────────────────────────────────────────────────────────

    /** Spherical interpolation of rotation, linear interpolation of position */
    fun lerp(o: CFrame, t: Float): CFrame {
        // Quaternions q and -q give the same rotation, so a negative dot flips qb to take the
        // shorter arc.
        val qa = toQuaternion()
        val qb = o.toQuaternion()
        var dot = qa[0]*qb[0] + qa[1]*qb[1] + qa[2]*qb[2] + qa[3]*qb[3]
        val q2 = qb.copyOf()
        if (dot < 0f) { for (i in 0..3) q2[i] = -q2[i]; dot = -dot }
        val r = FloatArray(4)
        // Above 0.9995 the angle is so small that sin(theta) nears zero, so a plain linear blend
        // is used; fromQuaternion renormalizes the result.
        if (dot > 0.9995f) {
            for (i in 0..3) r[i] = qa[i] + (q2[i]-qa[i]) * t
        } else {
            // After the flip dot is in 0..1, so theta is at most pi/2 and the weights
            // sin((1-t)theta)/s and sin(t*theta)/s give 1 and 0 at t = 0 and 0 and 1 at t = 1.
            val theta = acos(dot.coerceIn(-1f, 1f)); val s = sin(theta)
            val wa = sin((1f-t)*theta) / s; val wb = sin(t*theta) / s
            for (i in 0..3) r[i] = qa[i]*wa + q2[i]*wb
        }
        // Position is blended linearly and separately from the rotation.
        return fromQuaternion(position.lerp(o.position, t), r[0], r[1], r[2], r[3])
    }

    /** Orthonormalize rotation */
    fun orthonormalize(): CFrame {
        // Gram-Schmidt: right keeps its direction, up loses its component along right, and the old
        // back column is dropped and rebuilt from the cross product.
        val r  = rightVector.unit
        val u  = (upVector - r * r.dot(upVector)).unit
        val b  = r.cross(u)
        return fromColumns(position, r, u, b)
    }

    // ── Components / serialization ──────────────────────────────────────────

    fun components(): FloatArray = floatArrayOf(
        x, y, z,
        r00, r01, r02,
        r10, r11, r12,
        r20, r21, r22
    )

    /**
     * Equality compares the twelve stored floats exactly with no tolerance, and hashCode uses the
     * same array so the two agree.
     */
    override fun equals(other: Any?): Boolean =
        other is CFrame && components().contentEquals(other.components())
    override fun hashCode(): Int = components().contentHashCode()

    override fun toString(): String =
        components().joinToString(", ") { fmtNum(it) }

    companion object {
        /**
         * All twelve values are defaulted, so only the position needs to be passed for an identity
         * rotation.
         */
        val IDENTITY = CFrame(0f, 0f, 0f)

        /** Identity rotation at position p */
        fun at(p: Vector3): CFrame = CFrame(
            p.x, p.y, p.z
        )

        /**
         * Each vector becomes a column, the layout that rightVector, upVector and backVector read
         * back.
         */
        fun fromColumns(p: Vector3, r: Vector3, u: Vector3, b: Vector3): CFrame = CFrame(
            p.x, p.y, p.z,
            r.x, u.x, b.x,
            r.y, u.y, b.y,
            r.z, u.z, b.z
        )

        // Rotation about X
        fun rx(a: Float): CFrame {
            // Each single-axis builder has zero position, so composing them with times affects
            // only the rotation.
            val c = cos(a); val s = sin(a)
            return CFrame(0f, 0f, 0f, 1f, 0f, 0f, 0f, c, -s, 0f, s, c)
        }

        // Rotation about Y
        fun ry(a: Float): CFrame {
            val c = cos(a); val s = sin(a)
            return CFrame(0f, 0f, 0f, c, 0f, s, 0f, 1f, 0f, -s, 0f, c)
        }

        // Rotation about Z
        fun rz(a: Float): CFrame {
            val c = cos(a); val s = sin(a)
            return CFrame(0f, 0f, 0f, c, -s, 0f, s, c, 0f, 0f, 0f, 1f)
        }

        /**
         * angles applies Z first, then Y, then X to a vector; toEulerXYZ reverses this order.
         */
        fun angles(x: Float, y: Float, z: Float): CFrame =
            rx(x) * ry(y) * rz(z)

        /**
         * fromOrientation applies Z, then X, then Y, the order toOrientation reverses.
         */
        fun fromOrientation(x: Float, y: Float, z: Float): CFrame =
            ry(y) * rx(x) * rz(z)

        fun fromAxisAngle(axis: Vector3, angle: Float): CFrame {
            // A unit quaternion holds the axis scaled by sin of half the angle; e.g. an angle of
            // pi about Y gives (0, 1, 0, 0).
            val a = axis.unit; val h = angle / 2f; val s = sin(h)
            return fromQuaternion(Vector3.ZERO, a.x*s, a.y*s, a.z*s, cos(h))
        }

        fun fromQuaternion(p: Vector3, qx: Float, qy: Float, qz: Float, qw: Float): CFrame {
            // Normalizing makes any nonzero scaling of a quaternion build the same rotation.
            var len = sqrt(qx*qx + qy*qy + qz*qz + qw*qw)
            // An all-zero quaternion keeps length 1 and so produces the identity rotation instead
            // of dividing by zero.
            if (len < 1e-9f) len = 1f
            val x2 = qx/len; val y2 = qy/len; val z2 = qz/len; val w2 = qw/len
            return CFrame(p.x, p.y, p.z,
                1f-2f*(y2*y2+z2*z2), 2f*(x2*y2-z2*w2), 2f*(x2*z2+y2*w2),
                2f*(x2*y2+z2*w2), 1f-2f*(x2*x2+z2*z2), 2f*(y2*z2-x2*w2),
                2f*(x2*z2-y2*w2), 2f*(y2*z2+x2*w2), 1f-2f*(x2*x2+y2*y2))
        }

        fun lookAt(eye: Vector3, target: Vector3, up: Vector3 = Vector3.Y): CFrame {
            val look = (target - eye).unit
            // Coincident eye and target leave no direction to face, so the frame keeps an identity
            // rotation at eye.
            if (look.magnitude < 1e-6f) return at(eye)
            // Back is stored as the negated look direction, so lookVector of the result points at
            // the target.
            val back = -look
            var right = up.cross(back).unit
            // When up is parallel to the look direction the cross product vanishes, and the X axis
            // is used as right instead.
            if (right.magnitude < 1e-6f) right = Vector3.X
            // Up is rebuilt from back and right so the three columns stay perpendicular even when
            // the given up is not.
            val u = back.cross(right).unit
            return fromColumns(eye, right, u, back)
        }
    }
}
