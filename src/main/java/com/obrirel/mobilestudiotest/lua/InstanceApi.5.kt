/*
 * Maps script reads and writes of instance members onto the model. setK sends an assignment
 * through special cases for Parent, Name, parts, models, scripts, humanoids, cameras, lighting and
 * sounds. Anything left over becomes a generic write, with numbers converted to the property's
 * stored type tag. index resolves a read in a fixed order: identity fields, allowed methods,
 * script source, properties, events, runtime callbacks, children, content aliases, and finally an
 * error or a one-time warning. typeHint reports the type tag a member is expected to take, and the
 * method cache and warning set are shared across all instances.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.PropNames
import com.obrirel.mobilestudiotest.model.Vector3
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue

/** Instance "userdata" exposed to scripts. */
class InstanceApi(private val rt: LuaRuntime) {
    /**
     * Keyed by member name alone, so one function value serves every instance. The lambda is built
     * from this object and the name and does not capture the instance.
     */
    private val methodCache = HashMap<String, LuaValue>()
    /** Unknown-member warnings are emitted at most once per Class.name pair. */
    private val warnedMissing = HashSet<String>()

    private val events: Set<String>
    private val sequenceClasses: Set<String>
    // Signals in this set are returned even when a child has the same name.
    private val universalEvents: Set<String>
    private val MEMBER_OWNERS: Map<String, List<String>>

    /**
     * Assigns a property from a script: handles the special-cased properties, then
     * coerces numbers to the stored type of the property before writing it.
     */
    fun setK(inst: Instance, name: String, value: Any?) {
        // The destroyed check runs first, so a destroyed instance reports a NULL current parent
        // rather than the generic locked message.
        if (name == "Parent") {
            if (inst.destroyed)
                throw LuaError("The Parent property of ${inst.name} is locked, current parent: NULL, new parent ${(value as? Instance)?.name}")
            if (inst.isService || inst is DataModel)
                throw LuaError("The Parent property of ${inst.name} is locked")
            // Errors from setParent are rethrown as LuaError so the script receives a Lua error
            // carrying the same message.
            try { inst.setParent(value as Instance?) } catch (e: IllegalArgumentException) { throw LuaError(e.message) }
            return
        }
        // Assigning nil stores the literal text "nil" as the name.
        if (name == "Name") { inst.name = value?.toString() ?: "nil"; return }
        // Only Boolean true sets the flag; nil, numbers and strings all clear it.
        if (name == "Archivable") { inst.archivable = (value == true); return }
        if (name == "ClassName")
            throw LuaError("Unable to assign property ClassName. Property is read only")

        // Each matched part property returns early. A name not listed here falls through to the
        // checks below.
        if (isPart(inst)) {
            when (name) {
                "Position" -> { PartData.setCFrame(inst, PartData.cframe(inst).withPosition(value as Vector3)); return }
                "CFrame" -> { PartData.setCFrame(inst, value as CFrame); return }
                "Rotation", "Orientation" -> {
                    // Degrees become radians, so 90 becomes about 1.5708.
                    val v = (value as Vector3) * (Math.PI.toFloat() / 180f)
                    val rot = if (name == "Rotation") CFrame.angles(v.x, v.y, v.z) else CFrame.fromOrientation(v.x, v.y, v.z)
                    // Only the rotation is replaced; the part keeps its current position.
                    PartData.setCFrame(inst, rot.withPosition(PartData.cframe(inst).position)); return
                }
                // Linear velocity writes go to the running play session, if any.
                "Velocity", "AssemblyLinearVelocity" ->
                    { rt.play?.setVelocity(inst, value as Vector3); return }
                "Size" -> { PartData.setSize(inst, (value as Vector3).let {
                    // Each axis is clamped to at least 0.001, so (0, -2, 4) is stored as (0.001,
                    // 0.001, 4).
                    Vector3(it.x.coerceAtLeast(0.001f), it.y.coerceAtLeast(0.001f), it.z.coerceAtLeast(0.001f))
                }); return }
                "Color" -> { PartData.setColor(inst, value as Color3); return }
                "BrickColor" -> { PartData.setColor(inst, (value as BrickColorV).color)
                    // The color is always updated, but the BrickColor prop is written only when
                    // the instance already has one.
                    if (inst.props.containsKey("BrickColor")) inst.set("BrickColor", value); return }
                // Angular velocity writes are ignored.
                "RotVelocity", "AssemblyAngularVelocity" -> return
            }
        }
        if (inst.isA("Model") && name == "WorldPivot") { pivotTo(inst, value as CFrame); return }
        // Stored inverted: true gives Disabled false, while false or nil gives Disabled true.
        if (inst.isA("BaseScript") && name == "Enabled") { inst.set("Disabled", value != true); return }

        if (inst.className == "Humanoid") {
            when (name) {
                // Health is clamped to [0, MaxHealth] and stored under Health_XML
                // unless a Health prop already exists.
                "Health" -> { val mh = (inst.get("MaxHealth") as? Number)?.toFloat() ?: 100f
                    // If MaxHealth is missing or not a number, 100 is used as the limit.
                    val k = if (inst.props.containsKey("Health")) "Health" else "Health_XML"
                    // With MaxHealth 100, a value of 150 is stored as 100 and -5 as 0.
                    inst.set(k, (value as Number).toFloat().coerceIn(0f, mh)); return }
                "Sit" -> { inst.set("Sit", value == true); return }
                "Jump" -> { if (value == true) rt.play?.jump(inst); return }
            }
        }
        // The value is stored whether or not a play session is running.
        if (inst.className == "Camera" && name == "CFrame") { inst.set("CFrame", value)
            // Outside play mode the studio camera follows the edit camera.
            if (rt.play == null && isEditCamera(inst) && value is CFrame)
                // The edit camera is moved only for a CFrame value with no play session running.
                rt.studio.camera.setFromCFrame(value)
            return }
        if (inst.className == "Lighting" && name == "TimeOfDay") {
            // "6:30:00" gives h 6 and m 30, so ClockTime is 6.5. Seconds are ignored.
            val p = value.toString().split(":")
            // A missing or unparsable hour defaults to 14, and a missing minute defaults to 0.
            val h = p.getOrNull(0)?.toFloatOrNull() ?: 14f
            val m = p.getOrNull(1)?.toFloatOrNull() ?: 0f
            inst.set("ClockTime", h + m / 60f); return
        }
        if (inst.className == "Sound" && name == "Playing") {
            inst.set("Playing", value == true)
            // Played fires on every assignment of true, even if the sound is already playing. Its
            // argument is the SoundId text, or an empty string.
            if (value == true) rt.fire(inst, "Played",
                arrayOf(LuaValue.valueOf(inst.get("SoundId")?.toString() ?: "")))
            return
        }

        // Maps the script-facing name to the stored key. The type tag lookups below use this
        // resolved key.
        val key = PropNames.resolve(inst, name)
        // Numbers follow the stored type tag: 4 float, 5 double, 3 int, 27 int64.
        // Other values are stored exactly as assigned.
        val coerced: Any? = when {
            // For example, 3.7 written to an int-tagged property is stored as 3, because toInt
            // truncates.
            inst.propTypes[key] == 4 && value is Number -> value.toFloat()
            inst.propTypes[key] == 5 && value is Number -> value.toDouble()
            inst.propTypes[key] == 3 && value is Number -> value.toInt()
            inst.propTypes[key] == 27 && value is Number -> value.toLong()
            else -> value
        }
        // Properties with no tag, and non-numbers, keep the exact value assigned.
        inst.set(key, coerced)
    }

