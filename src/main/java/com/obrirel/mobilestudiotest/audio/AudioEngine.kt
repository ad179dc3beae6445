/*
 * Plays in-game sounds and a single clip preview, running every MediaPlayer call on one background
 * handler thread. Each frame, update matches the studio's audible sounds to Voice records,
 * computes stereo gain, speed and looping for each, and posts the player work to the handler.
 * Voices send their length, position, end and failure back through volatile fields, which update
 * then writes onto the Sound and reports through onLoaded and onEnded. The preview path keeps its
 * own player and Preview state, and each handler task checks that its Preview is still current
 * before it touches the player.
 */
package com.obrirel.mobilestudiotest.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.net.AssetFetcher
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Plays the place's sounds: one [MediaPlayer] per audible Sound, with
 * distance falloff and stereo pan from the camera, and it can preview a
 * single `rbxassetid://` clip. Asset files come from [AssetFetcher]'s cache.
 */
object AudioEngine {

    /**
     * One started HandlerThread runs the tasks in the order they were posted, so a release posted
     * after a create or apply always runs after them.
     */
    private val thread = HandlerThread("audio").apply { start() }
    private val handler = Handler(thread.looper)

    /**
     * The last* fields hold the values most recently posted to apply, so update posts again only
     * when something has moved; -1 means nothing has been posted yet. The volatile fields carry
     * results from the handler back to update.
     */
    private class Voice(val sound: Instance, val id: Long) {
        var mp: MediaPlayer? = null
        var prepared = false
        @Volatile var length = 0.0
        @Volatile var position = 0.0
        // This is the start offset in seconds, taken from TimePosition when the voice is built;
        // the prepared listener seeks to it only when it is above zero.
        var seek = -1.0
        var lastL = -1f
        var lastR = -1f
        var lastSpeed = -1f
        var lastLoop: Boolean? = null
        var wantPlay = false
        // This is the position last written to TimePosition; update writes it again only after the
        // position has moved more than 0.2 s.
        var lastPushedPos = 0.0
        //Last seen __playSeq attribute; a change replays the sound from the top
        var seq = sound.attributes["__playSeq"] as? Int ?: 0
        @Volatile var loadedNotified = false
        @Volatile var ended = false
        @Volatile var failed = false
    }

    /**
     * The map compares keys by reference rather than by equals, so every Sound instance gets its
     * own voice.
     */
    private val voices = IdentityHashMap<Instance, Voice>()
    /**
     * This holds the ids whose download failure has already been logged, so each one warns once
     * until stopAll clears the set.
     */
    private val missing = HashSet<Long>()

    /** Called when a sound's length becomes known. */
    var onLoaded: ((Instance) -> Unit)? = null

    /** Called when a non-looping sound has played to the end. */
    var onEnded: ((Instance) -> Unit)? = null

    /**
     * A new voice beyond this count is skipped for the frame; its sound tries again on a later
     * frame once a slot has been freed.
     */
    private const val MAX_VOICES = 28

    /**
     * Null means SoundId gave no usable id; an existing voice is then dropped and the sound is
     * skipped.
     */
    private fun soundId(inst: Instance): Long? = AssetFetcher.idOf(inst.get("SoundId"))

    /**
     * Returns the default when the instance is null or the property is missing or not a Number;
     * any Number type is converted to Float.
     */
    private fun numberOf(inst: Instance?, name: String, default: Float): Float =
        (inst?.get(name) as? Number)?.toFloat() ?: default

