/*
 * Computes editor completions for Luau script text at a cursor position. complete first uses
 * lexState to learn whether the cursor is in code, a quoted string or a comment, and sends string
 * positions to completeString. In code it reads the identifier prefix and the accessor before it.
 * After a `.` or `:`, chainBefore parses the preceding expression backwards into Steps,
 * resolveSteps turns the root into a ResolvedTarget (a live instance, class name, data type, enum,
 * library or signal), and member applies each later step; resolveLocal and resolveExpr follow
 * `local` declarations up to a small depth. membersOf lists candidates for the final target from
 * the live model and the static tables, and rank filters and orders them into a Result. Resolution
 * and listing against the live model run inside synchronized(studio.lock).
 */
package com.obrirel.mobilestudiotest.ui

import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.model.ClassDb
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.Enums
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PropNames

/**
 * Roblox-style autocomplete: context-aware member suggestions for the longest
 * dotted/colon-chained expression ending at the cursor. Resolves the chain
 * against the live DataModel (so `game.Workspace.` lists the actual children,
 * `Players.LocalPlayer:` lists Player methods, etc.) and falls back to Roblox
 * type knowledge for services on a phone-built model.
 *
 * Completion is suppressed inside comments; inside a string, names are offered
 * for calls such as FindFirstChild or GetService.
 */
object Autocomplete {

    /**
     * Each kind carries a short badge text and an ARGB colour. The colours are Long literals above
     * Int.MAX_VALUE; toInt keeps the bit pattern and yields a negative Int.
     */
    enum class Kind(val badge: String, val color: Int) {
        KEYWORD("", 0xFFF86D7C.toInt()),
        GLOBAL("", 0xFF84D6F7.toInt()),
        LIBRARY("lib", 0xFF84D6F7.toInt()),
        FUNCTION("", 0xFFFDFB9D.toInt()),
        METHOD("", 0xFFFDFB9D.toInt()),
        PROPERTY("", 0xFF9CDCFE.toInt()),
        EVENT("", 0xFFFFC600.toInt()),
        CLASS("", 0xFF4EC9B0.toInt()),
        ENUM("", 0xFFB5CEA8.toInt()),
        SERVICE("", 0xFF4EC9B0.toInt()),
        VARIABLE("", 0xFFCCCCCC.toInt()),
        CHILD("", 0xFFDCDCAA.toInt()),
    }

    /**
     * One suggestion: label is what is shown, detail is a secondary hint such as the owning class,
     * and insert is the text put into the editor, defaulting to the label. membersOf discards
     * items whose insert is empty.
     */
    class Item(val label: String, val kind: Kind, val detail: String = "", val insert: String = label)

    /**
     * start and end are offsets into the script text that bound the span the chosen item replaces:
     * either the typed prefix, or the text after an opening quote in string completion. prefix is
     * that span's current text.
     */
    class Result(val start: Int, val end: Int, val prefix: String, val items: List<Item>)

    /**
     * Offered as KEYWORD items only when completing a bare identifier, never after `.` or `:`.
     */
    private val keywords = listOf(
        "and", "break", "", "else", "elseif", "end", "false", "for", "function", "", "",
        "local", "nil", "not", "", "repeat", "return", "then", "true", "until",
        "while", "continue", "export", "type",
    )

    /**
     * Offered as GLOBAL items for bare identifiers. Of these names, only game, workspace, script
     * and plugin resolve to targets in resolveRoot.
     */
    private val globals = listOf(
        "game", "workspace", "script", "plugin", "shared", "",
        "print", "warn", "error", "assert", "pcall", "xpcall", "typeof", "type",
        "tostring", "tonumber", "pairs", "ipairs", "next", "select", "unpack",
        "require", "setmetatable", "getmetatable", "rawget", "rawset", "rawequal", "rawlen",
        "wait", "spawn", "delay", "tick", "time", "elapsedTime",
        "collectgarbage", "gcinfo", "newproxy", "version", "settings", "UserSettings",
    )

    /**
     * Maps a library name to its member names. The keys let a chain root resolve to
     * ResolvedTarget.Lib, and each list is what membersOf offers after `lib.`, where the constants
     * named there show as PROPERTY and the rest as FUNCTION.
     */
    private val libs: Map<String, List<String>> = mapOf(
        "math" to listOf("abs", "acos", "asin", "atan", "atan2", "ceil", "clamp", "cos", "cosh",
            "", "exp", "floor", "fmod", "frexp", "huge", "ldexp", "log", "log10", "max", "min",
            "modf", "noise", "", "pow", "", "random", "randomseed", "round", "sign", "sin",
            "sinh", "sqrt", "tan", "tanh", "lerp", "map"),
        "string" to listOf("byte", "char", "find", "format", "gmatch", "gsub", "len", "lower",
            "match", "", "reverse", "split", "sub", "upper", "pack", "packsize", "unpack"),
        "table" to listOf("clear", "clone", "concat", "create", "find", "freeze", "insert",
            "isfrozen", "maxn", "move", "pack", "remove", "sort", "unpack"),
        "task" to listOf("wait", "spawn", "defer", "delay", "cancel", "synchronize", "desynchronize"),
        "coroutine" to listOf("create", "resume", "running", "status", "wrap", "",
            "isyieldable", "close"),
        "" to listOf("time", "clock", "date", "difftime"),
        "bit32" to listOf("band", "", "", "bnot", "lshift", "rshift", "arshift", "btest",
            "extract", "replace", "lrotate", "rrotate", "countlz", "countrz"),
        "utf8" to listOf("char", "charpattern", "codepoint", "codes", "len", "offset"),
        "debug" to listOf("traceback", "info", "profilebegin", "profileend"),
        "buffer" to listOf("create", "fromstring", "tostring", "len", "readi8", "readu8",
            "readi32", "readu32", "readf32", "readf64", "writei8", "writeu8", "writei32",
            "writeu32", "writef32", "writef64", "readstring", "writestring", "copy", "fill"),
    )

    /** Static constructors / members on Roblox value types. */
    private val dataStatics: Map<String, List<String>> = mapOf(
        "Vector3" to listOf("new", "zero", "one", "xAxis", "yAxis", "zAxis", "FromNormalId", "FromAxis"),
        "Vector2" to listOf("new", "zero", "one", "xAxis", "yAxis"),
        "CFrame" to listOf("new", "Angles", "fromEulerAnglesXYZ", "fromEulerAnglesYXZ",
            "fromOrientation", "fromAxisAngle", "lookAt", "fromMatrix", "identity", "lookAlong"),
        "Color3" to listOf("new", "fromRGB", "fromHSV", "fromHex"),
        "" to listOf("new", "fromScale", "fromOffset"),
        "" to listOf("new"),
        "BrickColor" to listOf("new", "random", "palette", "White", "Black", "Red", "Blue", "Green", "Yellow", "Gray", "DarkGray"),
        "Instance" to listOf("new", "fromExisting"),
        "TweenInfo" to listOf("new"),
        "" to listOf("new"),
        "NumberRange" to listOf("new"),
        "NumberSequence" to listOf("new"),
        "ColorSequence" to listOf("new"),
        "NumberSequenceKeypoint" to listOf("new"),
        "ColorSequenceKeypoint" to listOf("new"),
        "Random" to listOf("new"),
        "Rect" to listOf("new"),
        "Region3" to listOf("new"),
        "RaycastParams" to listOf("new"),
        "OverlapParams" to listOf("new"),
        "DateTime" to listOf("now", "fromUnixTimestamp", "fromUnixTimestampMillis", "fromIsoDate", "fromLocalTime", "fromUniversalTime"),
        "Font" to listOf("new", "fromEnum", "fromName", "fromId"),
        "PhysicalProperties" to listOf("new"),
        "Axes" to listOf("new"),
        "Faces" to listOf("new"),
    )

