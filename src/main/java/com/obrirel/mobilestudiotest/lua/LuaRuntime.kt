/*
 * One Lua state scripting one DataModel: the play-test runtime, or the edit runtime that runs
 * plugins and the command bar. It builds the sandboxed globals, runs every script and handler as a
 * luaj coroutine, and schedules them by game time in step: waits, delays, deferred resumes, child
 * waits, tweens, and jobs posted from other threads. Signals are handler lists keyed by owner
 * identity and name; tree changes of the model fire the instance signals. It also converts values
 * between Kotlin and Lua and loads ModuleScripts once.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.engine.PlaySession
import com.obrirel.mobilestudiotest.model.BinaryString
import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.ColorSequence
import com.obrirel.mobilestudiotest.model.ContentValue
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Enums
import com.obrirel.mobilestudiotest.model.FontValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.NumberRange
import com.obrirel.mobilestudiotest.model.NumberSequence
import com.obrirel.mobilestudiotest.model.PhysicalProps
import com.obrirel.mobilestudiotest.model.PropNames
import com.obrirel.mobilestudiotest.model.PropType
import com.obrirel.mobilestudiotest.model.Rect
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.UDim
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.model.Vector3int16
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.luaj.vm2.Globals
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaString
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaThread
import org.luaj.vm2.LuaUserdata
import org.luaj.vm2.LuaValue
import org.luaj.vm2.LuaValue.NIL
import org.luaj.vm2.LuaValue.NONE
import org.luaj.vm2.LuaValue.valueOf
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.DebugLib
import org.luaj.vm2.lib.jse.JsePlatform

/**
 * The Lua runtime for [dm]. Everything here runs on the host thread (under `studio.lock`), or on a
 * coroutine's thread while the host waits for it; only [mainQueue] takes jobs from other threads.
 */
class LuaRuntime(val studio: Studio, val dm: DataModel, val isPlay: Boolean) {

    /** The play session this runtime belongs to; null for the edit runtime. */
    var play: PlaySession? = null; private set
    fun setPlay(p: PlaySession) { play = p }

    /** Standard libraries plus the debug library, which error tracebacks and [debugGetinfo] need. */
    val globals: Globals = JsePlatform.standardGlobals().apply { load(DebugLib()) }
    /** `debug.getinfo`, kept for `getfenv`/`setfenv`/`require` even if scripts replace `debug`. */
    val debugGetinfo: LuaValue = globals["debug"]["getinfo"]

    init {
        LuaSandbox.lockDown(globals)
        LuaTypes.install(globals)
    }

    /** The metatable every wrapped Instance shares; InstanceApi fills it while it is built. */
    val instanceMeta = LuaTable()
    val api = InstanceApi(this)
    /** The `shared` table. */
    val sharedTable = LuaTable()
    /** Per-owner values set from Lua: OnInvoke-style callbacks, functions assigned to instances, `__bind_<n>`, `__close`. */
    val callbacks: MutableMap<Any, MutableMap<String, LuaValue>> = IdentityHashMap()
    /** Jobs posted from other threads (network replies); [step] runs them on the script thread. */
    val mainQueue = ConcurrentLinkedQueue<() -> Unit>()
    /** Tweens being played or paused; [step] advances them. */
    val tweens: MutableCollection<Tween> = ArrayList()
    /** Game time in seconds: the sum of the dt given to [step]. */
    var time = 0.0; private set
    var stopped = false; private set

    private class Timer(val due: Double, val run: () -> Unit)
    private class ChildWait(val parent: Instance, val name: String, val co: LuaThread, val until: Double?)
    private class Loading(val module: Instance, val env: LuaTable, val co: LuaThread?)

    private val conns = IdentityHashMap<Any, HashMap<String, ArrayList<Connection>>>()
    private val timers = ArrayList<Timer>()
    private val deferred = ArrayList<Pair<LuaThread, Varargs>>()
    private val childWaits = ArrayList<ChildWait>()
    /** The Java thread behind each coroutine made by [newThread], while it runs or is suspended. */
    private val workers = ConcurrentHashMap<LuaThread, Thread>()
    private val cancelled = Collections.newSetFromMap(WeakHashMap<LuaThread, Boolean>())
    private val modules = IdentityHashMap<Instance, LuaValue>()
    private val loading = ArrayList<Loading>()
    /** Extra globals given to runScript, by the script's top ancestor, so ModuleScripts in a plugin see `plugin` too. */
    private val extras = IdentityHashMap<Instance, Map<String, LuaValue>>()
    /** Instances removed from a parent since the last step; their AncestryChanged waits to see where they end up. */
    private val detached = ArrayList<Instance>()
    private val commandEnv by lazy { env(null, emptyMap()) }