    /** Per-frame: reconcile voices with the audible sounds and steer them. */
    fun update(studio: Studio) {
        val play = studio.play
        // With no play session running, every voice is released and the missing-id warnings are
        // reset.
        if (play == null) {
            if (voices.isNotEmpty()) stopAll()
            return
        }

        val audible = studio.audibleSounds()
        // This is an identity set of the sounds handled this frame; any voice whose sound is not
        // in it is released after the loop.
        val live = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
        val cam = studio.camera
        // The slider is scaled so that 10 gives full gain; for example, a setting of 5 gives 0.5.
        val master = Settings.volume / 10f

        for (sound in audible) {
            // Sounds with no parent are skipped before they are marked live, so a removed sound's
            // voice is released at the end of this frame.
            if (sound.parent == null) continue
            live.add(sound)
            //A sound plays when either Playing or IsPlaying is true
            val wanted = sound.get("Playing") == true || sound.get("IsPlaying") == true
            var voice = voices[sound]
            val id = soundId(sound)

            //SoundId changed: drop the voice and build a new one below
            if (voice != null && (id == null || voice.id != id)) {
                release(voice)
                voices.remove(sound)
                voice = null
            }

            if (!wanted) {
                // The pause is posted once, when wantPlay goes from true to false. The player
                // rewinds only when TimePosition reads exactly 0, so a paused sound keeps its
                // place.
                if (voice != null && voice.wantPlay) {
                    voice.wantPlay = false
                    val rewind = numberOf(sound, "TimePosition", 0f) == 0f
                    val stopping = voice
                    handler.post {
                        try {
                            stopping.mp?.let {
                                if (it.isPlaying) it.pause()
                                if (rewind && stopping.prepared) it.seekTo(0)
                            }
                        } catch (_: Exception) {}
                    }
                }
                continue
            }

            if (id == null) continue
            if (voice == null) {
                //Don't spin up an unbounded number of MediaPlayers in one place
                if (voices.size >= MAX_VOICES) continue
                // The clip is not cached yet, so a download is requested and the sound is retried
                // next frame. The failure is logged once, the first time lastError reports one.
                if (!AssetFetcher.isCached(id)) {
                    AssetFetcher.request(id)
                    if (id !in missing && AssetFetcher.lastError(id) != null) {
                        missing.add(id)
                        OutputLog.warn("Couldn't load sound ${sound.fullName()} (rbxassetid://$id): ${AssetFetcher.lastError(id)}")
                    }
                    continue
                }
                voice = Voice(sound, id)
                voices[sound] = voice
                voice!!.seek = numberOf(sound, "TimePosition", 0f).toDouble()
                create(voice!!)
            }
            // A failed voice stays in the map, so it is not rebuilt every frame; it is replaced
            // only when the SoundId changes or the sound stops being live.
            if (voice!!.failed) continue
            val active = voice

            //Volume: the sound's own × its group's (each clamped to 0..10) × the master slider
            var vol = numberOf(sound, "Volume", 0.5f).coerceIn(0f, 10f)
            val group = sound.get("SoundGroup") as? Instance
            // A group adds its own factor, which defaults to 1. For example, Volume 0.5, a group
            // at 2 and a master of 0.5 give 0.5.
            if (group != null) vol *= numberOf(group, "Volume", 1f).coerceIn(0f, 10f)
            vol *= master

            //Emitter: a 3D sound is a direction + falloff from the camera
            var l = 1f
            var r = 1f
            var emitPos: Vector3? = null
            when {
                // A part parent emits from the part's position. An Attachment's CFrame offset is
                // carried through its parent part's CFrame, and a missing CFrame counts as zero
                // offset.
                sound.parent?.isA("BasePart") == true -> emitPos = PartData.cframe(sound.parent!!).position
                sound.parent?.className == "Attachment" -> {
                    val pw = sound.parent!!.parent
                    if (pw?.isA("BasePart") == true) {
                        emitPos = PartData.cframe(pw).times((sound.parent!!.get("CFrame") as? CFrame)?.position ?: Vector3.ZERO)
                    }
                }
            }
            if (emitPos != null) {
                val dist = (emitPos - cam.pos).magnitude
                // The minimum is floored at 0.1, which keeps minD / dist at or below 1. Because
                // maxD is never below minD, equal values are caught by the first two branches, so
                // the linear formula never divides by zero.
                val minD = numberOf(sound, "RollOffMinDistance", numberOf(sound, "xmlRead_MinDistance_3", 10f)).coerceAtLeast(0.1f)
                val maxD = numberOf(sound, "RollOffMaxDistance", numberOf(sound, "xmlRead_MaxDistance_3", 10_000f)).coerceAtLeast(minD)
                val falloff = (sound.get("RollOffMode") as? EnumValue)?.value ?: 0
                // For example, with minD 10, maxD 110 and dist 60, linear falloff gives 1 - 50/100
                // = 0.5 and inverse falloff gives 10/60 ≈ 0.17.
                val atten = when {
                    dist <= minD -> 1f
                    dist >= maxD -> 0f
                    falloff == 1 || falloff == 3 -> 1f - (dist - minD) / (maxD - minD) //linear falloff
                    else -> minD / dist //inverse falloff
                }
                vol *= atten
                val toSound = emitPos - cam.pos
                // Within 0.5 units the direction is left out and both channels stay at 1.
                // Otherwise a sound on the right gives a positive pan that lowers the left channel
                // only; for example, pan 0.7 gives l = 0.3 and r = 1.
                if (dist > 0.5f) {
                    val pan = toSound.unit.dot(cam.right).coerceIn(-1f, 1f) * 0.7f
                    l = 1f - max(0f, pan)
                    r = 1f + min(0f, pan)
                }
            }
            // MediaPlayer gains run from 0 to 1, so a volume above 1 saturates here.
            l = (vol * l).coerceIn(0f, 1f)
            r = (vol * r).coerceIn(0f, 1f)

            // PlaybackSpeed falls back to Pitch and then to 1.
            val speed = numberOf(sound, "PlaybackSpeed", numberOf(sound, "Pitch", 1f)).coerceIn(0.05f, 8f)
            val loop = sound.get("Looped") == true

            //__playSeq changed: replay from the top
            val seq = sound.attributes["__playSeq"] as? Int ?: 0
            // The rewind is posted only for a voice that is already playing; one that is starting
            // goes through apply with restart set instead.
            if (seq != active.seq) {
                active.seq = seq
                if (active.wantPlay) handler.post { try { if (active.prepared) active.mp?.seekTo(0) } catch (_: Exception) {} }
            }

            // Work is posted only when playback starts, when a gain moves by more than 0.01, or
            // when speed or looping changes. restart is true only on the change from stopped to
            // playing.
            val changed = !active.wantPlay || abs(l - active.lastL) > 0.01f ||
                    abs(r - active.lastR) > 0.01f || speed != active.lastSpeed || loop != active.lastLoop
            if (changed) {
                val restart = !active.wantPlay
                active.wantPlay = true
                active.lastL = l; active.lastR = r; active.lastSpeed = speed; active.lastLoop = loop
                val left = l
                val right = r
                handler.post { apply(active, left, right, speed, loop, restart) }
            }

            //Write playback state back onto the Sound
            if (active.length > 0 && !active.loadedNotified) {
                active.loadedNotified = true
                sound.set("TimeLength", active.length, false)
                sound.set("IsLoaded", true, false)
                onLoaded?.invoke(sound)
            }
            // The position is written back only when it has changed by more than 0.2 s since the
            // last write.
            if (abs(active.position - active.lastPushedPos) > 0.2) {
                active.lastPushedPos = active.position
                sound.set("TimePosition", active.position, false)
            }
            // The ended flag is cleared once it has been seen. Setting Playing to false sends the
            // next frame into the not-wanted branch, but wantPlay is already false, so no pause is
            // posted.
            if (active.ended) {
                active.ended = false
                active.wantPlay = false
                sound.set("TimePosition", 0.0, false)
                sound.set("Playing", false)
                onEnded?.invoke(sound)
            }
        }

        // The size test catches extra voices quickly. The any() test catches the case where the
        // counts match but a different sound has taken a place. Removing through the iterator
        // keeps the loop valid.
        if (voices.size > live.size || voices.keys.any { it !in live }) {
            val it = voices.entries.iterator()
            while (it.hasNext()) {
                val (sound, voice) = it.next()
                if (sound !in live) { release(voice); it.remove() }
            }
        }
    }

