/*
 * Holds a fixed catalog of named enum types, each an ordered table from item name to integer
 * value, and offers lookups in both directions. Every table is built once in the init block and
 * then stored in a private read-only field. The block uses two local helpers: one for explicit
 * name-value pairs and one for values numbered by position. KeyCode is assembled by hand from runs
 * of consecutive codes. typeForProp turns a property name into an enum type name, and itemName
 * turns a type name plus an integer back into an item name, so a caller can chain
 * itemName(typeForProp(cls, prop), value).
 */
package com.obrirel.mobilestudiotest.model

object Enums {

    /**
     * Keyed by enum type name. Each value is a LinkedHashMap, so its items keep the order in which
     * they were added, and that order decides which name itemName returns when two items share a
     * value.
     */
    val types: Map<String, LinkedHashMap<String, Int>>

    init {
        // A plain HashMap is used for the outer map, so only the items within each type keep
        // insertion order, not the list of type names.
        val m = HashMap<String, LinkedHashMap<String, Int>>()
        // linkedMapOf keeps the pairs in argument order. A repeated item name in one call keeps
        // the last value, and reusing a type name replaces the earlier table in m.
        fun addEnum(name: String, vararg items: Pair<String, Int>) { m[name] = linkedMapOf(*items) }
        // Values are assigned by position, starting at 0
        fun addSequentialEnum(name: String, vararg items: String) {
            val lm = LinkedHashMap<String, Int>(); items.forEachIndexed { idx, item -> lm[item] = idx }; m[name] = lm
        }

        // The values here are not contiguous. For example, itemName("Material", 288) scans to
        // "Neon", while 289 matches nothing and gives null.
        addEnum("Material",
            "Plastic" to 256, "SmoothPlastic" to 272, "Neon" to 288, "Wood" to 512,
            "WoodPlanks" to 528, "Marble" to 784, "Basalt" to 788, "Slate" to 800,
            "CrackedLava" to 804, "Concrete" to 816, "Limestone" to 820, "Granite" to 832,
            "Pavement" to 836, "Brick" to 848, "Pebble" to 864, "Cobblestone" to 880,
            "Rock" to 896, "Sandstone" to 912, "CorrodedMetal" to 1040, "DiamondPlate" to 1056,
            "Foil" to 1072, "Metal" to 1088, "Grass" to 1280, "LeafyGrass" to 1284,
            "Sand" to 1296, "Fabric" to 1312, "Snow" to 1328, "Mud" to 1344,
            "Ground" to 1360, "Asphalt" to 1376, "Salt" to 1392, "Ice" to 1536,
            "Glacier" to 1552, "Glass" to 1568, "ForceField" to 1584, "Air" to 1792,
            "Water" to 2048, "Cardboard" to 2304, "Carpet" to 2305, "CeramicTiles" to 2306,
            "ClayRoofTiles" to 2307, "RoofShingles" to 2308, "Leather" to 2309, "Plaster" to 2310,
            "Rubber" to 2311)

        addEnum("PartType",
            "Ball" to 0, "Block" to 1, "Cylinder" to 2, "Wedge" to 3, "CornerWedge" to 4)

        addEnum("MaterialPattern", "Regular" to 0, "Organic" to 1)

        addEnum("SurfaceType",
            "Smooth" to 0, "Glue" to 1, "Weld" to 2, "Studs" to 3, "Inlet" to 4,
            "Universal" to 5, "Hinge" to 6, "Motor" to 7, "SteppingMotor" to 8,
            "SmoothNoOutlines" to 10)

        // By position, "Linear" is 0 and "Cubic" is 10.
        addSequentialEnum("EasingStyle", "Linear", "Sine", "Back", "Quad", "Quart", "Quint",
            "Bounce", "Elastic", "Exponential", "Circular", "Cubic")
        addSequentialEnum("EasingDirection", "In", "Out", "InOut")
        addSequentialEnum("TextXAlignment", "Left", "Right", "Center")
        addSequentialEnum("TextYAlignment", "Top", "Center", "Bottom")
        addSequentialEnum("FillDirection", "Horizontal", "Vertical")
        addSequentialEnum("HorizontalAlignment", "Center", "Left", "Right")
        addSequentialEnum("VerticalAlignment", "Center", "Top", "Bottom")

        addEnum("SortOrder", "Name" to 0, "Custom" to 1, "LayoutOrder" to 2)

        addSequentialEnum("ZIndexBehavior", "Global", "Sibling")
        addSequentialEnum("ScaleType", "Stretch", "Slice", "Tile", "Fit", "Crop")
        addSequentialEnum("AutomaticSize", "None", "X", "Y", "XY")
        // By position, "Right" is 0, "Left" is 3 and "Front" is 5.
        addSequentialEnum("NormalId", "Right", "Top", "Back", "Left", "Bottom", "Front")

        addEnum("RunContext", "Legacy" to 0, "Server" to 1, "Client" to 2, "Plugin" to 3)
        // Two names share each value here. A forward lookup of "Blacklist" gives 0, but
        // itemName("RaycastFilterType", 0) returns "Exclude" because it was inserted first.
        addEnum("RaycastFilterType",
            "Exclude" to 0, "Include" to 1, "Blacklist" to 0, "Whitelist" to 1)

        // The values have gaps (9, 17), so itemName returns null for them.
        addEnum("HumanoidStateType",
            "FallingDown" to 0, "Ragdoll" to 1, "GettingUp" to 2, "Jumping" to 3,
            "Swimming" to 4, "Freefall" to 5, "Flying" to 6, "Landed" to 7, "Running" to 8,
            "RunningNoPhysics" to 10, "StrafingNoPhysics" to 11, "Climbing" to 12,
            "Seated" to 13, "PlatformStanding" to 14, "Dead" to 15, "Physics" to 16, "None" to 18)

        addEnum("UserInputType",
            "MouseButton1" to 0, "MouseButton2" to 1, "MouseButton3" to 2, "MouseWheel" to 3,
            "MouseMovement" to 4, "Touch" to 7, "Keyboard" to 8, "Focus" to 9,
            "Gamepad1" to 12, "None" to 18)

        addEnum("UserInputState", "Begin" to 0, "Change" to 1, "End" to 2, "Cancel" to 3, "None" to 4)

        // Built as a separate map because most codes come from runs of consecutive numbers rather
        // than explicit pairs. Each run starts at the stated base and adds the item's index in its
        // list.
        val keyCodes = LinkedHashMap<String, Int>()
        keyCodes["Unknown"] = 0
        keyCodes["Backspace"] = 8
        keyCodes["Tab"] = 9
        keyCodes["Clear"] = 12
        keyCodes["Return"] = 13
        keyCodes["Pause"] = 19
        keyCodes["Escape"] = 27

        // The run starts at 32: "Space" is 32 and "Slash", the 15th item, is 46.
        listOf("Space","QuotedDouble","Hash","Dollar","Percent","Ampersand","Quote","LeftParenthesis",
               "RightParenthesis","Asterisk","Plus","Comma","Minus","Period","Slash")
            .forEachIndexed { i, n -> keyCodes[n] = 32 + i }
        // The digits run from "Zero" at 48 to "Nine" at 57.
        listOf("Zero","One","Two","Three","Four","Five","Six","Seven","Eight","Nine")
            .forEachIndexed { i, n -> keyCodes[n] = 48 + i }
        // The run starts at 58: "Colon" is 58 and "At" is 64.
        listOf("Colon","Semicolon","LessThan","Equals","GreaterThan","Question","At")
            .forEachIndexed { i, n -> keyCodes[n] = 58 + i }
        // The run starts at 91: "LeftBracket" is 91 and "Backquote" is 96.
        listOf("LeftBracket","BackSlash","RightBracket","Caret","Underscore","Backquote")
            .forEachIndexed { i, n -> keyCodes[n] = 91 + i }
        // Each key name is a single uppercase letter, and its value comes from character
        // subtraction: 'A' gives 97 + 0 = 97 and 'Z' gives 97 + 25 = 122.
        for (c in 'A'..'Z') keyCodes[c.toString()] = 97 + (c - 'A')
        // This continues straight after 'Z', from "LeftCurly" at 123 to "Delete" at 127.
        listOf("LeftCurly","Pipe","RightCurly","Tilde","Delete")
            .forEachIndexed { i, n -> keyCodes[n] = 123 + i }
        // The 26 names take 256 through 281, ending with "PageDown" at 281. The F keys that follow
        // use 281 + n, so "F1" is 282, directly after PageDown, and "F15" is 296.
        listOf("KeypadZero","KeypadOne","KeypadTwo","KeypadThree","KeypadFour",
               "KeypadFive","KeypadSix","KeypadSeven","KeypadEight","KeypadNine", "KeypadPeriod","KeypadDivide","KeypadMultiply",
               "KeypadMinus","KeypadPlus","KeypadEnter","KeypadEquals", "Up","Down","Right","Left",
               "Insert","Home","End","PageUp","PageDown"
        ).forEachIndexed { i, n -> keyCodes[n] = 256 + i }
        (1..15).forEach { n -> keyCodes["F$n"] = 281 + n }
        // The 23 names run from "NumLock" at 300 to "Undo" at 322.
        listOf("NumLock","CapsLock","ScrollLock","RightShift","LeftShift",
               "RightControl","LeftControl","RightAlt","LeftAlt",
               "RightMeta","LeftMeta","LeftSuper","RightSuper","Mode","Compose","Help",
               "Print","SysReq","Break","Menu","Power","Euro","Undo"
        ).forEachIndexed { i, n -> keyCodes[n] = 300 + i }
        // The gamepad names start at 1000, so "Thumbstick2", the 18th item, is 1017.
        listOf("ButtonX","ButtonY","ButtonA","ButtonB","ButtonR1","ButtonL1",
               "ButtonR2","ButtonL2","ButtonR3","ButtonL3","ButtonStart",
               "ButtonSelect","DPadLeft","DPadRight","DPadUp","DPadDown",
               "Thumbstick1","Thumbstick2"
        ).forEachIndexed { i, n -> keyCodes[n] = 1000 + i }
        // Stored under "KeyCode" only after every run has been added, so the table is complete
        // before types is assigned.
        m["KeyCode"] = keyCodes

        addEnum("CameraType",
            "Fixed" to 0, "Attach" to 1, "Watch" to 2, "Track" to 3, "Follow" to 4,
            "Custom" to 5, "Scriptable" to 6, "Orbital" to 7)

        addEnum("Font",
            "Legacy" to 0, "Arial" to 1, "ArialBold" to 2, "SourceSans" to 3,
            "SourceSansBold" to 4, "SourceSansLight" to 5, "SourceSansItalic" to 6,
            "Bodoni" to 7, "Garamond" to 8, "Cartoon" to 9, "Code" to 10,
            "Highway" to 11, "SciFi" to 12, "Arcade" to 13, "Fantasy" to 14,
            "Antique" to 15, "SourceSansSemibold" to 16, "Gotham" to 17,
            "GothamMedium" to 18, "GothamBold" to 19, "GothamBlack" to 20,
            "AmaticSC" to 21, "Bangers" to 22, "Creepster" to 23, "DenkOne" to 24,
            "Fondamento" to 25, "FredokaOne" to 26, "GrenzeGotisch" to 27,
            "IndieFlower" to 28, "JosefinSans" to 29, "Jura" to 30, "Kalam" to 31,
            "LuckiestGuy" to 32, "Merriweather" to 33, "Michroma" to 34,
            "Nunito" to 35, "Oswald" to 36, "PatrickHand" to 37,
            "PermanentMarker" to 38, "Roboto" to 39, "RobotoCondensed" to 40,
            "RobotoMono" to 41, "Sarpanch" to 42, "SpecialElite" to 43,
            "TitilliumWeb" to 44, "Ubuntu" to 45, "BuilderSans" to 46)

        addEnum("MeshType", "Head" to 0, "Torso" to 1, "Wedge" to 2, "Sphere" to 3,
            "Cylinder" to 4, "FileMesh" to 5, "Brick" to 6, "Prism" to 7, "Pyramid" to 8)

        addEnum("FormFactor", "Symmetric" to 0, "Brick" to 1, "Plate" to 2, "Custom" to 3)
        addEnum("SizeConstraint", "RelativeXY" to 0, "RelativeXX" to 1, "RelativeYY" to 2)
        addEnum("BorderMode", "Outline" to 0, "Middle" to 1, "Inset" to 2)
        addEnum("ApplyStrokeMode", "Contextual" to 0, "Border" to 1)
        addEnum("Technology", "Legacy" to 0, "Voxel" to 1, "Compatibility" to 2, "ShadowMap" to 3, "Future" to 4)
        // Only 1, 2 and 4 exist, so itemName with 0 or 3 returns null, since it matches exact
        // values only.
        addEnum("ScrollingDirection", "X" to 1, "Y" to 2, "XY" to 4)
        addEnum("HighlightDepthMode", "AlwaysOnTop" to 0, "Occluded" to 1)
        addEnum("ScreenInsets", "None" to 0, "DeviceSafeInsets" to 1, "CoreUISafeInsets" to 2, "TopbarSafeInsets" to 3)
        addEnum("ResamplerMode", "Default" to 0, "Pixelated" to 1)
        addEnum("Limb", "Head" to 0, "Torso" to 1, "LeftArm" to 2, "RightArm" to 3,
            "LeftLeg" to 4, "RightLeg" to 5, "Unknown" to 6)
        addEnum("HumanoidRigType", "R6" to 0, "R15" to 1)
        addEnum("GameAvatarType", "R6" to 0, "R15" to 1, "PlayerChoice" to 2)
        addEnum("R15CollisionType", "OuterBox" to 0, "InnerBox" to 1)
        // "Core" jumps to 1000 while the other items are 0 to 2. itemName still resolves it by
        // exact match.
        addEnum("AnimationPriority", "Idle" to 0, "Movement" to 1, "Action" to 2, "Core" to 1000)
        addEnum("CoreGuiType", "PlayerList" to 0, "Health" to 1, "Backpack" to 2, "Chat" to 3,
            "All" to 4, "EmotesMenu" to 5, "SelfView" to 6, "Captures" to 7)
        addEnum("CameraMode", "Classic" to 0, "LockFirstPerson" to 1)
        addEnum("TextChatMessageStatus", "Unknown" to 0, "Success" to 1, "Sending" to 2)
        addEnum("CollisionFidelity", "Default" to 0, "Hull" to 1, "Box" to 2, "PreciseConvexDecomposition" to 3)
        addEnum("RenderFidelity", "Automatic" to 0, "Precise" to 1, "Performance" to 2)
        addEnum("FluidFidelity", "Automatic" to 0, "UseCollisionGeometry" to 1, "UsePreciseGeometry" to 2)

        // types is a val, so it is assigned exactly once, after every table has been added to m.
        types = m
    }

