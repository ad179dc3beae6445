/*
 * Resolves property reads on scene instances for the Lua runtime. getK returns a value for a named
 * property and hasK answers whether such a name can be read. getK goes through tiers in a fixed
 * order: core fields, then values derived for parts, models, GUI objects, layouts, scripts and
 * constraints, then per-class answers keyed on className. Only after all of these does it fall
 * back to the instance's stored props under the key PropNames.resolve gives. Derived values come
 * from the shared LuaRuntime: its play session, which is null outside play (defaults such as zero
 * vectors are used then), and its studio state for the camera, viewport, cloud ids and snap
 * settings.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.BrickColors
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.PropNames
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3

/**
 * Keeps no state of its own beyond the runtime, so every answer reflects rt's play and studio
 * values at the moment of the call.
 */
class InstanceApi(private val rt: LuaRuntime) {

    /**
     * The first tier that matches wins, so later tiers and stored props are never consulted for
     * that name. For example, "Name" always comes from inst.name, and "Size" on a part comes from
     * PartData. A null result means either an unknown name or a stored null.
     */
    fun getK(inst: Instance, name: String): Any? {
        when (name) {
            "Name" -> return inst.name
            "Parent" -> return inst.parent
            "ClassName" -> return inst.className
            "Archivable" -> return inst.archivable
        }

        // ---- universal geometry aliases ----
        if (isPart(inst)) {
            // Mass and AssemblyMass are volume times 0.7, so a 2x1x4 part reports 5.6. Velocity
            // reads zero outside play, and AssemblyRootPart is the part itself. An unset
            // BrickColor becomes the palette entry closest to the part's Color.
            when (name) {
                "Size" -> return PartData.size(inst)
                "Position" -> return PartData.cframe(inst).position
                "CFrame" -> return PartData.cframe(inst)
                "Color" -> return PartData.color(inst)
                "Rotation" -> {
                    val degrees = 57.29578f   // rad→deg (Roblox reports Rotation/Orientation in degrees)
                    // Radians are scaled to degrees, so a quarter turn of about 1.5708 rad about X
                    // reads as 90.
                    return PartData.cframe(inst).toEulerXYZ() * degrees
                }
                "Orientation" -> { val degrees = 57.29578f; return PartData.cframe(inst).toOrientation() * degrees }
                "Mass" -> { val size = PartData.size(inst); return size.x * size.y * size.z * 0.7f }
                "BrickColor" -> return inst.get("BrickColor")
                    ?: BrickColorV(BrickColors.closest(PartData.color(inst)))
                "PivotOffset" -> return inst.get("PivotOffset") ?: CFrame.IDENTITY
                "AssemblyRootPart" -> return inst
                "Velocity" -> return rt.play?.velocityOf(inst) ?: Vector3.ZERO
                "RotVelocity" -> return Vector3.ZERO
                "AssemblyLinearVelocity" -> return rt.play?.velocityOf(inst) ?: Vector3.ZERO
                "AssemblyAngularVelocity" -> return Vector3.ZERO
                "AssemblyMass" -> { val size = PartData.size(inst); return size.x * size.y * size.z * 0.7f }
            }
        }
        // Only WorldPivot is derived for models; every other name falls through to the class
        // switch and props.
        if (inst.isA("Model")) {
            if (name == "WorldPivot") return modelPivot(inst)
        }
        if (inst.isA("GuiBase2d")) {
            // The values come from the instance's absW, absH, absX and absY fields;
            // AbsoluteRotation is always 0.
            when (name) {
                "AbsoluteSize" -> return Vector2(inst.absW, inst.absH)
                "AbsolutePosition" -> return Vector2(inst.absX, inst.absY)
                "AbsoluteRotation" -> return 0f
            }
        }
        if (inst.isA("UIGridStyleLayout")) {
            // Content size is reported as the layout object's own absolute size.
            if (name == "AbsoluteContentSize") return Vector2(inst.absW, inst.absH)
        }
        // UIGridLayout reports its CellSize offsets as the cell size, or 100x100
        // when CellSize isn't a UDim2.
        if (name == "AbsoluteCellSize" && inst.className == "UIGridLayout") {
            val c = inst.get("CellSize") as? UDim2
            // Only the offsets are used, so CellSize with offsets 80 and 40 yields (80, 40)
            // whatever its scale parts are.
            return if (c != null) Vector2(c.xo, c.yo) else Vector2(100f, 100f)
        }
        // Roblox: BaseScript.Enabled is !Disabled.
        if (inst.isA("BaseScript") && name == "Enabled") {
            // An unset or false Disabled gives true; only a stored true turns Enabled off.
            return inst.get("Disabled") != true
        }

        if (inst.isA("Constraint")) {
            // Each readout falls back to 0 when nothing has been stored under that exact name.
            when (name) {
                "CurrentLength", "CurrentDistance", "CurrentAngle", "CurrentPosition" ->
                    return inst.get(name) ?: 0f
            }
        }

        // These answers match the exact className, so subclasses do not get them, unlike the isA
        // checks above. Any name not listed for a class falls through to the props lookup.
        when (inst.className) {
            "Workspace" -> when (name) {
                "CurrentCamera" -> return inst.get("CurrentCamera") ?: inst.findFirstChildOfClass("Camera")
                "DistributedGameTime" -> return rt.time
                "Gravity" -> return inst.get("Gravity") ?: 196.2f
            }
            "DataModel" -> when (name) {
                "PlaceId" -> return rt.studio.cloud?.placeId ?: 0L
                "GameId" -> return rt.studio.cloud?.universeId ?: 0L
                "PrivateServerId" -> return ""
                "PlaceVersion" -> return 0
                "CreatorId", "PrivateServerOwnerId" -> return 0L
                "CreatorType", "JobId" -> return if (name == "CreatorType") EnumValue(0) else ""
            }
            "Player" -> when (name) {
                "PlayerGui" -> return inst.findFirstChildOfClass("PlayerGui")
                "Backpack" -> return inst.findFirstChildOfClass("Backpack")
            }
            "Players" -> when (name) {
                "LocalPlayer" -> return rt.play?.player
                "MaxPlayers" -> return 1
            }
            "Camera" -> when (name) {
                "CFrame" -> return if (rt.play == null && isEditCamera(inst))
                    // Outside play, the edit camera follows the studio camera. During play, or for
                    // any other Camera, the stored CFrame is used, defaulting to identity.
                    rt.studio.camera.cframe() else (inst.get("CFrame") ?: CFrame.IDENTITY)
                "ViewportSize" -> return rt.studio.viewportSizeDp()
                "Focus" -> return inst.get("Focus") ?: CFrame.IDENTITY
            }
            "Humanoid" -> when (name) {
                "MoveDirection" -> return rt.play?.moveDirection(inst) ?: Vector3.ZERO
                // Enum.Material item-ids: 256 when grounded, 1792 (Air) otherwise.
                "FloorMaterial" -> return EnumValue(
                    if (rt.play?.isGrounded(inst) == true) 256 else 1792)
                "Jump" -> return false
                "SeatPart" -> return null
                "RootPart" -> return inst.parent?.findFirstChild("HumanoidRootPart")
                // the persisted Health_XML value wins over Health
                "Health" -> return inst.get("Health_XML") ?: (inst.get("Health") ?: 100f)
            }
            "UserInputService" -> when (name) {
                // reports a touch-only device
                "TouchEnabled" -> return true
                "KeyboardEnabled", "AccelerometerEnabled", "GyroscopeEnabled",
                "VREnabled", "MouseEnabled", "GamepadEnabled" -> return false
                "MouseBehavior", "MouseIconEnabled" -> return inst.get(name) ?: EnumValue(0)
            }
            "Sound" -> when (name) {
                "TimeLength" -> return inst.get("TimeLength") ?: 0.0
                "IsPlaying" -> return inst.get("Playing") == true
                "IsLoaded" -> return true
                "PlaybackLoudness" -> return 0.0
                "PlaybackSpeed" -> return inst.get("PlaybackSpeed") ?: 1f
                "TimePosition" -> return inst.get("TimePosition") ?: 0.0
            }
            // Studio-shaped defaults; the snap increments read 0 while snapping is off.
            "StudioService" -> when (name) {
                "StudioLocaleId" -> return "en-us"
                "Theme", "ActiveScript" -> return null
                "UseLocalSpace", "DraggerSolveConstraints", "ShowConstraintDetails" -> return false
                "RotateIncrement" -> return if (rt.studio.rotSnapEnabled) rt.studio.rotSnap else 0f
                "GridSize" -> return if (rt.studio.snapEnabled) rt.studio.moveSnap else 0f
            }
            // Fixed dragger settings; the snap values mirror the studio state.
            "DraggerService" -> when (name) {
                "JointsEnabled" -> return false
                "CollisionsEnabled" -> return rt.studio.collisionsEnabled
                "LinearSnapEnabled" -> return rt.studio.snapEnabled
                "AngleSnapEnabled" -> return rt.studio.rotSnapEnabled
                "LinearSnapIncrement" -> return rt.studio.moveSnap
                "AngleSnapIncrement" -> return rt.studio.rotSnap
                "AnimateHover" -> return true
                "ShowHover" -> return true
                "HoverAnimateFrequency" -> return 0.25f
                "HoverThickness" -> return 0.04f
                "ShowPivotIndicator" -> return true
                "AlignDraggedObjects" -> return true
                "PivotSnapToGeometry" -> return true
                "GeometrySnapColor" -> return com.obrirel.mobilestudiotest.model.Color3.fromRGB(255, 165, 0)
            }
            "RunService" -> if (name == "ClientGitHash") return "mobile"
            "TextLabel", "TextButton", "TextBox" -> when (name) {
                "ContentText" -> return inst.get("Text")
                "TextBounds" -> {
                    // A missing or non-numeric TextSize falls back to 14.
                    val ts = ((inst.get("TextSize") as? Number)?.toFloat()) ?: 14f
                    // A non-string Text counts as zero characters, so bounds are (0, TextSize).
                    // "Hello" at size 20 gives 5 * 20 * 0.5 = 50 wide and 20 tall.
                    val s = (inst.get("Text") as? String)?.length ?: 0
                    // approximate width: half the text size per character
                    return Vector2(s * ts * 0.5f, ts)
                }
                "TextFits" -> return true
            }
            "ImageLabel", "ImageButton" -> when (name) {
                "IsLoaded" -> return true
            }
            "Lighting" -> when (name) {
                "TimeOfDay" -> {
                    // ClockTime is hours as a fraction; a missing or non-numeric value is treated
                    // as 14.
                    val ct = (inst.get("ClockTime") as? Number)?.toFloat() ?: 14f
                    // Minutes come from the fractional hour and are truncated, so 14.5 gives
                    // "14:30:00" and 14.99 gives "14:59:00"; seconds are always 00.
                    return String.format("%02d:%02d:00", ct.toInt(), ((ct - ct.toInt()) * 60).toInt())
                }
            }
        }

        // storage prop
        val key = PropNames.resolve(inst, name)
        // PropNames.resolve maps the Lua-facing name to the storage key; a key absent from props
        // yields null.
        return inst.props[key]
    }