    /** Properties/methods valid on a data-type value (after a `.` or `:`). */
    private val dataMembers: Map<String, Pair<List<String>, List<String>>> = mapOf(
        "Vector3" to Pair(listOf("", "", "", "", ""), listOf("Dot", "Cross", "Lerp", "FuzzyEq", "Abs", "Ceil", "Floor", "Sign", "Angle", "Max", "Min")),
        "Vector2" to Pair(listOf("", "", "", ""), listOf("Dot", "Cross", "Lerp", "FuzzyEq", "Abs", "Ceil", "Floor", "Sign", "Angle", "Max", "Min")),
        "CFrame" to Pair(listOf("Position", "LookVector", "RightVector", "UpVector", "XVector", "YVector", "ZVector", "", "", "", "Rotation"),
            listOf("Inverse", "Lerp", "Orthonormalize", "ToWorldSpace", "ToObjectSpace", "PointToWorldSpace", "PointToObjectSpace", "VectorToWorldSpace", "VectorToObjectSpace", "GetComponents", "ToEulerAnglesXYZ", "ToEulerAnglesYXZ", "ToOrientation", "ToAxisAngle", "FuzzyEq")),
        "Color3" to Pair(listOf("", "", ""), listOf("Lerp", "ToHSV", "ToHex")),
        "" to Pair(listOf("", "", "", ""), listOf("Lerp")),
        "" to Pair(listOf("Scale", "Offset"), emptyList()),
        "BrickColor" to Pair(listOf("", "", "", "", "", ""), emptyList()),
        "Random" to Pair(emptyList(), listOf("NextNumber", "NextInteger", "NextUnitVector", "Shuffle", "Clone")),
        "RaycastParams" to Pair(listOf("FilterDescendantsInstances", "FilterType", "IgnoreWater", "CollisionGroup", "RespectCanCollide", "BruteForceAllSlow"), listOf("AddToFilter")),
        "OverlapParams" to Pair(listOf("FilterDescendantsInstances", "FilterType", "MaxParts", "CollisionGroup", "RespectCanCollide"), listOf("AddToFilter")),
        "" to Pair(listOf("Origin", "Direction", "Unit"), listOf("ClosestPoint", "Distance")),
        "TweenInfo" to Pair(listOf("Time", "EasingStyle", "EasingDirection", "RepeatCount", "Reverses", "DelayTime"), emptyList()),
        "RaycastResult" to Pair(listOf("Instance", "Position", "Normal", "Material", "Distance"), emptyList()),
        "Tween" to Pair(listOf("PlaybackState", "TweenInfo", "Instance"), listOf("Play", "Pause", "Cancel")),
        "RBXScriptSignal" to Pair(emptyList(), listOf("Connect", "Once", "Wait", "ConnectParallel")),
        "RBXScriptConnection" to Pair(listOf("Connected"), listOf("Disconnect")),
        "AnimationTrack" to Pair(listOf("IsPlaying", "Length", "Looped", "Priority", "Speed", "TimePosition", "WeightCurrent", "Animation"), listOf("Play", "Stop", "AdjustSpeed", "AdjustWeight", "GetMarkerReachedSignal", "GetTimeOfKeyframe")),
        "DataStore" to Pair(emptyList(), listOf("GetAsync", "SetAsync", "UpdateAsync", "RemoveAsync", "IncrementAsync", "GetSortedAsync", "ListKeysAsync")),
        "Path" to Pair(listOf("Status"), listOf("ComputeAsync", "GetWaypoints", "CheckOcclusionAsync")),
        "Mouse" to Pair(listOf("Hit", "Target", "", "", "Origin", "", "Icon", "TargetFilter", "ViewSizeX", "ViewSizeY"), emptyList()),
        "InputObject" to Pair(listOf("UserInputType", "UserInputState", "KeyCode", "Position", "Delta"), listOf("IsModifierKeyDown")),
    )

    /**
     * Member names declared at one class level; membersFor merges these along the class chain.
     */
    private class Members(val props: List<String>, val methods: List<String>, val events: List<String>)

    /**
     * Builds Members from space-separated name lists. Blank pieces are dropped, so an omitted or
     * empty argument yields an empty list.
     */
    private fun buildMembers(props: String, methods: String = "", events: String = "") = Members(
        props.split(' ').filter { it.isNotBlank() },
        methods.split(' ').filter { it.isNotBlank() },
        events.split(' ').filter { it.isNotBlank() },
    )

