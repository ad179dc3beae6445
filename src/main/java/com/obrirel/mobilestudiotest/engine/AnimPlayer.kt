/*
 * Plays animation clips as weighted tracks that fade in and out, and blends their poses per joint.
 * play adds a track, stop and stopTag start a fade-out, step moves each track's time and weight
 * and drops stopped tracks once faded, and transformOver layers the sampled poses by priority
 * using the weights step last set.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.model.CFrame

class AnimPlayer {

    class Track(val clip: AnimClip, val tag: String, var priority: Int) {
        var time    = 0f
        var weight  = 0f          // current, fades
        var targetWeight = 1f
        var speed   = 1f
        var fadeRate = 10f        // weight units per second → fade = 0.1s
        var looped  = clip.looped
        var stopping = false
        var ended   = false
        var loops   = 0
        val playing get() = !stopping && !ended
    }

    val tracks = ArrayList<Track>()

    companion object {
        // Maps 1000 or more to -1 and keeps smaller values, e.g. rank(1200) = -1 and rank(5) = 5.
        fun rank(v: Int) = if (v >= 1000) -1 else v
    }

    /** Start a clip under a tag. fade = seconds to blend in. */
    fun play(clip: AnimClip, tag: String, fade: Float = 0.1f,
             weight: Float = 1f, speed: Float = 1f,
             priority: Int = clip.priority): Track {
        val t = Track(clip, tag, priority)
        t.targetWeight = weight
        t.speed = speed
        // A 0.25 s fade gives rate 4. Fades of 0.001 s or less get rate 1000 and also take full
        // weight at once.
        t.fadeRate = if (fade <= 0.001f) 1000f else 1f / fade
        if (fade <= 0.001f) t.weight = weight
        tracks += t
        return t
    }

    fun stop(t: Track, fade: Float = 0.1f) {
        t.stopping = true
        t.targetWeight = 0f
        t.fadeRate = if (fade <= 0.001f) 1000f else 1f / fade
    }

    fun stopTag(tag: String, fade: Float) {
        for (t in tracks) if (t.tag == tag && !t.stopping) stop(t, fade)
    }

    fun step(dt: Float) {
        val it = tracks.iterator()
        while (it.hasNext()) {
            val t = it.next()
            // An ended non-looping track holds its last frame but keeps fading. Only stop marks it
            // for removal.
            if (!t.ended || t.looped) {
                t.time += dt * t.speed
                val len = t.clip.length
                if (len > 0f && t.time >= len) {
                    if (t.looped) { t.time %= len; t.loops++ }
                    else { t.time = len; t.ended = true }
                } else if (t.time < 0f) {
                    // With negative speed, a looping track of length 2 at time -0.3 wraps to 1.7,
                    // while a non-looping track clamps to 0.
                    t.time = if (t.looped && len > 0f) (t.time % len) + len else 0f
                }
            }
            // Weight moves toward its target by a fraction of the gap, capped at all of it. With
            // rate 10 and dt 0.016, k is 0.16, so the weight goes 0 → 0.16 → 0.29.
            val k = (t.fadeRate * dt).coerceAtMost(1f)
            t.weight += (t.targetWeight - t.weight) * k
            if (kotlin.math.abs(t.weight - t.targetWeight) < 0.002f) t.weight = t.targetWeight
            // Only stopping tracks are removed, and only once their weight reaches near zero.
            if (t.stopping && t.weight <= 0.001f) it.remove()
        }
    }

    /** Layered blend for one joint. Same priority → weighted avg;
     *  higher priority overrides lower; result lerps over `base`. */
    fun transform(joint: String): CFrame? = transformOver(null, joint)

    fun transformOver(base: CFrame?, joint: String): CFrame? {
        if (tracks.isEmpty()) return base
        var result = base
        for (p in tracks.map { it.priority }.distinct().sorted()) {
            var avg: CFrame? = null
            var acc = 0f
            for (t in tracks) {
                if (t.priority != p || t.weight <= 0.0005f) continue
                val cf = t.clip.sample(joint, t.time) ?: continue
                acc += t.weight
                // Running weighted average: with two tracks weighted 0.5 each, the second pose is
                // lerped halfway (0.5 / 1.0) from the first.
                avg = if (avg == null) cf else avg.lerp(cf, t.weight / acc)
            }
            // Priorities are taken in ascending order, so each higher layer lerps over the result
            // so far by its summed weight, capped at 1. A layer totalling 0.3 keeps 70% of what
            // lies beneath, and identity is used when there is no base yet.
            if (avg != null) result = (result ?: CFrame.IDENTITY).lerp(avg, acc.coerceAtMost(1f))
        }
        return result
    }

    fun clear() { tracks.clear() }
}