    private val treeListener = object : TreeListener {
        override fun childAdded(parent: Instance, child: Instance) {
            detached.remove(child)
            if (conns.isEmpty()) return
            fire(parent, "ChildAdded", wrap(child))
            for (d in child.descendants(mutableListOf(child))) {
                var p: Instance? = parent
                while (p != null) { if (hasConn(p, "DescendantAdded")) fire(p, "DescendantAdded", wrap(d)); p = p.parent }
            }
            ancestryChanged(child)
        }

        override fun childRemoved(parent: Instance, child: Instance) {
            if (conns.isEmpty()) return
            fire(parent, "ChildRemoved", wrap(child))
            for (d in child.descendants(mutableListOf(child))) {
                var p: Instance? = parent
                while (p != null) { if (hasConn(p, "DescendantRemoving")) fire(p, "DescendantRemoving", wrap(d)); p = p.parent }
            }
            // setParent removes before it adds, so a move must not look like a removal first.
            if (child !in detached) detached += child
        }

        override fun propChanged(inst: Instance, name: String) = changed(inst, PropNames.display(name))
    }

    init {
        RobloxGlobals.install(this)
        dm.listeners += treeListener
    }

    // ── values ──

    fun wrap(i: Instance?): LuaValue = if (i == null) NIL else LuaUserdata(i, instanceMeta)

    /** A model value as Lua sees it; an enum takes its type from [inst] and [prop]. */
    fun toLua(v: Any?, inst: Instance? = null, prop: String? = null): LuaValue = when (v) {
        null -> NIL
        is Boolean -> valueOf(v)
        is Int -> valueOf(v)
        is Number -> valueOf(v.toDouble())
        is String -> valueOf(v)
        is BinaryString -> LuaString.valueOf(v.bytes)
        is Instance -> wrap(v)
        is ContentValue -> valueOf(v.uri)
        is EnumValue -> {
            val type = prop?.let { Enums.typeForProp(inst?.className ?: "", it) ?: it.takeIf { p -> p in Enums.types } }
            LuaTypes.wrap(EnumItemV(type ?: prop ?: "", Enums.itemName(type, v.value) ?: v.value.toString(), v.value))
        }
        else -> LuaTypes.wrap(v)
    }

    /**
     * A Lua value as the model stores it under the PropType code [hint] (null: by the value's own
     * type). Throws LuaError when the value does not fit.
     */
    fun fromLua(v: LuaValue, hint: Int?, inst: Instance? = null, prop: String? = null): Any? {
        fun bad(what: String): Nothing = throw LuaError("$what expected, got ${LuaTypes.typeOf(v)}")
        val ud = if (v.isuserdata()) v.touserdata() else null
        return when (hint) {
            PropType.STRING -> if (v.isstring()) v.tojstring() else bad("string")
            PropType.BOOL -> if (v.isboolean()) v.toboolean() else bad("boolean")
            PropType.INT -> if (v.isnumber()) v.todouble().toInt() else bad("number")
            PropType.FLOAT -> if (v.isnumber()) v.todouble().toFloat() else bad("number")
            PropType.DOUBLE -> if (v.isnumber()) v.todouble() else bad("number")
            PropType.INT64 -> if (v.isnumber()) v.todouble().toLong() else bad("number")
            PropType.ENUM -> when {
                ud is EnumItemV -> EnumValue(ud.value)
                v.type() == LuaValue.TNUMBER -> EnumValue(v.toint())
                v.isstring() -> Enums.typeForProp(inst?.className ?: "", prop ?: "")?.let { Enums.types[it] }
                    ?.get(v.tojstring())?.let { EnumValue(it) } ?: bad("EnumItem")
                else -> bad("EnumItem")
            }
            PropType.REF -> if (v.isnil()) null else ud as? Instance ?: bad("Instance")
            PropType.CONTENT -> when {
                v.isnil() || (v.isstring() && v.tojstring().isEmpty()) -> ContentValue(0)
                v.isstring() -> ContentValue(1, v.tojstring())
                else -> bad("Content")
            }
            else -> {
                val (cls, name) = hint?.let { userdataHints[it] } ?: return when (v.type()) {
                    LuaValue.TNIL -> null
                    LuaValue.TBOOLEAN -> v.toboolean()
                    LuaValue.TNUMBER -> v.todouble()
                    LuaValue.TSTRING -> v.tojstring()
                    LuaValue.TUSERDATA -> if (ud is EnumItemV) EnumValue(ud.value) else ud
                    else -> throw LuaError("${LuaTypes.typeOf(v)} is not a supported value type")
                }
                if (cls.isInstance(ud)) ud else bad(name)
            }
        }
    }