    /** Offline fallback type knowledge (class -> member lists). Small, curated. */
    private val classMembers: Map<String, Members> = mapOf(
        "Instance" to buildMembers(
            "Name Parent ClassName Archivable",
            "FindFirstChild WaitForChild GetChildren GetDescendants Destroy Clone IsA FindFirstChildOfClass FindFirstChildWhichIsA FindFirstAncestor FindFirstAncestorOfClass FindFirstAncestorWhichIsA FindFirstDescendant GetAttribute SetAttribute GetAttributes GetAttributeChangedSignal GetPropertyChangedSignal ClearAllChildren GetFullName IsDescendantOf IsAncestorOf AddTag RemoveTag HasTag GetTags",
            "Changed ChildAdded ChildRemoved DescendantAdded DescendantRemoving AncestryChanged Destroying AttributeChanged",
        ),
        "PVInstance" to buildMembers("", "GetPivot PivotTo"),
        "BasePart" to buildMembers(
            "Position CFrame Size Orientation Rotation Anchored CanCollide CanTouch CanQuery Transparency Color BrickColor Material MaterialVariant Reflectance Locked Massless CastShadow CollisionGroup AssemblyLinearVelocity AssemblyAngularVelocity AssemblyMass AssemblyRootPart TopSurface BottomSurface FrontSurface BackSurface LeftSurface RightSurface",
            "GetMass ApplyImpulse ApplyAngularImpulse GetTouchingParts GetConnectedParts GetJoints BreakJoints SetNetworkOwner GetNetworkOwner GetRootPart GetVelocityAtPosition CanSetNetworkOwnership",
            "Touched TouchEnded",
        ),
        "Part" to buildMembers("Shape"),
        "MeshPart" to buildMembers("MeshId TextureID DoubleSided"),
        "SpawnLocation" to buildMembers("Enabled Neutral TeamColor Duration AllowTeamChangeOnTouch"),
        "Seat" to buildMembers("Disabled Occupant", ""),
        "VehicleSeat" to buildMembers("Disabled Occupant MaxSpeed Torque Throttle Steer TurnSpeed", ""),
        "Model" to buildMembers(
            "PrimaryPart WorldPivot",
            "MoveTo GetBoundingBox GetExtentsSize ScaleTo GetScale TranslateBy SetPrimaryPartCFrame GetPrimaryPartCFrame",
        ),
        "Workspace" to buildMembers(
            "Gravity CurrentCamera FallenPartsDestroyHeight DistributedGameTime Terrain StreamingEnabled",
            "Raycast Blockcast Spherecast Shapecast GetPartBoundsInBox GetPartBoundsInRadius GetPartsInPart GetServerTimeNow GetRealPhysicsFPS FindPartOnRay",
        ),
        "Humanoid" to buildMembers(
            "Health MaxHealth WalkSpeed JumpPower JumpHeight UseJumpPower HipHeight AutoRotate Sit Jump MoveDirection RootPart SeatPart DisplayName RigType FloorMaterial PlatformStand WalkToPoint NameDisplayDistance HealthDisplayType BreakJointsOnDeath",
            "TakeDamage MoveTo Move ChangeState GetState LoadAnimation EquipTool UnequipTools GetPlayingAnimationTracks SetStateEnabled GetStateEnabled ApplyDescription GetAppliedDescription AddAccessory GetAccessories",
            "Died HealthChanged Running Jumping StateChanged MoveToFinished FreeFalling Seated Climbing Touched",
        ),
        "Players" to buildMembers(
            "LocalPlayer MaxPlayers RespawnTime CharacterAutoLoads",
            "GetPlayers GetPlayerFromCharacter GetPlayerByUserId GetUserIdFromNameAsync GetNameFromUserIdAsync GetUserThumbnailAsync GetHumanoidDescriptionFromUserId",
            "PlayerAdded PlayerRemoving",
        ),
        "Player" to buildMembers(
            "Character UserId DisplayName Team TeamColor Neutral AccountAge MembershipType CameraMaxZoomDistance CameraMinZoomDistance CameraMode RespawnLocation PlayerGui Backpack PlayerScripts",
            "Kick LoadCharacter GetMouse IsInGroup GetRankInGroup GetRoleInGroup DistanceFromCharacter GetNetworkPing",
            "CharacterAdded CharacterRemoving CharacterAppearanceLoaded Chatted Idled",
        ),
        "GuiObject" to buildMembers(
            "Position Size AnchorPoint BackgroundColor3 BackgroundTransparency BorderColor3 BorderSizePixel Visible ZIndex LayoutOrder Rotation AbsolutePosition AbsoluteSize ClipsDescendants Active AutomaticSize SizeConstraint Selectable Interactable",
            "TweenPosition TweenSize TweenSizeAndPosition",
            "MouseEnter MouseLeave InputBegan InputEnded InputChanged",
        ),
        "GuiButton" to buildMembers("AutoButtonColor Modal Selected", "", "MouseButton1Click MouseButton1Down MouseButton1Up MouseButton2Click Activated"),
        "TextLabel" to buildMembers(
            "Text TextColor3 TextSize TextScaled TextWrapped Font FontFace RichText TextXAlignment TextYAlignment TextTransparency TextStrokeColor3 TextStrokeTransparency TextTruncate LineHeight MaxVisibleGraphemes TextBounds",
        ),
        "TextButton" to buildMembers("Text TextColor3 TextSize TextScaled TextWrapped Font FontFace RichText TextXAlignment TextYAlignment TextTransparency TextStrokeColor3 TextStrokeTransparency"),
        "TextBox" to buildMembers(
            "Text PlaceholderText PlaceholderColor3 ClearTextOnFocus MultiLine TextEditable TextColor3 TextSize TextScaled Font FontFace",
            "CaptureFocus ReleaseFocus IsFocused",
            "FocusLost Focused ReturnPressedFromOnScreenKeyboard",
        ),
        "ImageLabel" to buildMembers("Image ImageColor3 ImageTransparency ScaleType SliceCenter TileSize ImageRectOffset ImageRectSize ResampleMode"),
        "ImageButton" to buildMembers("Image ImageColor3 ImageTransparency HoverImage PressedImage ScaleType SliceCenter"),
        "ScrollingFrame" to buildMembers("CanvasSize CanvasPosition AutomaticCanvasSize ScrollBarThickness ScrollingEnabled ScrollingDirection ScrollBarImageColor3 ElasticBehavior"),
        "ScreenGui" to buildMembers("Enabled ResetOnSpawn IgnoreGuiInset DisplayOrder ZIndexBehavior ScreenInsets"),
        "BillboardGui" to buildMembers("Adornee Size StudsOffset StudsOffsetWorldSpace MaxDistance AlwaysOnTop Enabled LightInfluence"),
        "SurfaceGui" to buildMembers("Adornee Face CanvasSize PixelsPerStud SizingMode AlwaysOnTop LightInfluence Enabled"),
        "UICorner" to buildMembers("CornerRadius"),
        "UIStroke" to buildMembers("Color Thickness Transparency ApplyStrokeMode LineJoinMode Enabled"),
        "UIListLayout" to buildMembers("FillDirection HorizontalAlignment VerticalAlignment Padding SortOrder Wraps"),
        "UIGridLayout" to buildMembers("CellSize CellPadding FillDirection SortOrder FillDirectionMaxCells"),
        "UIPadding" to buildMembers("PaddingTop PaddingBottom PaddingLeft PaddingRight"),
        "UIGradient" to buildMembers("Color Transparency Rotation Offset Enabled"),
        "UIScale" to buildMembers("Scale"),
        "RunService" to buildMembers(
            "",
            "IsStudio IsServer IsClient IsRunning IsEdit IsRunMode BindToRenderStep UnbindFromRenderStep",
            "Heartbeat RenderStepped Stepped PreSimulation PostSimulation PreRender PreAnimation",
        ),
        "TweenService" to buildMembers("", "Create GetValue"),
        "UserInputService" to buildMembers(
            "TouchEnabled KeyboardEnabled MouseEnabled GamepadEnabled MouseBehavior MouseIconEnabled ModalEnabled",
            "IsKeyDown IsMouseButtonPressed GetMouseLocation GetFocusedTextBox GetKeysPressed GetLastInputType GetConnectedGamepads",
            "InputBegan InputEnded InputChanged TouchTap TouchStarted TouchEnded TouchMoved JumpRequest LastInputTypeChanged TouchTapInWorld",
        ),
        "ContextActionService" to buildMembers("", "BindAction BindActionAtPriority UnbindAction UnbindAllActions SetTitle SetImage SetPosition SetDescription GetButton"),
        "DataStoreService" to buildMembers("", "GetDataStore GetOrderedDataStore GetGlobalDataStore"),
        "HttpService" to buildMembers("HttpEnabled", "JSONEncode JSONDecode GenerateGUID GetAsync PostAsync RequestAsync UrlEncode"),
        "MarketplaceService" to buildMembers("ProcessReceipt", "PromptPurchase PromptGamePassPurchase PromptProductPurchase UserOwnsGamePassAsync PlayerOwnsAsset GetProductInfo", "PromptGamePassPurchaseFinished PromptPurchaseFinished PromptProductPurchaseFinished"),
        "CollectionService" to buildMembers("", "GetTagged AddTag RemoveTag HasTag GetTags GetAllTags GetInstanceAddedSignal GetInstanceRemovedSignal"),
        "Debris" to buildMembers("", "AddItem"),
        "PathfindingService" to buildMembers("", "CreatePath FindPathAsync"),
        "StarterGui" to buildMembers("ShowDevelopmentGui", "SetCore GetCore SetCoreGuiEnabled GetCoreGuiEnabled"),
        "Lighting" to buildMembers(
            "ClockTime TimeOfDay Brightness Ambient OutdoorAmbient FogEnd FogStart FogColor GlobalShadows ExposureCompensation GeographicLatitude Technology",
            "GetMinutesAfterMidnight SetMinutesAfterMidnight GetSunDirection GetMoonDirection",
        ),
        "Camera" to buildMembers(
            "CFrame Focus FieldOfView CameraType CameraSubject ViewportSize NearPlaneZ",
            "WorldToScreenPoint WorldToViewportPoint ScreenPointToRay ViewportPointToRay GetPartsObscuringTarget",
        ),
        "Tool" to buildMembers("Handle RequiresHandle CanBeDropped ToolTip Grip Enabled ManualActivationOnly TextureId", "Activate Deactivate", "Activated Deactivated Equipped Unequipped"),
        "ValueBase" to buildMembers("Value", "", "Changed"),
        "Sound" to buildMembers("SoundId Volume Looped Playing PlaybackSpeed TimePosition TimeLength IsPlaying RollOffMaxDistance SoundGroup", "Play Stop Pause Resume", "Ended Played Paused Resumed Loaded DidLoop"),
        "ClickDetector" to buildMembers("MaxActivationDistance CursorIcon", "", "MouseClick RightMouseClick MouseHoverEnter MouseHoverLeave"),
        "ProximityPrompt" to buildMembers("ActionText ObjectText HoldDuration MaxActivationDistance KeyboardKeyCode GamepadKeyCode Enabled RequiresLineOfSight Style", "InputHoldBegin InputHoldEnd", "Triggered TriggerEnded PromptShown PromptHidden PromptButtonHoldBegan PromptButtonHoldEnded"),
        "RemoteEvent" to buildMembers("", "FireServer FireClient FireAllClients", "OnServerEvent OnClientEvent"),
        "UnreliableRemoteEvent" to buildMembers("", "FireServer FireClient FireAllClients", "OnServerEvent OnClientEvent"),
        "RemoteFunction" to buildMembers("OnServerInvoke OnClientInvoke", "InvokeServer InvokeClient"),
        "BindableEvent" to buildMembers("", "Fire", "Event"),
        "BindableFunction" to buildMembers("OnInvoke", "Invoke"),
        "Animator" to buildMembers("", "LoadAnimation GetPlayingAnimationTracks"),
        "Animation" to buildMembers("AnimationId"),
        "Teams" to buildMembers("", "GetTeams"),
        "Team" to buildMembers("TeamColor AutoAssignable", "GetPlayers", "PlayerAdded PlayerRemoved"),
        "TextChatService" to buildMembers("ChatVersion", "", "MessageReceived OnIncomingMessage SendingMessage"),
        "TextChannel" to buildMembers("", "SendAsync DisplaySystemMessage", "MessageReceived"),
        "Light" to buildMembers("Brightness Color Enabled Range Shadows"),
        "SpotLight" to buildMembers("Angle Face"),
        "ParticleEmitter" to buildMembers("Rate Enabled Lifetime Speed Color Size Transparency Texture SpreadAngle Acceleration Drag LightEmission", "Emit Clear"),
        "Attachment" to buildMembers("CFrame Position Orientation WorldCFrame WorldPosition Axis SecondaryAxis Visible"),
        "Weld" to buildMembers("Part0 Part1 C0 C1 Enabled"),
        "Motor6D" to buildMembers("Part0 Part1 C0 C1 Transform CurrentAngle DesiredAngle MaxVelocity"),
        "WeldConstraint" to buildMembers("Part0 Part1 Enabled"),
        "Decal" to buildMembers("Texture Color3 Transparency Face ZIndex"),
        "Texture" to buildMembers("StudsPerTileU StudsPerTileV OffsetStudsU OffsetStudsV"),
        "SpecialMesh" to buildMembers("MeshType MeshId TextureId Scale Offset VertexColor"),
        "Highlight" to buildMembers("Adornee FillColor FillTransparency OutlineColor OutlineTransparency DepthMode Enabled"),
        "BadgeService" to buildMembers("", "AwardBadge UserHasBadgeAsync GetBadgeInfoAsync"),
        "TeleportService" to buildMembers("", "Teleport TeleportAsync TeleportToPlaceInstance"),
        "SoundService" to buildMembers("AmbientReverb RespectFilteringEnabled", "PlayLocalSound"),
        "PlayerGui" to buildMembers("ScreenOrientation SelectionImageObject", "SetTopbarTransparency GetGuiObjectsAtPosition"),
        "Backpack" to buildMembers(""),
        "StarterPlayer" to buildMembers("CameraMaxZoomDistance CameraMinZoomDistance CameraMode EnableMouseLockOption CharacterWalkSpeed CharacterJumpPower CharacterUseJumpPower DevTouchMovementMode"),
        "GuiService" to buildMembers("MenuIsOpen", "GetGuiInset IsTenFootInterface"),
    )

