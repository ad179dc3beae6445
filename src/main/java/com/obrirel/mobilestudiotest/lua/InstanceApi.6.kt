/*
 * Lua property assignment on instances goes through several steps in order: content-name aliasing,
 * capturing callback functions, a guarded Source write, then conversion by type hint and a typed
 * set. Model pivots are found from PrimaryPart, WorldPivotData or part bounds, and pivoting moves
 * every part by one shared delta. Tags are kept as NUL-joined UTF-8 bytes. Raycasts build a filter
 * closure from a Lua params table and return a result table. Animation tracks are Lua tables whose
 * metatable serves read-only state and records Looped and Priority, forwarding to the play session
 * when one loaded the track.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.engine.Geometry
import com.obrirel.mobilestudiotest.model.BinaryString
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Enums
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.OptionalCFrame
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.PropNames
import com.obrirel.mobilestudiotest.model.Vector3
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.ThreeArgFunction

// This excerpt of InstanceApi holds the part that handles property writes, model pivots,
// tags, filtered raycasts and animation tracks. The members it uses from the rest of the class are:
//   fun signal(owner: Any, name: String): LuaValue
//   fun setK(inst: Instance, name: String, value: Any?)
//   private fun typeHint(inst: Instance, name: String): Int?
class InstanceApi internal constructor(private val rt: LuaRuntime) {

    // ---- __newindex ------------------------------------------------------------

    fun newIndex(inst: Instance, key: String, v: LuaValue) {
        // An alias only applies to string or nil values, which are rewritten under the canonical
        // key, with nil becoming the empty string; any other value type falls through under the
        // original key.
        contentAlias(inst, key)?.let { canon ->
            if (v.isstring() || v.isnil()) return newIndex(inst, canon, if (v.isnil()) LuaValue.valueOf("") else v)
        }
        // Invoke handlers, and any function assigned to a key the instance has no property for,
        // are kept per instance in rt.callbacks instead of going through property conversion.
        if (key == "OnServerInvoke" || key == "OnClientInvoke" || key == "OnInvoke" ||
            (v.isfunction() && !inst.props.containsKey(key))
        ) {
            (rt.callbacks as MutableMap<Any, MutableMap<String, LuaValue>>)
                .getOrPut(inst) { HashMap() }[key] = v
            return
        }
        if (key == "Source" && inst.isA("LuaSourceContainer")) {
            // Source is refused during play; otherwise it is stored as raw text and skips fromLua.
            if (rt.isPlay) throw LuaError("The current thread cannot write 'Source' (lacking capability PluginOrOpenCloud)")
            inst.set("Source", v.tojstring()); return
        }
        val hint = typeHint(inst, key)
        // On a conversion failure the hint picks a friendlier message: hint 2 given a number gives
        // "boolean expected, got number". Hints outside the table keep the converter's own
        // message.
        val value = try { rt.fromLua(v, hint, inst, PropNames.resolve(inst, key)) } catch (e: LuaError) {
            val type = when (hint) {
                1 -> "string"; 2 -> "boolean"; 3, 4, 5, 27 -> "number"; 18 -> "EnumItem"; else -> null
            }
            val msg = if (type != null) "$type expected, got ${LuaTypes.typeOf(v)}" else e.message ?: ""
            throw LuaError("Unable to assign property $key. $msg")
        }
        // A ClassCastException from setK is turned into a script-visible LuaError.
        try { setK(inst, key, value) } catch (e: ClassCastException) {
            throw LuaError("Unable to assign property $key. ${LuaTypes.typeOf(v)} is not the correct type")
        }
    }

    // ---- models ----------------------------------------------------------------

    fun partsIn(i: Instance): List<Instance> {
        // The instance comes first if it is itself a BasePart, followed by every BasePart
        // descendant.
        val out = ArrayList<Instance>()
        if (i.isA("BasePart")) out.add(i)
        for (d in i.descendants()) if (d.isA("BasePart")) out.add(d)
        return out
    }

    private fun contentAlias(i: Instance, k: String): String? {
        // Aliasing only happens when the instance has no real property of that name.
        // TextureContent maps only for MeshPart or Decal classes and is null otherwise.
        if (i.props.containsKey(k)) return null
        return when (k) {
            "TextureContent" -> if (i.className == "MeshPart") "TextureID" else if (i.isA("Decal")) "Texture" else null
            "MeshContent" -> "MeshId"
            "NormalMapContent" -> "NormalMap"
            "ImageContent" -> "Image"
            "ColorMapContent" -> "ColorMap"
            else -> null
        }
    }

    /**
     * Precedence runs PrimaryPart's CFrame, then a set WorldPivotData, then the bounds centre,
     * then identity, which is what a model with no parts gets.
     */
    fun modelPivot(m: Instance): CFrame {
        (m.get("PrimaryPart") as? Instance)?.let { return PartData.cframe(it) }
        (m.get("WorldPivotData") as? OptionalCFrame)?.cframe?.let { return it }
        // The position is the midpoint of the two corners from boundsOf: corners (0,0,0) and
        // (4,2,6) give (2,1,3).
        Geometry.boundsOf(partsIn(m))?.let { return CFrame.at((it.first + it.second) / 2f) }
        return CFrame.IDENTITY
    }

    fun pivotTo(target: Instance, cf: CFrame) {
        if (target.isA("BasePart")) { PartData.setCFrame(target, cf); return }
        // delta satisfies delta * oldPivot = cf, so left-multiplying each part keeps their
        // arrangement relative to the pivot.
        val delta = cf * modelPivot(target).inverse()
        for (p in partsIn(target)) PartData.setCFrame(p, delta * PartData.cframe(p))
        // With a PrimaryPart the pivot follows that part, so WorldPivotData is only rewritten when
        // there is none and the property exists.
        if (target.props.containsKey("WorldPivotData") && target.get("PrimaryPart") == null)
            target.set("WorldPivotData", OptionalCFrame(cf))
    }

    // ---- collection tags -------------------------------------------------------

    private fun tags(i: Instance): MutableList<String> {
        // Tags may be stored as bytes or as a plain string; any other value counts as no tags.
        val s = when (val v = i.get("Tags")) {
            is BinaryString -> String(v.bytes, Charsets.UTF_8)
            is String -> v
            else -> ""
        }
        // Empty pieces are dropped, so an empty value gives an empty list and doubled separators
        // add nothing.
        return s.split('\u0000').filter { it.isNotEmpty() }.toMutableList()
    }
    private fun setTags(i: Instance, t: List<String>) {
        // Writing NUL-joined UTF-8 lets tags() split it back into the same list.
        i.set("Tags", BinaryString(t.joinToString("\u0000").toByteArray(Charsets.UTF_8)))
        i.propTypes["Tags"] = 1  // typed as a string property
    }
    /**
     * In LuaJ, inserting at position 0 appends, so the Lua array keeps the list order from index
     * 1.
     */
    private fun listToLua(l: List<Instance>): LuaTable = LuaTable().also { t -> l.forEach { t.insert(0, rt.wrap(it)) } }

    private fun instList(v: LuaValue): List<Instance> {
        if (!v.istable()) return emptyList()
        val out = ArrayList<Instance>()
        // Only the array part 1..length is read; entries that are not Instance userdata are
        // skipped.
        for (k in 1..v.length()) {
            val e = v.get(k)
            ((if (e.isuserdata()) e.touserdata() else null) as? Instance)?.let { out.add(it) }
        }
        return out
    }

    // ---- raycasting ------------------------------------------------------------

    private fun workspaceParts(): List<Instance> {
        // Without a Workspace nothing can be hit.
        val ws = rt.dm.findService("Workspace") ?: return emptyList()
        // The studio's own model supplies its render parts; any other data model walks the tree.
        return if (rt.dm === rt.studio.model) rt.studio.renderParts() else partsIn(ws)
    }

    private fun filterFrom(params: LuaValue): (Instance) -> Boolean {
        // With no params table, only parts whose CanQuery is explicitly false are excluded; a
        // missing CanQuery counts as queryable.
        if (!params.istable()) return { it.get("CanQuery") != false }
        val list = instList(params.get("FilterDescendantsInstances"))
        val filterType = params.get("FilterType")
        val filterItem = (if (filterType.isuserdata()) filterType.touserdata() else null) as? EnumItemV
        // An enum value of 1 makes the list an include list; any other value, or no FilterType,
        // makes it an exclude list.
        val type = (filterItem?.value ?: 0) == 1
        val respectCollide = params.get("RespectCanCollide").toboolean()
        return { p ->
            val inList = list.any { p === it || p.isDescendantOf(it) }
            val keep = if (type) inList else !inList
            // RespectCanCollide also drops parts whose CanCollide is false.
            keep && p.get("CanQuery") != false && (!respectCollide || p.get("CanCollide") != false)
        }
    }

    private fun raycastResult(o: Vector3, d: Vector3, filter: (Instance) -> Boolean): LuaValue {
        val mag = d.magnitude
        // A zero-length direction returns nil instead of dividing by zero. The direction's length
        // is the range: (0,0,-10) casts along (0,0,-1) for 10 studs.
        if (mag < 1e-6f) return LuaValue.NIL
        val hit = Geometry.raycast(workspaceParts(), o, d / mag, mag, filter) ?: return LuaValue.NIL
        val t = LuaTable()
        t["Instance"] = rt.wrap(hit.part)
        t["Position"] = LuaTypes.wrap(hit.position)
        t["Normal"] = LuaTypes.wrap(hit.normal)
        t["Distance"] = LuaValue.valueOf(hit.t.toDouble())
        val matId = PartData.material(hit.part)
        // Material ids with no enum name are reported as Plastic while keeping the id.
        val matName = Enums.itemName("Material", matId) ?: "Plastic"
        t["Material"] = LuaTypes.wrap(EnumItemV("Material", matName, matId))
        return t
    }

    // ---- camera / play context -------------------------------------------------

    /** True for a camera parented to the edit workspace that is its current camera,
     *  or when that workspace has no current camera set. */
    private fun isEditCamera(cam: Instance): Boolean {
        val ws = rt.studio.editModel.workspace
        return cam.parent === ws && (ws.get("CurrentCamera") === cam || ws.get("CurrentCamera") == null)
    }

    // ---- animation -------------------------------------------------------------

    private val PRIORITIES: List<Pair<String, Int>>

    /**
     * An unknown value is named Core but keeps its number.
     */
    private fun priorityItem(v: Int): EnumItemV =
        EnumItemV("AnimationPriority", PRIORITIES.firstOrNull { it.second == v }?.first ?: "Core", v)

    /** Builds the script-facing AnimationTrack table for [anim] loaded on [owner]. */
    private fun animationTrack(owner: Instance, anim: Instance): LuaTable {
        val t = LuaTable()
        val play = rt.play
        // st is null without a play session, and then the methods below only update local state.
        val st = play?.loadTrack(owner, anim, t)

        // Local state kept alongside (or instead of) a play-session track.
        var playing = false; var speed = 1f; var looped: Boolean? = null; var priority: Int? = null

        // Arguments start at 2 because argument 1 is the track itself in a colon call. Fade
        // defaults to 0.1, weight to 1, and speed to the last speed set.
        t["Play"] = fnv { a ->
            // Play(fadeTime, weight, speed)
            val fade = a.arg(2).optdouble(0.1).toFloat()
            val w = a.arg(3).optdouble(1.0).toFloat()
            val sp = a.arg(4).optdouble(speed.toDouble()).toFloat()
            speed = sp
            // Without a session track, playing just sets the IsPlaying flag.
            if (st != null) play?.playTrack(st, fade, w, sp) else playing = true
            LuaValue.NONE }
        t["Stop"] = fnv { a -> val fade = a.arg(2).optdouble(0.1).toFloat()
            // The local Stop fires Stopped then Ended only when the track was playing, so a second
            // Stop fires nothing.
            if (st != null) play?.stopTrack(st, fade) else if (playing) { playing = false; rt.fire(t, "Stopped"); rt.fire(t, "Ended") }
            LuaValue.NONE }
        // Speed is stored even without a session so that reading Speed reflects it.
        t["AdjustSpeed"] = fnv { a -> speed = a.arg(2).optdouble(1.0).toFloat()
            if (st != null) play?.adjustTrack(st, speed = speed); LuaValue.NONE }
        // AdjustWeight has no effect without a session track.
        t["AdjustWeight"] = fnv { a -> if (st != null) play?.adjustTrack(st, weight = a.arg(2).optdouble(1.0).toFloat(),
            fadeTime = a.arg(3).optdouble(0.1).toFloat()); LuaValue.NONE }
        // Each marker name gets its own signal on the track, keyed "Marker:" plus the name.
        t["GetMarkerReachedSignal"] = fnv { a -> signal(t, "Marker:" + a.arg(2).tojstring()) }
        t["GetTimeOfKeyframe"] = fnv { LuaValue.valueOf(0) }   // always reports 0
        // Destroy stops with zero fade and leaves the local playing flag unchanged.
        t["Destroy"] = fnv { if (st != null) play?.stopTrack(st, 0f); LuaValue.NONE }

        t["Animation"] = rt.wrap(anim)

        // __index only runs for keys missing from the raw table. Looped defaults to false and
        // Priority to value 1.
        t.setmetatable(LuaTable().also { mt ->
            mt[LuaValue.INDEX] = fn2 { _, k ->
                when (k.tojstring()) {
                    "Looped" -> LuaValue.valueOf(looped ?: false)
                    "Priority" -> LuaTypes.wrap(priorityItem(priority ?: 1))
                    "Length" -> LuaValue.valueOf(0.5)
                    "TimePosition", "WeightCurrent", "WeightTarget" -> LuaValue.valueOf(0.0)
                    "Speed" -> LuaValue.valueOf(speed.toDouble())
                    "Name" -> rt.wrap(anim).let { if (it is LuaTable) it["Name"] else LuaValue.valueOf("Animation") }
                    "IsPlaying" -> LuaValue.valueOf(playing)
                    "Ended" -> signal(t, "Ended")
                    "Stopped" -> signal(t, "Stopped")
                    "KeyframeReached" -> signal(t, "KeyframeReached")
                    "Animation" -> rt.wrap(anim)
                    else -> t.rawget(k)
                }
            }
            // __newindex runs only for absent keys; Looped and Priority are kept in locals and
            // forwarded, and any other assignment is not stored.
            mt[LuaValue.NEWINDEX] = object : ThreeArgFunction() {
                override fun call(self: LuaValue, k: LuaValue, v: LuaValue): LuaValue {
                    when (k.tojstring()) {
                        "Looped" -> {
                            looped = v.toboolean()
                            if (st != null) play?.adjustTrack(st, looped = looped)
                        }
                        "Priority" -> {
                            // A value that is not an EnumItemV clears priority, which then reads
                            // back as value 1.
                            val item = (if (v.isuserdata()) v.touserdata() else null) as? EnumItemV
                            priority = item?.value
                            if (st != null) play?.adjustTrack(st, priority = priority)
                        }
                    }
                    return LuaValue.NONE
                }
            }
        })
        return t
    }
}
