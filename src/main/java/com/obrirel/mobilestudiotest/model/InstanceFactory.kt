/*
 * Builds new Instance objects of a named class and fills them with starting property values.
 * create makes the instance, names it after its class and flags services through ClassDb. It then
 * takes the first matching branch of a predicate chain: BasePart and GuiObject families go to the
 * part and gui helpers, scripts get a source template, and the remaining classes are matched by
 * exact name. After that, extraDefaults adds a second layer for constraints and many more classes
 * through setIfAbsent, which never replaces a property that create already wrote. The object holds
 * no mutable state, and each call returns a fresh Instance.
 */
package com.obrirel.mobilestudiotest.model

/** Default properties for every supported class. */
object InstanceFactory {

    /**
     * Writes a default only when props has no entry for the name, so the extraDefaults layer fills
     * gaps without overwriting values from create; a key that is present with a null value counts
     * as present and is left alone.
     */
    private fun Instance.setIfAbsent(n: String, v: Any?) {
        if (!props.containsKey(n)) set(n, v, false)
    }

    /**
     * Returns a defaulted Instance for the class name cls. A name that no branch knows still gets
     * Name plus whatever extraDefaults finds, which may be nothing. Every write passes false as
     * the last argument, the same flag used throughout this object.
     */
    fun create(cls: String): Instance {
        val i = Instance(cls)
        // Name defaults to the class name itself, so create("Model") yields an instance named
        // "Model".
        i.set("Name", cls, false)
        // Service status comes only from ClassDb; it is set here once and never cleared in this
        // object.
        if (ClassDb.isServiceName(cls)) i.isService = true

        // Branches are tested top to bottom and only the first true one runs. A class for which an
        // earlier predicate holds, such as a BasePart subclass, never reaches the later checks or
        // the exact-name table in the else branch.
        when {
            ClassDb.isA(cls, "BasePart") -> part(i, cls)
            ClassDb.isA(cls, "LuaSourceContainer") -> {
                i.set("Source", defaultSource(cls), false)
                // ModuleScript is the one script class without a Disabled default; every other
                // LuaSourceContainer, e.g. Script, gets Disabled = false and the print template
                // from defaultSource.
                if (cls != "ModuleScript") i.set("Disabled", false, false)
            }
            cls == "Model" -> {
                // WorldPivotData holds an OptionalCFrame with no frame, and PrimaryPart is stored
                // as an explicit null, so both keys exist from the start.
                i.set("WorldPivotData", OptionalCFrame(null), false)
                i.set("PrimaryPart", null, false)
            }
            cls == "Humanoid" -> {
                // The health value is stored under the key Health_XML, not Health; it and
                // MaxHealth both start at 100.
                i.set("Health_XML", 100f, false); i.set("MaxHealth", 100f, false); i.set("WalkSpeed", 16f, false)
                i.set("JumpPower", 50f, false); i.set("HipHeight", 0f, false); i.set("DisplayName", "", false)
            }
            ClassDb.isA(cls, "GuiObject") -> gui(i, cls)
            // ScreenGui is matched by exact name only when none of the checks above, including the
            // GuiObject one, has already claimed it.
            cls == "ScreenGui" -> { i.set("Enabled", true, false); i.set("ResetOnSpawn", true, false); i.set("IgnoreGuiInset", false, false) }
            ClassDb.isA(cls, "Light") -> { i.set("Brightness", 1f, false); i.set("Color", Color3(1f, 1f, 1f), false); i.set("Range", 8f, false); i.set("Enabled", true, false); i.set("Shadows", false, false) }
            else -> when (cls) {
                "StringValue" -> i.set("Value", "", false)
                "IntValue" -> i.set("Value", 0L, false)
                "NumberValue" -> i.set("Value", 0.0, false)
                "BoolValue" -> i.set("Value", false, false)
                "ObjectValue" -> i.set("Value", null, false)
                "Vector3Value" -> i.set("Value", Vector3.ZERO, false)
                "CFrameValue" -> i.set("Value", CFrame.IDENTITY, false)
                "Color3Value" -> i.set("Value", Color3(0f, 0f, 0f), false)
                "Sound" -> { i.set("SoundId", "", false); i.set("Volume", 0.5f, false); i.set("Looped", false, false); i.set("Playing", false, false) }
                "UICorner" -> i.set("CornerRadius", UDim(0f, 8), false)
                "UIStroke" -> { i.set("Color", Color3(0f, 0f, 0f), false); i.set("Thickness", 1f, false); i.set("Transparency", 0f, false) }
                "UIListLayout" -> { i.set("Padding", UDim(0f, 0), false); i.set("FillDirection", EnumValue(1), false); i.set("SortOrder", EnumValue(2), false) }
                "UIPadding" -> listOf("PaddingTop", "PaddingBottom", "PaddingLeft", "PaddingRight").forEach { i.set(it, UDim(0f, 0), false) }
                "Attachment" -> i.set("CFrame", CFrame.IDENTITY, false)
                "Weld", "Motor6D" -> { i.set("Part0", null, false); i.set("Part1", null, false); i.set("C0", CFrame.IDENTITY, false); i.set("C1", CFrame.IDENTITY, false) }
                "WeldConstraint" -> { i.set("Part0Internal", null, false); i.set("Part1Internal", null, false) }
                "ClickDetector" -> i.set("MaxActivationDistance", 32f, false)
                "Decal", "Texture" -> { i.set("Texture", "", false); i.set("Face", EnumValue(5), false); i.set("Transparency", 0f, false) }
                "SpecialMesh" -> { i.set("MeshType", EnumValue(6), false); i.set("Scale", Vector3.ONE, false); i.set("MeshId", "", false) }
                "Tool" -> { i.set("RequiresHandle", true, false); i.set("CanBeDropped", true, false); i.set("ToolTip", "", false) }
                "Camera" -> { i.set("CFrame", CFrame.IDENTITY, false); i.set("FieldOfView", 70f, false); i.set("CameraType", EnumValue(0), false) }
                "Lighting" -> { i.set("ClockTime", 14f, false); i.set("Brightness", 2f, false); i.set("Ambient", Color3.fromRGB(70, 70, 70), false); i.set("OutdoorAmbient", Color3.fromRGB(128, 128, 128), false) }
                "Workspace" -> { i.set("Gravity", 196.2f, false); i.set("FallenPartsDestroyHeight", -500f, false) }
                "Players" -> { i.set("MaxPlayers", 12, false); i.set("RespawnTime", 5f, false) }
                "ProximityPrompt" -> { i.set("ActionText", "Interact", false); i.set("ObjectText", "", false); i.set("MaxActivationDistance", 10f, false); i.set("HoldDuration", 0f, false) }
                "ParticleEmitter" -> { i.set("Rate", 20f, false); i.set("Enabled", true, false) }
                "Highlight" -> { i.set("FillColor", Color3(1f, 0f, 0f), false); i.set("OutlineColor", Color3(1f, 1f, 1f), false); i.set("FillTransparency", 0.5f, false); i.set("Enabled", true, false) }
                "BillboardGui", "SurfaceGui" -> { i.set("Enabled", true, false); i.set("Adornee", null, false) }
                "Team" -> { i.set("TeamColor", BrickColorV(194), false); i.set("AutoAssignable", true, false) }
                "Animation" -> i.set("AnimationId", "", false)
                "MaterialVariant" -> {
                    // BaseMaterial uses the same EnumValue(256) that part gives the Material
                    // property of every BasePart.
                    i.set("BaseMaterial", EnumValue(256), false)
                    // The four texture map slots start as empty strings, the same keys that
                    // SurfaceAppearance gets in extraDefaults.
                    listOf("ColorMap", "NormalMap", "MetalnessMap", "RoughnessMap").forEach { i.set(it, "", false) }
                    i.set("StudsPerTile", 10f, false); i.set("MaterialPattern", EnumValue(0), false)
                }
                "MaterialService" -> {
                    i.set("Use2022MaterialsXml", true, false)
                    // The !! throws when Enums.types has no Material entry, so MaterialService can
                    // only be created once that table is loaded.
                    val names = Enums.types["Material"]!!
                    // Each material name m outside the five excluded ones gets a property named m
                    // followed by Name, holding m itself; for a key "Slate" that is SlateName =
                    // "Slate". Properties are added in the iteration order of the enum map's keys.
                    for (m in names.keys) if (m !in setOf("Air", "Water", "Neon", "Glass", "ForceField")) i.set("${m}Name", m, false)
                }
            }
        }
        // Runs for every class, whatever branch matched above, and only afterwards, so its
        // setIfAbsent values lose to anything create already set. For example, when SurfaceGui
        // reaches the name table, the Enabled and Adornee written there stand, and this layer only
        // adds Face, SizingMode and the rest.
        extraDefaults(i, cls)
        return i
    }

