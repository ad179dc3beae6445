/*
 * Holds the whole editor session: the edit DataModel and, during a playtest, a cloned play
 * DataModel, along with the selection, fly camera, plugin state, clipboard and undo recording.
 * Mutating calls take the shared lock and record undo ops through setProp and reparent between
 * undo.begin and undo.commit. They notify Listener objects only after releasing the lock. A tree
 * listener on whichever model is live marks the render caches stale and debounces tree and
 * property notifications onto the main thread. The render thread drains glJobs in frame(), then
 * steps either the PlaySession or the edit camera and edit runtime.
 */
package com.obrirel.mobilestudiotest.core

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.obrirel.mobilestudiotest.audio.AudioEngine
import com.obrirel.mobilestudiotest.engine.Geometry
import com.obrirel.mobilestudiotest.engine.PlaySession
import com.obrirel.mobilestudiotest.format.RbxBinaryWriter
import com.obrirel.mobilestudiotest.format.RbxDocument
import com.obrirel.mobilestudiotest.format.RbxFile
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.lua.LuaTypes
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.ClassDb
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Ray
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.net.CloudPlace
import com.obrirel.mobilestudiotest.render.FlyCamera
import com.obrirel.mobilestudiotest.render.ViewState
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue

/** Editor session state: edit/play models, selection, camera, plugins and undo. */
class Studio(val app: Context) {
    /**
     * Monitor guarding the models, selection, undo and render caches; the mutators below hold it
     * while changing state and call listeners after leaving it.
     */
    val lock = Any()
    /**
     * Main-thread handler for listener callbacks, toasts and the debounced tree and property
     * notifications.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * Pixels per dp; guiUnit uses it to convert between pixel coordinates and GUI layout units.
     */
    val density: Float = app.resources.displayMetrics.density

    /**
     * Starts as a freshly built place and is reassigned only by replaceEditModel, which also moves
     * the tree listener and rebuilds the edit runtime.
     */
    var editModel: DataModel = PlaceFactory.newPlace(); private set
    /**
     * Instances currently picked; cleared on every play start, play stop and model replacement.
     */
    val selection = ArrayList<Instance>()

    /**
     * Each of these tool-mode setters stores the value, then calls onToolChanged on every listener
     * synchronously on the calling thread.
     */
    var tool = Tool.MOVE
        set(v) {
            field = v
            listeners.forEach { it.onToolChanged() }
        }
    var multiSelect = false
        set(v) {
            field = v
            listeners.forEach { it.onToolChanged() }
        }
    var boxSelect = false
        set(v) {
            field = v
            listeners.forEach { it.onToolChanged() }
        }
    /**
     * Stored in Settings rather than in a field of this class; the setter still notifies listeners
     * like the other tool flags.
     */
    var selectInsideModels: Boolean
        get() = Settings.selectInsideModels
        set(v) {
            Settings.selectInsideModels = v; listeners.forEach { it.onToolChanged() }
        }

    /**
     * Volatile so writes are visible across threads without taking the lock.
     */
    @Volatile var modifierHeld = false

    val camera = FlyCamera()
    val view = ViewState()

    /**
     * These snap and collision options read and write Settings directly; changing them notifies no
     * listener.
     */
    var moveSnap: Float
        get() = Settings.moveSnap
        set(v) { Settings.moveSnap = v }
    var rotSnap: Float
        get() = Settings.rotSnap
        set(v) { Settings.rotSnap = v }
    var snapEnabled: Boolean
        get() = Settings.moveSnapOn
        set(v) { Settings.moveSnapOn = v }
    var rotSnapEnabled: Boolean
        get() = Settings.rotSnapOn
        set(v) { Settings.rotSnapOn = v }
    var collisionsEnabled: Boolean
        get() = Settings.dragCollisions
        set(v) { Settings.dragCollisions = v }

    /**
     * Fly-camera input read by frame(): moveX strafes along camera.right, moveY is negated and
     * applied along camera.forward, and flyUp/flyDown add world Y. startPlay and stopPlay both
     * zero moveX and moveY.
     */
    @Volatile var moveX = 0f
    @Volatile var moveY = 0f
    @Volatile var flyUp = false
    @Volatile var flyDown = false
    /**
     * The setter clamps to 0.05–200; frame() multiplies it by 40 for the target speed per second,
     * so 1.0 gives 40.
     */
    var flySpeed: Float
        get() = Settings.flySpeed
        set(v) { Settings.flySpeed = v.coerceIn(0.05f, 200f) }

    /**
     * Rotation still owed to the camera while smoothing is on; frame() applies a fraction each
     * frame and decays these toward zero.
     */
    private var pendingYaw = 0f
    private var pendingPitch = 0f

    /** With camera smoothing on, the rotation is queued and eased in by frame(). */
    fun rotateEditCamera(dYaw: Float, dPitch: Float) {
        // Sensitivity scales the raw deltas before they are queued or applied, e.g. dYaw 0.1 with
        // sensitivity 2 becomes 0.2.
        val s = Settings.cameraSensitivity
        if (Settings.cameraSmoothing) {
            pendingYaw += dYaw * s; pendingPitch += dPitch * s
        } else camera.rotate(dYaw * s, dPitch * s)
    }

    /**
     * setProp and reparent record their ops here; begin/commit pairs group them into named undo
     * steps.
     */
    val undo = UndoManager(this)
    var fileUri: Uri? = null
    var fileName: String = "Place1.rbxl"
    /**
     * Set by markDirty and cleared by replaceEditModel, markSaved and markSavedToCloud; nothing
     * else changes it.
     */
    var dirty = false
        private set
    var cloud: CloudPlace? = null

    val plugins = PluginManager(this)
    /**
     * Copy-on-write lists, so UI code can iterate buttons and widgets while plugin scripts add to
     * them without a ConcurrentModificationException.
     */
    val pluginButtons = CopyOnWriteArrayList<PluginButton>()
    val pluginWidgets = CopyOnWriteArrayList<PluginWidget>()
    val dataStores = HashMap<String, HashMap<String, String>>()
    var pluginMenuHandler: ((String, List<String>, (Int) -> Unit) -> Unit)? = null
    var openScriptHandler: ((Instance) -> Unit)? = null
    var toastHandler: ((String) -> Unit)? = null
    /**
     * Detached clones made at copy time; paste clones them again, so the same clipboard can be
     * pasted repeatedly.
     */
    private var clipboard: List<Instance> = emptyList()

