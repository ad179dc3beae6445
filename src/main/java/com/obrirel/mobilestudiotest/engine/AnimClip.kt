/*
 * Turns a KeyframeSequence tree into per-joint key arrays and samples them over time. from() scans
 * Keyframe children, and walk() recurses through nested Pose instances, adding one key per pose
 * under the pose's name. Keys are sorted by time per joint. sample() finds the pair of keys around
 * t, eases the fraction by the earlier key's style and direction, and blends the two CFrames with
 * CFrame.lerp.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

/**
 * Animation clip built from a KeyframeSequence: per-joint keys sampled over
 * time, eased by each key's EasingStyle/EasingDirection.
 */
class AnimClip(
    val length: Float, val looped: Boolean, val priority: Int,
    /** joint name → keys sorted by time */
    private val joints: Map<String, Array<Key>>
) {
    /**
     * style and dir are raw EasingStyle and EasingDirection enum values; only the key at the start
     * of a segment decides that segment's easing.
     */
    class Key(val t: Float, val cf: CFrame, val style: Int, val dir: Int)

    /** joint transform at time t, or null if the joint has no keys. */
    fun sample(joint: String, t: Float): CFrame? {
        val keys = joints[joint] ?: return null
        /**
         * Before the first key, or with a single key, the first pose is held; past the last key
         * the last pose is held, so there is no extrapolation.
         */
        if (keys.size == 1 || t <= keys[0].t) return keys[0].cf
        val last = keys[keys.size - 1]
        if (t >= last.t) return last.cf
        var i = 0
        /**
         * The scan stops at size-2 so b always exists. With keys at 0, 1 and 2 and t=1.5, i
         * reaches 1, the segment is [1,2] and raw is 0.5.
         */
        while (i < keys.size - 2 && keys[i + 1].t <= t) i++
        val a = keys[i]; val b = keys[i + 1]
        val span = b.t - a.t
        /**
         * Keys at nearly the same time would divide by about zero, so the later pose is returned.
         */
        if (span <= 1e-5f) return b.cf
        val raw = (t - a.t) / span
        val eased = ease(raw, a.style, a.dir)
        return a.cf.lerp(b.cf, eased)
    }

    /** every animated joint name. */
    val jointNames: Set<String> get() = joints.keys
    companion object {
        fun ease(x: Float, style: Int, dir0: Int): Float {
            if (style == 0) return x        // Linear
            // Constant returns 0 for any x, so the earlier key's pose holds until the next key's
            // time.
            if (style == 1) return 0f       // Constant
            // In and Out are swapped, except for InOut and style 5
            val dir = if (dir0 == 2 || style == 5) dir0 else 1 - dir0
            // Direction 1 mirrors the curve as 1-easeIn(1-x); any other value eases each half at
            // double speed. Cubic InOut at x=0.25 gives easeIn(0.5)/2 = 0.0625.
            return when (dir) {
                0 -> easeIn(style, x)
                1 -> 1f - easeIn(style, 1f - x)
                else -> if (x < 0.5f) easeIn(style, x * 2f) / 2f
                        else 1f - easeIn(style, (1f - x) * 2f) / 2f
            }
        }
        /**
         * Styles not matched here, such as 5, use the cubic curve; Elastic returns t unchanged at
         * or beyond 0 and 1 so the endpoints are exact.
         */
        private fun easeIn(style: Int, t: Float): Float = when (style) {
            2 -> if (t <= 0f || t >= 1f) t else // Elastic
                 (-2.0.pow((10 * (t - 1)).toDouble())).toFloat() *
                 sin(((t - 1.075f) * (2f * PI.toFloat()) / 0.3f).toDouble()).toFloat()
            4 -> 1f - bounceOut(1f - t)     // Bounce
            else -> t * t * t               // Cubic
        }
        private fun bounceOut(t: Float): Float = when {
            t < 1f / 2.75f -> 7.5625f * t * t
            t < 2f / 2.75f -> { val u = t - 1.5f / 2.75f; 7.5625f * u * u + 0.75f }
            t < 2.5f / 2.75f -> { val u = t - 2.25f / 2.75f; 7.5625f * u * u + 0.9375f }
            else -> { val u = t - 2.625f / 2.75f; 7.5625f * u * u + 0.984375f }
        }

        /** builds a clip from a KeyframeSequence; null if it isn't one or has no poses. */
        fun from(seq: Instance): AnimClip? {
            if (seq.className != "KeyframeSequence") return null
            val acc = HashMap<String, ArrayList<Key>>()
            var length = 0f
            for (kf in seq.children) {
                if (kf.className != "Keyframe") continue
                // A missing or non-numeric Time counts as 0; length ends up as the latest keyframe
                // time.
                val t = (kf.get("Time") as? Number)?.toFloat() ?: 0f
                if (t > length) length = t
                walk(acc, t, kf)
            }
            if (acc.isEmpty()) return null
            // Loop defaults to true, so only an explicit false turns looping off; Priority
            // defaults to 0.
            return AnimClip(length, seq.get("Loop") != false,
                (seq.get("Priority") as? EnumValue)?.value ?: 0,
                acc.mapValues { it.value.sortedBy { k -> k.t }.toTypedArray() })
        }
        private fun walk(acc: HashMap<String, ArrayList<Key>>, t: Float, p: Instance) {
            for (c in p.children) {
                if (c.className != "Pose") continue
                val w = (c.get("Weight") as? Number)?.toFloat() ?: 1f
                // A pose with zero or negative weight adds no key, but walk still recurses into
                // it, so its child poses keep their keys.
                if (w > 0f) {
                    val cf = c.get("CFrame") as? CFrame ?: CFrame.IDENTITY
                    val st = (c.get("EasingStyle") as? EnumValue)?.value ?: 0
                    val dr = (c.get("EasingDirection") as? EnumValue)?.value ?: 0
                    acc.getOrPut(c.name) { ArrayList() }.add(Key(t, cf, st, dr))
                }
                walk(acc, t, c)
            }
        }
    }
}