    /** Property name -> data-type it's typed as (so chains resolve). */
    private val propTypes: Map<String, String> = mapOf(
        "LocalPlayer" to "Player", "Character" to "Model", "PlayerGui" to "PlayerGui",
        "Backpack" to "Backpack", "PlayerScripts" to "PlayerScripts",
        "CurrentCamera" to "Camera", "Terrain" to "Terrain",
        "PrimaryPart" to "BasePart", "RootPart" to "BasePart", "Humanoid" to "Humanoid",
        "HumanoidRootPart" to "BasePart", "Head" to "BasePart", "Torso" to "BasePart",
        "Handle" to "BasePart", "Adornee" to "Instance", "Team" to "Team",
        "Position" to "#Vector3", "Size" to "#Vector3", "Orientation" to "#Vector3",
        "CFrame" to "#CFrame", "Color" to "#Color3", "Velocity" to "#Vector3",
        "AssemblyLinearVelocity" to "#Vector3", "LookVector" to "#Vector3",
        "RightVector" to "#Vector3", "UpVector" to "#Vector3", "Unit" to "#Vector3",
        "BackgroundColor3" to "#Color3", "TextColor3" to "#Color3",
        "AbsolutePosition" to "#Vector2", "AbsoluteSize" to "#Vector2",
        "MoveDirection" to "#Vector3", "Focus" to "#CFrame", "WorldPivot" to "#CFrame",
        "" to "#CFrame", "" to "#CFrame", "BrickColor" to "#BrickColor",
        "Hit" to "#CFrame", "Target" to "BasePart", "Occupant" to "Humanoid",
        "SeatPart" to "BasePart", "Parent" to "Instance",
    )

    /** Method name -> return type (data `#X`, a class, "@self" or "@arg"). */
    private val methodReturns: Map<String, String> = mapOf(
        "GetMouse" to "#Mouse", "LoadAnimation" to "#AnimationTrack", "Create" to "#Tween",
        "GetDataStore" to "#DataStore", "GetOrderedDataStore" to "#DataStore",
        "CreatePath" to "#Path", "Raycast" to "#RaycastResult",
        "GetPivot" to "#CFrame", "Clone" to "@self", "GetPlayerFromCharacter" to "Player",
        "FindFirstAncestorOfClass" to "@arg", "FindFirstChildOfClass" to "@arg",
        "FindFirstChildWhichIsA" to "@arg", "FindFirstAncestorWhichIsA" to "@arg",
        "GetPropertyChangedSignal" to "#RBXScriptSignal", "GetAttributeChangedSignal" to "#RBXScriptSignal",
        "GetInstanceAddedSignal" to "#RBXScriptSignal", "Connect" to "#RBXScriptConnection",
        "Once" to "#RBXScriptConnection",
    )

    /** foo.* — infer the class for an undeclared name by conventional role. */
    private val nameHints: Map<String, String> = mapOf(
        "player" to "Player", "" to "Player", "localplayer" to "Player",
        "character" to "Model", "char" to "Model", "humanoid" to "Humanoid", "" to "Humanoid",
        "hit" to "BasePart", "part" to "BasePart", "otherpart" to "BasePart", "root" to "BasePart",
        "" to "BasePart", "rootpart" to "BasePart", "tool" to "Tool",
        "camera" to "Camera", "" to "Camera", "mouse" to "#Mouse", "input" to "#InputObject",
        "gui" to "ScreenGui", "button" to "TextButton", "frame" to "Frame", "label" to "TextLabel",
        "textbox" to "TextBox", "sound" to "Sound", "remote" to "RemoteEvent", "event" to "RemoteEvent",
        "animator" to "Animator", "track" to "#AnimationTrack", "tween" to "#Tween",
        "model" to "Model", "folder" to "Folder", "leaderstats" to "Folder",
    )

    /**
     * Only instance and class targets have a class name; every other target gives null. That makes
     * member return null for them once its own special cases are handled.
     */
    private fun clsOf(t: ResolvedTarget): String? = when (t) {
        is ResolvedTarget.Inst -> t.instance.className
        is ResolvedTarget.Cls -> t.name
        else -> null
    }

    /** Ancestor class chain for combined member listing. */
    private fun classChain(cls: String?): List<String> {
        // Walks ClassDb.superclass upward from cls. It stops at Instance, at a null superclass, or
        // after 15 levels, so the walk stays bounded even if superclass links never end.
        val out = ArrayList<String>()
        var c: String? = cls
        var guard = 0
        while (c != null && guard++ < 15) {
            out.add(c)
            if (c == "Instance") break
            c = ClassDb.superclass(c)
        }
        // Instance is appended when the walk never reached it. For example, a class with no
        // superclass in ClassDb yields [thatClass, Instance], so every class still gets the base
        // Instance members.
        if (!out.contains("Instance")) out.add("Instance")
        return out
    }

    /**
     * Merges props, methods and events from classMembers for each class on the chain, most-derived
     * first. The LinkedHashSets keep that order and drop names repeated at several levels; classes
     * without an entry contribute nothing.
     */
    private fun membersFor(cls: String): Triple<Set<String>, Set<String>, Set<String>> {
        val p = LinkedHashSet<String>(); val me = LinkedHashSet<String>(); val ev = LinkedHashSet<String>()
        for (c in classChain(cls)) {
            classMembers[c]?.let { p.addAll(it.props); me.addAll(it.methods); ev.addAll(it.events) }
        }
        return Triple(p, me, ev)
    }