    /**
     * Every callback defaults to a no-op, so implementers override only what they need. Some
     * arrive through main.post and others synchronously on whatever thread made the change.
     */
    interface Listener {
        fun onTreeChanged() {}
        fun onSelectionChanged() {}
        fun onPropsChanged() {}
        fun onModelReplaced() {}
        fun onPlayStateChanged() {}
        fun onToolChanged() {}
        fun onPluginsChanged() {}
        fun onDirtyChanged() {}
    }

    val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * Set when a render-relevant subtree is added or removed or the live model changes; the next
     * renderParts call rebuilds every render cache and clears it.
     */
    @Volatile private var partsDirty = true
    private val partsCache = ArrayList<Instance>()
    /**
     * Non-part classes whose insertion or removal also invalidates the render caches; services
     * count as well, see renderRelevant.
     */
    private val RENDER_CLASSES = setOf(
        "Decal", "Texture", "SurfaceGui", "Shirt", "Pants", "ShirtGraphic", "Sound", "SelectionBox",
        "Highlight", "BoxHandleAdornment", "SelectionSphere",
        "Handles", "ArcHandles",
        "RopeConstraint", "RodConstraint", "SpringConstraint", "Beam"
    )
    /**
     * Debounce flags: while a notification is pending, further changes fold into it instead of
     * posting another.
     */
    private var treePosted = false
    private var propsPosted = false
    /**
     * Attached to the edit model, and to the play clone while a playtest runs, so edits to either
     * tree reach the UI. Adds and removes always post a tree refresh, but only render-relevant
     * subtrees mark the caches stale.
     */
    private val treeListener = object : TreeListener {
        override fun childAdded(parent: Instance, child: Instance) {
            if (renderRelevant(child)) partsDirty = true; postTree()
        }
        override fun childRemoved(parent: Instance, child: Instance) {
            if (renderRelevant(child)) partsDirty = true; postTree()
        }
        override fun propChanged(inst: Instance, name: String) {
            // Only renames affect the tree view; property panels refresh only when the changed
            // instance is in the selection, compared by identity.
            if (name == "Name") postTree()
            if (selection.any { it === inst }) postProps()
        }
    }

    /**
     * Lua runtime bound to the edit model; replaceEditModel shuts it down and builds a new one.
     */
    var editRuntime: LuaRuntime; private set

    init {
        // Wires the first model the same way replaceEditModel wires later ones: tree listener, new
        // runtime, then the camera from the saved CurrentCamera.
        editModel.listeners += treeListener
        editRuntime = LuaRuntime(this, editModel, false)
        resetCameraFromModel()
    }

    /**
     * Recursive, so a Model holding a Folder that holds a Part still counts; the search descends
     * until it finds a BasePart, a render class or a service.
     */
    private fun renderRelevant(i: Instance): Boolean {
        if (i.isA("BasePart") || i.className in RENDER_CLASSES || i.isService) return true
        return i.children.any { renderRelevant(it) }
    }

    /**
     * At most one onTreeChanged is posted per 120 ms window, so inserting 50 parts in one burst
     * produces a single callback.
     */
    private fun postTree() { if (treePosted) return; treePosted = true
        main.postDelayed({ treePosted = false; listeners.forEach { it.onTreeChanged() } }, 120) }
    /**
     * Property refresh uses a longer 200 ms window, so a stream of changes on a selected instance
     * yields few panel rebuilds.
     */
    private fun postProps() { if (propsPosted) return; propsPosted = true
        main.postDelayed({ propsPosted = false; listeners.forEach { it.onPropsChanged() } }, 200) }

    fun markDirty() {
        // Only the clean-to-dirty transition notifies, and it does so asynchronously; repeated
        // calls while already dirty do nothing.
        if (!dirty) { dirty = true; main.post { listeners.forEach { it.onDirtyChanged() } } }
    }

    /**
     * Posted to the main thread, so any thread can call it; nothing is shown while toastHandler is
     * null.
     */
    fun toast(msg: String) = main.post { toastHandler?.invoke(msg) }

    /** Edit-mode GUI scale: the plugin UI scale setting when positive, else derived from the view height. */
    fun editGuiScale(): Float {
        val u = Settings.pluginUiScale
        // E.g. density 2 and an 832 px tall view give 832/2/520 = 0.8; a taller view clamps to 1
        // and a shorter one to 0.6.
        return if (u > 0f) u else (view.height / density / 520f).coerceIn(0.6f, 1f)
    }

    /** Pixels per GUI layout unit: density while playing, density × editGuiScale while editing. */
    fun guiUnit(): Float = if (play != null) density else density * editGuiScale()

    /** Viewport size in dp layout units — what GUI absolute sizes/offsets are authored in. */
    fun viewportSizeDp(): Vector2 {
        // E.g. a 1600×900 px view at density 2 during play gives 800×450.
        val u = guiUnit(); return Vector2(view.width / u, view.height / u)
    }

    /**
     * Last plugin mouse position in GUI units, written by pluginMouseEvent.
     */
    @Volatile var lastEditPointer: Vector2? = null

    /**
     * Edit camera position, yaw and pitch captured by startPlay and restored by stopPlay.
     */
    private var editCamSaved: Triple<Vector3, Float, Float>? = null

    /**
     * Expands selected Models and non-service Folders to their descendant parts. The identity set
     * lists a part once even when both it and its containing model are selected.
     */
    fun selectedParts(): List<Instance> {
        val out = ArrayList<Instance>()
        val seen = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
        for (s in selection) {
            if (s.isA("BasePart") && seen.add(s)) out += s
            if (!s.isService && (s.isA("Model") || s.className == "Folder")) s.descendants()
                .forEach { if (it.isA("BasePart") && seen.add(it)) out += it }
        }
        return out
    }