    /**
     * Second default layer, keyed mostly by exact class name. Every write goes through
     * setIfAbsent, so entries here never override create, and a class found in neither table ends
     * up with only Name.
     */
    private fun extraDefaults(i: Instance, cls: String) {
        // Shared zero-vector alias used by the many position, offset, force and torque entries
        // below.
        val V3 = Vector3.ZERO
        // The Constraint family check runs before the name switch. A constraint such as
        // HingeConstraint therefore first receives the shared attachment, Enabled, Visible and
        // Color entries and then its own entries from the switch. Because of setIfAbsent, any
        // switch entry whose key was already written here is ignored.
        if (ClassDb.isA(cls, "Constraint")) {
            i.setIfAbsent("Attachment0", null); i.setIfAbsent("Attachment1", null)
            i.setIfAbsent("Enabled", true)
            // Visible is true only for the rope, rod and spring constraints and false for every
            // other Constraint subclass.
            i.setIfAbsent("Visible", cls in listOf("RopeConstraint", "RodConstraint", "SpringConstraint"))
            i.setIfAbsent("Color", BrickColorV(194))
        }
        // A class name matches at most one entry; classes that are not listed fall through with
        // nothing added.
        when (cls) {
            "SelectionBox", "SelectionSphere" -> { i.setIfAbsent("Adornee", null); i.setIfAbsent("Color3", Color3.fromRGB(13, 105, 172)); i.setIfAbsent("LineThickness", 0.15f); i.setIfAbsent("Transparency", 0f); i.setIfAbsent("Visible", true); i.setIfAbsent("SurfaceTransparency", 1f) }
            "LineHandleAdornment", "BoxHandleAdornment", "SphereHandleAdornment", "ImageHandleAdornment", "ConeHandleAdornment", "CylinderHandleAdornment" -> {
                // The six handle adornment classes share these base entries, and the inner switch
                // then adds the fields specific to each shape.
                i.setIfAbsent("Adornee", null); i.setIfAbsent("Color3", Color3.fromRGB(13, 105, 172)); i.setIfAbsent("Transparency", 0f)
                // ZIndex starts at -1 here, unlike the 1 that gui gives GuiObject classes.
                i.setIfAbsent("AlwaysOnTop", false); i.setIfAbsent("Visible", true); i.setIfAbsent("CFrame", CFrame.IDENTITY); i.setIfAbsent("ZIndex", -1)
                // Cone and cylinder adornments get identical Height 2 and Radius 0.5 defaults; box
                // and image adornments use Size, as a Vector3 and a Vector2 respectively.
                when (cls) {
                    "LineHandleAdornment" -> { i.setIfAbsent("Length", 5f); i.setIfAbsent("Thickness", 1f) }
                    "BoxHandleAdornment" -> i.setIfAbsent("Size", Vector3(1f, 1f, 1f))
                    "SphereHandleAdornment" -> i.setIfAbsent("Radius", 1f)
                    "ImageHandleAdornment" -> { i.setIfAbsent("Image", ""); i.setIfAbsent("Size", Vector2(1f, 1f)) }
                    "ConeHandleAdornment" -> { i.setIfAbsent("Height", 2f); i.setIfAbsent("Radius", 0.5f) }
                    "CylinderHandleAdornment" -> { i.setIfAbsent("Height", 2f); i.setIfAbsent("Radius", 0.5f) }
                }
            }
            "CylindricalConstraint", "PrismaticConstraint" -> {
                // Cylindrical and prismatic constraints share one block of actuator, limit and
                // motor values, with a limit range running from 0 to 5.
                i.setIfAbsent("ActuatorType", EnumValue(0)); i.setIfAbsent("LimitsEnabled", false)
                i.setIfAbsent("LowerLimit", 0f); i.setIfAbsent("UpperLimit", 5f); i.setIfAbsent("Velocity", 0f)
                i.setIfAbsent("Speed", 0f); i.setIfAbsent("TargetPosition", 0f); i.setIfAbsent("MotorMaxForce", 0f); i.setIfAbsent("ServoMaxForce", 0f)
            }
            "VectorForce" -> { i.setIfAbsent("Force", Vector3(1000f, 0f, 0f)); i.setIfAbsent("RelativeTo", EnumValue(0)); i.setIfAbsent("ApplyAtCenterOfMass", false) }
            "EchoSoundEffect", "EqualizerSoundEffect", "CompressorSoundEffect", "DistortionSoundEffect",
            "FlangeSoundEffect", "PitchShiftSoundEffect", "ReverbSoundEffect", "TremoloSoundEffect", "ChorusSoundEffect" -> { i.setIfAbsent("Enabled", true); i.setIfAbsent("Priority", 0) }
            "Explosion" -> { i.setIfAbsent("BlastRadius", 4f); i.setIfAbsent("BlastPressure", 500000f); i.setIfAbsent("Position", V3); i.setIfAbsent("Visible", true); i.setIfAbsent("DestroyJointRadiusPercent", 1f) }
            "BrickColorValue" -> i.setIfAbsent("Value", BrickColorV(194))
            "BodyVelocity" -> { i.setIfAbsent("MaxForce", Vector3(4000f, 4000f, 4000f)); i.setIfAbsent("Velocity", Vector3(0f, 2f, 0f)); i.setIfAbsent("P", 1250f) }
            "Torque" -> { i.setIfAbsent("Torque", V3); i.setIfAbsent("RelativeTo", EnumValue(0)) }
            "UIGridLayout" -> { i.setIfAbsent("CellSize", UDim2(0f, 100, 0f, 100)); i.setIfAbsent("CellPadding", UDim2(0f, 5, 0f, 5)); i.setIfAbsent("SortOrder", EnumValue(2)); i.setIfAbsent("FillDirection", EnumValue(0)) }
            "SunRaysEffect" -> { i.setIfAbsent("Enabled", true); i.setIfAbsent("Intensity", 0.25f); i.setIfAbsent("Spread", 1f) }
            "BodyAngularVelocity" -> { i.setIfAbsent("AngularVelocity", Vector3(0f, 2f, 0f)); i.setIfAbsent("MaxTorque", Vector3(4000f, 4000f, 4000f)); i.setIfAbsent("P", 1250f) }
            "HingeConstraint" -> {
                // HingeConstraint's angle limits default to a symmetric range from -45 to 45,
                // stored alongside LimitsEnabled = false.
                i.setIfAbsent("ActuatorType", EnumValue(0)); i.setIfAbsent("AngularVelocity", 0f); i.setIfAbsent("MotorMaxTorque", 0f)
                i.setIfAbsent("AngularSpeed", 0f); i.setIfAbsent("ServoMaxTorque", 0f); i.setIfAbsent("TargetAngle", 0f)
                i.setIfAbsent("LimitsEnabled", false); i.setIfAbsent("LowerAngle", -45f); i.setIfAbsent("UpperAngle", 45f); i.setIfAbsent("Restitution", 0f)
            }
            "BallSocketConstraint" -> { i.setIfAbsent("LimitsEnabled", false); i.setIfAbsent("UpperAngle", 45f); i.setIfAbsent("TwistLimitsEnabled", false); i.setIfAbsent("Restitution", 0f) }
            "BlockMesh" -> { i.setIfAbsent("Scale", Vector3.ONE); i.setIfAbsent("Offset", V3) }
            "UIPageLayout" -> { i.setIfAbsent("Animated", true); i.setIfAbsent("Circular", false); i.setIfAbsent("Padding", UDim(0f, 0)); i.setIfAbsent("SortOrder", EnumValue(2)) }
            "ShirtGraphic" -> { i.setIfAbsent("Graphic", ""); i.setIfAbsent("Color3", Color3(1f, 1f, 1f)) }
            "BodyForce" -> i.setIfAbsent("Force", V3)
            "UIAspectRatioConstraint" -> { i.setIfAbsent("AspectRatio", 1f); i.setIfAbsent("AspectType", EnumValue(0)); i.setIfAbsent("DominantAxis", EnumValue(0)) }
            "BloomEffect" -> { i.setIfAbsent("Enabled", true); i.setIfAbsent("Intensity", 1f); i.setIfAbsent("Size", 24f); i.setIfAbsent("Threshold", 2f) }
            "ColorCorrectionEffect" -> { i.setIfAbsent("Enabled", true); i.setIfAbsent("Brightness", 0f); i.setIfAbsent("Contrast", 0f); i.setIfAbsent("Saturation", 0f); i.setIfAbsent("TintColor", Color3(1f, 1f, 1f)) }
            "AudioFader" -> i.setIfAbsent("Volume", 1f)
            "DragDetector" -> { i.setIfAbsent("Enabled", true); i.setIfAbsent("MaxActivationDistance", 32f); i.setIfAbsent("DragStyle", EnumValue(0)); i.setIfAbsent("ResponseStyle", EnumValue(1)) }
            "ViewportFrame" -> { i.setIfAbsent("CurrentCamera", null); i.setIfAbsent("ImageColor3", Color3(1f, 1f, 1f)); i.setIfAbsent("Ambient", Color3.fromRGB(200, 200, 200)) }
            "HumanoidDescription" -> { i.setIfAbsent("HeadScale", 1f); i.setIfAbsent("HeightScale", 1f); i.setIfAbsent("WidthScale", 1f); i.setIfAbsent("DepthScale", 1f); i.setIfAbsent("BodyTypeScale", 0.3f); i.setIfAbsent("ProportionScale", 1f) }
            "CanvasGroup" -> { i.setIfAbsent("GroupColor3", Color3(1f, 1f, 1f)); i.setIfAbsent("GroupTransparency", 0f) }
            "TextChatCommand" -> { i.setIfAbsent("PrimaryAlias", ""); i.setIfAbsent("SecondaryAlias", ""); i.setIfAbsent("Enabled", true) }
            "AnimationController" -> Unit
            "SurfaceGui" -> { i.setIfAbsent("Face", EnumValue(5)); i.setIfAbsent("SizingMode", EnumValue(1)); i.setIfAbsent("PixelsPerStud", 50f); i.setIfAbsent("CanvasSize", Vector2(800f, 600f)); i.setIfAbsent("LightInfluence", 1f); i.setIfAbsent("AlwaysOnTop", false) }
            "Accessory" -> i.setIfAbsent("AttachmentPoint", CFrame.IDENTITY)
            "Sky" -> {
                // Builds the six skybox keys from the face suffixes. For "Bk" the key is SkyboxBk
                // and the path ends in sky512_bk.tex, because the suffix is lowercased for the
                // file name.
                for (f in listOf("Bk", "Dn", "Ft", "Lf", "Rt", "Up")) {
                    i.setIfAbsent("Skybox$f", "rbxasset://textures/sky/sky512_${f.lowercase()}.tex")
                }
                i.setIfAbsent("CelestialBodiesShown", true); i.setIfAbsent("StarCount", 3000); i.setIfAbsent("SunAngularSize", 21f)
                i.setIfAbsent("MoonAngularSize", 11f); i.setIfAbsent("SkyboxOrientation", V3)
                i.setIfAbsent("SunTextureId", "rbxasset://sky/sun.jpg"); i.setIfAbsent("MoonTextureId", "rbxasset://sky/moon.jpg")
            }
            "Beam" -> {
                // Beam writes its own Attachment0, Attachment1 and Enabled entries here instead of
                // taking them from the Constraint block at the top of this method.
                i.setIfAbsent("Attachment0", null); i.setIfAbsent("Attachment1", null); i.setIfAbsent("Enabled", true)
                i.setIfAbsent("Width0", 1f); i.setIfAbsent("Width1", 1f); i.setIfAbsent("Segments", 10)
                i.setIfAbsent("CurveSize0", 0f); i.setIfAbsent("CurveSize1", 0f); i.setIfAbsent("FaceCamera", false)
                i.setIfAbsent("Texture", ""); i.setIfAbsent("LightEmission", 0f)
            }
            "Bone" -> i.setIfAbsent("CFrame", CFrame.IDENTITY)
            "Fire" -> {
                i.setIfAbsent("Enabled", true); i.setIfAbsent("Heat", 9f); i.setIfAbsent("Size", 5f)
                i.setIfAbsent("Color", Color3.fromRGB(236, 139, 70)); i.setIfAbsent("SecondaryColor", Color3.fromRGB(139, 80, 55))
            }
            "Wire" -> { i.setIfAbsent("SourceInstance", null); i.setIfAbsent("TargetInstance", null) }
            "KeyframeSequence" -> { i.setIfAbsent("Loop", true); i.setIfAbsent("Priority", EnumValue(2)) }
            "Pants" -> { i.setIfAbsent("PantsTemplate", ""); i.setIfAbsent("Color3", Color3(1f, 1f, 1f)) }
            "Shirt" -> { i.setIfAbsent("ShirtTemplate", ""); i.setIfAbsent("Color3", Color3(1f, 1f, 1f)) }
            "Smoke" -> {
                i.setIfAbsent("Enabled", true); i.setIfAbsent("Opacity", 0.5f); i.setIfAbsent("RiseVelocity", 1f)
                i.setIfAbsent("Size", 1f); i.setIfAbsent("Color", Color3(1f, 1f, 1f))
            }
            "Trail" -> {
                // Trail repeats the Beam attachment and texture entries, but has Lifetime and
                // MinLength in place of widths, segments and curve sizes.
                i.setIfAbsent("Attachment0", null); i.setIfAbsent("Attachment1", null); i.setIfAbsent("Enabled", true)
                i.setIfAbsent("Lifetime", 2f); i.setIfAbsent("MinLength", 0.1f); i.setIfAbsent("FaceCamera", false)
                i.setIfAbsent("Texture", ""); i.setIfAbsent("LightEmission", 0f)
            }
            "DialogChoice" -> { i.setIfAbsent("UserDialog", ""); i.setIfAbsent("ResponseDialog", ""); i.setIfAbsent("GoodbyeDialog", "") }
            "LinearVelocity" -> {
                // MaxForce here is a scalar float, unlike the Vector3 MaxForce of BodyVelocity and
                // BodyPosition.
                i.setIfAbsent("MaxForce", 1000f); i.setIfAbsent("VectorVelocity", V3); i.setIfAbsent("VelocityConstraintMode", EnumValue(2))
                i.setIfAbsent("RelativeTo", EnumValue(2)); i.setIfAbsent("LineVelocity", 0f); i.setIfAbsent("ForceLimitsEnabled", true)
            }
            "BillboardGui" -> { i.setIfAbsent("Size", UDim2(0f, 200, 0f, 50)); i.setIfAbsent("AlwaysOnTop", false); i.setIfAbsent("StudsOffset", V3); i.setIfAbsent("MaxDistance", Float.MAX_VALUE); i.setIfAbsent("LightInfluence", 0f) }
            "LineForce" -> { i.setIfAbsent("Magnitude", 1000f); i.setIfAbsent("ApplyAtCenterOfMass", false); i.setIfAbsent("InverseSquareLaw", false); i.setIfAbsent("ReactionForceEnabled", false) }
            "BlurEffect" -> { i.setIfAbsent("Enabled", true); i.setIfAbsent("Size", 24f) }
            "AudioListener", "AudioEmitter" -> i.setIfAbsent("AudioInteractionGroup", "")
            "AlignPosition" -> { i.setIfAbsent("MaxForce", 10000f); i.setIfAbsent("MaxVelocity", Float.MAX_VALUE); i.setIfAbsent("Responsiveness", 10f); i.setIfAbsent("RigidityEnabled", false); i.setIfAbsent("Mode", EnumValue(1)); i.setIfAbsent("Position", V3); i.setIfAbsent("ApplyAtCenterOfMass", false) }
            "UIScale" -> i.setIfAbsent("Scale", 1f)
            "VideoFrame" -> { i.setIfAbsent("Video", ""); i.setIfAbsent("Looped", false); i.setIfAbsent("Playing", false); i.setIfAbsent("Volume", 1f) }
            "RocketPropulsion" -> { i.setIfAbsent("Target", null); i.setIfAbsent("MaxSpeed", 30f); i.setIfAbsent("MaxThrust", 4000f); i.setIfAbsent("ThrustP", 5f); i.setIfAbsent("ThrustD", 0.001f); i.setIfAbsent("CartoonFactor", 0.7f) }
            "PathfindingLink" -> { i.setIfAbsent("Attachment0", null); i.setIfAbsent("Attachment1", null); i.setIfAbsent("IsBidirectional", true); i.setIfAbsent("Label", "") }
            "RayValue" -> i.setIfAbsent("Value", Ray(V3, V3))
            "AlignOrientation" -> { i.setIfAbsent("MaxTorque", 10000f); i.setIfAbsent("MaxAngularVelocity", Float.MAX_VALUE); i.setIfAbsent("Responsiveness", 10f); i.setIfAbsent("RigidityEnabled", false); i.setIfAbsent("Mode", EnumValue(1)); i.setIfAbsent("CFrame", CFrame.IDENTITY) }
            "Atmosphere" -> { i.setIfAbsent("Density", 0.395f); i.setIfAbsent("Offset", 0f); i.setIfAbsent("Color", Color3.fromRGB(199, 199, 199)); i.setIfAbsent("Decay", Color3.fromRGB(106, 112, 125)); i.setIfAbsent("Glare", 0f); i.setIfAbsent("Haze", 0f) }
            "UITextSizeConstraint" -> { i.setIfAbsent("MaxTextSize", 100); i.setIfAbsent("MinTextSize", 1) }
            "SurfaceAppearance" -> { i.setIfAbsent("ColorMap", ""); i.setIfAbsent("NormalMap", ""); i.setIfAbsent("MetalnessMap", ""); i.setIfAbsent("RoughnessMap", ""); i.setIfAbsent("AlphaMode", EnumValue(0)) }
            "BodyPosition" -> { i.setIfAbsent("MaxForce", Vector3(4000f, 4000f, 4000f)); i.setIfAbsent("Position", Vector3(0f, 50f, 0f)); i.setIfAbsent("D", 1250f); i.setIfAbsent("P", 10000f) }
            "DepthOfFieldEffect" -> { i.setIfAbsent("Enabled", true); i.setIfAbsent("FarIntensity", 0.75f); i.setIfAbsent("FocusDistance", 0.05f); i.setIfAbsent("InFocusRadius", 10f); i.setIfAbsent("NearIntensity", 0.75f) }
            "CylinderMesh" -> { i.setIfAbsent("Scale", Vector3.ONE); i.setIfAbsent("Offset", V3) }
            "AngularVelocity" -> { i.setIfAbsent("MaxTorque", 0f); i.setIfAbsent("AngularVelocity", V3); i.setIfAbsent("RelativeTo", EnumValue(2)) }
            "RopeConstraint" -> { i.setIfAbsent("Length", 5f); i.setIfAbsent("Restitution", 0f); i.setIfAbsent("Thickness", 0.1f); i.setIfAbsent("WinchEnabled", false); i.setIfAbsent("WinchSpeed", 2f); i.setIfAbsent("WinchTarget", 5f); i.setIfAbsent("WinchForce", 10000f) }
            "RodConstraint" -> { i.setIfAbsent("Length", 5f); i.setIfAbsent("Thickness", 0.1f); i.setIfAbsent("LimitsEnabled", false); i.setIfAbsent("LimitAngle0", 90f); i.setIfAbsent("LimitAngle1", 90f) }
            "BodyColors" -> listOf("HeadColor3", "LeftArmColor3", "RightArmColor3", "LeftLegColor3", "RightLegColor3", "TorsoColor3")
                .forEach { n -> i.setIfAbsent(n, Color3.fromRGB(163, 162, 165)) }
            "IKControl" -> { i.setIfAbsent("Enabled", true); i.setIfAbsent("Weight", 1f); i.setIfAbsent("ChainRoot", null); i.setIfAbsent("EndEffector", null); i.setIfAbsent("Target", null) }
            "SoundGroup" -> i.setIfAbsent("Volume", 0.5f)
            "UISizeConstraint" -> { i.setIfAbsent("MaxSize", Vector2(Float.MAX_VALUE, Float.MAX_VALUE)); i.setIfAbsent("MinSize", Vector2(0f, 0f)) }
            "BodyGyro" -> { i.setIfAbsent("MaxTorque", Vector3(400000f, 0f, 400000f)); i.setIfAbsent("CFrame", CFrame.IDENTITY); i.setIfAbsent("D", 500f); i.setIfAbsent("P", 3000f) }
            "UIGradient" -> { i.setIfAbsent("Enabled", true); i.setIfAbsent("Offset", Vector2(0f, 0f)); i.setIfAbsent("Rotation", 0f) }
            "BodyThrust" -> { i.setIfAbsent("Force", V3); i.setIfAbsent("Location", V3) }
            "PathfindingModifier" -> { i.setIfAbsent("Label", ""); i.setIfAbsent("PassThrough", false) }
            "AudioPlayer" -> { i.setIfAbsent("Asset", ""); i.setIfAbsent("Volume", 1f); i.setIfAbsent("Looping", false); i.setIfAbsent("PlaybackSpeed", 1f); i.setIfAbsent("AutoLoad", true) }
            "Clouds" -> { i.setIfAbsent("Cover", 0.5f); i.setIfAbsent("Density", 0.7f); i.setIfAbsent("Color", Color3(1f, 1f, 1f)); i.setIfAbsent("Enabled", true) }
            "Dialog" -> { i.setIfAbsent("InitialPrompt", ""); i.setIfAbsent("GoodbyeDialog", ""); i.setIfAbsent("ConversationDistance", 25f); i.setIfAbsent("InUse", false) }
            "SpringConstraint" -> { i.setIfAbsent("FreeLength", 1f); i.setIfAbsent("Stiffness", 0f); i.setIfAbsent("Damping", 0f); i.setIfAbsent("MaxForce", Float.MAX_VALUE); i.setIfAbsent("LimitsEnabled", false); i.setIfAbsent("MinLength", 0f); i.setIfAbsent("MaxLength", 5f); i.setIfAbsent("Coils", 8f); i.setIfAbsent("Radius", 0.4f); i.setIfAbsent("Thickness", 0.1f) }
            "ForceField" -> i.setIfAbsent("Visible", true)
            "Sparkles" -> { i.setIfAbsent("Enabled", true); i.setIfAbsent("SparkleColor", Color3.fromRGB(144, 25, 255)) }
        }
    }

