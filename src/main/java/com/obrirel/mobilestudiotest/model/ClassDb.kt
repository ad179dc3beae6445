/*
 * Holds a fixed class hierarchy as a child-to-parent map, plus a list of service names and a
 * sorted list of insertable classes, all built once when the object is first used. The map is
 * filled by a chain of add calls whose order matters, because a later call naming the same child
 * replaces its earlier parent. superclass and isA both read that map and treat any name missing
 * from it as a direct child of "Instance", so service names and unknown strings still resolve.
 */
package com.obrirel.mobilestudiotest.model

/** Hijerarhija klasa i liste servisa. */
object ClassDb {

    // child -> parent
    private val parents = HashMap<String, String>().apply {
        // Maps each listed child to base by writing into the map being built; a child named again
        // in a later call has its parent overwritten, so the final hierarchy is set by the last
        // call that mentions it.
        fun add(base: String, vararg cs: String) { cs.forEach { this[it] = base } }

        // vrh
        add("Instance", "PVInstance", "LuaSourceContainer", "GuiBase", "Light", "ValueBase",
            "Humanoid", "Folder", "Configuration", "JointInstance", "WeldConstraint", "Constraint", "Attachment",
            "Sound", "ClickDetector", "DataModelMesh", "FaceInstance", "UIBase", "BackpackItem",
            "Accoutrement", "Player", "Camera", "Animator", "Animation", "Team",
            "BindableEvent", "BindableFunction", "RemoteEvent", "RemoteFunction",
            "ParticleEmitter", "Fire", "Smoke", "Sparkles", "Trail", "Beam", "Highlight",
            "ProximityPrompt", "Explosion", "ForceField", "Plugin", "PluginToolbar",
            "PluginToolbarButton", "Sky", "Atmosphere", "PostEffect", "Clouds",
            "Script Context", "DataModel")
        // Model sits under PVInstance and is itself the parent of WorldRoot, giving the chain
        // Workspace -> WorldRoot -> Model -> PVInstance -> Instance.
        add("PVInstance", "BasePart", "Model")
        add("Model", "WorldRoot", "Status")
        add("WorldRoot", "Workspace", "WorldModel")

        // 3D
        add("BasePart", "FormFactorPart", "TriangleMeshPart", "Terrain", "TrussPart", "VehicleSeat")
        // FormFactorPart is an intermediate level: Part, WedgePart and CornerWedgePart reach
        // BasePart through it, not directly.
        add("FormFactorPart", "Part", "WedgePart", "CornerWedgePart")
        // isA("SpawnLocation", "BasePart") walks SpawnLocation -> Part -> FormFactorPart ->
        // BasePart and returns true on the fourth comparison.
        add("Part", "SpawnLocation", "Seat", "Platform", "SkateboardPlatform")
        add("TriangleMeshPart", "MeshPart", "PartOperation")
        add("PartOperation", "UnionOperation", "NegateOperation", "IntersectOperation")

        // skriptovi
        add("LuaSourceContainer", "BaseScript", "ModuleScript")
        add("BaseScript", "Script")
        // LocalScript is a child of Script, so isA("LocalScript", "Script") is true while the
        // reverse is false.
        add("Script", "LocalScript")

        // UI
        add("GuiBase", "GuiBase2d", "GuiBase3d")
        // 2D UI splits here: containers such as ScreenGui go through LayerCollector, visible
        // elements through GuiObject.
        add("GuiBase2d", "GuiObject", "LayerCollector")
        add("LayerCollector", "ScreenGui", "BillboardGui", "SurfaceGuiBase", "PluginGui")
        add("SurfaceGuiBase", "SurfaceGui")
        add("PluginGui", "DockWidgetPluginGui", "QWidgetPluginGui")
        add("GuiObject", "Frame", "GuiLabel", "GuiButton", "TextBox",
            "ScrollingFrame", "ViewportFrame", "CanvasGroup", "VideoFrame")
        add("GuiLabel", "TextLabel", "ImageLabel")
        add("GuiButton", "TextButton", "ImageButton")

        // svetla
        add("Light", "PointLight", "SpotLight", "SurfaceLight")

        // ValueBase
        add("ValueBase", "StringValue", "IntValue", "NumberValue", "BoolValue", "ObjectValue",
            "Vector3Value", "CFrameValue", "Color3Value", "BrickColorValue", "RayValue")
        // zglobovi
        add("JointInstance", "Weld", "Snap", "Motor", "ManualWeld", "Glue")
        add("Motor", "Motor6D")

        add("DataModelMesh", "FileMesh", "BevelMesh")
        add("FileMesh", "SpecialMesh")
        add("BevelMesh", "BlockMesh", "CylinderMesh")
        add("FaceInstance", "Decal")
        // Texture is placed under Decal, so it also counts as a FaceInstance.
        add("Decal", "Texture")

        add("UIBase", "UIComponent")
        add("UIComponent", "UILayout", "UICorner", "UIStroke", "UIPadding", "UIGradient",
            "UIScale", "UIConstraint", "UIAspectRatioConstraint", "UISizeConstraint")
        add("UILayout", "UIGridStyleLayout")
        add("UIGridStyleLayout", "UIListLayout", "UIGridLayout", "UITableLayout", "UIPageLayout")

        add("BackpackItem", "Tool", "HopperBin")
        add("Accoutrement", "Accessory", "Hat")
        add("Constraint", "PrismaticConstraint", "CylindricalConstraint", "TorsionSpringConstraint",
            "PlaneConstraint", "RopeConstraint", "RodConstraint", "SpringConstraint",
            "HingeConstraint", "BallSocketConstraint",
            "AlignPosition", "AlignOrientation", "LinearVelocity", "VectorForce", "AngularVelocity",
            "LineForce", "NoCollisionConstraint", "RigidConstraint", "Torque",
            "UniversalConstraint", "SlidingBallConstraint")
        // Re-parents PrismaticConstraint and CylindricalConstraint, listed under Constraint just
        // above, to SlidingBallConstraint; both still reach Constraint one step further up.
        add("SlidingBallConstraint", "PrismaticConstraint", "CylindricalConstraint")

        // ostalo
        add("Instance", "BodyMover", "PostEffect", "SoundEffect", "SoundGroup", "AnimationController",
            "HumanoidDescription", "BodyColors", "CharacterAppearance", "SurfaceAppearance",
            "Keyframe", "KeyframeSequence", "Pose", "KeyframeMarker", "PathfindingModifier",
            "PathfindingLink", "Dialog", "DialogChoice", "DragDetector", "UnreliableRemoteEvent",
            "Wire", "AudioPlayer", "AudioEmitter", "AudioListener", "AudioDeviceOutput",
            "AudioDeviceInput", "AudioFader", "AudioReverb", "AudioEqualizer", "AudioEcho",
            "AudioAnalyzer", "IKControl", "WrapLayer", "WrapTarget", "TextChatCommand",
            "TextChannel", "Actor", "StyleSheet", "StyleRule", "ClickDetector",
            "MaterialVariant", "AdvancedDragger", "BubbleChatConfiguration")
        // Overrides the Instance parent given to Actor a few lines above, so Actor ends up a
        // Model.
        add("Model", "Actor")
        add("Attachment", "Bone")
        // BodyColors, first placed under Instance, ends up under CharacterAppearance because this
        // call comes later.
        add("CharacterAppearance", "Clothing", "ShirtGraphic", "CharacterMesh", "BodyColors")
        add("Clothing", "Shirt", "Pants")
        add("BodyMover", "BodyAngularVelocity", "BodyForce", "BodyGyro", "BodyPosition",
            "BodyThrust", "BodyVelocity", "RocketPropulsion")
        add("PostEffect", "BloomEffect", "BlurEffect", "ColorCorrectionEffect",
            "DepthOfFieldEffect", "SunRaysEffect")
        add("SoundEffect", "ChorusSoundEffect", "CompressorSoundEffect", "DistortionSoundEffect",
            "EchoSoundEffect", "EqualizerSoundEffect", "FlangeSoundEffect", "PitchShiftSoundEffect",
            "ReverbSoundEffect", "TremoloSoundEffect")
        add("GuiBase3d", "PVAdornment", "SelectionLasso", "InstanceAdornment")
        add("PVAdornment", "HandleAdornment", "SelectionBox", "SelectionSphere", "HandlesBase",
            "SurfaceSelection")
        add("HandleAdornment", "BoxHandleAdornment", "ConeHandleAdornment", "CylinderHandleAdornment",
            "SphereHandleAdornment", "LineHandleAdornment", "ImageHandleAdornment", "WireframeHandleAdornment")
        add("HandlesBase", "Handles", "ArcHandles")
        // Highlight was first put directly under Instance; this later call makes its final parent
        // InstanceAdornment, under GuiBase3d.
        add("InstanceAdornment", "Highlight")
        // UIAspectRatioConstraint and UISizeConstraint were first children of UIComponent; they
        // now resolve through UIConstraint, which is itself a UIComponent, so isA against
        // UIComponent stays true.
        add("UIConstraint", "UIAspectRatioConstraint", "UISizeConstraint", "UITextSizeConstraint")
        add("UIComponent", "UIFlexItem", "UIDragDetector")
        add("ValueBase", "IntConstrainedValue", "DoubleConstrainedValue")
    }