    /** True if an ancestor below the DataModel is a PartOperation; such parts are left out of the scene lists. */
    private fun insideOperation(i: Instance): Boolean {
        var p = i.parent; while (p != null && p !is DataModel) {
            if (p.isA("PartOperation")) return true; p = p.parent
        }
        return false
    }

    /**
     * Returns the cached part list, rebuilding all render caches in one pass over Workspace and
     * the play-only containers when partsDirty is set. The other render accessors call this first,
     * so they never return a stale cache. renderListVersion increments on every rebuild so
     * consumers can tell the lists were replaced.
     */
    fun renderParts(): List<Instance> {
        // The flag is cleared before the scan, so a tree change arriving during the rebuild sets
        // it again and forces another rebuild on the next call.
        if (partsDirty) { partsDirty = false; renderListVersion++
            partsCache.clear(); decalsCache.clear(); constraintsCache.clear()
            surfaceGuisCache.clear(); clothingCache.clear(); adornCache.clear(); soundsCache.clear()
            val ws = model.findService("Workspace")
            if (ws != null) for (i in ws.descendants()) {
                // Terrain and parts nested under a PartOperation are left out; decals and textures
                // count only when their direct parent is a part.
                if (i.isA("BasePart")) { if (i.className != "Terrain" && !insideOperation(i)) partsCache += i }
                else if ((i.className == "Decal" || i.className == "Texture") &&
                    i.parent?.isA("BasePart") == true) decalsCache += i
                else if (i.className == "SurfaceGui") surfaceGuisCache += i
                else if (i.className == "Shirt" || i.className == "Pants" || i.className == "ShirtGraphic") clothingCache += i
                else if (i.className in ADORNMENTS) adornCache += i
                else if (i.className == "Sound") soundsCache += i
                else if (i.className == "RopeConstraint" || i.className == "RodConstraint" ||
                    i.className == "SpringConstraint" || i.className == "Beam") constraintsCache += i
            }
            // PlayerGui and Backpack exist only while the session has a player; a SurfaceGui there
            // is listed only when its Adornee is an Instance.
            val pg = play?.player?.findFirstChild("PlayerGui")
            if (pg != null) for (i in pg.descendants()) {
                if (i.className == "SurfaceGui" && i["Adornee"] is Instance) surfaceGuisCache += i
                else if (i.className == "Sound") soundsCache += i
                else if (i.className in ADORNMENTS) adornCache += i
            }
            play?.player?.findFirstChild("Backpack")?.descendants()
                ?.forEach { if (it.className in ADORNMENTS) adornCache += it }
            // SoundService and PlayerScripts sounds are gathered only during a playtest, while
            // CoreGui adornments below are gathered in edit mode too.
            if (play != null) {
                model.findService("SoundService")?.descendants()
                    ?.forEach { if (it.className == "Sound") soundsCache += it }
                play?.player?.findFirstChild("PlayerScripts")?.descendants()
                    ?.forEach { if (it.className == "Sound") soundsCache += it }
            }
            model.findService("CoreGui")?.descendants()
                ?.forEach { if (it.className in ADORNMENTS) adornCache += it }
        }
        return partsCache
    }
    /**
     * Each accessor returns the cache list itself, which the next rebuild clears and refills in
     * place.
     */
    fun renderConstraints(): List<Instance> { renderParts(); return constraintsCache }

    private val decalsCache = ArrayList<Instance>()
    fun renderDecals(): List<Instance> { renderParts(); return decalsCache }
    private val constraintsCache = ArrayList<Instance>()
    private val surfaceGuisCache = ArrayList<Instance>()
    fun renderSurfaceGuis(): List<Instance> { renderParts(); return surfaceGuisCache }
    private val clothingCache = ArrayList<Instance>()
    fun renderClothing(): List<Instance> { renderParts(); return clothingCache }
    private val adornCache = ArrayList<Instance>()
    private val ADORNMENTS = setOf("SelectionBox", "Highlight", "BoxHandleAdornment",
        "SelectionSphere", "Handles", "ArcHandles")
    fun renderAdornments(): List<Instance> { renderParts(); return adornCache }
    private val soundsCache = ArrayList<Instance>()
    fun audibleSounds(): List<Instance> { renderParts(); return soundsCache }

    /**
     * Bumped on every cache rebuild.
     */
    var renderListVersion = 0; private set
    /**
     * Forces the next renderParts call to rebuild every cache.
     */
    fun invalidateRenderLists() { partsDirty = true }

    @Volatile var shadowsEnabled = true

    var play: PlaySession? = null; private set
    var playModel: DataModel? = null; private set
    /**
     * Editing and rendering go through model, so during a playtest they act on the clone and the
     * edit model is untouched until stopPlay.
     */
    val model: DataModel get() = playModel ?: editModel
    val isPlaying get() = playModel != null

    /** Jobs queued for the render thread; drained at the start of frame(). */
    val glJobs = ConcurrentLinkedQueue<() -> Unit>()