    /**
     * Runs on the handler. If the cache has no file, no player is made and apply keeps returning
     * early. Values posted before preparation are dropped by apply, so the prepared listener
     * applies the stored last* values itself.
     */
    private fun create(voice: Voice) {
        handler.post {
            try {
                val path = AssetFetcher.cacheFile(voice.id) ?: return@post
                val file = File(path)
                val mp = MediaPlayer()
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                mp.setDataSource(file.path)
                mp.setOnPreparedListener {
                    voice.prepared = true
                    // The duration is given in milliseconds and is converted to seconds.
                    voice.length = it.duration / 1000.0
                    if (voice.seek > 0) try { it.seekTo((voice.seek * 1000.0).toInt()) } catch (_: Exception) {}
                    if (voice.wantPlay) {
                        it.setVolume(voice.lastL.coerceAtLeast(0f), voice.lastR.coerceAtLeast(0f))
                        it.isLooping = voice.lastLoop == true
                        setSpeed(it, voice.lastSpeed)
                        it.start()
                    }
                    tick(voice)
                }
                mp.setOnCompletionListener {
                    // Only a non-looping clip ends. The flag and the zeroed position are consumed
                    // by update on the next frame.
                    if (!it.isLooping) { voice.ended = true; voice.position = 0.0 }
                }
                mp.setOnErrorListener { _, what, extra ->
                    voice.failed = true
                    OutputLog.warn("Sound rbxassetid://${voice.id} can't be played on this device ($what/$extra)")
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    true
                }
                voice.mp = mp
                mp.prepareAsync()
            } catch (e: Exception) {
                voice.failed = true
                OutputLog.warn("Sound rbxassetid://${voice.id}: ${e.message}")
            }
        }
    }