    /**
     * Turns a hint string from propTypes, methodReturns or nameHints into a target. A leading #
     * marks a data type ("#Vector3" becomes Data("Vector3")); anything else is taken as a class
     * name. studio is not consulted.
     */
    private fun typeFromHint(s: String?, studio: Studio): ResolvedTarget? = when {
        s == null -> null
        s.startsWith("#") -> ResolvedTarget.Data(s.substring(1))
        else -> ResolvedTarget.Cls(s)
    }

    /**
     * Identifier-character test. isLetterOrDigit also accepts non-ASCII letters and digits.
     */
    private fun isId(c: Char) = c.isLetterOrDigit() || c == '_'

    /**
     * Returns 0 = code, 1 = inside single-line string, 2 = inside comment or long string,
     * paired with the position where that string or comment starts.
     */
    private fun lexState(text: String, pos: Int): Pair<Int, Int> {
        // Scans from the start of the text up to the cursor, clamped to the text length. Comments
        // and strings that close before the cursor are skipped, and the first one still open at
        // the cursor decides the result.
        var i = 0
        val n = minOf(pos, text.length)
        while (i < n) {
            val c = text[i]
            // `--` starts a comment. If a long bracket follows, the comment runs to the matching
            // close bracket; otherwise it runs to the end of the line.
            if (c == '-' && i + 1 < n && text[i + 1] == '-') {
                val lvl = longLevel(text, i + 2)
                if (lvl >= 0) {
                    val close = "]" + "=".repeat(lvl) + "]"
                    // The search for the close starts after `--[`, the equals signs and `[` (4 +
                    // lvl characters); for `--[==[` (lvl 2) the close sought is `]==]`. A close
                    // that ends beyond the cursor counts as still open.
                    val e = text.indexOf(close, i + 4 + lvl)
                    if (e >= 0 && e + close.length <= n) { i = e + close.length; continue }
                    return 2 to i // open long comment covering cursor
                }
                // Line comment: if its newline lies before the cursor, scanning resumes on the
                // next line; otherwise the cursor is inside the comment.
                val e = text.indexOf('\n', i)
                if (e >= 0 && e < n) { i = e + 1; continue }
                return 2 to i
            }
            when {
                // Quoted string: a backslash skips the next character, so an escaped quote does
                // not end the string, and a newline also stops the scan. If the scan reaches the
                // cursor, the quote's position is returned for completeString. For `print("ab`
                // with cursor 9, the quote is at 6 and the result is (1, 6).
                c == '"' || c == '\'' || c == '`' -> {
                    val q = c; var j = i + 1
                    while (j < n && text[j] != q && text[j] != '\n') { if (text[j] == '\\') j++; j++ }
                    if (j >= n) return 1 to i // unterminated string at cursor
                    i = j + 1; continue
                }
                // A `[` only matters when it opens a long string such as `[[` or `[=[`. An
                // unclosed one covering the cursor is reported like a comment, so nothing is
                // offered inside it; an ordinary index bracket just advances one character.
                c == '[' -> {
                    val lvl = longLevel(text, i)
                    if (lvl >= 0) {
                        val close = "]" + "=".repeat(lvl) + "]"
                        val e = text.indexOf(close, i + 2 + lvl)
                        if (e >= 0 && e + close.length <= n) { i = e + close.length; continue }
                        return 2 to i
                    }
                    i++
                }
                else -> i++
            }
        }
        // The cursor was reached outside any string or comment; -1 means there is no start
        // position.
        return 0 to -1
    }

    /**
     * Returns the number of `=` signs in a long-bracket opener starting at `at`, or -1 if the text
     * there is not an opener: `[[` gives 0, `[==[` gives 2, `[=x` gives -1. Unlike lexState, it
     * reads to the end of the text, not just to the cursor.
     */
    private fun longLevel(text: String, at: Int): Int {
        if (at >= text.length || text[at] != '[') return -1
        var j = at + 1; var l = 0
        while (j < text.length && text[j] == '=') { l++; j++ }
        return if (j < text.length && text[j] == '[') l else -1
    }

    /**
     * One link of a parsed chain. name is the identifier; acc is the character just before it
     * (`.`, `:`, or a space for the root); arg is a literal argument taken from the call
     * parentheses; call tells whether parentheses followed the name.
     */
    private class Step(val name: String, val acc: Char, val arg: String?, val call: Boolean)

    /** What an expression chain resolves to. */
    private sealed class ResolvedTarget {
        /**
         * Cls is a class known only by name, so its members come from the static tables. Inst is a
         * live model instance whose children and runtime properties can also be listed.
         */
        class Cls(val name: String) : ResolvedTarget()
        /**
         * Data is a value of a data type, listed from dataMembers. DataStatic is the type's global
         * table itself, such as `Vector3`, listed from dataStatics.
         */
        class Data(val name: String) : ResolvedTarget()
        class DataStatic(val name: String) : ResolvedTarget()
        /**
         * EnumRoot is the global `Enum`. EnumType is `Enum.<name>` for any name, whether known or
         * not.
         */
        object EnumRoot : ResolvedTarget()
        class EnumType(val name: String) : ResolvedTarget()
        class Inst(val instance: Instance) : ResolvedTarget()
        /**
         * Lib is a standard library table. Signal is any event, whose only members are its
         * connection methods.
         */
        class Lib(val name: String) : ResolvedTarget()
        object Signal : ResolvedTarget()
    }

    /** Parse the expression chain backwards from `end` (exclusive). */
    private fun chainBefore(text: String, end: Int): List<Step>? {
        // Walks backwards from end, inserting steps at the front so the list reads root-first; at
        // most 24 iterations bound the work. For `game.Workspace` with end at the following `.`,
        // it yields [game (acc ' '), Workspace (acc '.')].
        val steps = ArrayList<Step>()
        var i = end - 1
        var guard = 0
        while (i >= 0 && guard++ < 24) {
            var arg: String? = null
            var call = false
            // A `)` means the name before it was called. The matching `(` is found by depth
            // counting; if there is none, the chain cannot be parsed and null is returned.
            if (text[i] == ')') {
                var depth = 0; var j = i
                while (j >= 0) {
                    if (text[j] == ')') depth++
                    else if (text[j] == '(') { depth--; if (depth == 0) break }
                    j--
                }
                if (j < 0) return null
                arg = Regex("").find(text.substring(j + 1, i).trim())?.groupValues?.get(1)
                call = true
                // Continue just left of the `(` so that the called name is read next and gets call
                // = true.
                i = j - 1
            } else if (text[i] == ']') {
                // index step: only a literal key resolves
                var j = i
                // Index step: scans back to the nearest `[`, without handling nesting. The key
                // inside becomes a `.` step. The chain is abandoned when no key is found or when
                // nothing precedes the `[`.
                while (j >= 0 && text[j] != '[') j--
                if (j < 0) return null
                val inside = text.substring(j + 1, i).trim()
                val stepName = Regex("").find(inside)?.groupValues?.get(1) ?: return null
                steps.add(0, Step(stepName, '.', null, false)); i = j - 1
                if (i >= 0) continue
                return null
            }
            // Spaces before the name are skipped. If the next character cannot be part of an
            // identifier, the chain ends there, returning the steps collected so far, or null if
            // there are none.
            while (i >= 0 && text[i] == ' ') i--
            if (i < 0 || !isId(text[i])) return if (steps.isEmpty()) null else steps
            val e = i + 1
            while (i >= 0 && isId(text[i])) i--
            val name = text.substring(i + 1, e)
            // A name starting with a digit is part of a number literal such as `1.5`, so there is
            // no chain to resolve.
            if (name.first().isDigit()) return null
            // acc is the accessor in front of the name. Anything other than `.` or `:` (a space,
            // an operator, the start of the text) marks this name as the root and ends the walk;
            // otherwise i moves past the accessor to read the next name.
            val acc = if (i >= 0 && (text[i] == '.' || text[i] == ':')) text[i] else ' '
            steps.add(0, Step(name, acc, arg, call))
            if (acc == ' ') return steps
            i--
        }
        return if (steps.isEmpty()) null else steps
    }