    /**
     * Returns the script template: ModuleScript gets a stub that builds and returns an empty
     * module table, and every other class gets a single print line. Both templates end with a
     * newline.
     */
    private fun defaultSource(cls: String) =
        if (cls == "ModuleScript") "local module = {}\n\nreturn module\n" else "print(\"Hello world!\")\n"

    /**
     * Base defaults shared by all BasePart classes, followed by per-class overrides; it is called
     * only from the first branch of create.
     */
    private fun part(i: Instance, cls: String) {
        i.set("Anchored", false, false); i.set("CanCollide", true, false); i.set("CanTouch", true, false); i.set("CanQuery", true, false)
        i.set("CastShadow", true, false); i.set("Locked", false, false); i.set("Massless", false, false)
        i.set("CFrame", CFrame.IDENTITY, false); i.set("Transparency", 0f, false); i.set("Reflectance", 0f, false)
        i.set("Material", EnumValue(256), false)
        // Colour is stored under Color3uint8 using the GREY constant, which has the same RGB as
        // the BodyColors default in extraDefaults.
        i.set("Color3uint8", GREY, false)
        i.propTypes["Color3uint8"] = 26 // binary type id of Color3uint8
        // The size and shape keys are lowercase. The TrussPart and SpawnLocation overrides below
        // use the same spelling, so they replace this 4x1x2 value instead of adding a second key.
        i.set("size", Vector3(4f, 1f, 2f), false)
        // All six faces start with the same EnumValue(0) surface.
        for (s in listOf("TopSurface", "BottomSurface", "FrontSurface", "BackSurface", "LeftSurface", "RightSurface")) {
            i.set(s, EnumValue(0), false)
        }
        // Only Part, SpawnLocation and Seat receive a shape entry; other BaseParts, such as
        // TrussPart or MeshPart, get none.
        when (cls) {
            "Part", "SpawnLocation", "Seat" -> i.set("shape", EnumValue(1), false)
            "TrussPart" -> i.set("size", Vector3(2f, 10f, 2f), false)
            "MeshPart" -> { i.set("MeshId", "", false); i.set("TextureID", "", false) }
        }
        // This block runs after the switch, so SpawnLocation ends with size 12x1x12 and Anchored
        // true instead of the 4x1x2 and false written earlier. It also keeps the shape entry from
        // the switch.
        if (cls == "SpawnLocation") {
            i.set("size", Vector3(12f, 1f, 12f), false); i.set("Anchored", true, false)
            i.set("Duration", 10, false); i.set("Neutral", true, false); i.set("Enabled", true, false)
        }
    }