    /**
     * Current fly-camera velocity; eased toward the input target when smoothing is on.
     */
    private var camVel = Vector3.ZERO
    /**
     * Time the last queued job finished; frame() uses it to cap dt right after jobs run.
     */
    private var lastJobEnd = 0L
    /** Drain queued jobs, then step the playtest, or the edit camera and edit runtime. */
    fun frame(dt0: Float) {
        var dt = dt0
        // Jobs run on this thread in queue order before any stepping, each one updating
        // lastJobEnd.
        while (true) { val j = glJobs.poll() ?: break; j(); lastJobEnd = System.nanoTime() }
        // If a job finished under 50 ms ago, dt is capped at 1/60 s so time spent in jobs is not
        // fed into the step; e.g. dt 0.3 becomes about 0.0167.
        if (System.nanoTime() - lastJobEnd < 50_000_000L) dt = minOf(dt, 1f / 60f)
        val ps = play
        if (ps != null) {
            // Audio errors are logged as warnings and do not interrupt the playtest frame.
            ps.step(dt); try { AudioEngine.update(this) } catch (e: Exception) { OutputLog.warn("Audio: ${e.message}") }
        } else {
                val c = camera
                if (pendingYaw != 0f || pendingPitch != 0f) {
                    // Frame-rate-independent easing: at 60 fps k = 1 − e^(−0.4) ≈ 0.33, so about a
                    // third of the remaining rotation is applied each frame.
                    val k = 1f - exp(-24f * dt)
                    val dy = pendingYaw * k; val dp = pendingPitch * k
                    c.rotate(dy, dp); pendingYaw -= dy; pendingPitch -= dp
                    // Tiny remainders snap to zero so the easing ends instead of rotating by ever
                    // smaller amounts.
                    if (abs(pendingYaw) < 1e-4f) pendingYaw = 0f
                    if (abs(pendingPitch) < 1e-4f) pendingPitch = 0f
                }
                var mv = c.forward * (-moveY) + c.right * moveX
                if (flyUp) mv += Vector3.Y
                if (flyDown) mv -= Vector3.Y
                // Input under 0.01 magnitude counts as none. The direction is not normalized, so
                // strafing plus forward plus up moves faster than one axis alone.
                val target = if (mv.magnitude > 0.01f) mv * (flySpeed * 40f) else Vector3.ZERO
                // With smoothing, velocity closes 1 − e^(−9·dt) of the gap each frame (about 14%
                // at 60 fps); without smoothing it jumps straight to the target.
                camVel = if (Settings.cameraSmoothing) camVel + (target - camVel) * (1f - exp(-9f * dt)) else target
                // Speeds under 0.001 are zeroed so the camera comes to rest.
                if (camVel.magnitude > 1e-3f) c.pos = c.pos + camVel * dt else camVel = Vector3.ZERO
                // Edit-mode scripts and plugins still get RenderStepped and Heartbeat each frame
                // with the same dt before the runtime steps.
                editModel.findService("RunService")?.let { rs ->
                    val dtv = LuaValue.valueOf(dt.toDouble())
                    editRuntime.fire(rs, "RenderStepped", dtv)
                    editRuntime.fire(rs, "Heartbeat", dtv)
                }
                editRuntime.step(dt)
        }
    }

    fun playHere() {
        synchronized(lock) {
            // The ray starts at the viewport centre. The first collidable part within 2000 sets
            // the spawn point; a miss spawns 12 units ahead of the camera.
            val (o, d) = view.screenRay(view.width / 2f, view.height / 2f)
            val hit = Geometry.raycast(renderParts(), o, d, 2000f) { it["CanCollide"] != false }
            playHereAt = hit?.position ?: (camera.pos + camera.forward * 12f)
        }
        startPlay()
    }

    fun playAs(target: Instance) {
        // Tag the target only while startPlay runs and always remove the tag afterwards.
        synchronized(lock) {
            if (isPlaying) return
            // A single part plays as itself; otherwise all descendant parts define the bounds.
            val parts = if (target.isA("BasePart")) listOf(target)
                else target.descendants().filter { it.isA("BasePart") }
            if (parts.isEmpty()) { toast("${target.name} has no parts to play as"); return }
            target.attributes[PLAY_AS_TAG] = true
            // The spawn is the centre of the bounds' bottom face, e.g. bounds (0,0,0)–(4,6,2) give
            // (2,0,1).
            Geometry.boundsOf(parts)?.let { (lo, hi) ->
                playHereAt = Vector3((lo.x + hi.x) / 2f, lo.y, (lo.z + hi.z) / 2f)
            }
        }
        // The tag is present on the edit model while startPlay clones it. It is removed in finally
        // even if startPlay throws.
        try {
            startPlay()
        } finally {
            synchronized(lock) { target.attributes.remove(PLAY_AS_TAG) }
        }
    }
    /**
     * Spawn point set by playHere or playAs just before startPlay; this class never clears it.
     */
    @Volatile var playHereAt: Vector3? = null

    /**
     * Commits pending undo, saves the edit camera, clones the edit model and opens a PlaySession
     * on the clone. The session's start() is deferred to glJobs so it runs on the render thread at
     * the next frame.
     */
    fun startPlay() {
        synchronized(lock) {
            if (isPlaying) return
            // Closes any open undo group before the edit model is cloned.
            undo.commit()
            selection.clear()
            editCamSaved = Triple(camera.pos, camera.yaw, camera.pitch)
            val pm = editModel.cloneModel()
            playModel = pm
            pm.listeners += treeListener
            partsDirty = true
            moveX = 0f; moveY = 0f
            val ps = PlaySession(this, pm)
            play = ps
            // Audio callbacks are routed to this session's runtime. onEnded also destroys one-shot
            // sounds and PlayOnRemove sounds already removed from the tree.
            AudioEngine.onLoaded = { snd -> ps.rt.fire(snd, "Loaded",
                LuaValue.valueOf(snd["SoundId"]?.toString() ?: "")) }
            AudioEngine.onEnded = { snd -> ps.rt.fire(snd, "Ended",
                LuaValue.valueOf(snd["SoundId"]?.toString() ?: ""))
                if (snd.attributes["__oneShot"] == true || (snd["PlayOnRemove"] == true && snd.parent == null)) snd.destroy() }
            // The identity check skips the start if the session was stopped or replaced before the
            // render thread reached this job; start errors are logged, not thrown.
            glJobs.add { if (play === ps) try { ps.start() }
                catch (e: Exception) { OutputLog.error("Playtest failed to start: $e") } }
        }
        // Listeners run after the lock is released, on the calling thread.
        listeners.forEach { it.onSelectionChanged(); it.onModelReplaced(); it.onPlayStateChanged() }
    }

    /**
     * Ends the session and audio, detaches the listener from the clone and discards it, then
     * restores the saved edit camera. Playtest changes never reach the edit model.
     */
    fun stopPlay() {
        synchronized(lock) {
            val ps = play ?: return
            ps.stop()
            AudioEngine.stopAll()
            playModel?.listeners?.remove(treeListener)
            playModel = null
            play = null
            selection.clear()
            partsDirty = true
            editCamSaved?.let { (p, y, pi) -> camera.pos = p; camera.yaw = y; camera.pitch = pi }
            // Field of view returns to 70 whatever it was before the playtest.
            camera.fov = 70f
            moveX = 0f; moveY = 0f
        }
        listeners.forEach { it.onSelectionChanged(); it.onModelReplaced(); it.onPlayStateChanged() }
    }