    /**
     * Resolves the first step. game, workspace/Workspace and script map to the live DataModel, its
     * workspace and the script instance; `Enum` and `plugin` map to fixed targets; library and
     * data-type names map to their tables. Any other name goes to resolveLocal, which is the only
     * user of text, before and depth.
     */
    private fun resolveRoot(name: String, studio: Studio, script: Instance, text: String, before: Int, depth: Int): ResolvedTarget? {
        val dm = studio.model
        return when (name) {
            "game" -> ResolvedTarget.Inst(dm)
            "workspace", "Workspace" -> ResolvedTarget.Inst(dm.workspace)
            "script" -> ResolvedTarget.Inst(script)
            "plugin" -> ResolvedTarget.Cls("Plugin")
            "Enum" -> ResolvedTarget.EnumRoot
            else -> when {
                // Library names are checked before data-type names, and a name in neither table is
                // treated as a local.
                libs.containsKey(name) -> ResolvedTarget.Lib(name)
                dataStatics.containsKey(name) -> ResolvedTarget.DataStatic(name)
                else -> resolveLocal(name, studio, script, text, before, depth)
            }
        }
    }

    /**
     * Lookup order: the nearest earlier `local` declaration's initializer, then nameHints by the
     * lower-cased name, then a service name. A service name gives the live service if the model
     * has one, otherwise its class.
     */
    private fun resolveLocal(name: String, studio: Studio, script: Instance, text: String, before: Int, depth: Int): ResolvedTarget? {
        // depth grows each time an initializer is resolved. Locals defined in terms of one another
        // therefore stop after a few levels instead of recursing without end.
        if (depth > 3) return null
        val rx = Regex("""(?:^|[\s;(])local\s+""" + Regex.escape(name) + "")
        // Only text before the completion position is searched, and the last match is used, so the
        // nearest earlier declaration wins over older ones with the same name.
        val src = text.substring(0, minOf(before, text.length))
        rx.findAll(src).lastOrNull()?.let { m ->
            resolveExpr(m.groupValues[1].trim().removeSuffix(","), studio, script, depth + 1)?.let { return it }
        }
        // Roblox naming conventions
        nameHints[name.lowercase()]?.let { return typeFromHint(it, studio) }
        // A bare service name (StarterGui.TextLabel) -> resolve to that service
        if (ClassDb.isServiceName(name)) return studio.model.findService(name)?.let { ResolvedTarget.Inst(it) } ?: ResolvedTarget.Cls(name)
        // Reached when no declaration resolves, no naming hint applies and the name is not a
        // service; the chain then yields no completion.
        return null
    }

    /**
     * Resolves the source text of a local's initializer to a target.
     */
    private fun resolveExpr(expr: String, studio: Studio, script: Instance, depth: Int): ResolvedTarget? {
        val e = expr.trim()
        // `X.new(` gives Cls for Instance.new with a literal class name (`Instance.new("Part")`
        // gives Cls("Part")) and Data for known data types (`Vector3.new(1, 2, 3)` gives
        // Data("Vector3")). Other `.new` calls, including Instance.new with a non-literal
        // argument, fall through to chain parsing.
        Regex("""^(\w+)\.new\s*\(""").find(e)?.let { m ->
            val root = m.groupValues[1]
            if (root == "Instance") {
                val am = Regex("""Instance\.new\s*\(\s*["'](\w+)["']""").find(e)
                if (am != null) return ResolvedTarget.Cls(am.groupValues[1])
            } else if (dataStatics.containsKey(root)) return ResolvedTarget.Data(root)
        }
        // Data-type factory calls such as Color3.fromRGB(...)
        Regex("""^(\w+)\.(fromRGB|fromHSV|fromHex|Angles|lookAt|fromOrientation|fromScale|fromOffset)\b""").find(e)?.let { m ->
            return ResolvedTarget.Data(m.groupValues[1])
        }
        // Factory names such as fromRGB or lookAt give Data of whatever root precedes them,
        // without checking dataStatics. Any other initializer is parsed as a chain ending at the
        // expression's end. For example, `workspace.CurrentCamera` gives Cls("Camera") through
        // propTypes, unless Workspace has a child of that name.
        val steps = chainBefore("$e ", e.length) ?: return null
        return resolveSteps(steps, studio, script, e, e.length, depth)
    }

    /**
     * Resolves the root, then applies member to each later step in order. Any step that cannot be
     * resolved leaves the whole chain unresolved.
     */
    private fun resolveSteps(steps: List<Step>, studio: Studio, script: Instance, text: String, before: Int, depth: Int): ResolvedTarget? {
        if (steps.isEmpty()) return null
        var t = resolveRoot(steps[0].name, studio, script, text, before, depth) ?: return null
        for (s in steps.drop(1)) t = member(t, s, studio) ?: return null
        return t
    }

    /**
     * Maps a target plus one step to the next target. Special roots are handled first: any name
     * after `Enum` becomes an EnumType, and any member of a data type's table yields a value of
     * that type.
     */
    private fun member(t: ResolvedTarget, s: Step, studio: Studio): ResolvedTarget? {
        when (t) {
            is ResolvedTarget.EnumRoot -> return ResolvedTarget.EnumType(s.name)
            is ResolvedTarget.DataStatic -> return if (s.name == "new" || s.call || true) ResolvedTarget.Data(t.name) else null
            is ResolvedTarget.Data -> {
                // On a data value, a `:` call looks the method up in methodReturns; `cf:Lerp(...)`
                // has no entry and gives null. A `.` property goes through propTypes, so
                // `cf.Position` gives Data("Vector3"); names without an entry end the chain.
                val members = dataMembers[t.name]
                if (s.acc == ':' && s.call) return methodReturns[s.name]?.let { typeFromHint(it, studio) }
                // property chain
                propTypes[s.name]?.let { typeFromHint(it, studio) }?.let { return it }
                if (members != null && members.first.contains(s.name)) return null
                return null
            }
            else -> {}
        }
        // From here the target is an instance or a class.
        val cls = clsOf(t) ?: return null
        val instance = (t as? ResolvedTarget.Inst)?.instance
        // A `.` access without a call tries, in order: a live child with exactly that name, a
        // service of that name (on the DataModel), an event, `Parent`, then propTypes. Because
        // children come first, a child named Position resolves to that instance, not to a Vector3.
        // A `:` access, or any call, takes the method branch below.
        if (s.acc != ':' && !s.call) {
            // child by name?
            instance?.children?.firstOrNull { it.name == s.name }?.let { return ResolvedTarget.Inst(it) }
            if (instance is DataModel) instance.findService(s.name)?.let { return ResolvedTarget.Inst(it) }
            // event?
            if (membersFor(cls).third.contains(s.name)) return ResolvedTarget.Signal
            // Parent follows the live parent. If the target is only a class, or the instance has
            // no parent, the result is a generic Instance.
            if (s.name == "Parent") return instance?.parent?.let { ResolvedTarget.Inst(it) } ?: ResolvedTarget.Cls("Instance")
            propTypes[s.name]?.let { return typeFromHint(it, studio) }
            return null
        }
        // method call
        when (s.name) {
            "GetService", "FindService" -> s.arg?.let { svc -> studio.model.findService(svc)?.let { return ResolvedTarget.Inst(it) } ?: return ResolvedTarget.Cls(svc) }
            "WaitForChild", "FindFirstChild", "FindFirstDescendant" -> {
                // Without a literal name the result is a generic Instance. With one, the live
                // instance is searched (recursively for FindFirstDescendant). Failing that, the
                // name is tried in propTypes, so `:WaitForChild("Humanoid")` on a class gives
                // Cls("Humanoid"); otherwise the result is a generic Instance.
                val n = s.arg ?: return ResolvedTarget.Cls("Instance")
                instance?.findFirstChild(n, s.name == "FindFirstDescendant")?.let { return ResolvedTarget.Inst(it) }
                propTypes[n]?.let { return typeFromHint(it, studio) }
                return ResolvedTarget.Cls("Instance")
            }
        }
        // GetService/FindService with a literal name give the live service, or a class of that
        // name. Without one they fall through to here and, having no methodReturns entry, end the
        // chain. For other methods, @self keeps the current target, so Clone of a live instance
        // still points at that instance; @arg takes the class named by the literal argument.
        val rt = methodReturns[s.name] ?: return null
        return when {
            rt == "@self" -> t
            rt == "@arg" -> s.arg?.let { ResolvedTarget.Cls(it) }
            else -> typeFromHint(rt, studio)
        }
    }