    // ── signals ──

    internal fun connect(owner: Any, name: String, fn: LuaValue, once: Boolean): Connection =
        Connection(owner, name, fn, once).also { conns.getOrPut(owner) { HashMap() }.getOrPut(name) { ArrayList() } += it }

    internal fun disconnect(c: Connection) {
        c.connected = false
        val byName = conns[c.owner] ?: return
        byName[c.name]?.let { it.remove(c); if (it.isEmpty()) byName.remove(c.name) }
        if (byName.isEmpty()) conns.remove(c.owner)
    }

    fun hasConn(owner: Any, name: String): Boolean = conns[owner]?.get(name)?.any { it.connected } == true

    fun fire(owner: Any, name: String, vararg args: LuaValue) = fireArgs(owner, name, LuaValue.varargsOf(args))

    /** Runs each handler of the signal in a new coroutine, and resumes the threads waiting on it. */
    fun fireArgs(owner: Any, name: String, args: Varargs) {
        val list = conns[owner]?.get(name) ?: return
        for (c in list.toList()) {
            if (!c.connected) continue
            if (c.once) disconnect(c)
            val f = c.fn
            resume(if (f is LuaThread) f else newThread(f), args)
        }
    }

    /** Suspends the running coroutine until the signal fires; returns its arguments. */
    fun waitSignal(owner: Any, name: String): Varargs {
        connect(owner, name, running(), true)
        return globals.yield(NONE)
    }

    /** Changed:<prop> and Changed; a ValueBase fires Changed only for Value, with the new value. */
    private fun changed(inst: Instance, prop: String) {
        if (inst !in conns) return
        fire(inst, "Changed:$prop")
        if (!inst.isA("ValueBase")) fire(inst, "Changed", valueOf(prop))
        else if (prop == "Value") fire(inst, "Changed", toLua(inst["Value"], inst, "Value"))
    }

    /** AncestryChanged(child, parent) on [child] and its descendants, and the change of its Parent. */
    private fun ancestryChanged(child: Instance) {
        changed(child, "Parent")
        val args = LuaValue.varargsOf(wrap(child), wrap(child.parent))
        for (d in child.descendants(mutableListOf(child))) fireArgs(d, "AncestryChanged", args)
    }

    // ── scheduler ──

    fun currentCoroutine(): LuaThread? = globals.running?.takeIf { !it.isMainThread }

    private fun running(): LuaThread = currentCoroutine() ?: throw LuaError("attempt to yield from outside a coroutine")

    /** A coroutine for [f]; its Java thread is recorded so [cancel] and [shutdown] can stop it. */
    fun newThread(f: LuaValue): LuaThread {
        lateinit var co: LuaThread
        co = LuaThread(globals, fnv { a ->
            workers[co] = Thread.currentThread()
            try { f.invoke(a) } finally { workers.remove(co) }
        })
        return co
    }

    /** Resumes [co] unless it is cancelled, running or dead; an error it raises goes to the output. */
    fun resume(co: LuaThread, args: Varargs) {
        if (stopped || co in cancelled || co.state.status > LuaThread.STATUS_SUSPENDED) return
        val r = co.resume(args)
        if (!r.arg1().toboolean()) OutputLog.error(cleanError(r.arg(2).tojstring()))
    }

    fun spawn(fn: LuaValue, args: Varargs) = resume(newThread(fn), args)

    fun delay(seconds: Double, co: LuaThread) = after(seconds) { resume(co, NONE) }

    fun after(seconds: Double, action: () -> Unit) { timers += Timer(time + seconds, action) }

    /** Resumes [co] with [args] at the end of the next step. */
    fun defer(co: LuaThread, args: Varargs) { deferred += co to args }

    /** [co] never runs again; a suspended coroutine's thread is ended at once. */
    fun cancel(co: LuaThread) {
        cancelled += co
        workers.remove(co)?.interrupt()
    }