    /** Whether [name] is a readable property of [inst], derived or stored. */
    fun hasK(inst: Instance, name: String): Boolean {
        // Checks run from the cheapest name-set tests down to the props lookup, and any single
        // match makes the name readable.
        if (name in BASE_PROPS) return true
        if (isPart(inst) && name in PART_PROPS) return true
        if (inst.isA("Model") && name == "WorldPivot") return true
        if (inst.isA("GuiBase2d") && name.startsWith("Absolute")) return true
        // AbsoluteCellSize counts only for the exact UIGridLayout class, matching the className
        // check in getK.
        if (inst.isA("UIGridStyleLayout") && (name == "AbsoluteContentSize"
                || (name == "AbsoluteCellSize" && inst.className == "UIGridLayout"))) return true
        // BaseScript has a derived Enabled (!Disabled)
        if (inst.isA("BaseScript") && name == "Enabled") return true
        // The constraint readouts count as readable even before any value is stored, because getK
        // then returns 0.
        if (inst.isA("Constraint") && name in CONSTRAINT_READOUTS) return true
        // SPECIAL_PROPS is looked up by exact className, so a class with no entry adds nothing
        // here.
        if (SPECIAL_PROPS[inst.className]?.contains(name) == true) return true
        // Ends on the same resolved storage key that getK reads last, so any stored prop is
        // readable under its Lua name.
        return (PropNames.resolve(inst, name) in inst.props)
    }
}