    private fun setSpeed(mp: MediaPlayer, speed: Float) {
        if (speed <= 0f) return //non-positive speeds are left alone
        try {
            mp.playbackParams = mp.playbackParams.setSpeed(speed).setPitch(speed)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns while the player is missing or not yet prepared. It starts playback and the position
     * poll on a restart, or whenever the player has stopped.
     */
    private fun apply(voice: Voice, l: Float, r: Float, speed: Float, loop: Boolean, restart: Boolean) {
        val mp = voice.mp ?: return
        if (!voice.prepared) return
        try {
            mp.setVolume(l, r)
            mp.isLooping = loop
            setSpeed(mp, speed)
            if (restart || !mp.isPlaying) {
                mp.start()
                tick(voice)
            }
        } catch (_: Exception) {
        }
    }

    //Position poll while a voice plays
    private fun tick(voice: Voice) {
        handler.postDelayed(object : Runnable {
            override fun run() {
                val mp = voice.mp ?: return
                try {
                    if (voice.prepared) voice.position = mp.currentPosition / 1000.0
                } catch (_: Exception) {
                    return
                }
                if (voice.wantPlay) handler.postDelayed(this, 200)
            }
        }, 200)
    }

    private fun release(voice: Voice) {
        // wantPlay is cleared at once, so update and the poll stop at once. The release itself is
        // queued behind any tasks already posted for this voice.
        voice.wantPlay = false
        handler.post {
            try { voice.mp?.release() } catch (_: Exception) {}
            voice.mp = null
        }
    }

    fun stopAll() {
        for (voice in voices.values) release(voice)
        voices.clear()
        // Clearing missing lets download failures be logged again in the next session.
        missing.clear()
    }

    // ───── Asset preview ─────

    enum class PreviewState { LOADING, PLAYING, PAUSED, STOPPED, ERROR }

    /**
     * The fields are volatile because they are written on the handler or the download thread and
     * read by listeners on any thread.
     */
    class Preview(val id: Long) {
        @Volatile var state = PreviewState.LOADING
        @Volatile var position = 0f
        @Volatile var length = 0f
        @Volatile var error: String? = null
    }

    //Called whenever the preview's state or position changes
    val previewListeners = CopyOnWriteArrayList<() -> Unit>()
    @Volatile var preview: Preview? = null
        private set
    private var previewMp: MediaPlayer? = null

    private fun notifyPreview() { for (l in previewListeners) l() }

    /** Play/pause toggle for any `rbxassetid://` sound id, downloading it first. */
    fun togglePreview(id: Long, volume: Float = 0.5f) {
        val current = preview
        if (current != null && current.id == id) {
            when (current.state) {
                PreviewState.PLAYING -> { pausePreview(); return }
                PreviewState.PAUSED -> { resumePreview(); return }
                PreviewState.STOPPED -> if (current.length > 0) { resumePreview(); return } //replay from the start
                PreviewState.LOADING -> { stopPreview(); return } //toggling while loading cancels
                PreviewState.ERROR -> {} //fall through to retry
            }
        }
        stopPreview()
        val p = Preview(id)
        preview = p
        notifyPreview()
        Thread {
            try {
                AssetFetcher.load(id)
                handler.post {
                    // A newer preview, or a stop, replaced this one while it was downloading, so
                    // no player is made.
                    if (preview !== p) return@post
                    try {
                        val mp = MediaPlayer()
                        previewMp = mp
                        mp.setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build(),
                        )
                        // If the cache has no file after the load, the !! throws and the catch
                        // below marks the preview as ERROR.
                        mp.setDataSource(AssetFetcher.cacheFile(id)!!)
                        mp.setOnPreparedListener {
                            // The preview changed during preparation, so this player is released
                            // instead of played.
                            if (preview !== p) {
                                it.release()
                                return@setOnPreparedListener
                            }
                            p.length = it.duration / 1000f
                            // The volume is doubled and clamped; for example, the default 0.5
                            // gives 1, 0.2 gives 0.4, and 0 gives 0.05.
                            val v = (volume * 2f).coerceIn(0.05f, 1f)
                            it.setVolume(v, v)
                            it.start()
                            p.state = PreviewState.PLAYING
                            notifyPreview()
                            tick(p, it)
                        }
                        mp.setOnCompletionListener {
                            p.state = PreviewState.STOPPED
                            p.position = 0f
                            notifyPreview()
                        }
                        mp.setOnErrorListener { _, _, _ ->
                            p.state = PreviewState.ERROR
                            p.error = "This audio can't be played on this device"
                            notifyPreview()
                            true
                        }
                        mp.prepareAsync()
                    } catch (e: Exception) {
                        p.state = PreviewState.ERROR
                        p.error = e.message
                        notifyPreview()
                    }
                }
            } catch (e: Exception) {
                p.state = PreviewState.ERROR
                p.error = e.message ?: "Couldn't download the audio"
                notifyPreview()
            }
        }.start()
    }

    /**
     * Every 150 ms this reads the position and notifies listeners. It stops once the preview or
     * player is replaced or the state leaves PLAYING.
     */
    private fun tick(p: Preview, mp: MediaPlayer) {
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (preview !== p || previewMp !== mp || p.state != PreviewState.PLAYING) return
                try { p.position = mp.currentPosition / 1000f } catch (_: Exception) { return }
                notifyPreview()
                handler.postDelayed(this, 150)
            }
        }, 150)
    }

    fun pausePreview() {
        val p = preview ?: return
        handler.post {
            val mp = previewMp ?: return@post
            if (preview === p && p.state == PreviewState.PLAYING) {
                try { mp.pause(); p.position = mp.currentPosition / 1000f } catch (_: Exception) {}
                p.state = PreviewState.PAUSED
                notifyPreview()
            }
        }
    }

    fun resumePreview() {
        val p = preview ?: return
        handler.post {
            val mp = previewMp ?: return@post
            if (preview !== p) return@post
            try {
                // A preview that played to the end is rewound before it starts again.
                if (p.state == PreviewState.STOPPED) { mp.seekTo(0); p.position = 0f }
                mp.start()
            } catch (_: Exception) {
                return@post
            }
            p.state = PreviewState.PLAYING
            notifyPreview()
            tick(p, mp)
        }
    }

    /** Seeks the preview; ignored unless the current preview is [id]. */
    fun seekPreview(id: Long, sec: Float) {
        val p = preview ?: return
        if (p.id != id) return
        handler.post {
            val mp = previewMp ?: return@post
            // A length of zero means the player has not been prepared yet.
            if (preview !== p || p.length <= 0f) return@post
            val s = sec.coerceIn(0f, p.length)
            val ms = (s * 1000f).toInt()
            try { mp.seekTo(ms) } catch (_: Exception) { return@post }
            p.position = s
            // Seeking a finished clip makes it PAUSED, so the next toggle resumes from the seek
            // point rather than rewinding.
            if (p.state == PreviewState.STOPPED) p.state = PreviewState.PAUSED
            notifyPreview()
        }
    }

    fun stopPreview() {
        // The preview is cleared at once, so pending tasks and prepared listeners see a mismatch
        // and leave off. The release is queued on the handler, while the notify runs on the
        // caller's thread.
        val p = preview
        preview = null
        p?.state = PreviewState.STOPPED
        handler.post {
            try { previewMp?.release() } catch (_: Exception) {}
            previewMp = null
        }
        notifyPreview()
    }
}