    // ---------- candidates ----------

    private fun localNames(text: String, upTo: Int): Set<String> {
        // Collects names usable as bare identifiers before upTo, in first-seen order, so locals
        // keep their source order when offered.
        val out = LinkedHashSet<String>()
        val src = text.substring(0, minOf(upTo, text.length))
        for (m in Regex("").findAll(src))
            for (v in m.groupValues[1].split(',')) out.add(v.trim())
        // For `function M.helper()` or `function obj:run()`, only the root `M` or `obj` is added,
        // since that is the name reachable as a bare identifier.
        for (m in Regex("""\bfunction\s+([A-Za-z_][\w.:]*)""").findAll(src)) {
            val name = m.groupValues[1].substringBefore('.').substringBefore(':')
            out.add(name)
        }
        // Parameters of named and anonymous functions: `function(a: number, ...)` adds `a`. The
        // type annotation after `:` is cut and the vararg `...` is skipped.
        for (m in Regex("""\bfunction\s*[\w.:]*\s*\(([^)]*)\)""").findAll(src)) {
            for (p in m.groupValues[1].split(',')) {
                val n = p.trim().substringBefore(':').trim()
                if (n.isNotEmpty() && n != "...") out.add(n)
            }
        }
        for (m in Regex("").findAll(src))
            for (v in m.groupValues[1].split(',')) out.add(v.trim())
        return out
    }

    /**
     * With an empty prefix, the first 60 distinct labels are kept in insertion order. Otherwise,
     * labels containing the prefix case-insensitively are kept (an exact match is dropped as
     * already typed), deduplicated, sorted by tier and capped at 40. Tiers are case-sensitive
     * prefix, then case-insensitive prefix, then substring; ties go to the shorter label, then
     * alphabetical order. For prefix `pa`: `pairs` is tier 0, `Parent` tier 1, `ipairs` tier 2.
     */
    private fun rank(items: List<Item>, prefix: String): List<Item> {
        if (prefix.isEmpty()) return items.distinctBy { it.label }.take(60)
        val p = prefix.lowercase()
        return items.asSequence()
            .filter { it.label.lowercase().contains(p) && it.label != prefix }
            .distinctBy { it.label }
            .sortedWith(compareBy({ if (it.label.startsWith(prefix)) 0 else if (it.label.lowercase().startsWith(p)) 1 else 2 }, { it.label.length }, { it.label }))
            .take(40)
            .toList()
    }

    /** Completion for the cursor position, or null when nothing applies. */
    fun complete(studio: Studio, script: Instance, text: String, cursor: Int, explicit: Boolean = false): Result? {
        // A cursor outside the text yields no completion.
        if (cursor < 0 || cursor > text.length) return null
        // Inside a comment or long string nothing is offered. Inside a quoted string, the quote
        // position is handed to string completion.
        val (state, at) = lexState(text, cursor)
        if (state == 2) return null
        if (state == 1) return completeString(studio, script, text, cursor, at)
        // The prefix is the run of identifier characters just left of the cursor; a leading digit
        // means it is a number literal.
        var start = cursor
        while (start > 0 && isId(text[start - 1])) start--
        val prefix = text.substring(start, cursor)
        if (prefix.isNotEmpty() && prefix[0].isDigit()) return null
        // The character before the prefix picks the mode. `..` is string concatenation, not member
        // access, so `a..b` gets nothing.
        val acc = if (start - 1 >= 0) text[start - 1] else ' '
        if (acc == '.' && start - 1 > 0 && text[start - 2] == '.') return null // concatenation operator
        when (acc) {
            '.', ':' -> {
                // The chain ends just before the accessor. Resolution and member listing read the
                // live model and its instance children, so both run while holding studio.lock. For
                // `game.Workspace.Ba`, this resolves the live Workspace and ranks its children and
                // members against `Ba`.
                val steps = chainBefore(text, start - 1) ?: return null
                val t = synchronized(studio.lock) { resolveSteps(steps, studio, script, text, start - 1, 0) } ?: return null
                val items = synchronized(studio.lock) { membersOf(t, acc) }
                val ranked = rank(items, prefix)
                // An empty ranked list gives null rather than an empty Result, so callers only
                // ever receive non-empty suggestion lists.
                return if (ranked.isEmpty()) null else Result(start, cursor, prefix, ranked)
            }
            else -> {
                // An empty bare prefix is completed only on explicit request. The name right after
                // `local`, `function` or `for` (checked in the 16 characters before the prefix) is
                // being declared, so nothing is offered there unless explicit.
                if (prefix.isEmpty() && !explicit) return null
                // Skip declaration-name positions
                val before = text.substring(maxOf(0, start - 16), start)
                if (Regex("""(\blocal|\bfunction|\bfor)\s+$""").containsMatchIn(before) && !explicit) return null
                // Order matters when the prefix is empty, since rank then keeps the first 60.
                // Locals come first, then keywords, globals, libraries, data types and Enum. A
                // local equal to the prefix is left out.
                val items = ArrayList<Item>()
                for (n in localNames(text, start)) if (n != prefix) items.add(Item(n, Kind.VARIABLE, "local"))
                for (k in keywords) items.add(Item(k, Kind.KEYWORD))
                for (g in globals) items.add(Item(g, Kind.GLOBAL))
                for (l in libs.keys) items.add(Item(l, Kind.LIBRARY, "library"))
                for (d in dataStatics.keys) items.add(Item(d, Kind.CLASS, "datatype"))
                items.add(Item("Enum", Kind.ENUM))
                val ranked = rank(items, prefix)
                return if (ranked.isEmpty()) null else Result(start, cursor, prefix, ranked)
            }
        }
    }

    /**
     * Lists candidate members of a resolved target for the accessor acc: `:` generally selects
     * methods, while `.` selects properties, children and events.
     */
    private fun membersOf(t: ResolvedTarget, acc: Char): List<Item> {
        val out = ArrayList<Item>()
        when (t) {
            is ResolvedTarget.Lib -> libs[t.name]?.forEach { m ->
                val k = if (m == "pi" || m == "huge" || m == "charpattern") Kind.PROPERTY else Kind.FUNCTION
                out.add(Item(m, k, "${t.name}.$m"))
            }
            is ResolvedTarget.DataStatic -> dataStatics[t.name]?.forEach { m ->
                val isCtor = m.first().isUpperCase() && m != "Angles"
                out.add(Item(m, if (isCtor) Kind.PROPERTY else Kind.FUNCTION, "${t.name}.$m"))
            }
            is ResolvedTarget.Data -> dataMembers[t.name]?.let { (props, methods) ->
                if (acc == ':') methods.forEach { out.add(Item(it, Kind.METHOD, t.name)) }
                else props.forEach { out.add(Item(it, Kind.PROPERTY, t.name)) }
            }
            is ResolvedTarget.EnumRoot -> {
                // `Enum.` offers GetEnums plus the sorted union of Enums.types keys and
                // extraEnums. The set union removes names that appear in both.
                out.add(Item("GetEnums", Kind.FUNCTION))
                for (e in (Enums.types.keys + extraEnums).sorted()) out.add(Item(e, Kind.ENUM, "Enum"))
            }
            is ResolvedTarget.EnumType -> {
                // After `Enum.X:` only GetEnumItems is offered. After `Enum.X.` the items come
                // from Enums.types, so a name known only from extraEnums lists no items.
                if (acc == ':') out.add(Item("GetEnumItems", Kind.METHOD))
                else Enums.types[t.name]?.keys?.forEach { out.add(Item(it, Kind.ENUM, "Enum.${t.name}")) }
            }
            is ResolvedTarget.Signal -> if (acc == ':') listOf("Connect", "Once", "Wait", "ConnectParallel").forEach { out.add(Item(it, Kind.METHOD, "RBXScriptSignal")) }
            is ResolvedTarget.Inst, is ResolvedTarget.Cls -> {
                // clsOf cannot return null here, because both Inst and Cls carry a class name.
                val cls = clsOf(t)!!
                val (props, methods, events) = membersFor(cls)
                // `:` lists the merged methods of the class chain. `.` lists, for a live instance,
                // its children, then services on the DataModel, then runtime property keys; for
                // any instance or class it then adds static properties and events. Duplicate
                // labels are removed later by rank.
                if (acc == ':') {
                    methods.forEach { out.add(Item(it, Kind.METHOD, cls)) }
                } else {
                    if (t is ResolvedTarget.Inst) {
                        for (child in t.instance.children) {
                            // A child whose name is not a plain identifier, such as `My Part`,
                            // gets an empty insert and is removed by the final filter, since it
                            // cannot follow a `.`.
                            val mark = if (isSimpleName(child.name)) child.name else ""
                            out.add(Item(child.name, Kind.CHILD, child.className, mark))
                        }
                        if (t.instance is DataModel) {
                            for (service in ClassDb.serviceNames) out.add(Item(service, Kind.SERVICE, "service"))
                        }
                        // Runtime-set properties beyond the static metadata
                        val extra = t.instance.props.keys.map { PropNames.display(it) }
                            .filter { isSimpleName(it) && !it.startsWith("xml") }
                        // Property keys stored on the instance are shown through
                        // PropNames.display; keys that are not plain identifiers, or that start
                        // with xml, are left out.
                        for (name in extra) out.add(Item(name, Kind.PROPERTY, cls))
                    }
                    props.forEach { out.add(Item(it, Kind.PROPERTY, cls)) }
                    events.forEach { out.add(Item(it, Kind.EVENT, cls)) }
                }
            }
        }
        // Removes every item whose insert text is empty, including the children marked above.
        return out.filter { it.insert.isNotEmpty() }
    }