    /**
     * Public list of service names that keeps the order written here.
     */
    val serviceNames: List<String> = listOf(
        "Workspace", "Players", "Lighting", "MaterialService", "ReplicatedFirst",
        "ReplicatedStorage", "ServerScriptService", "ServerStorage", "StarterGui", "StarterPack",
        "StarterPlayer", "Teams", "SoundService", "Chat", "TextChatService", "LocalizationService",
        "TestService"
    )
    /**
     * Services recognised by isServiceName but not exposed; LocalizationService also appears in
     * serviceNames, which does not affect membership checks.
     */
    private val otherServices = setOf(
        "RunService", "TweenService", "Debris", "HttpService", "UserInputService",
        "ContextActionService", "CollectionService", "MarketplaceService", "DataStoreService",
        "Selection", "ChangeHistoryService", "PathfindingService", "TextService", "GuiService",
        "BadgeService", "PhysicsService", "InsertService", "CoreGui", "StudioService",
        "ProximityPromptService", "VRService", "HapticService", "GroupService", "MessagingService",
        "AssetService", "SocialService", "PolicyService", "ScriptContext",
        "KeyframeSequenceProvider", "AnimationClipProvider", "TeleportService",
        "MemoryStoreService", "RbxAnalyticsService", "AnalyticsService", "ContentProvider",
        "LogService", "ScriptEditorService", "Stats", "DraggerService", "PluginGuiService",
        "StudioAssetService", "AvatarEditorService", "VoiceChatService",
        "ExperienceNotificationService", "LocalizationService", "NotificationService",
        "GamepadService", "KeyboardService", "MouseService", "AssetImportService"
    )

