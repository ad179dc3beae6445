/*
 * Runs a play session: it drives a follow camera, picks the nearest usable ProximityPrompt and
 * turns touch input into Lua events. updateCamera either copies a Scriptable camera's CFrame or
 * eases yaw, pitch, zoom and eye height toward their targets, then shortens the distance when
 * static parts block the view. The input handlers cameraDrag, cameraZoom and keyTurn only move
 * those targets. The pointer and tap handlers first raycast the touch through aimMouse so the
 * Mouse table is current, then fire Mouse, UserInputService, ClickDetector and Tool signals.
 * triggerPrompt fires only on the prompt chosen by the last updatePrompts.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.EnumItemV
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.lua.LuaTypes
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Ray
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.render.FlyCamera
import kotlin.math.atan2
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue

/**
 * A play-through session: a character with a follow camera, ProximityPrompts,
 * and touch input forwarded to the Lua scripts (Mouse, UserInputService,
 * ClickDetectors, the equipped Tool). Implements [TreeListener].
 */
class PlaySession(
    private val studio: Studio,
    private val dataModel: DataModel,
    private val luaRuntime: LuaRuntime
) : TreeListener {

    /**
     * Passed, wrapped, to MouseClick and the prompt events, and read for CameraMode to decide
     * whether zoom is locked.
     */
    private var player: Instance? = null
    /**
     * When set, its position is the camera subject and the origin for prompt and ClickDetector
     * distances; when null, updatePrompts clears the active prompt and the camera falls back to
     * pos.
     */
    private var humanoidRootPart: Instance? = null
    /**
     * The Lua Mouse table; aimMouse refreshes its fields and the pointer handlers fire
     * Button1Down, Move and Button1Up on it, all skipped while it is null.
     */
    private var mouseTable: LuaTable? = null
    /**
     * Receives Activated on every tap, whether or not a part was hit.
     */
    private var equipped: Instance? = null
    /**
     * While true, prompts are hidden and the camera's eye height snaps instead of easing.
     */
    private var dead = false

    // Movement state.
    private var shiftLock = false
    /**
     * Camera subject used only when humanoidRootPart is null.
     */
    private var pos = Vector3.ZERO
    /**
     * Follow auto-rotate aims from this, and only while its magnitude exceeds 0.2.
     */
    private var lastDir = Vector3.ZERO
    private var grounded = false
    private var jumpRequested = false
    /**
     * Volatile so a value written by another thread is seen by updateCamera, which turns it into
     * yaw at 2.6 rad per second per unit.
     */
    @Volatile private var keyTurn = 0f          // keyboard turn input

    private var yawTarget = 0f                  // desired facing

    // Third-person camera state.
    private var camYaw = 0f
    private var camPitch = 0f
    private var camDist = 0f
    private var pitchTarget = 0f
    private var distTarget = 0f
    private var firstPerson = false
    private var isR15 = false

    /**
     * Compared with lastCamInput so auto-rotate waits 0.8 s after the last manual camera input.
     */
    private var time = 0.0

    // Advanced camera: collision v-clip occlusion, auto-rotate and smoothed Y.
    private var occluded = 0f
    private var lastCamInput = 0.0
    /**
     * Smoothed eye height; it snaps when NaN, when more than 6 units from the target, or while
     * dead.
     */
    private var subjectY = 0f

    // ProximityPrompts in the world.
    private var prompts = ArrayList<Instance>()
    /**
     * Volatile because triggerPrompt may read it on a different thread from updatePrompts.
     */
    @Volatile private var activePrompt: Instance? = null

    private fun updateCamera(dt: Float) {
        val camera = dataModel.workspace.get("CurrentCamera") as? Instance
        val cam = studio.camera
        // CameraType: 5 = Custom (default), 6 = Scriptable
        val camType = ((camera?.get("CameraType") as? EnumValue)?.value) ?: 5

        // Scriptable cameras are fully script-owned: the render camera just mirrors
        // CurrentCamera.CFrame and no smoothing runs.
        if (camType == 6 && camera != null) {
            (camera.get("CFrame") as? CFrame)?.let { cam.setFromCFrame(it) }
            firstPerson = false
        } else {
            // ── CameraMode → zoom limits (mode 1 locks first person) ──
            val (zMin, zMax) = zoomLimits()
            val mode = (player?.get("CameraMode") as? EnumValue)?.value
            val locked = mode == 1
            // Re-clamping every frame keeps distTarget valid when the zoom limits change after it
            // was set.
            distTarget = if (locked) zMin else distTarget.coerceIn(zMin, zMax)

            // ── rotation input: keyboard yaw, then Follow auto-rotate ──
            if (keyTurn != 0f) { yawTarget += keyTurn * dt * 2.6f; lastCamInput = time }
            if (Settings.cameraMode == "Follow" && !shiftLock && !firstPerson &&
                time - lastCamInput > 0.8 && lastDir.magnitude > 0.2f && grounded
            ) {
                val want = atan2((-lastDir.x).toDouble(), (-lastDir.z).toDouble()).toFloat()
                val da = wrapAngle(want - yawTarget)
                // Eases a fraction of the wrapped yaw gap each frame; for da = 1 rad and dt =
                // 0.016 the step is 1 − e^−0.0144 ≈ 0.0143 rad. Gaps of 2.2 rad or more are left
                // alone so the camera never swings round behind the view.
                if (kotlin.math.abs(da) < 2.2f) yawTarget += (1f - kotlin.math.exp((-0.9f * dt).toDouble()).toFloat()) * da
            }

            // ── smoothing ──
            val smooth = Settings.cameraSmoothing
            // Frame-rate-independent exponential smoothing: at dt = 1/60 the rate is 1 − e^−0.367
            // ≈ 0.31, so 31% of the remaining gap closes per frame; 1 snaps.
            val rate = if (smooth) 1f - kotlin.math.exp((-22f * dt).toDouble()).toFloat() else 1f
            camYaw += (yawTarget - camYaw) * rate
            camPitch += (pitchTarget - camPitch) * rate
            // Zoom smooths separately — snappy when off.
            camDist += (distTarget - camDist) *
                if (smooth) 1f - kotlin.math.exp((-14f * dt).toDouble()).toFloat() else 1f
            // Zooming under one unit also counts as first person, which disables v-clip,
            // auto-rotate and the shift-lock offset.
            firstPerson = locked || camDist < 1f

            cam.yaw = camYaw; cam.pitch = camPitch
            val subject: Vector3 = humanoidRootPart?.let { PartData.cframe(it).position } ?: pos
            val headH = 1.5f
            val rawTarget = subject.plus(Vector3(0f, headH, 0f))
            // Smoothed Y on non-flat ground, snapped on large jumps or death.
            subjectY = if (subjectY.isNaN() || kotlin.math.abs(subjectY - rawTarget.y) > 6f) rawTarget.y
            else if (dead) rawTarget.y else approach(subjectY, rawTarget.y, 18f, dt)
            val target = Vector3(rawTarget.x, subjectY, rawTarget.z)

            // ── shift-lock offsets the focus so the character sits off-centre ──
            val push = if (shiftLock && !firstPerson) cam.right.times(1.75f) else Vector3.ZERO
            val focus = target.plus(push)

            // ── v-clip: shorten dist to the first static part along eye→camera
            // (transparent/pass-through parts are ignored). ──
            var allowed = camDist
            if (!firstPerson) {
                val dir = cam.forward.unaryMinus()
                val at = focus.plus(dir.times(camDist))
                // A box around the eye-to-camera segment, padded 0.5 on each axis, bounds the
                // parts the raycast considers.
                val wmin = Vector3(minOf(focus.x, at.x), minOf(focus.y, at.y), minOf(focus.z, at.z))
                    .minus(Vector3(0.5f, 0.5f, 0.5f))
                val wmax = Vector3(maxOf(focus.x, at.x), maxOf(focus.y, at.y), maxOf(focus.z, at.z))
                    .plus(Vector3(0.5f, 0.5f, 0.5f))
                // Only parts that collide, are under 25% transparent and are not the character can
                // block the camera.
                val hit = Geometry.raycast(query(wmin, wmax), focus, dir, camDist) { p ->
                    !isCharacterPart(p) && p.get("CanCollide") != false &&
                        PartData.transparency(p) < 0.25f
                }
                // The camera stops 0.4 short of the hit but no nearer than 0.5; a hit at t = 5
                // gives 4.6, a hit at t = 0.7 gives 0.5.
                allowed = hit?.let { maxOf(0.5f, it.t - 0.4f) } ?: camDist
                // fast in, eased out
                occluded = if (allowed < occluded) allowed else approach(occluded, allowed, 6f, dt)
                allowed = minOf(camDist, occluded)
            } else occluded = allowed

            // Places the camera behind the focus along its forward axis at the occlusion-limited
            // distance.
            cam.pos = focus.minus(cam.forward.times(allowed))

            // Publish back to the Lua-visible CurrentCamera.
            if (camera != null) {
                camera.set("CFrame", cam.cframe(), false)
                camera.set("Focus", CFrame.at(rawTarget), false)
            }
        }

        (camera?.get("FieldOfView") as? Number)?.let {
            // Applied in both camera modes; clamped to 1–120 degrees.
            cam.fov = it.toFloat().coerceIn(1f, 120f)
        }
    }

    /**
     * Chooses the nearest enabled prompt whose MaxActivationDistance (default 10) covers the root
     * part, or null.
     */
    private fun updatePrompts() {
        val here = humanoidRootPart ?: run { activePrompt = null; return }
        if (dead || prompts.isEmpty()) { activePrompt = null; return }
        val p = PartData.cframe(here).position
        var best: Instance? = null
        var bestD = Float.MAX_VALUE
        for (pr in prompts) {
            if (pr.parent == null || pr.get("Enabled") == false) continue
            val parent = pr.parent ?: continue
            // A prompt's location comes from its parent part, its Attachment offset through the
            // attachment's parent, or a Model's pivot; any other parent skips the prompt.
            val pos = when {
                parent.isA("BasePart") -> PartData.cframe(parent).position
                parent.className == "Attachment" -> {
                    // the attachment's world position: parent part ⊗ its CFrame
                    val pp = parent.parent
                    if (pp != null) PartData.cframe(pp).times(
                        (parent.get("CFrame") as? CFrame)?.position ?: Vector3.ZERO
                    ) else null
                }
                parent.isA("Model") -> luaRuntime.api.modelPivot(parent).position
                else -> null
            } ?: continue
            val d = pos.minus(p).magnitude
            val max = (pr.get("MaxActivationDistance") as? Number)?.toFloat() ?: 10f
            // Strict < means that of two equally near prompts the earlier in the list wins.
            if (d <= max && d < bestD) { bestD = d; best = pr }
        }
        activePrompt = best
    }

    /**
     * Only sets the flag; the jump itself is not performed here.
     */
    fun requestJump() { jumpRequested = true }

    /** touch-drag → camera yaw and pitch. */
    fun cameraDrag(dx: Float, dy: Float) {
        // With sensitivity 1, a 100 px horizontal drag turns the yaw target 0.75 rad.
        val s = Settings.playCameraSensitivity * 0.0075f
        yawTarget -= dx * s
        // Pitch is capped at ±1.4 rad, just short of straight up or down.
        pitchTarget = (pitchTarget - dy * s).coerceIn(-1.4f, 1.4f)
        lastCamInput = time
    }

    fun cameraZoom(factor: Float) {
        val (zMin, zMax) = zoomLimits()
        // Factors above 1 zoom in: distance 20 with factor 2 becomes 10, then clamped to the
        // limits.
        distTarget = (distTarget / factor).coerceIn(zMin, zMax)
    }

    /**
     * ShiftLock availability: the setting must be on and
     * StarterPlayer.EnableMouseLockOption must not be false.
     */
    val shiftLockAllowed: Boolean
        get() {
            val settingOn = Settings.shiftLockSwitch
            // Comparing with false means a missing property still permits shift lock.
            return settingOn && dataModel.findService("StarterPlayer")
                ?.get("EnableMouseLockOption") != false
        }

    fun toggleShiftLock() {
        // If shift lock becomes unavailable, a toggle forces it off rather than flipping it.
        if (!shiftLockAllowed) { shiftLock = false; return }
        shiftLock = !shiftLock
    }

    // ── input ──────────────────────────────────────────────────────────────

    /** Raycast the touched pixel into the scene and keep Mouse.Hit/Target fresh.
     * Returns the hit, if any. */
    private fun aimMouse(xPx: Float, yPx: Float): RayHit? {
        // Positions reported to Lua are in dp, the pixel value divided by screen density.
        val d = studio.density
        lastTouchDp = Vector2(xPx / d, yPx / d)
        val (origin, dir) = studio.view.screenRay(xPx, yPx)
        // Character parts, fully transparent parts and the Mouse.TargetFilter
        // subtree never receive picks.
        val filter = (mouseTable?.get("TargetFilter")?.takeIf { it.isuserdata() })
            ?.touserdata() as? Instance
        val hit = Geometry.raycast(studio.renderParts(), origin, dir, 2000f) { part ->
            !isCharacterPart(part) && part.get("Transparency") != 1f &&
                (filter == null || (part !== filter && !part.isDescendantOf(filter)))
        }
        mouseTable?.let { m ->
            val hp = hit?.position ?: origin.plus(dir.times(1000f))
            m.set("Hit", LuaTypes.wrap(CFrame.lookAt(origin, hp).withPosition(hp)))
            m.set("Target", luaRuntime.wrap(hit?.part))
            // The surface is always reported as Top, whatever face was hit.
            m.set("TargetSurface", LuaTypes.wrap(EnumItemV("NormalId", "Top", 1)))
            m.set("X", LuaValue.valueOf((xPx / d).toDouble()))
            m.set("Y", LuaValue.valueOf((yPx / d).toDouble()))
            m.set("UnitRay", LuaTypes.wrap(Ray(origin, dir)))
            m.set("Origin", LuaTypes.wrap(CFrame.lookAt(origin, origin.plus(dir))))
            m.set("ViewSizeX", LuaValue.valueOf(studio.viewportSizeDp().x.toDouble()))
            m.set("ViewSizeY", LuaValue.valueOf(studio.viewportSizeDp().y.toDouble()))
        }
        return hit
    }

    @Volatile private var lastTouchDp: Vector2? = null

    private fun touchInput(xPx: Float, yPx: Float, stateName: String, stateValue: Int,
                           delta: Vector2 = Vector2(0f, 0f)): LuaTable {
        val d = studio.density
        return LuaTable().apply {
            set("UserInputType", LuaTypes.wrap(EnumItemV("UserInputType", "Touch", 7)))
            set("UserInputState", LuaTypes.wrap(EnumItemV("UserInputState", stateName, stateValue)))
            set("KeyCode", LuaTypes.wrap(EnumItemV("KeyCode", "Unknown", 0)))
            set("Position", LuaTypes.wrap(Vector3(xPx / d, yPx / d, 0f)))
            set("Delta", LuaTypes.wrap(Vector3(delta.x / d, delta.y / d, 0f)))
        }
    }

    /**
     * Each access also sets archivable to false on the UserInputService instance.
     */
    private fun uis() = dataModel.getService("UserInputService").apply { archivable = false }

    /** Touch went down → Mouse.Button1Down + InputBegan + TouchStarted. */
    fun pointerDown(xPx: Float, yPx: Float) {
        aimMouse(xPx, yPx)
        // Stored so the next pointerMove can report the pixel delta.
        lastPointer = Vector2(xPx, yPx)
        mouseTable?.let { luaRuntime.fire(it, "Button1Down") }
        luaRuntime.fire(uis(), "InputBegan", touchInput(xPx, yPx, "Begin", 0), LuaValue.FALSE)
        luaRuntime.fire(uis(), "TouchStarted", touchInput(xPx, yPx, "Begin", 0), LuaValue.FALSE)
    }

    /** Drag move → Mouse.Move/Hit/Target + InputChanged + TouchMoved. */
    fun pointerMove(xPx: Float, yPx: Float) {
        aimMouse(xPx, yPx)
        // A move with no preceding down reports a zero delta.
        val prev = lastPointer ?: Vector2(xPx, yPx)
        lastPointer = Vector2(xPx, yPx)
        mouseTable?.let { luaRuntime.fire(it, "Move") }
        val dt = touchInput(xPx, yPx, "Change", 1,
            Vector2(xPx - prev.x, yPx - prev.y))
        luaRuntime.fire(uis(), "InputChanged", dt, LuaValue.FALSE)
        luaRuntime.fire(uis(), "TouchMoved", dt, LuaValue.FALSE)
    }

    /** Touch released → Mouse.Button1Up + InputEnded + TouchEnded. */
    fun pointerUp(xPx: Float, yPx: Float) {
        aimMouse(xPx, yPx)
        lastPointer = null
        mouseTable?.let { luaRuntime.fire(it, "Button1Up") }
        luaRuntime.fire(uis(), "InputEnded", touchInput(xPx, yPx, "End", 2), LuaValue.FALSE)
        luaRuntime.fire(uis(), "TouchEnded", touchInput(xPx, yPx, "End", 2), LuaValue.FALSE)
    }

    private var lastPointer: Vector2? = null

    /** A tap → TouchTap (and TouchTapInWorld on a hit), a ClickDetector in range, and the equipped Tool's Activated. */
    fun tap(xPx: Float, yPx: Float) {
        val d = studio.density
        // The ray origin serves as the distance origin for ClickDetectors when there is no root
        // part.
        val (old, _) = studio.view.screenRay(xPx, yPx)
        val hit = aimMouse(xPx, yPx)
        // UserInputService.TouchTap always, TouchTapInWorld only when a part was hit.
        // Both carry the touch position and gameProcessedEvent = false.
        val uis = uis()
        luaRuntime.fire(uis, "TouchTap",
            LuaTable().apply { set(1, LuaTypes.wrap(Vector2(xPx / d, yPx / d))) }, LuaValue.FALSE)
        hit?.let {
            luaRuntime.fire(uis, "TouchTapInWorld",
                LuaTypes.wrap(Vector2(xPx / d, yPx / d)), LuaValue.FALSE)
        }
        // the nearest ClickDetector on the touched part/ancestor, within distance
        hit?.let { h ->
            var part: Instance? = h.part
            // Climbs from the hit part toward workspace; the first ClickDetector found ends the
            // search, even when it is out of range and does not fire.
            while (part != null && part !== dataModel.workspace) {
                val cd = part.findFirstChildOfClass("ClickDetector")
                if (cd != null) {
                    // ClickDetectors default to a range of 32 units, measured to the hit point
                    // rather than to the part.
                    val cdMax = (cd.get("MaxActivationDistance") as? Number)?.toFloat() ?: 32f
                    val from = humanoidRootPart?.let { PartData.cframe(it).position } ?: old
                    if (h.position.minus(from).magnitude <= cdMax)
                        luaRuntime.fire(cd, "MouseClick", luaRuntime.wrap(player))
                    break
                }
                part = part.parent
            }
        }
        equipped?.let { luaRuntime.fire(it, "Activated") }
    }

    /**
     * Fires Triggered, then the service-wide PromptTriggered, then TriggerEnded, in that order; it
     * does nothing when no prompt is in range.
     */
    fun triggerPrompt() {
        val pr = activePrompt ?: return
        luaRuntime.fire(pr, "Triggered", luaRuntime.wrap(player))
        luaRuntime.fire(dataModel.getService("ProximityPromptService").apply { archivable = false },
            "PromptTriggered", luaRuntime.wrap(pr), luaRuntime.wrap(player))
        luaRuntime.fire(pr, "TriggerEnded", luaRuntime.wrap(player))
    }

}