    /**
     * The result depends only on prop. Several property names share one type: "Shape" and "shape"
     * give PartType, "BaseMaterial" gives Material, all six surface properties give SurfaceType,
     * "Face" gives NormalId and "DepthMode" gives HighlightDepthMode. Unknown names give null.
     */
    fun typeForProp(cls: String, prop: String): String? = when (prop) {
        "Shape", "shape"      -> "PartType"
        "Material"            -> "Material"
        "BaseMaterial"        -> "Material"
        "formFactorRaw"       -> "FormFactor"
        "FormFactor"          -> "FormFactor"
        "TopSurface", "BottomSurface", "LeftSurface",
        "RightSurface", "FrontSurface", "BackSurface"  -> "SurfaceType"
        "TextXAlignment"      -> "TextXAlignment"
        "TextYAlignment"      -> "TextYAlignment"
        "FillDirection"       -> "FillDirection"
        "HorizontalAlignment" -> "HorizontalAlignment"
        "VerticalAlignment"   -> "VerticalAlignment"
        "SortOrder"           -> "SortOrder"
        "ZIndexBehavior"      -> "ZIndexBehavior"
        "ScaleType"           -> "ScaleType"
        "AutomaticSize"       -> "AutomaticSize"
        "Face"                -> "NormalId"
        "RunContext"          -> "RunContext"
        "Font"                -> "Font"
        "MaterialPattern"     -> "MaterialPattern"
        "MeshType"            -> "MeshType"
        "CameraType"          -> "CameraType"
        "ScrollingDirection"  -> "ScrollingDirection"
        "BorderMode"          -> "BorderMode"
        "ApplyStrokeMode"     -> "ApplyStrokeMode"
        "Technology"          -> "Technology"
        "DepthMode"           -> "HighlightDepthMode"
        "ScreenInsets"        -> "ScreenInsets"
        "RigType"             -> "HumanoidRigType"
        "GameSettingsAvatar"  -> "GameAvatarType"
        "GameSettingsR15Collision" -> "R15CollisionType"
        "CameraMode"          -> "CameraMode"
        "CollisionFidelity"   -> "CollisionFidelity"
        "RenderFidelity"      -> "RenderFidelity"
        "FluidFidelity"       -> "FluidFidelity"
        else                  -> null
    }

    /**
     * Accepts a null type, so the result of typeForProp can be passed straight in: a null or
     * unknown type gives null rather than throwing.
     */
    fun itemName(type: String?, value: Int): String? {
        if (type == null) return null
        val t = types[type] ?: return null
        // This is a linear scan in insertion order, and the first entry whose value matches wins.
        // A value with no entry gives null.
        return t.entries.firstOrNull { it.value == value }?.key
    }
}