    /**
     * Stops a running playtest before taking the lock. It then moves listener, runtime and plugin
     * UI to the new model and clears selection and undo history, which refer to the old tree.
     */
    fun replaceEditModel(dm: DataModel, uri: Uri?, name: String, isXml: Boolean, cloud: CloudPlace? = null) {
        this.cloud = cloud
        if (isPlaying) stopPlay()
        synchronized(lock) {
            editModel.listeners -= treeListener
            // The old runtime is shut down and the buttons and widgets holding references to it
            // are dropped before the new runtime is built.
            editRuntime.shutdown()
            pluginButtons.clear()
            pluginWidgets.clear()
            editModel = dm
            dm.listeners += treeListener
            editRuntime = LuaRuntime(this, dm, false)
            selection.clear()
            undo.clear(); partsDirty = true
            fileUri = uri; fileName = name; fileIsXml = isXml; dirty = false
            resetCameraFromModel()
        }
        listeners.forEach { it.onModelReplaced(); it.onSelectionChanged(); it.onDirtyChanged(); it.onPluginsChanged() }
        // Plugins load after listeners have seen the new model, outside the lock.
        plugins.loadAll()
    }

    fun newPlace(template: PlaceFactory.Template = PlaceFactory.Template.BASEPLATE) =
        replaceEditModel(PlaceFactory.newPlace(template), null, "Place1.rbxl", false)

    /**
     * Uses the saved CurrentCamera CFrame unless it is missing or within 0.01 of the origin;
     * otherwise it falls back to (0,20,40), yaw 0, pitch −0.4.
     */
    private fun resetCameraFromModel() {
        val cur = editModel.workspace["CurrentCamera"] as? Instance
        val cf = cur?.get("CFrame") as? CFrame
        if (cf != null && cf.position.magnitude > 0.01f) camera.setFromCFrame(cf)
        else { camera.pos = Vector3(0f, 20f, 40f); camera.yaw = 0f; camera.pitch = -0.4f }
    }

    var fileIsXml = false

    /**
     * Copies the live camera into CurrentCamera first so the file reopens at the current view;
     * only archivable top-level children are written, with the model's meta.
     */
    fun serializePlace(): ByteArray = synchronized(lock) {
        (editModel.workspace["CurrentCamera"] as? Instance)?.set("CFrame", camera.cframe(), false)
        RbxBinaryWriter.write(editModel.children.filter { it.archivable }, editModel.meta)
    }

    fun serializeSelection(): ByteArray? = synchronized(lock) { serializeInstances(selection.toList()) }

    /** Roots only (descendants already ride along); services can't be packaged. Null if nothing to pack. */
    fun serializeInstances(list: List<Instance>): ByteArray? = synchronized(lock) {
        // An item is a root when no other listed item but a service is its ancestor; e.g. [Model,
        // a part inside Model, Workspace] yields only [Model].
        val roots = list.filter { !it.isService && list.none { o -> o !== it && !o.isService && it.isDescendantOf(o) } }
        if (roots.isEmpty()) null else RbxBinaryWriter.write(roots, emptyMap())
    }

    /**
     * fileIsXml is cleared because serializePlace produces binary output.
     */
    fun markSaved(uri: Uri?, name: String) {
        fileUri = uri; fileName = name; fileIsXml = false; dirty = false
        listeners.forEach { it.onDirtyChanged() }
    }

    fun markSavedToCloud() { dirty = false; listeners.forEach { it.onDirtyChanged() } }

    fun loadDocumentBytes(bytes: ByteArray): RbxDocument = RbxFile.read(bytes)

    /** Insert document roots into fitting containers and move their parts to the spawn point. */
    fun insertDocument(doc: RbxDocument, parent: Instance? = null) {
        val moved = ArrayList<Instance>()
        synchronized(lock) {
        undo.begin("Insert model")
        for (root in doc.roots) {
            // Without an explicit parent: MaterialVariants, and Folders holding only variants and
            // folders, go to MaterialService. Layer collectors other than BillboardGui and
            // SurfaceGui go to StarterGui. Other GuiObjects go into the first ScreenGui there,
            // created if absent, and everything else goes to Workspace.
            val dest = parent ?: when {
                root.className == "MaterialVariant" -> model.getService("MaterialService")
                root.className == "Folder" && root.children.isNotEmpty() && root.descendants().all { it.className == "MaterialVariant" || it.className == "Folder" } ->
                    model.getService("MaterialService")
                root.isA("LayerCollector") && root.className != "BillboardGui" && root.className != "SurfaceGui" ->
                    model.getService("StarterGui")
                root.isA("GuiObject") -> {
                    val sg = model.getService("StarterGui")
                    sg.children.firstOrNull { it.className == "ScreenGui" } ?: InstanceFactory.create("ScreenGui").also { reparent(it, sg) }
                }
                else -> model.workspace
            }
            reparent(root, dest); moved += root
        }
        // All parts shift by one delta so the bounds centre lands on spawnPoint and their layout
        // is kept; e.g. centre (10,5,0) and spawn (0,3,0) move every part by (−10,−2,0).
        val all = moved.flatMap { listOf(it) + it.descendants() }.filter { it.isA("BasePart") }
        Geometry.boundsOf(all)?.let { (lo, hi) ->
            val size = hi - lo; val mid = (lo + hi) / 2f
            val target = spawnPoint(size)
            val delta = target - mid
            for (p in all) setProp(p, "CFrame", PartData.cframe(p).plus(delta))
        }
        // Every reparent and move shares one undo step named Insert model.
        undo.commit()
        selection.clear(); selection.addAll(moved)
        }
        listeners.forEach { it.onSelectionChanged() }
    }

    // region selection
    fun select(list: List<Instance>) { synchronized(lock) {
        // distinctBy drops repeated entries; the Lua event fires under the lock and listener
        // callbacks run after it.
        selection.clear(); selection.addAll(list.distinctBy { it })
        fireSelectionChangedLua()
    }; listeners.forEach { it.onSelectionChanged() } }
    fun toggleSelect(i: Instance) { synchronized(lock) {
        // Membership is by identity, so toggling removes every reference to that exact instance.
        if (selection.any { it === i }) selection.removeAll { it === i }
        else selection.add(i)
        fireSelectionChangedLua()
    }; listeners.forEach { it.onSelectionChanged() } }