    /** Suspends the running coroutine for [seconds] of game time; returns (elapsed, time). */
    fun yieldFor(seconds: Double): Varargs {
        val t0 = time
        delay(seconds, running())
        globals.yield(NONE)
        return LuaValue.varargsOf(valueOf(time - t0), valueOf(time))
    }

    /** The child [name] of [parent], waiting for it up to [timeout] seconds (forever if null); nil on timeout. */
    fun waitForChild(parent: Instance, name: String, timeout: Double?): Varargs {
        parent.findFirstChild(name)?.let { return wrap(it) }
        childWaits += ChildWait(parent, name, running(), timeout?.let { time + it })
        return globals.yield(NONE)
    }

    /** Starts [tw] from the current values, or continues it when paused. */
    fun playTween(tw: Tween) {
        if (tw.state == 3) tw.state = 2
        if (tw in tweens) return
        tw.start = tw.goals.mapValues { (k, goal) -> api.getK(tw.inst, k) ?: PropType.default(PropType.infer(goal)) }
        tw.elapsed = 0f; tw.repeatsDone = 0; tw.reversing = false
        tw.state = if (tw.info.delay > 0f) 1 else 2
        tweens += tw
    }

    /**
     * Advances game time by [dt], then runs in order: posted jobs, AncestryChanged of removed
     * instances, due timers, child waits, tweens and deferred resumes.
     */
    fun step(dt: Float) {
        if (stopped) return
        time += dt
        while (true) { val job = mainQueue.poll() ?: break; job() }
        val gone = detached.toList(); detached.clear()
        gone.forEach { ancestryChanged(it) }
        val due = timers.filter { it.due <= time }.sortedBy { it.due }
        timers.removeAll { it.due <= time }
        due.forEach { it.run() }
        for (w in childWaits.toList()) {
            val c = w.parent.findFirstChild(w.name)
            if (c != null || (w.until != null && time >= w.until)) { childWaits.remove(w); resume(w.co, wrap(c)) }
        }
        for (tw in tweens.toList()) if (tw.state != 3 && tw in tweens) stepTween(tw, dt)
        val d = deferred.toList(); deferred.clear()
        d.forEach { (co, a) -> resume(co, a) }
    }

    /** One frame of a tween: its delay, then the eased values, then reverse, repeat or Completed. */
    private fun stepTween(tw: Tween, dt: Float) {
        val info = tw.info
        tw.elapsed += dt
        val t = tw.elapsed - info.delay
        if (t < 0f) { tw.state = 1; return }
        tw.state = 2
        val alpha = if (info.time <= 0f) 1f else (t / info.time).coerceAtMost(1f)
        val eased = LuaTypes.ease(info.style, info.direction, if (tw.reversing) 1f - alpha else alpha)
        try {
            for ((k, goal) in tw.goals) api.setK(tw.inst, k, LuaTypes.lerpValue(tw.start[k], goal, eased))
        } catch (e: LuaError) {
            OutputLog.error(cleanError(e.message ?: "")); tw.state = 5; tweens.remove(tw); return
        }
        if (alpha < 1f) return
        when {
            info.reverses && !tw.reversing -> { tw.reversing = true; tw.elapsed = info.delay }
            info.repeatCount < 0 || tw.repeatsDone < info.repeatCount -> { tw.repeatsDone++; tw.reversing = false; tw.elapsed = 0f }
            else -> {
                tw.state = 4; tweens.remove(tw)
                fire(tw, "Completed", LuaTypes.wrap(EnumItemV("PlaybackState", "Completed", 4)))
            }
        }
    }

    // ── scripts ──

    private fun env(script: Instance?, extra: Map<String, LuaValue>): LuaTable = LuaTable().apply {
        if (script != null) set("script", wrap(script))
        extra.forEach { (k, v) -> set(k, v) }
        setmetatable(LuaTable().apply { set(LuaValue.INDEX, globals) })
    }

    private fun compile(script: Instance, env: LuaTable): LuaValue =
        globals.load(LuauTranspiler.transpile(script["Source"] as? String ?: ""), "=" + script.fullName(), env)

    /** Runs [script]'s Source as a new coroutine, in its own environment holding `script` and [extra]. */
    fun runScript(script: Instance, extra: Map<String, LuaValue> = emptyMap()) {
        if (stopped) return
        if (extra.isNotEmpty()) extras[generateSequence(script) { it.parent }.last()] = extra
        val fn = try { compile(script, env(script, extra)) } catch (e: LuaError) {
            OutputLog.error(cleanError(e.message ?: "")); return
        }
        resume(newThread(fn), NONE)
    }