    /** Klase koje se mogu umetnuti, bez duplikata i sortirane. */
    val insertable: List<String> = listOf(
        // 3D
        "Part", "WedgePart", "CornerWedgePart", "TrussPart", "SpawnLocation", "Seat", "VehicleSeat",
        "MeshPart", "Model", "Folder", "Actor", "WorldModel", "Configuration", "Camera", "Attachment", "Bone",
        // skript
        "Script", "LocalScript", "ModuleScript",
        // UI modul
        "ScreenGui", "BillboardGui", "SurfaceGui", "Frame", "ScrollingFrame", "TextLabel",
        "TextButton", "TextBox", "ImageLabel", "ImageButton", "ViewportFrame", "VideoFrame",
        "CanvasGroup", "UICorner", "UIStroke", "UIListLayout", "UIGridLayout", "UIPageLayout",
        "UITableLayout", "UIPadding", "UIGradient", "UIScale", "UIAspectRatioConstraint",
        "UISizeConstraint", "UITextSizeConstraint", "UIFlexItem", "UIDragDetector",
        // Svetlosne
        "PointLight", "SpotLight", "SurfaceLight", "ParticleEmitter", "Fire", "Smoke", "Sparkles",
        "Trail", "Beam", "Explosion", "ForceField", "Highlight", "SelectionBox", "SelectionSphere",
        "BoxHandleAdornment", "ConeHandleAdornment", "CylinderHandleAdornment", "SphereHandleAdornment",
        "LineHandleAdornment", "ImageHandleAdornment",
        // Okruzenje
        "Sky", "Atmosphere", "Clouds", "BloomEffect", "BlurEffect", "ColorCorrectionEffect",
        "DepthOfFieldEffect", "SunRaysEffect",
        // zvuk
        "Sound", "SoundGroup", "ChorusSoundEffect", "CompressorSoundEffect", "DistortionSoundEffect",
        "EchoSoundEffect", "EqualizerSoundEffect", "FlangeSoundEffect", "PitchShiftSoundEffect",
        "ReverbSoundEffect", "TremoloSoundEffect", "AudioPlayer", "AudioEmitter", "AudioListener",
        "AudioDeviceOutput", "AudioFader", "AudioReverb", "AudioEqualizer",
        // zglobovi
        "Wire", "WeldConstraint", "Weld", "Motor6D", "RopeConstraint", "RodConstraint",
        "SpringConstraint", "HingeConstraint", "BallSocketConstraint", "PrismaticConstraint",
        "CylindricalConstraint", "TorsionSpringConstraint", "UniversalConstraint", "PlaneConstraint",
        "RigidConstraint", "NoCollisionConstraint", "AlignPosition", "AlignOrientation", "LinearVelocity",
        "AngularVelocity", "VectorForce", "LineForce", "Torque",
        // premestanje
        "BodyVelocity", "BodyPosition", "BodyGyro", "BodyForce", "BodyAngularVelocity", "BodyThrust",
        "RocketPropulsion",
        // izgled
        "SpecialMesh", "BlockMesh", "CylinderMesh", "SurfaceAppearance", "Decal", "Texture",
        "MaterialVariant",
        // likovi
        "Humanoid", "HumanoidDescription", "Animator", "AnimationController", "Animation",
        "KeyframeSequence", "IKControl", "Shirt", "Pants", "ShirtGraphic", "BodyColors", "Accessory",
        "Tool", "ClickDetector", "ProximityPrompt", "DragDetector", "Dialog", "DialogChoice",
        "PathfindingModifier", "PathfindingLink",
        // komunikacija
        "RemoteEvent", "RemoteFunction", "UnreliableRemoteEvent", "BindableEvent", "BindableFunction",
        // vrednosti
        "StringValue", "IntValue", "NumberValue", "BoolValue", "ObjectValue", "Vector3Value",
        "CFrameValue", "Color3Value", "BrickColorValue", "RayValue",
        // ostalo
        "Team", "TextChatCommand"
    ).distinct().sorted()