    /** Selection changed from a running plugin script; listeners are notified on the main thread. */
    fun selectFromScript(list: List<Instance>) {
        // Does not fire Selection.SelectionChanged back into Lua; listener callbacks are posted to
        // the main thread.
        selection.clear(); selection.addAll(list.distinctBy { it })
        main.post { listeners.forEach { it.onSelectionChanged() } }
    }

    /** Fire Selection.SelectionChanged for edit-mode scripts and plugins. */
    private fun fireSelectionChangedLua() {
        val svc = editModel.findService("Selection") ?: return
        // Fired only on the edit runtime and only outside a playtest.
        if (!isPlaying) editRuntime.fire(svc, "SelectionChanged")
    }

    /** Drop selected instances that are no longer in the current model. */
    fun pruneSelection() {
        // An instance whose root is not the current model was removed or belongs to the other
        // model.
        synchronized(lock) { selection.removeAll { it.root() !== model } }
        main.post { listeners.forEach { it.onSelectionChanged(); it.onTreeChanged() } }
    }
    // endregion

    // region mutation
    fun setProp(inst: Instance, name: String, value: Any?) { synchronized(lock) {
        // A key missing from props counts as changed even when the new value is null; had and the
        // old value both go into the undo op.
        val had = inst.props.containsKey(name); val old = inst.props[name]
        // Unchanged values return early and record nothing.
        if (had && old == value) return
        inst[name] = value
        undo.record(UndoManager.Op.Prop(inst, name, old, value, had))
        // Keep Material in step with the chosen MaterialVariant's BaseMaterial.
        if ((name == "MaterialVariant" || name == "MaterialVariantSerialized") && inst.isA("BasePart")) {
            // Looks up a MaterialVariant by Name anywhere under MaterialService; a null or empty
            // id finds none and leaves Material alone. The nested setProp records Material as its
            // own undo op.
            val id = value?.toString() ?: ""
            val mv = if (id.isEmpty()) null
                     else model.findService("MaterialService")?.descendants()
                     ?.firstOrNull { it.className == "MaterialVariant" && it.name == id }
            val bm = mv?.get("BaseMaterial") as? EnumValue
            val code = bm?.value
            if (code != null && PartData.material(inst) != code)
                setProp(inst, "Material", EnumValue(code))
        }
    } }
    fun reparent(inst: Instance, newParent: Instance?) { synchronized(lock) {
        val old = inst.parent
        // Index is −1 for a detached instance; the old parent and index go into the undo op.
        val idx = old?.children?.indexOfFirst { it === inst } ?: -1
        inst.setParent(newParent)
        undo.record(UndoManager.Op.Parent(inst, old, idx, newParent))
    } }

    // endregion

    fun spawnPoint(size: Vector3): Vector3 {
        // Casts from the view centre against render parts within 600 and lifts a hit by half the
        // height so the object rests on the surface; a miss uses 20 units ahead of the camera.
        // With snapping, x and z round to moveSnap and y is kept, e.g. x 7.3 with snap 2 gives 8.
        val (o, d) = view.screenRay(view.width / 2f, view.height / 2f)
        val hit = Geometry.raycast(renderParts(), o, d, 600f) { true }
        var p = hit?.position?.plus(Vector3(0f, size.y / 2f, 0f))
            ?: (camera.pos + camera.forward * 20f)
        if (snapEnabled && moveSnap > 0f) {
            fun s(v: Float) = (v / moveSnap).roundToInt() * moveSnap
            p = Vector3(s(p.x), p.y, s(p.z))
        }
        return p
    }
    /**
     * Classes inserted between two picks through Attachment0/Attachment1 instead of plain
     * placement.
     */
    private fun usesAttachments(cls: String) = ClassDb.isA(cls, "Constraint")
        || cls == "Beam" || cls == "Trail" || cls == "PathfindingLink"

    /** With exactly two parts/attachments selected, binds Attachment0/1 to them (creating attachments
     *  on parts) and parents the new instance to the first pick. */
    private fun insertLinked(inst: Instance): Boolean {
        // Returns false before touching anything unless exactly two parts or attachments are
        // selected, so the caller falls back to normal insertion.
        val sel = selection.filter { it.isA("BasePart") || it.className == "Attachment" }
        if (sel.size != 2) return false
        undo.begin("Insert ${inst.className}")
        val atts = sel.map { s ->
            if (s.className == "Attachment") s
            else InstanceFactory.create("Attachment").also {
                // E.g. inserting a RopeConstraint names the created attachments RopeAttachment.
                it.name = inst.className.removeSuffix("Constraint") + "Attachment"
                reparent(it, s)
            }
        }
        inst.set("Attachment0", atts[0], false); inst.set("Attachment1", atts[1], false)
        // Length or FreeLength starts at the current world distance between the two attachments.
        val gap = (insertLinkedWorld(atts[0]) - insertLinkedWorld(atts[1])).magnitude
        if (inst.className == "RopeConstraint" || inst.className == "RodConstraint") inst.set("Length", gap, false)
        if (inst.className == "SpringConstraint") inst.set("FreeLength", gap, false)
        // The new instance goes under the first pick when it is a part, otherwise under that
        // attachment's parent, else Workspace.
        val home = sel[0].takeIf { it.isA("BasePart") } ?: sel[0].parent ?: model.workspace
        reparent(inst, home)
        undo.commit()
        selection.clear(); selection.add(inst)
        return true
    }

    /**
     * The attachment's local CFrame position transformed by its parent part's CFrame; zero when it
     * is not under a part.
     */
    private fun insertLinkedWorld(a: Instance): Vector3 {
        val p = a.parent
        if (p != null && p.isA("BasePart")) {
            val cf = PartData.cframe(p)
            return cf.times((a["CFrame"] as? CFrame)?.position ?: Vector3.ZERO)
        }
        return Vector3.ZERO
    }