    /** Runs command-bar code; its top-level locals become command-bar globals, kept between commands. */
    fun runCommand(code: String) {
        val fn = try {
            globals.load(LuauTranspiler.transpile(code, hoistTopLocals = true), "=CommandBar", commandEnv)
        } catch (e: LuaError) {
            OutputLog.error(cleanError(e.message ?: "")); return
        }
        resume(newThread(fn), NONE)
    }

    /**
     * The value of [module], which runs on the calling coroutine the first time. A module that
     * requires itself (directly or not) is an error; one that another coroutine is still loading is
     * waited for.
     */
    fun require(module: Instance): LuaValue {
        modules[module]?.let { return it }
        if (!module.isA("ModuleScript")) throw LuaError("Attempted to call require with invalid argument(s).")
        loading.firstOrNull { it.module === module }?.let { l ->
            if (l.co === globals.running) throw LuaError("Requested module was required recursively")
            while (loading.any { it.module === module }) yieldFor(0.0)
            return modules[module] ?: throw LuaError("Requested module experienced an error while loading")
        }
        val env = env(module, extras[generateSequence(module) { it.parent }.last()] ?: emptyMap())
        val fn = compile(module, env)
        val l = Loading(module, env, globals.running)
        loading += l
        try {
            val r = fn.invoke(NONE)
            if (r.narg() != 1) throw LuaError("Module code did not return exactly one value")
            return r.arg1().also { modules[module] = it }
        } finally { loading.remove(l) }
    }

    /** The environment of the ModuleScript the running coroutine is loading, if any (`getfenv(0)`). */
    fun loadingModuleEnv(): LuaValue? = loading.lastOrNull { it.co === globals.running }?.env

    /** A luaj error message as the output shows it: `Script:12: message`, without traceback or Java class names. */
    fun cleanError(msg: String): String {
        var m = msg.substringBefore("\nstack traceback:")
        if (m.startsWith("=")) m = m.substring(1).replaceFirst(chunkLine, "$1: ")
        return m.replace(javaNoise, "")
    }

    /** Runs the game's Close handlers, then stops every coroutine, timer, tween and connection and leaves the model. */
    fun shutdown() {
        if (stopped) return
        fire(dm, "Close")
        stopped = true
        dm.listeners -= treeListener
        for (t in workers.values) if (t !== Thread.currentThread()) t.interrupt()
        workers.clear(); timers.clear(); deferred.clear(); childWaits.clear(); tweens.clear()
        conns.clear(); callbacks.clear(); mainQueue.clear(); loading.clear(); detached.clear()
    }

    private companion object {
        /** The `Script:12` prefix of a chunk error, and the luaj / Java class prefixes [cleanError] drops. */
        val chunkLine = Regex("^(.*?:\\d+) ")
        val javaNoise = Regex("vm error: |(?:[a-z_][\\w$]*\\.)+[A-Z][\\w$]*(?:Exception|Error): ?")

        /** PropType codes whose values are userdata of one class, with the name an error shows. */
        val userdataHints: Map<Int, Pair<Class<*>, String>> = mapOf(
            PropType.UDIM to (UDim::class.java to "UDim"), PropType.UDIM2 to (UDim2::class.java to "UDim2"),
            PropType.BRICKCOLOR to (BrickColorV::class.java to "BrickColor"), PropType.COLOR3 to (Color3::class.java to "Color3"),
            PropType.VECTOR2 to (Vector2::class.java to "Vector2"), PropType.VECTOR3 to (Vector3::class.java to "Vector3"),
            PropType.CFRAME to (CFrame::class.java to "CFrame"), PropType.VECTOR3INT16 to (Vector3int16::class.java to "Vector3int16"),
            PropType.NUMBERSEQ to (NumberSequence::class.java to "NumberSequence"),
            PropType.COLORSEQ to (ColorSequence::class.java to "ColorSequence"),
            PropType.NUMBERRANGE to (NumberRange::class.java to "NumberRange"), PropType.RECT to (Rect::class.java to "Rect"),
            PropType.PHYSPROPS to (PhysicalProps::class.java to "PhysicalProperties"), PropType.FONT to (FontValue::class.java to "Font"),
        )
    }
}