    /**
     * A plain identifier is non-empty, starts with a letter or underscore, and contains only
     * identifier characters: `_x1` passes, `1x` and `My Part` do not.
     */
    private fun isSimpleName(s: String) = s.isNotEmpty() && (s[0].isLetter() || s[0] == '_') && s.all { isId(it) }

    /** All known service names, sorted. */
    private fun getServiceList(): List<String> {
        // ClassDb's service names merged with a fixed list, deduplicated and sorted
        // alphabetically, for string completion inside GetService and FindService.
        val all = ClassDb.serviceNames + listOf(
            "RunService", "TweenService", "Debris", "HttpService", "UserInputService",
            "ContextActionService", "CollectionService", "MarketplaceService", "DataStoreService",
            "PathfindingService", "TextService", "GuiService", "BadgeService", "PhysicsService",
            "InsertService", "TeleportService", "ProximityPromptService", "MessagingService",
            "MemoryStoreService", "AssetService", "SocialService", "PolicyService", "HapticService",
            "VRService", "GroupService", "Selection", "ChangeHistoryService", "StudioService",
        )
        return all.distinct().sorted()
    }

    /**
     * Completes inside a string whose opening quote is at quoteAt. The text between the quote and
     * the cursor is the prefix, and the Result replaces just that span.
     */
    private fun completeString(studio: Studio, script: Instance, text: String, cursor: Int, quoteAt: Int): Result? {
        val prefix = text.substring(quoteAt + 1, cursor)
        if (prefix.contains('\n')) return null
        // The string must be the first argument of a call; find that call's name
        var i = quoteAt - 1
        while (i >= 0 && text[i] == ' ') i--
        if (i < 0 || text[i] != '(') return null
        i--; while (i >= 0 && text[i] == ' ') i--
        val e = i + 1
        while (i >= 0 && isId(text[i])) i--
        val fn = text.substring(i + 1, e)
        val acc = if (i >= 0) text[i] else ' '
        val items = ArrayList<Item>()
        when (fn) {
            "WaitForChild", "FindFirstChild", "FindFirstDescendant", "FindFirstAncestor" -> {
                // Child-name lookups need a `:` call on a resolvable object, whose chain ends just
                // before the `:`. When only the class is known, Model and Player get a fixed list
                // of usual child names.
                if (acc != ':') return null
                val steps = chainBefore(text, i) ?: return null
                val t = synchronized(studio.lock) { resolveSteps(steps, studio, script, text, i, 0) }
                synchronized(studio.lock) {
                    when (t) {
                        is ResolvedTarget.Inst -> {
                            // FindFirstAncestor offers every ancestor up to the root,
                            // FindFirstDescendant the first 400 descendants, and the other
                            // functions only direct children.
                            val nodes = when (fn) {
                                "FindFirstAncestor" -> generateSequence(t.instance.parent) { it.parent }.toList()
                                "FindFirstDescendant" -> t.instance.descendants().take(400)
                                else -> t.instance.children
                            }
                            for (nodesItem in nodes) items.add(Item(nodesItem.name, Kind.CHILD, nodesItem.className))
                        }
                        is ResolvedTarget.Cls -> when (t.name) {
                            "Model" -> listOf("Humanoid", "HumanoidRootPart", "Head", "Torso", "UpperTorso").forEach { items.add(Item(it, Kind.CHILD)) }
                            "Player" -> listOf("PlayerGui", "Backpack", "PlayerScripts", "leaderstats").forEach { items.add(Item(it, Kind.CHILD)) }
                            else -> {}
                        }
                        else -> {}
                    }
                }
            }
            "GetService", "FindService" -> getServiceList().forEach { items.add(Item(it, Kind.SERVICE, "service")) }
            "IsA", "FindFirstChildOfClass", "FindFirstChildWhichIsA", "FindFirstAncestorOfClass", "FindFirstAncestorWhichIsA" -> {
                // Class-name arguments: a few base classes plus ClassDb.insertable, deduplicated
                // and sorted.
                listOf("BasePart", "GuiObject", "LuaSourceContainer", "Player", "Humanoid", "ValueBase", "GuiButton", "Light")
                    .plus(ClassDb.insertable).distinct().sorted().forEach { items.add(Item(it, Kind.CLASS, "class")) }
            }
            "GetAttribute", "SetAttribute" -> {
                // Attribute names come only from a live instance's attributes; a class-only target
                // offers nothing.
                if (acc != ':') return null
                val steps = chainBefore(text, i) ?: return null
                val t = synchronized(studio.lock) { resolveSteps(steps, studio, script, text, i, 0) }
                if (t is ResolvedTarget.Inst) synchronized(studio.lock) { t.instance.attributes.keys.forEach { items.add(Item(it, Kind.PROPERTY, "attribute")) } }
            }
            "new" -> {
                // For `Instance.new("`, the 8 characters before the `.` must spell Instance, which
                // is 8 letters long, so `Instance.new("Pa` offers insertable classes. Other
                // `.new("` strings get nothing.
                if (acc == '.') {
                    val rootEnd = i
                    val s = text.substring(maxOf(0, rootEnd - 8), rootEnd)
                    if (s.endsWith("Instance")) ClassDb.insertable.forEach { items.add(Item(it, Kind.CLASS, "class")) }
                }
            }
            else -> return null
        }
        // Any function name not handled above has already returned null; here the collected names
        // are ranked against the typed prefix.
        val ranked = rank(items, prefix)
        return if (ranked.isEmpty()) null else Result(quoteAt + 1, cursor, prefix, ranked)
    }

    /**
     * Enum names offered under `Enum.` in addition to Enums.types. membersOf merges both and sorts
     * the result, and it is the only reader of this list.
     */
    private val extraEnums = listOf(
        "KeyCode", "UserInputType", "Material", "EasingStyle", "EasingDirection", "HumanoidStateType",
        "PartType", "SurfaceType", "Font", "NormalId", "CameraType", "RaycastFilterType", "CoreGuiType",
        "SortOrder", "FillDirection", "HorizontalAlignment", "VerticalAlignment", "TextXAlignment",
        "TextYAlignment", "AutomaticSize", "ScaleType", "ZIndexBehavior", "PlaybackState",
        "AnimationPriority", "ContextActionResult",
    )
}