    /**
     * Returns the mapped parent when there is one; otherwise "Instance" yields null as the root,
     * and every other name, whether a service such as "Lighting" or an unknown string, gets
     * "Instance".
     */
    fun superclass(c: String): String? = parents[c] ?: if (c == "Instance") null else {
        isServiceName(c)
        "Instance"
    }

    /**
     * Walks up from c one parent at a time until it meets target, reaches "Instance" or runs out
     * of steps.
     */
    fun isA(c: String, target: String): Boolean {
        // Every class descends from Instance, so this returns before the walk, even for names the
        // map does not know.
        if (target == "Instance") return true
        var cur = c
        var guard = 0
        // The counter caps the walk at 20 comparisons, so a chain longer than that, or a loop
        // among parents, ends with false instead of looping forever.
        while (guard++ < 20) {
            if (cur == target) return true
            // Reaching the root without a match means target is not an ancestor; e.g. isA("Part",
            // "GuiObject") stops here after Part, FormFactorPart, BasePart, PVInstance, Instance.
            if (cur == "Instance") return false
            // A name not in the map, such as a service, is treated as a direct child of Instance,
            // matching superclass.
            cur = parents[cur] ?: "Instance"
        }
        return false
    }

    /**
     * Checks both the public serviceNames and the private otherServices, so names like
     * "RunService" count even though they are not listed publicly.
     */
    fun isServiceName(n: String): Boolean = n in serviceNames || n in otherServices
}