    /** The type tag an assignment to [name] is expected to carry, or null when unknown. */
    private fun typeHint(inst: Instance, name: String): Int? {
        // These names get a hint regardless of class.
        when (name) {
            "Parent" -> return 19
            "Name" -> return 1
            "Enabled" -> return 2
            "Archivable" -> return 2
        }
        // Part-only hints apply before any stored schema type.
        if (isPart(inst)) when (name) {
            "Position", "Size", "Rotation", "Velocity", "RotVelocity",
            "Orientation", "AssemblyAngularVelocity", "AssemblyLinearVelocity" -> return 14
            "BrickColor" -> return 11
            "Color" -> return 12
            "CFrame" -> return 16
        }
        // WorldPivot is hinted for every class, not just models.
        if (name == "WorldPivot") return 16
        if (inst.className == "Humanoid" && name == "Health") return 4
        // A type stored on the instance wins over the name lists below.
        val schemaHint = inst.propTypes[PropNames.resolve(inst, name)]
        // The stored type wins over both the sequence-class list and the name table below.
        if (schemaHint != null) return schemaHint
        // Sequence-valued properties of the sequence classes.
        if (inst.className in sequenceClasses) when (name) {
            "Offset" -> if (inst.className == "UIGradient") return 13
            "Color" -> return 22
            "Size", "Transparency", "Squash" -> return 21
        }
        // The final fallback uses the name only, so any class with a listed name gets that tag.
        return when (name) {
            // float
            "Reflectance", "Transparency", "Volume", "Brightness", "JumpPower",
                "WalkSpeed", "MaxHealth", "HipHeight", "JumpHeight",
                "Range", "Angle", "Thickness",
                "PlaybackSpeed", "TextSize", "TextTransparency", "TextStrokeTransparency",
                "ImageTransparency", "BackgroundTransparency", "Rotation", "FogStart",
                "FogEnd", "ClockTime", "FieldOfView" -> 4
            // bool
            "Anchored", "CanCollide", "CanQuery", "CanTouch", "Locked", "Massless",
                "Looped", "Playing", "TextScaled", "TextWrapped", "RichText",
                "AutoButtonColor", "Active", "Visible", "IgnoreGuiInset",
                "ResetOnSpawn", "ClipsDescendants", "Disabled" -> 2
            // string
            "TextureID", "Texture", "Image", "SoundId", "AnimationId", "MeshId",
                "PlaceholderText", "Text", "Title" -> 1
            // int
            "BorderSizePixel", "ZIndex", "LayoutOrder", "DisplayOrder" -> 3
            // enum
            "Material", "FillDirection", "SortOrder", "Font", "TextXAlignment",
                "TextYAlignment", "ScaleType", "Shape", "CameraType",
                "AutomaticSize" -> 18
            // Color3
            "ImageColor3", "BackgroundColor3", "TextColor3", "TextStrokeColor3",
                "BorderColor3", "FogColor", "Ambient", "OutdoorAmbient" -> 12
            "AnchorPoint" -> 13
            // Only typed on GUI objects.
            "Size", "Position" -> if (inst.isA("GuiObject")) 7 else null
            // Instance references.
            "Part0", "Part1", "Adornee", "PrimaryPart", "CameraSubject" -> 19
            // Value is an instance reference only on ObjectValue.
            "Value" -> if (inst.className == "ObjectValue") 19 else null
            else -> null
        }
    }

