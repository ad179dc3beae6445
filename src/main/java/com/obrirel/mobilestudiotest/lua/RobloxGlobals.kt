/*
 * Installs Roblox and Luau style globals into a LuaRuntime's Lua globals so scripts written for
 * that engine can run on LuaJ. install writes every entry in one pass, and most functions are thin
 * wrappers that forward to LuaRuntime for output, scheduling, coroutines, instance wrapping and
 * module loading. The require, getfenv, setfenv and loadstring entries find the calling Lua
 * function through the runtime's debug getinfo hook (funcAt), then read or replace that closure's
 * _ENV upvalue (envSlot). The require path syntax is handled by resolveRequirePath, which walks
 * the instance tree from the calling script.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.model.ClassDb
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import org.luaj.vm2.Globals
import org.luaj.vm2.LuaClosure
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaThread
import org.luaj.vm2.LuaUserdata
import org.luaj.vm2.LuaValue
import org.luaj.vm2.LuaValue.CALL
import org.luaj.vm2.LuaValue.FALSE
import org.luaj.vm2.LuaValue.NIL
import org.luaj.vm2.LuaValue.NONE
import org.luaj.vm2.LuaValue.valueOf
import org.luaj.vm2.UpValue
import org.luaj.vm2.Varargs

object RobloxGlobals {

    fun install(rt: LuaRuntime) {
        val g = rt.globals
        val start = System.nanoTime()

        // ── Luau extra numeric helpers (live on the bit32 table under Luau) ──
        g["bit32"].takeIf { it.istable() }?.let { b32 ->
            b32["countlz"] = fnv { a -> LuaValue.valueOf(Integer.numberOfLeadingZeros(a.arg(1).checklong().toInt())) }
            b32["countrz"] = fnv { a -> LuaValue.valueOf(Integer.numberOfTrailingZeros(a.arg(1).checklong().toInt())) }
            // Masking with 0xFFFFFFFF turns the swapped int back into an unsigned 32-bit number,
            // so swapping 0x000000FF gives 4278190080 rather than a negative value.
            b32["byteswap"] = fnv { a -> LuaValue.valueOf((Integer.reverseBytes(a.arg(1).checklong().toInt()).toLong() and 0xFFFFFFFFL).toDouble()) }
        }

        // ── output ──
        g["print"] = fnv { a -> OutputLog.print(joinArgs(g, a)); NONE }
        g["warn"] = fnv { a -> OutputLog.warn(joinArgs(g, a)); NONE }

        // ── time / scheduling ──
        g["wait"] = fnv { a -> rt.yieldFor(a.arg(1).optdouble(0.03).coerceAtLeast(0.029)) }
        g["Wait"] = g["wait"]
        g["delay"] = fnv { a ->
            val f = a.arg(2).checkfunction()
            val co = rt.newThread(f)
            rt.delay(a.arg(1).optdouble(0.0), co)
            NONE
        }
        g["spawn"] = fnv { a ->
            val f = a.arg(1).checkfunction()
            // Runs through the same delay queue with zero delay, so the function starts on a later
            // scheduler step and not inside this call.
            val co = rt.newThread(f)
            rt.delay(0.0, co)
            NONE
        }
        // Wall-clock seconds since the Unix epoch; time reads the runtime's own clock, and
        // elapsedTime counts from the moment install began.
        g["tick"] = fnv { valueOf(System.currentTimeMillis() / 1000.0) }
        g["time"] = fnv { valueOf(rt.time) }
        g["elapsedTime"] = fnv { valueOf((System.nanoTime() - start) / 1e9) }

        // ── type system ──
        g["typeof"] = fn1 { v -> valueOf(LuaTypes.typeOf(v)) }

        // The wrapper for the data model is built once for game and once for Game.
        g["game"] = rt.wrap(rt.dm)
        g["Game"] = rt.wrap(rt.dm)
        g["workspace"] = rt.wrap(rt.dm.workspace)
        g["Workspace"] = rt.wrap(rt.dm.workspace)
        g["shared"] = rt.sharedTable

        // generalized iteration hook (Luau)
        g["__iter"] = fnv { a ->
            val x = a.arg1()
            when {
                x.isfunction() -> a
                x.istable() -> {
                    val m = x.getmetatable()?.get("__iter")
                    if (m != null && m.isfunction()) m.invoke(x)
                    else LuaValue.varargsOf(arrayOf(g["next"], x, NIL))
                }
                // A userdata can be iterated only if its metatable has a __call function; the
                // arguments are then returned as given, so the userdata is called as the iterator.
                x.isuserdata() -> {
                    val m = x.getmetatable()?.get(CALL)
                    if (m != null && m.isfunction()) a else throw LuaError("attempt to iterate over a ${LuaTypes.typeOf(x)} value")
                }
                else -> throw LuaError("attempt to iterate over a ${LuaTypes.typeOf(x)} value")
            }
        }

        // ── misc ──
        g["unpack"] = g["table"]["unpack"]
        g["ypcall"] = g["pcall"]
        // An Instance argument is loaded directly. A string is resolved against the script field
        // of the calling function's environment, so a chunk whose _ENV has no script value cannot
        // require by path.
        g["require"] = fn1 { m ->
            val module = (if (m.isuserdata()) m.touserdata() else null) as? Instance ?: run {
                if (m.isnumber()) throw LuaError("require(assetId) is not supported offline")
                if (!m.isstring()) throw LuaError("Attempted to call require with invalid argument(s).")
                val caller = (envSlot(funcAt(rt, 1))?.value as? LuaTable)
                    ?.get("script")?.let { (if (it.isuserdata()) it.touserdata() else null) as? Instance }
                    ?: throw LuaError("require(\"${m.tojstring()}\") needs to be called from a script")
                resolveRequirePath(caller, m.tojstring())
            }
            rt.require(module)
        }
        // With no argument, the calling function's environment is returned. When a function has no
        // _ENV upvalue, for example a Java function, the globals table is returned instead.
        g["getfenv"] = fnv { a ->
            val f = when {
                a.arg1().isfunction() -> a.arg1()
                a.arg1().isnil() -> funcAt(rt, 1)
                a.arg1().isnumber() -> {
                    val lvl = a.arg1().toint()
                    // Level 0 prefers the environment of a module that is currently loading.
                    // Otherwise it walks up to 250 stack levels and keeps the last _ENV it found,
                    // which is the outermost caller's.
                    if (lvl == 0) {
                        rt.loadingModuleEnv()?.let { return@fnv it }
                        // deepest global env
                        var env: LuaValue? = null
                        for (i in 1..250) {
                            val fi = funcAt(rt, i); if (fi.isnil()) break
                            envSlot(fi)?.value?.let { env = it }
                        }
                        return@fnv env ?: g
                    } else funcAt(rt, lvl)
                }
                else -> throw LuaError("bad argument #1 to 'getfenv' (number expected)")
            }
            envSlot(f)?.value ?: g
        }
        g["setfenv"] = fnv { a ->
            val target = a.arg1()
            val env = a.arg(2).checktable()
            // A nil target means level 1, the caller, and a number is taken as a stack level.
            // Replacing the UpValue's value changes the environment for every closure that shares
            // that upvalue object.
            val f = if (target.isfunction()) target else funcAt(rt, if (target.isnil()) 1 else target.checkint())
            val slot = envSlot(f) ?: throw LuaError("'setfenv' cannot change environment of given object")
            slot.value = env
            f
        }
        g["newproxy"] = fnv { a ->
            val mt = when {
                // A userdata argument shares its metatable with the new proxy, true gives a fresh
                // empty metatable, and anything else gives a proxy with no metatable.
                a.arg1().isuserdata() -> a.arg1().getmetatable()
                a.arg1().toboolean() -> LuaTable()
                else -> null
            }
            LuaUserdata(Any(), mt)
        }

        // ── loadstring / settings ──
        g["loadstring"] = fnv { a ->
            if (LuaSandbox.isBytecode(a.arg1())) return@fnv LuaValue.varargsOf(NIL, valueOf("bytecode is not allowed"))
            val src = a.arg1().checkjstring()
            val chunkname = a.arg(2).optjstring("loadstring")
            try {
                // The chunk runs in the caller's _ENV table when there is one, so code loaded
                // inside a sandboxed script stays in that sandbox. The source passes through
                // LuauTranspiler before LuaJ compiles it, and the leading '=' makes Lua use the
                // chunk name as written in error messages.
                val env = (envSlot(funcAt(rt, 1))?.value as? LuaTable) ?: g
                rt.globals.load(LuauTranspiler.transpile(src), "=$chunkname", env)
            } catch (e: LuaError) {
                // Compile errors come back as nil plus a cleaned message, as in Lua's load.
                LuaValue.varargsOf(NIL, valueOf(rt.cleanError(e.message ?: "syntax error")))
            }
        }
        val settings = StudioSettings.create(rt)
        g["settings"] = fnv { settings }
        // The UserSettings tree is built once per install, with GameSettings as its child, so
        // every UserSettings() call wraps the same instance and changes persist.
        val userSettings = InstanceFactory.create("UserSettings")
        val userGame = InstanceFactory.create("UserGameSettings").apply {
            name = "GameSettings"
            set("ControlMode", com.obrirel.mobilestudiotest.model.EnumValue(0), false)
            set("ComputerMovementMode", com.obrirel.mobilestudiotest.model.EnumValue(0), false)
            set("TouchMovementMode", com.obrirel.mobilestudiotest.model.EnumValue(0), false)
            set("MasterVolume", 1f, false)
            set("SavedQualityLevel", com.obrirel.mobilestudiotest.model.EnumValue(0), false)
            set("RotationType", com.obrirel.mobilestudiotest.model.EnumValue(0), false)
            attachRaw(userSettings)
        }
        g["UserSettings"] = fnv { rt.wrap(userSettings) }
        g["version"] = fnv { valueOf("0.600.0") }
        g["printidentity"] = fnv { OutputLog.print("Current identity is 2"); NONE }
        g["gcinfo"] = fnv { valueOf((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024.0) }

        // ── task library ──
        val task = LuaTable()
        // Only the first value from yieldFor is kept, so task.wait returns a single result.
        task["wait"] = fnv { a -> LuaValue.varargsOf(rt.yieldFor(a.arg(1).optdouble(0.0)).arg1(), NONE) }
        task["spawn"] = fnv { a ->
            val co = if (a.arg(1).isthread()) a.arg(1) as LuaThread else rt.newThread(a.arg(1).checkfunction())
            // task.spawn resumes the coroutine at once with the extra arguments; task.defer queues
            // it through rt.defer instead. An existing thread is reused instead of being wrapped
            // in a new one.
            rt.resume(co, a.subargs(2))
            co
        }
        task["defer"] = fnv { a ->
            val co = if (a.arg(1).isthread()) a.arg(1) as LuaThread else rt.newThread(a.arg(1).checkfunction())
            rt.defer(co, a.subargs(2))
            co
        }
        task["delay"] = fnv { a ->
            val co = if (a.arg(2).isthread()) a.arg(2) as LuaThread else rt.newThread(a.arg(2).checkfunction())
            val args = a.subargs(3)
            // The extra arguments are captured now and passed when the timer fires after the given
            // number of seconds.
            rt.after(a.arg(1).optdouble(0.0)) { rt.resume(co, args) }
            co
        }
        task["cancel"] = fnv { a ->
            (a.arg(1) as? LuaThread)?.let { rt.cancel(it) }
            NONE
        }
        task["synchronize"] = fnv { NONE }
        task["desynchronize"] = fnv { NONE }
        g["task"] = task

        // ── Instance.new ──
        val instLib = LuaTable()
        instLib["new"] = fnv { a ->
            val cls = a.arg(1).checkjstring()
            // Services and the three listed singleton classes cannot be built by scripts.
            if (ClassDb.isServiceName(cls) || cls in setOf("DataModel", "Player", "PlayerGui"))
                throw LuaError("Unable to create an Instance of type \"$cls\"")
            val inst = InstanceFactory.create(cls)
            // The parent is set only when the second argument is a wrapped Instance; other values
            // are ignored without an error.
            a.arg(2).let { if (it.isnil().not()) (it.takeIf { v -> v.isuserdata() }?.touserdata() as? Instance)?.let(inst::setParent) }
            rt.wrap(inst)
        }
        instLib["fromExisting"] = fn1 { v ->
            val inst = (if (v.isuserdata()) v.touserdata() else null) as? Instance
                ?: throw LuaError("Instance expected, got ${LuaTypes.typeOf(v)}")
            val clone = inst.cloneTree()
            // The whole tree is cloned and then the copied children are destroyed, so the result
            // is only the copy of the root with its own properties.
            clone.children.toList().forEach { it.destroy() }
            rt.wrap(clone)
        }
        g["Instance"] = instLib

        // ── Param constructors ──
        g["RaycastParams"] = LuaTable().also { it["new"] = fnv { _ ->
            LuaTable().also { p ->
                p["FilterDescendantsInstances"] = LuaTable()
                p["FilterType"] = LuaTypes.wrap(EnumItemV("RaycastFilterType", "Exclude", 0))
                p["IgnoreWater"] = FALSE
                p["CollisionGroup"] = "Default"
                p["RespectCanCollide"] = FALSE
                // Meant to be called with colon syntax: the first argument is the params table. A
                // table argument is appended element by element from index 1 to its length, and
                // any other value is appended as one entry.
                p["AddToFilter"] = fnv { a -> val list = a.arg(1)["FilterDescendantsInstances"]
                    val v = a.arg(2); if (v.istable()) for (i in 1..v.length()) list[list.length() + 1] = v[i] else list[list.length() + 1] = v; NONE }
            }
        } }
        g["OverlapParams"] = LuaTable().also { it["new"] = fnv { _ ->
            LuaTable().also { p -> p["FilterDescendantsInstances"] = LuaTable(); p["FilterType"] = LuaTypes.wrap(EnumItemV("RaycastFilterType", "Exclude", 0)); p["MaxParts"] = valueOf(0); p["CollisionGroup"] = "Default"; p["RespectCanCollide"] = FALSE }
        } }
        g["DockWidgetPluginGuiInfo"] = LuaTable().also { it["new"] = fnv { a ->
            LuaTable().also { p ->
                p["InitialDockState"] = a.arg(1); p["InitialEnabled"] = valueOf(a.arg(2).optboolean(false))
                p["FloatingXSize"] = valueOf(a.arg(4).optint(300)); p["FloatingYSize"] = valueOf(a.arg(5).optint(300))
                p["MinWidth"] = valueOf(a.arg(6).optint(150)); p["MinHeight"] = valueOf(a.arg(7).optint(150))
            }
        } }

        // ── math / string / table / utf8 extras ──
        g["math"].let { m ->
            m["clamp"] = fnv { a -> val x = a.arg(1).checkdouble(); val mn = a.arg(2).checkdouble(); val mx = a.arg(3).checkdouble(); if (mn > mx) throw LuaError("max must be greater than or equal to min"); valueOf(x.coerceIn(mn, mx)) }
            m["sign"] = fn1 { a -> val x = a.checkdouble(); valueOf(if (x > 0) 1 else if (x < 0) -1 else 0) }
            // Rounds halves away from zero: 2.5 becomes floor(3.0) = 3, and -2.5 becomes
            // -floor(3.0) = -3.
            m["round"] = fn1 { a -> val x = a.checkdouble(); valueOf(if (x >= 0) Math.floor(x + .5) else -Math.floor(-x + .5)) }
            m["noise"] = fnv { a -> valueOf(Noise.perlin(a.arg(1).optdouble(0.0), a.arg(2).optdouble(0.0), a.arg(3).optdouble(0.0))) }
            m["lerp"] = fnv { a -> val x = a.arg(1).checkdouble(); val y = a.arg(2).checkdouble(); val t = a.arg(3).checkdouble(); valueOf(x + (y - x) * t) }
            // Linear remap: map(5, 0, 10, 100, 200) = 5*100/10 + 100 = 150. Equal input bounds
            // divide by zero.
            m["map"] = fnv { a -> val x = a.arg(1).checkdouble(); val iMin = a.arg(2).checkdouble(); val iMax = a.arg(3).checkdouble(); val oMin = a.arg(4).checkdouble(); val oMax = a.arg(5).checkdouble(); valueOf((x - iMin) * (oMax - oMin) / (iMax - iMin) + oMin) }
        }
        g["string"]["split"] = fnv { a ->
            val s = a.arg(1).checkjstring(); val sep = a.arg(2).optjstring(",")
            val t = LuaTable()
            // An empty separator splits the string into single characters; the separator defaults
            // to a comma.
            val parts = if (sep.isEmpty()) s.map { it.toString() } else s.split(sep)
            parts.forEach { t.insert(0, valueOf(it)) }
            t
        }
        g["table"].let { t ->
            t["find"] = fnv { a ->
                val tb = a.arg(1).checktable(); val needle = a.arg(2); val init = a.arg(3).optint(1)
                var r: LuaValue = NIL
                // A linear search from init using Lua equality, so metamethod __eq is honored; it
                // gives the first matching index or nil.
                for (i in init..tb.length()) if (tb[i].eq_b(needle)) { r = valueOf(i); break }
                r
            }
            t["clear"] = fn1 { a ->
                val tb = a.checktable(); val keys = ArrayList<LuaValue>(); var k: LuaValue = NIL
                // All keys are gathered before any are cleared, so the next() walk never runs over
                // a table that is being emptied.
                while (true) { val n = tb.next(k); k = n.arg1(); if (k.isnil()) break; keys.add(k) }
                keys.forEach { tb[it] = NIL }; NONE
            }
            // Fills indices 1..n with v; a nil v leaves the table empty.
            t["create"] = fnv { a -> LuaTable().also { tb -> val n = a.arg(1).checkint(); val v = a.arg(2); if (!v.isnil()) for (i in 1..n) tb[i] = v } }
            t["freeze"] = fn1 { v -> v }
            t["isfrozen"] = fn1 { FALSE }
            // A shallow copy of every key and value; nested tables are shared, and no metatable is
            // set on the copy.
            t["clone"] = fn1 { a -> val src = a.checktable(); LuaTable().also { dst -> var k: LuaValue = NIL; while (true) { val n = src.next(k); k = n.arg1(); if (k.isnil()) break; dst[k] = n.arg(2) } } }
            t["move"] = fnv { a ->
                val src = a.arg(1).checktable(); val f = a.arg(2).checkint(); val e = a.arg(3).checkint(); val tt = a.arg(4).checkint()
                val dst = if (a.arg(5).istable()) a.arg(5) as LuaTable else src
                // When the target start is after the source start, it copies from the end backward
                // so overlapping ranges are not overwritten: move(t,1,3,2) writes t[4]=t[3], then
                // t[3]=t[2], then t[2]=t[1].
                if (tt > f) { var i = e; while (i >= f) { dst[tt + i - f] = src[i]; i-- } }
                else for (i in f..e) dst[tt + i - f] = src[i]
                dst
            }
            // Returns the border length that Lua's # gives, from LuaValue.length.
            t["getn"] = fn1 { a -> valueOf(a.length()) }
        }
        g["utf8"] = LuaTable().also { u ->
            u["char"] = fnv { a -> val sb = StringBuilder(); for (i in 1..a.narg()) sb.appendCodePoint(a.arg(i).checkint()); valueOf(sb.toString()) }
            // Decodes the string's raw bytes as UTF-8 and counts code points, so a two-byte
            // character counts once.
            u["len"] = fn1 { a -> val s = String(a.checkstring().m_bytes, a.checkstring().m_offset, a.checkstring().m_length, Charsets.UTF_8); valueOf(s.codePointCount(0, s.length)) }
            u["charpattern"] = valueOf("")
        }
    }

    // space-separated tostring() of every argument, as print/warn show them
    private fun joinArgs(g: Globals, a: Varargs): String {
        val sb = StringBuilder()
        // tostring is looked up at each call, so a script that redefines the global changes what
        // print and warn show.
        val tostring = g["tostring"]
        for (i in 1..a.narg()) {
            if (i > 1) sb.append(' ')
            sb.append(tostring.call(a.arg(i)).tojstring())
        }
        return sb.toString()
    }

    // ── require(path) — Luau path syntax resolved against the calling script ──
    fun resolveRequirePath(caller: Instance, path: String): Instance {
        var cur: Instance? = caller
        val parts = path.split(*charArrayOf()).filter { it.isNotEmpty() }.toMutableList()
        if (parts.isEmpty()) throw LuaError("require path \"$path\" is empty")
        when (parts[0]) {
            "." -> { cur = caller.parent; parts.removeAt(0) }
            ".." -> { cur = caller.parent?.parent; parts.removeAt(0)
                while (parts.firstOrNull() == "..") { cur = cur?.parent; parts.removeAt(0) } }
            "@self" -> parts.removeAt(0)
            else -> throw LuaError("require path \"$path\" must start with ./, ../ or @self (aliases aren't supported)")
        }
        // Each later segment is either ignored (".") or moves one level up (".."), or it names a
        // child to look up with findFirstChild; a missing child throws an error at once.
        for (seg in parts) {
            when (seg) {
                "." -> {}
                ".." -> cur = cur?.parent
                else -> {
                    val name = seg.removeSuffix("").removeSuffix("")
                    val next = cur?.findFirstChild(name)
                    if (next == null) throw LuaError("require(\"" + path + "" + name + " is not a child of " + (cur?.fullName() ?: "nil"))
                    cur = next
                }
            }
        }
        // A null current instance means some ".." step went past the root.
        return cur ?: throw LuaError("require(\"$path\") went above the game")
    }

    // the _ENV upvalue of a Lua closure, if it has one
    private fun envSlot(f: LuaValue): org.luaj.vm2.UpValue? {
        // Only LuaClosures carry upvalues. The index of the upvalue named _ENV in the prototype's
        // descriptors is the same as its index in the closure's upValues array.
        val c = f as? LuaClosure ?: return null
        val ups = c.p.upvalues ?: return null
        for (i in ups.indices) if (ups[i].name?.tojstring() == "_ENV") return c.upValues.getOrNull(i)
        return null
    }
    private fun funcAt(rt: LuaRuntime, level: Int): LuaValue =
        try { rt.debugGetinfo.call(valueOf(level), valueOf("")).get("func") } catch (e: Exception) { NIL }
}
