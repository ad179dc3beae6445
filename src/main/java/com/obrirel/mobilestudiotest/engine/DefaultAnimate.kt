/*
 * Chooses which character animation clips play each frame from a pose string, movement speed, tool
 * flag and emote name, and drives one AnimPlayer whose layered result transform exposes per part.
 * Clips come from a per-rig table of weighted entries resolved through AnimLibrary, and nothing
 * runs until the idle, walk, jump and fall entries are all loaded. step must be called every
 * frame: it switches the core layer (priority 0) through playCore, reweights or re-speeds those
 * tracks, toggles the tool layer (priority 1), swaps the emote layer (priority 2), then advances
 * the player by dt.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.model.CFrame
import java.util.Random

/**
 * The engine's built-in animation script -- the Roblox default `animate` LocalScript's selection
 * logic, ported to the engine's own layered animation core: weighted idles, blended walk/run,
 * tool hold and emotes.
 */
internal class DefaultAnimate(private val r15: Boolean) {

    /**
     * A clip id and its relative chance of being chosen by pick within its set.
     */
    private data class Entry(val id: Long, val weight: Int)

    /**
     * Keys are the set names step and playCore ask for; the rig flag fixes the table for the
     * object's lifetime, and on R6 walk and run share one id.
     */
    private val sets: Map<String, List<Entry>> = if (r15) mapOf(
        "idle" to listOf(Entry(507766666, 9), Entry(507766951, 1)),
        "walk" to listOf(Entry(913402848, 10)),
        "run" to listOf(Entry(913376220, 10)),
        "jump" to listOf(Entry(507765000, 10)),
        "fall" to listOf(Entry(507767968, 10)),
        "climb" to listOf(Entry(507765644, 10)),
        "sit" to listOf(Entry(2506281703, 10)),
        "toolnone" to listOf(Entry(507768375, 10)),
        "wave" to listOf(Entry(507770239, 10)),
        "point" to listOf(Entry(507770453, 10)),
        "dance" to listOf(Entry(507771019, 10), Entry(507771955, 10), Entry(507772104, 10)),
        "dance2" to listOf(Entry(507776043, 10), Entry(507776720, 10), Entry(507776879, 10)),
        "dance3" to listOf(Entry(507777268, 10), Entry(507777451, 10), Entry(507777623, 10)),
        "laugh" to listOf(Entry(507770818, 10)),
        "cheer" to listOf(Entry(507770677, 10)),
    ) else mapOf(
        "idle" to listOf(Entry(180435571, 9), Entry(180435792, 1)),
        "walk" to listOf(Entry(180426354, 10)),
        "run" to listOf(Entry(180426354, 10)),
        "jump" to listOf(Entry(125750702, 10)),
        "fall" to listOf(Entry(180436148, 10)),
        "climb" to listOf(Entry(180436334, 10)),
        "sit" to listOf(Entry(178130996, 10)),
        "toolnone" to listOf(Entry(182393478, 10)),
        "wave" to listOf(Entry(128777973, 10)),
        "point" to listOf(Entry(128853357, 10)),
        "dance" to listOf(Entry(182435998, 10), Entry(182491037, 10), Entry(182491065, 10)),
        "dance2" to listOf(Entry(182436842, 10), Entry(182491248, 10), Entry(182491277, 10)),
        "dance3" to listOf(Entry(182436935, 10), Entry(182491368, 10), Entry(182491423, 10)),
        "laugh" to listOf(Entry(129423131, 10)),
        "cheer" to listOf(Entry(129423030, 10)),
    )

    private val player = AnimPlayer()
    /**
     * Starts empty so the first playCore call never matches and always starts a clip.
     */
    private var current = ""
    /**
     * Core-layer tracks; for R15 walk this holds both the walk and run tracks.
     */
    private var currentTracks = ArrayList<AnimPlayer.Track>()
    /**
     * Loop count last seen on the idle track, so a new idle is drawn once per completed loop.
     */
    private var idleLoops = 0
    private var toolTrack: AnimPlayer.Track? = null
    private var emoteTrack: AnimPlayer.Track? = null
    private var emoteName: String? = null
    private val rnd = Random()
    private var reported = false

    /**
     * ready later polls the same ids until each get returns non-null.
     */
    init {
        // Warm the cache
        for (e in sets.values.flatten()) AnimLibrary.get(e.id)
    }

    /** True once every required animation is loaded. */
    val ready: Boolean
        get() = listOf("idle", "walk", "jump", "fall").all { s -> sets[s]!!.all { AnimLibrary.get(it.id) != null } }

    /**
     * Weighted draw: for idle weights 9 and 1, r is 0..9; r of 0..8 goes negative on the first
     * entry, r = 9 reaches the second. Returns null for an unknown set name or an unloaded clip.
     */
    private fun pick(name: String): AnimClip? {
        val list = sets[name] ?: return null
        // coerceAtLeast(1) keeps nextInt from throwing when a set's weights sum to zero.
        var r = rnd.nextInt(list.sumOf { it.weight }.coerceAtLeast(1))
        for (e in list) { r -= e.weight; if (r < 0) return AnimLibrary.get(e.id) }
        return AnimLibrary.get(list.first().id)
    }