    /**
     * GuiObject defaults: every class gets the base layout and colour set first, and the class
     * checks below then add or replace entries.
     */
    private fun gui(i: Instance, cls: String) {
        // Following the argument layout used throughout this file, UDim2 takes an X scale and
        // offset and then a Y scale and offset. This gives a zero position and a Size with 100
        // offset on each axis.
        i.set("Position", UDim2(0f, 0, 0f, 0), false)
        i.set("Size", UDim2(0f, 100, 0f, 100), false)
        i.set("AnchorPoint", Vector2(0f, 0f), false)
        i.set("BackgroundColor3", Color3(1f, 1f, 1f), false)
        i.set("BackgroundTransparency", 0f, false)
        i.set("BorderColor3", Color3.fromRGB(27, 42, 53), false)
        i.set("BorderSizePixel", 1, false)
        i.set("Visible", true, false)
        i.set("ZIndex", 1, false)
        i.set("LayoutOrder", 0, false)
        i.set("ClipsDescendants", false, false)
        // Buttons, as decided by ClassDb, additionally get AutoButtonColor and Modal. This check
        // is independent of the text and image cases below, so a TextButton receives both sets.
        if (ClassDb.isA(cls, "GuiButton")) { i.set("AutoButtonColor", true, false); i.set("Modal", false, false) }
        when (cls) {
            "TextLabel", "TextButton", "TextBox" -> {
                // Text classes replace the 100 by 100 offset Size written above with 200 by 50.
                i.set("Size", UDim2(0f, 200, 0f, 50), false)
                // A TextLabel or TextButton shows its own class name, e.g. Text = "TextButton",
                // while a TextBox starts with empty text.
                i.set("Text", if (cls == "TextBox") "" else cls, false)
                i.set("TextColor3", Color3(0f, 0f, 0f), false)
                i.set("TextSize", 14f, false); i.set("TextScaled", false, false); i.set("TextWrapped", false, false)
                i.set("TextXAlignment", EnumValue(2), false); i.set("TextYAlignment", EnumValue(1), false)
                i.set("TextTransparency", 0f, false); i.set("Font", EnumValue(3), false)
                if (cls == "TextBox") { i.set("PlaceholderText", "", false); i.set("ClearTextOnFocus", true, false) }
            }
        }
        // Image properties go only to ImageLabel and ImageButton, matched by exact name.
        if (cls == "ImageLabel" || cls == "ImageButton") {
            i.set("Image", "", false); i.set("ImageColor3", Color3(1f, 1f, 1f), false); i.set("ImageTransparency", 0f, false)
        }
        // ScrollingFrame's canvas has a Y scale of 2 with every other component zero, and its
        // ScrollBarThickness is 12.
        if (cls == "ScrollingFrame") { i.set("CanvasSize", UDim2(0f, 0, 2f, 0), false); i.set("ScrollBarThickness", 12, false) }
    }

    /**
     * Shared default part colour. As a property of the object it is initialised when the object is
     * first used, which is before create can reach part.
     */
    private val GREY = Color3.fromRGB(163, 162, 165)
}