    /**
     * Resolves a script read. Earlier checks shadow later ones; for example, a property beats a
     * child with the same name.
     */
    fun index(inst: Instance, key0: String): LuaValue {
        // A lowercase first letter is accepted when the capitalised name is an
        // allowed method.
        var name = key0
        // "destroy" becomes "Destroy" only when the capitalised name is an allowed method.
        // Otherwise the lowercase name is looked up as given.
        if (name.isNotEmpty() && name[0].isLowerCase()) {
            val cap = name[0].uppercaseChar() + name.substring(1)
            if (methodAllowed(inst, cap)) name = cap
        }
        // Identity fields come first, so no method, property or child can shadow them.
        when (name) {
            "Parent" -> return rt.wrap(inst.parent)
            "Name" -> return LuaValue.valueOf(inst.name)
            "ClassName" -> return LuaValue.valueOf(inst.className)
        }
        // The first request for a name builds the function, and later reads of that name on any
        // instance reuse it.
        if (methodAllowed(inst, name)) return methodCache.getOrPut(name) { fnv { a -> indexLambda(this, name, a) } }
        // Script sources read as their stored text, or an empty string.
        if ((inst.isA("BaseScript") || inst.isA("ModuleScript")) && name == "Source")
            return LuaValue.valueOf(inst.get("Source") as? String ?: "")
        // Properties come before events and children.
        if (hasK(inst, name)) {
            val v = getK(inst, name)
            return rt.toLua(v, inst, PropNames.resolve(inst, name))
        }
        if (name in events) {
            // A child with this name shadows the signal, except for universal events.
            if (name !in universalEvents) inst.findFirstChild(name)?.let { return rt.wrap(it) }
            return signal(inst, name)
        }
        // Runtime callbacks for this instance beat children of the same name.
        rt.callbacks[inst]?.get(name)?.let { return it }
        inst.findFirstChild(name)?.let { return rt.wrap(it) }
        // An aliased content property reads the property it stands for, or an empty string.
        contentAlias(inst, name)?.let { slot ->
            return if (hasK(inst, slot)) rt.toLua(getK(inst, slot), inst, slot) else LuaValue.valueOf("")
        }
        // A member that belongs only to other classes is an error.
        MEMBER_OWNERS[name]?.let { owners ->
            if (owners.none { inst.isA(it) })
                // Thrown only when the name has owner classes and this instance is none of them.
                throw LuaError("$name is not a valid member of ${inst.className} \"${inst.fullName()}\"")
        }
        // add returns false for a repeat, so each class and member pair is warned about once
        // across all instances.
        if (warnedMissing.add("${inst.className}.$name"))
            OutputLog.warn("$name is not a known member of ${inst.className} (treated as nil)")
        // Unknown members read as nil instead of raising an error.
        return LuaValue.NIL
    }

}