    /** Creates an instance in the tree and selects it. */
    fun insertObject(cls: String, parentOverride: Instance? = null): Instance {
        val inst = InstanceFactory.create(cls)
        // Linking is tried only without an explicit parent and for attachment-based classes; if it
        // declines, normal placement below runs.
        if (parentOverride == null && usesAttachments(cls) && synchronized(lock) { insertLinked(inst) }) {
            listeners.forEach { it.onSelectionChanged() }; return inst
        }
        synchronized(lock) {
        val sel = selection.firstOrNull()
        // Parts and Models always go to Workspace whatever is selected; classes without a rule go
        // into the first selected instance, or Workspace when nothing is selected.
        val parent = parentOverride ?: when {
            inst.isA("BasePart") || inst.className == "Model" -> model.workspace
            inst.isA("GuiObject") -> when {
                // A GUI object goes inside a selected GUI container.
                sel != null && sel.isA("GuiBase2d") -> sel
                else -> { val sg = model.getService("StarterGui")
                    sg.children.firstOrNull { it.className == "ScreenGui" } ?: InstanceFactory.create("ScreenGui").also { reparent(it, sg) } }
            }
            inst.className == "ScreenGui" -> model.getService("StarterGui")
            // MaterialVariants go into MaterialService, or into the selection when it lies within MaterialService.
            inst.className == "MaterialVariant" -> when {
                sel != null && (sel.className == "MaterialService" || sel.isDescendantOf(model.getService("MaterialService"))) -> sel
                else -> model.getService("MaterialService")
            }
            sel != null -> sel
            else -> model.workspace
        }
        undo.begin("Insert $cls")
        // The part is positioned while still detached, before the reparent, so it rests on the
        // surface spawnPoint hits.
        if (inst.isA("BasePart")) {
            val sz = PartData.size(inst)
            inst.set("CFrame", CFrame.at(spawnPoint(sz)), false)
        }
        reparent(inst, parent)
        undo.commit()
        selection.clear(); selection.add(inst)
        }
        listeners.forEach { it.onSelectionChanged() }
        return inst
    }

    fun insertPart(shape: Int) {
        // Shapes 3 and 4 choose wedge classes; 0 and 2 set the shape enum and a 2×2×2 size on a
        // Part; any other value leaves a default Part.
        val cls = when (shape) { 3 -> "WedgePart"; 4 -> "CornerWedgePart"; else -> "Part" }
        val p = insertObject(cls)
        synchronized(lock) {
            when (shape) {
                0 -> { p["shape"] = EnumValue(0)
                    p["size"] = Vector3(2f, 2f, 2f) }
                2 -> { p["shape"] = EnumValue(2)
                    p["size"] = Vector3(2f, 2f, 2f) }
            }
            // Placed for the default 1-stud height; the 2-stud ball and cylinder are lifted to rest
            // on the surface.
            if (shape == 0 || shape == 2) p["CFrame"] = PartData.cframe(p) + Vector3(0f, 0.5f, 0f)
            p["Anchored"] = true
        }
    }

    /**
     * Services, parentless items and the current camera are skipped; the rest are detached by
     * reparenting to null inside one undo group.
     */
    fun deleteSelection() { synchronized(lock) {
        undo.begin("Delete"); selection.toList().forEach { if (deletable(it)) reparent(it, null) }
        undo.commit(); selection.clear()
    }; listeners.forEach { it.onSelectionChanged() } }

    /**
     * Each clone goes under its source's parent; the selection switches to the clones only if any
     * were made.
     */
    fun duplicateSelection() {
        val clones = ArrayList<Instance>()
        synchronized(lock) {
        undo.begin("Duplicate")
            selection.toList().forEach {
                if (deletable(it)) { val c = it.cloneTree(); reparent(c, it.parent); clones += c }
            }
	        undo.commit(); if (clones.isNotEmpty()) { selection.clear(); selection.addAll(clones) }
        }
        listeners.forEach { it.onSelectionChanged() }
    }

    /**
     * Cloning here means later edits to the originals do not change what gets pasted.
     */
    fun copySelection() { synchronized(lock) { clipboard = selection.filter { deletable(it) }.map { it.cloneTree() } } }
    fun cutSelection() { copySelection(); deleteSelection() }
    /**
     * Pastes under the given instance or Workspace, cloning each clipboard entry again.
     */
    fun paste(into: Instance?) {
        val created = ArrayList<Instance>()
        synchronized(lock) {
            if (clipboard.isEmpty()) return
            undo.begin("Paste")
            for (c in clipboard) { val clone = c.cloneTree(); reparent(clone, into ?: model.workspace); created += clone }
            undo.commit()
            selection.clear(); selection.addAll(created)
        }
        listeners.forEach { it.onSelectionChanged() }
    }

    val hasClipboard: Boolean get() = clipboard.isNotEmpty()

    /**
     * The new Model goes under the first item's parent, and items from other parents are moved
     * into it too.
     */
    fun groupSelection() {
        synchronized(lock) {
            val items = selection.filter { deletable(it) }
            if (items.isEmpty()) return
            val parent = items.first().parent ?: return
            undo.begin("Group")
            val model_ = InstanceFactory.create("Model")
            reparent(model_, parent)
            items.forEach { reparent(it, model_) }
            undo.commit()
            selection.clear(); selection.add(model_)
        }
        listeners.forEach { it.onSelectionChanged() }
    }

    /**
     * Children move to each group's parent, then the emptied group is detached; the selection
     * becomes the freed children.
     */
    fun ungroupSelection() {
        synchronized(lock) {
            val groups = selection.filter { (it.className == "Model" || it.className == "Folder") && deletable(it) }
            if (groups.isEmpty()) return
            undo.begin("Ungroup")
            val out = ArrayList<Instance>()
            groups.forEach { g ->
                val parent = g.parent
                g.children.toList().forEach { reparent(it, parent); out += it }
                reparent(g, null)
            }
            undo.commit()
            selection.clear(); selection.addAll(out)
        }
        listeners.forEach { it.onSelectionChanged() }
    }