    private fun playCore(name: String, fade: Float) {
        // Holding one pose across frames therefore never restarts its clip.
        if (name == current) return
        current = name
        for (t in currentTracks) player.stop(t, fade)
        currentTracks.clear()
        idleLoops = 0
        if (r15 && name == "walk") {
            pick("walk")?.let { currentTracks.add(player.play(it, "walk", fade, priority = 0)) }
            // Run comes in at near-zero weight so the first frames fade up instead of popping
            pick("run")?.let { currentTracks.add(player.play(it, "run", fade, weight = 0.0001f, priority = 0)) }
        } else {
            pick(name)?.let {
                val t = player.play(it, name, fade, priority = 0)
                // Sit and fall loop, jump plays once; other sets keep the player's default
                // looping.
                when (name) { "sit", "fall" -> t.looped = true; "jump" -> t.looped = false }
                currentTracks.add(t)
            }
        }
    }

    /** One frame of default animation decisions. */
    fun step(dt: Float, pose: String, speed: Float, tool: Boolean,
             emote: String?, jumpAnimTime: Float) {
        if (!ready) return
        if (!reported) {
            reported = true
            OutputLog.info("Character animations: using Roblox's default ${if (r15) "R15" else "R6"} animations")
        }
        // Pose -> core animation
        when (pose) {
            "Seated" -> playCore("sit", 0.5f)
            "FreeFall" -> if (jumpAnimTime <= 0f) playCore("fall", if (r15) 0.2f else 0.3f)
            "Running" -> if (speed > 0.75f) playCore("walk", 0.2f) else playCore("idle", 0.2f)
            "Jumping" -> playCore("jump", 0.1f)
            "Climbing" -> playCore("climb", 0.1f)
            else -> playCore("idle", 0.2f)
        }
        // Idle cycling: pick a fresh idle each time the current one completes another loop
        if (current == "idle") {
            val cur = currentTracks.firstOrNull()
            // Idle cycling: a completed loop triggers a draw, and drawing the same clip just keeps
            // it playing.
            if (cur != null && cur.loops > idleLoops) {
                idleLoops = cur.loops
                val nxt = pick("idle")
                if (nxt != null && nxt != cur.clip) {
                    player.stop(cur, 0.2f)
                    currentTracks = arrayListOf(player.play(nxt, "idle", 0.2f, priority = 0))
                    // The replacement track counts its loops from zero, so the counter resets with
                    // it.
                    idleLoops = 0
                }
            }
        }
        // Walk (R15): linear blend of walk/run between the 0.5 and 1.0 speed breakpoints
        if (current == "walk" && r15) {
            // Example: speed 9.6 gives early 0.75, so f = 0.5, both weights 0.5, walk plays at
            // 1.5x and run at 0.75x; speed 16 gives 1.25, run only.
            val early = speed / 16f * 1.25f
            val walk = currentTracks.firstOrNull { it.tag == "walk" }
            val run = currentTracks.firstOrNull { it.tag == "run" }
            val wW: Float; val rW: Float
            if (early <= 0.5f) { wW = 1f; rW = 0.0001f }
            else if (early < 1f) { val f = (early - 0.5f) / 0.5f; wW = 1f - f; rW = f }
            else { wW = 0.0001f; rW = 1f }
            if (walk != null) { walk.targetWeight = wW; walk.speed = early / 0.5f }
            if (run != null) { run.targetWeight = rW; run.speed = early / 1.0f }
        } else {
            // R6 walk and climb scale their playback speed with movement speed
            for (t in currentTracks) {
                // Also reached for R15 climb; an R6 walk at speed 14.5 plays at normal rate.
                when (current) {
                    "walk" -> t.speed = speed / 14.5f
                    "climb" -> t.speed = speed / if (r15) 5f else 12f
                }
            }
        }
        // Tool hold: toolnone plays while a tool is equipped
        if (tool && toolTrack == null) {
            // If toolnone is not loaded the track stays null and is retried next frame.
            toolTrack = pick("toolnone")?.let { player.play(it, "toolnone", 0.1f, priority = 1) }
        } else if (!tool && toolTrack != null) {
            toolTrack?.let { player.stop(it, 0.1f) }; toolTrack = null
        }
        // Emote changes
        if (emote != emoteName) {
            // A null emote only stops the old track; an unknown name leaves no track yet still
            // updates emoteName, so it is not retried.
            emoteTrack?.let { player.stop(it, 0.1f) }
            emoteTrack = emote?.let { e -> pick(e)?.let { player.play(it, e, 0.1f, priority = 2) } }
            emoteName = emote
        }
        // Advancing last makes this frame's starts, stops and weight changes take effect now.
        player.step(dt)
    }

    /** Layered motor transform for a part, or null while the required animations aren't loaded. */
    fun transform(part1Name: String): CFrame? =
        if (ready) player.transform(part1Name) ?: CFrame.IDENTITY else null
}