    /**
     * Services, detached instances and the current camera cannot be deleted, copied, grouped or
     * duplicated.
     */
    private fun deletable(i: Instance) = !i.isService && i.parent != null &&
        i !== model.workspace["CurrentCamera"]

    fun setAnchored(v: Boolean) { synchronized(lock) {
        undo.begin("Anchor"); selectedParts().forEach { setProp(it, "Anchored", v) }; undo.commit()
    } }

    /**
     * Centres on the bounds midpoint with half the diagonal as radius; does nothing when no parts
     * are selected.
     */
    fun focusSelection() { synchronized(lock) {
        Geometry.boundsOf(selectedParts())?.let { (lo, hi) ->
            camera.focusOn((lo + hi) / 2f, (hi - lo).magnitude / 2f)
        }
    } }

    fun openScript(s: Instance) { openScriptHandler?.invoke(s) }
    fun requestOpenScript(s: Instance) { openScript(s) }

    // region plugins / runtime glue
    fun addPluginButton(b: Instance, pluginName: String, rt: LuaRuntime) {
        // The UI is told through a posted onPluginsChanged.
        pluginButtons += PluginButton(b, pluginName, rt)
        notifyPluginButtons()
    }
    /**
     * Returns Handler.post's result, true when the callback was queued.
     */
    fun notifyPluginButtons(): Boolean = main.post { listeners.forEach { it.onPluginsChanged() } }
    fun addPluginWidget(w: Instance, rt: LuaRuntime) { pluginWidgets += PluginWidget(w, rt) }
    /**
     * Click fires unless Enabled is exactly false, so a button without that property still fires.
     */
    fun clickPluginButton(b: PluginButton) { synchronized(lock) {
        if (b.inst["Enabled"] != false) b.rt.fire(b.inst, "Click")
    } }
    // endregion

    // region active plugin tool (mouse interception while activated)
    @Volatile var activePlugin: Instance? = null; private set
    /**
     * When true the active plugin takes viewport taps exclusively, as set by activatePlugin.
     */
    var activePluginExclusive = false; private set
    private var activePluginRt: LuaRuntime? = null
    /**
     * Per plugin, keyed by identity, the Lua mouse table that pluginMouseEvent fills and fires on.
     */
    val pluginMice = IdentityHashMap<Instance, LuaTable>()

    /**
     * Only one plugin is active at a time; activating another first deactivates the current one,
     * firing its Deactivation.
     */
    fun activatePlugin(p: Instance, rt: LuaRuntime, exclusiveMouse: Boolean) {
        activePlugin?.takeIf { it !== p }?.let { deactivatePlugin(it) }
        activePlugin = p; activePluginRt = rt; activePluginExclusive = exclusiveMouse
        main.post { listeners.forEach { it.onPluginsChanged() } }
    }
    /**
     * Null deactivates whatever is active, and a non-matching plugin is ignored. Deactivation
     * fires after activePlugin is cleared.
     */
    fun deactivatePlugin(p: Instance?) {
        val cur = activePlugin ?: return
        if (p != null && p !== cur) return
        activePlugin = null
        activePluginRt?.fire(cur, "Deactivation")
        activePluginRt = null
        main.post { listeners.forEach { it.onPluginsChanged() } }
    }

    /** Raycast and fire Mouse events at an edit viewport tap/drag; false = no active plugin mouse. */
    fun pluginMouseEvent(event: String, xPx: Float, yPx: Float): Boolean { synchronized(lock) {
        val p = activePlugin ?: return false
        val rt = activePluginRt ?: return false
        val mouse = pluginMice[p] ?: return false
        val (o, d) = view.screenRay(xPx, yPx)
        // TargetFilter excludes an instance and its descendants from the raycast; Locked parts are
        // never hit.
        val filter = (mouse["TargetFilter"] as? LuaValue)?.takeIf { it.isuserdata() }?.touserdata() as? Instance
        val hit = Geometry.raycast(renderParts(), o, d, 5000f) { it["Locked"] != true && (filter == null || (it !== filter && !it.isDescendantOf(filter))) }
        // A miss places Hit 1000 units along the ray.
        val hp = hit?.position ?: (o + d * 1000f)
        mouse["Hit"] = LuaTypes.wrap(CFrame.lookAt(o, hp).withPosition(hp))
        mouse["Target"] = rt.wrap(hit?.part)
        // Pixels are divided by guiUnit so X, Y and view size match GUI layout units; e.g. 600 px
        // at unit 2.4 gives 250.
        val u = guiUnit()
        lastEditPointer = Vector2(xPx / u, yPx / u)
        mouse["X"] = LuaValue.valueOf((xPx / u).toDouble()); mouse["Y"] = LuaValue.valueOf((yPx / u).toDouble())
        mouse["UnitRay"] = LuaTypes.wrap(Ray(o, d))
        mouse["Origin"] = LuaTypes.wrap(CFrame.lookAt(o, o + d))
        mouse["ViewSizeX"] = LuaValue.valueOf((view.width / u).toDouble())
        mouse["ViewSizeY"] = LuaValue.valueOf((view.height / u).toDouble())
        rt.fire(mouse, event)
        return true
    } }
    // endregion

    // region plugin settings (SharedPreferences, keyed by plugin id)
    private val prefs by lazy { app.getSharedPreferences("plugin_settings", 0) }
    /**
     * One shared preferences file holds every plugin's settings under "id/key"; apply writes
     * asynchronously.
     */
    fun pluginSetting(id: String, key: String): String? = prefs.getString("$id/$key", null)
    fun setPluginSetting(id: String, key: String, json: String) {
        prefs.edit().putString("$id/$key", json).apply()
    }
    // endregion

    // region command bar
    fun runCommand(code: String) {
        // Echoes the command to the output, then runs it under the lock in the play runtime while
        // playing, else in the edit runtime.
        OutputLog.add(OutputLog.Level.INFO, "> $code")
        synchronized(lock) { (play?.rt ?: editRuntime).runCommand(code) }
    }
    // endregion

    companion object {
        /** Attribute set on the playAs target while the playtest starts. */
        const val PLAY_AS_TAG = "__MobileStudioPlayAs"
    }
}
