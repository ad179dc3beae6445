/*
 * Builds the Lua face of engine objects. At construction it fills the runtime's shared instance
 * metatable, plus two private metatables for signals and connections, with __index, __newindex and
 * __tostring handlers that forward to this class's own index and toString helpers. Everything else
 * is fixed name data: methods every instance answers, extra methods, properties and events per
 * class, and the classes that own a given member name. Only methodCache and warnedMissing change
 * after construction. Construction must finish before Lua touches an instance, because handlers
 * are installed in init while the tables declared below init are filled after it runs.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.Instance
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.ThreeArgFunction

// Sets up the Lua metatables for instances, signals and connections, and holds the lookup
// tables of class methods, events, properties and member owners that the Lua bridge uses.
class InstanceApi(private val rt: LuaRuntime) {

    /**
     * Per-object mutable map from a String to a LuaValue. It starts empty for each InstanceApi.
     * HashMap does no locking of its own, so access from more than one thread needs outside
     * coordination.
     */
    private val methodCache: HashMap<String, LuaValue> = HashMap()
    /**
     * Mutable set of names that starts empty. HashSet.add returns false on a repeat, so a name can
     * be recorded only once per InstanceApi.
     */
    private val warnedMissing: HashSet<String> = HashSet()
    /**
     * Created empty here and filled in init. Unlike instanceMeta, which belongs to rt, this table
     * and connMeta stay private to this object.
     */
    private val signalMeta = LuaTable()
    private val connMeta = LuaTable()

    /**
     * Method names not tied to any class. Membership is an exact, case-sensitive string match, so
     * "findFirstChild" is not in the set.
     */
    private val commonMethods: Set<String> = setOf(
        "FindFirstChild", "FindFirstChildOfClass", "FindFirstChildWhichIsA",
        "FindFirstAncestor", "FindFirstAncestorOfClass", "FindFirstAncestorWhichIsA",
        "FindFirstDescendant", "WaitForChild", "GetChildren", "GetDescendants",
        "IsA", "IsDescendantOf", "IsAncestorOf", "Destroy", "Remove", "Clone",
        "ClearAllChildren", "GetFullName", "GetAttribute", "SetAttribute",
        "GetAttributes", "GetAttributeChangedSignal", "GetPropertyChangedSignal",
        "GetService", "FindService", "GetTags", "HasTag", "AddTag", "RemoveTag",
        "GetActor", "GetDebugId", "IsPropertyModified", "ResetPropertyToDefault",
    )

    /**
     * Keyed by exact class name. get on an unlisted class returns null, so a caller must treat
     * null as "no extra methods". One name can sit under several classes: GetPivot is under both
     * BasePart and Model, and LoadAnimation under Humanoid, Animator and AnimationController.
     * Debris lists both AddItem and addItem because the lookup is case-sensitive.
     */
    private val classMethods: Map<String, Set<String>> = mapOf(
        "BasePart" to setOf("GetMass", "ApplyImpulse", "ApplyAngularImpulse", "GetConnectedParts",
            "GetTouchingParts", "GetRootPart", "SetNetworkOwner", "GetNetworkOwner",
            "CanSetNetworkOwnership", "BreakJoints", "MakeJoints", "Resize", "GetVelocityAtPosition",
            "GetPivot", "PivotTo", "IsGrounded", "GetJoints"),
        "Model" to setOf("GetPivot", "PivotTo", "MoveTo", "SetPrimaryPartCFrame",
            "GetPrimaryPartCFrame", "GetBoundingBox", "GetExtentsSize", "BreakJoints", "MakeJoints",
            "TranslateBy", "GetModelCFrame", "GetModelSize", "ScaleTo", "GetScale"),
        "Humanoid" to setOf("TakeDamage", "MoveTo", "ChangeState", "GetState", "LoadAnimation",
            "EquipTool", "UnequipTools", "GetPlayingAnimationTracks", "SetStateEnabled",
            "GetStateEnabled", "Move", "ApplyDescription", "GetAppliedDescription", "AddAccessory", "GetAccessories"),
        "Animator" to setOf("LoadAnimation", "GetPlayingAnimationTracks"),
        "AnimationController" to setOf("LoadAnimation", "GetPlayingAnimationTracks"),
        "Workspace" to setOf("Raycast", "FindPartOnRay", "FindPartOnRayWithIgnoreList",
            "FindPartOnRayWithWhitelist", "GetPartBoundsInBox", "GetPartBoundsInRadius",
            "GetPartsInPart", "GetServerTimeNow", "GetRealPhysicsFPS", "Spherecast", "Blockcast",
            "FindPartsInRegion3", "FindPartsInRegion3WithIgnoreList", "FindPartsInRegion3WithWhiteList",
            "IsRegion3Empty", "IsRegion3EmptyWithIgnoreList",
            "JoinToOutsiders", "UnjoinFromOutsiders", "BulkMoveTo",
            "ArePartsTouchingOthers", "GetNumAwakeParts", "PGSIsEnabled",
            "SetInsertPoint", "ZoomToExtents", "CalculateJumpPower", "CalculateJumpHeight",
            "GetPhysicsThrottling", "Shapecast"),
        "Players" to setOf("GetPlayers", "GetPlayerFromCharacter", "GetPlayerByUserId",
            "GetUserIdFromNameAsync", "GetNameFromUserIdAsync", "GetUserThumbnailAsync",
            "GetHumanoidDescriptionFromUserId"),
        "Player" to setOf("Kick", "LoadCharacter", "GetMouse", "IsInGroup", "GetRankInGroup",
            "GetRoleInGroup", "DistanceFromCharacter", "IsFriendsWith",
            "HasAppearanceLoaded", "GetJoinData", "ClearCharacterAppearance", "GetNetworkPing"),
        "RunService" to setOf("IsStudio", "IsRunning", "IsServer", "IsClient", "IsEdit", "IsRunMode",
            "BindToRenderStep", "UnbindFromRenderStep"),
        "TweenService" to setOf("Create", "GetValue"),
        "Debris" to setOf("AddItem", "addItem"),
        "HttpService" to setOf("JSONEncode", "JSONDecode", "GenerateGUID", "UrlEncode",
            "GetAsync", "PostAsync", "RequestAsync"),
        "CollectionService" to setOf("GetTagged", "AddTag", "RemoveTag", "HasTag",
            "GetTags", "GetInstanceAddedSignal", "GetInstanceRemovedSignal", "GetAllTags"),
        "Selection" to setOf("Get", "Set", "Add", "Remove"),
        "ChangeHistoryService" to setOf("SetWaypoint", "TryBeginRecording", "FinishRecording",
            "Undo", "Redo", "ResetWaypoints", "SetEnabled", "GetCanUndo", "GetCanRedo"),
        "DataStoreService" to setOf("GetDataStore", "GetGlobalDataStore", "GetOrderedDataStore"),
        "MarketplaceService" to setOf("PromptPurchase", "PromptGamePassPurchase",
            "PromptProductPurchase", "UserOwnsGamePassAsync", "GetProductInfo", "PlayerOwnsAsset"),
        "UserInputService" to setOf("GetMouseLocation", "IsKeyDown", "GetFocusedTextBox",
            "IsMouseButtonPressed", "GetKeysPressed", "GetLastInputType", "GetConnectedGamepads"),
        "ContextActionService" to setOf("BindAction", "UnbindAction", "BindActionAtPriority",
            "SetTitle", "SetImage", "SetPosition", "SetDescription", "GetButton", "UnbindAllActions"),
        "StarterGui" to setOf("SetCore", "GetCore", "SetCoreGuiEnabled", "GetCoreGuiEnabled"),
        "BindableEvent" to setOf("Fire"),
        "BindableFunction" to setOf("Invoke"),
        "RemoteEvent" to setOf("FireServer", "FireClient", "FireAllClients"),
        "UnreliableRemoteEvent" to setOf("FireServer", "FireClient", "FireAllClients"),
        "RemoteFunction" to setOf("InvokeServer", "InvokeClient"),
        "Sound" to setOf("Play", "Stop", "Pause", "Resume"),
        "GuiObject" to setOf("TweenPosition", "TweenSize", "TweenSizeAndPosition"),
        "TextBox" to setOf("CaptureFocus", "ReleaseFocus", "IsFocused"),
        "TextService" to setOf("GetTextSize", "FilterStringAsync"),
        "Plugin" to setOf("CreateToolbar", "GetSetting", "SetSetting", "CreateDockWidgetPluginGui",
            "CreateDockWidgetPluginGuiAsync", "CreateQWidgetPluginGui", "OpenScript", "GetMouse",
            "Activate", "Deactivate", "IsActivated", "IsActivatedWithExclusiveMouse",
            "GetStudioUserId", "CreatePluginAction", "CreatePluginMenu", "SelectRibbonTool",
            "GetSelectedRibbonTool", "Union", "Negate", "Separate", "Intersect", "StartDrag",
            "OpenWikiPage", "SaveSelectedToRoblox", "GetJoinMode", "PromptForExistingAssetId",
            "ImportFbxRig", "GetItem", "SetItem", "GetGridSize", "IsLoaded", "PromptSaveSelection"),
        "PluginGui" to setOf("BindToClose", "GetRelativeMousePosition"),
        "PluginToolbar" to setOf("CreateButton"),
        "PluginToolbarButton" to setOf("SetActive"),
        "ParticleEmitter" to setOf("Emit", "Clear"),
        "Camera" to setOf("WorldToScreenPoint", "WorldToViewportPoint", "ScreenPointToRay",
            "ViewportPointToRay", "GetPartsObscuringTarget"),
        "Lighting" to setOf("GetMinutesAfterMidnight", "SetMinutesAfterMidnight",
            "GetSunDirection", "GetMoonDirection"),
        "SoundService" to setOf("PlayLocalSound"),
        "PathfindingService" to setOf("CreatePath", "FindPathAsync"),
        "BadgeService" to setOf("AwardBadge", "UserHasBadgeAsync", "GetBadgeInfoAsync"),
        "TeleportService" to setOf("Teleport", "TeleportAsync", "TeleportToPlaceInstance"),
        "InsertService" to setOf("LoadAsset"),
        "Teams" to setOf("GetTeams"),
        "Team" to setOf("GetPlayers"),
        "PhysicsService" to setOf("RegisterCollisionGroup", "CollisionGroupSetCollidable",
            "SetPartCollisionGroup", "CreateCollisionGroup", "CollisionGroupsAreCollidable",
            "GetRegisteredCollisionGroups"),
        "Tool" to setOf("Activate", "Deactivate"),
        "ProximityPrompt" to setOf("InputHoldBegin", "InputHoldEnd"),
        "PlayerGui" to setOf("SetTopbarTransparency", "GetGuiObjectsAtPosition"),
        "MessagingService" to setOf("PublishAsync", "SubscribeAsync"),
        "Chat" to setOf("Chat", "FilterStringForBroadcast"),
        "TextChannel" to setOf("SendAsync", "DisplaySystemMessage"),
        "GuiService" to setOf("GetGuiInset", "IsTenFootInterface"),
        "LocalizationService" to setOf("GetTranslatorForPlayerAsync", "GetCountryRegionForPlayerAsync"),
        "PolicyService" to setOf("GetPolicyInfoForPlayerAsync"),
        "StudioService" to setOf("GetUserId", "PromptImportFile"),
        "RbxAnalyticsService" to setOf("GetSessionId", "GetClientId", "GetPlaySessionId",
            "ReportStats", "SendEventDeferred", "SendEventImmediately", "ReportCounter",
            "ReportInfluxSeries", "TrackEvent", "FireLogEvent", "SetRBXEvent"),
        "DataModel" to setOf("BindToClose", "IsLoaded", "GetJobsInfo", "SetPlaceId", "GetObjects"),
    )

    /**
     * Event names shared by all classes, with no class key. setOf drops repeated literals:
     * "Loaded" is written three times and "TouchEnded" twice, yet each is stored once. The set's
     * size is therefore smaller than the number of strings written.
     */
    private val events: Set<String> = setOf(
        "Touched", "TouchEnded", "ChildAdded", "ChildRemoved", "DescendantAdded", "DescendantRemoving",
        "Changed", "AncestryChanged", "Destroying", "AttributeChanged",
        "Heartbeat", "RenderStepped", "Stepped", "PreSimulation", "PostSimulation", "PreRender",
        "PlayerAdded", "PlayerRemoving", "CharacterAdded", "CharacterRemoving",
        "CharacterAppearanceLoaded", "Died", "HealthChanged", "Running", "Jumping",
        "StateChanged", "MoveToFinished", "FreeFalling", "Seated",
        "MouseButton1Click", "MouseButton1Down", "MouseButton1Up", "MouseButton2Click",
        "Activated", "MouseEnter", "MouseLeave", "FocusLost", "Focused",
        "Event", "OnServerEvent", "OnClientEvent", "MouseClick", "RightMouseClick",
        "MouseHoverEnter", "MouseHoverLeave", "Triggered", "TriggerEnded",
        "PromptShown", "PromptHidden", "PromptTriggered",
        "Completed", "Click",
        "SelectionChanged", "InputBegan", "InputEnded", "InputChanged",
        "TouchTapInWorld", "TouchTap", "TouchStarted", "TouchEnded", "TouchMoved",
        "Equipped", "Unequipped", "Deactivated", "Played", "Ended", "Paused", "Resumed", "Loaded",
        "Chatted", "Idled", "Button1Down", "Button1Up", "Move", "Blocked",
        "PromptPurchaseFinished", "PromptGamePassPurchaseFinished",
        "ServerScriptServiceChanged", "WindowFocused", "WindowFocusReleased",
        "Unloading", "Close", "BindToClose", "Deactivation",
        "ChildAddedToCharacter", "ReturnPressedFromOnScreenKeyboard", "TextChanged",
        "MessageReceived", "OnIncomingMessage", "LastInputTypeChanged",
        "JumpRequest", "MouseDrag", "Unloading", "Deactivation", "Loaded",
        "PromptProductPurchaseFinished", "PromptPurchaseFinished",
        "PromptGamePassPurchaseFinished", "PromptBundlePurchaseFinished",
        "Loaded", "GraphicsQualityChangeRequest", "OnTeleport",
        "ChildRemoving", "ClockTimeChanged", "PlaybackStateChanged", "DidLoop", "Stopped",
        "KeyframeReached", "OnUndo", "OnRedo", "OnRecordingStarted", "OnRecordingFinished",
        "WaypointSet", "Activated", "PromptDismissed",
        "DragBegin", "DragContinue", "DragEnd", "MouseButton2Down", "MouseButton2Up",
        "MouseWheelForward", "MouseWheelBackward", "WheelBackward", "WheelForward",
        "Button2Down", "Button2Up", "KeyDown", "KeyUp", "SelectionGained", "SelectionLost",
    )

    /**
     * Class names checked only by exact membership. A subclass name not written here does not
     * match.
     */
    private val sequenceClasses = setOf("UIGradient", "ParticleEmitter", "Beam", "Trail")
    /**
     * All eight names also appear in events. A test against this set alone therefore narrows to
     * these eight, while events answers for the full list.
     */
    private val universalEvents = setOf("ChildAdded", "ChildRemoved", "DescendantAdded",
        "DescendantRemoving", "Changed", "AncestryChanged", "Destroying", "AttributeChanged")

    /**
     * Kotlin runs initializers and init blocks in source order. This block runs after every field
     * above and before CONSTRAINT_READOUTS and the tables below. The handlers only capture this,
     * so those later tables are read when Lua calls a handler, after construction has finished.
     */
    init {
        // instanceMeta belongs to the runtime and is shared by every instance value. Building a
        // second InstanceApi on the same rt overwrites these entries with closures bound to the
        // newer object.
        val m = rt.instanceMeta
        // A plain string entry, not a metamethod. Lua itself ignores it, so it matters only to
        // code that reads the metatable directly.
        m.set("__type", "Instance")
        // The key is passed on as a raw LuaValue. A numeric key such as inst[1] reaches
        // instanceIndex as a number, not a string.
        m.set(LuaValue.INDEX, fn2 { self, key -> instanceIndex(self, key) })
        // __newindex receives table, key and value, hence a three-argument function rather than
        // the fn2 helper used for reads.
        m.set(LuaValue.NEWINDEX, object : ThreeArgFunction() {
            override fun call(self: LuaValue, key: LuaValue, v: LuaValue): LuaValue {
                // self must be userdata wrapping an Instance; any other value makes the cast
                // throw. tojstring turns a numeric key into text, so inst[1] = x reaches newIndex
                // with the key "1".
                newIndex(self.touserdata() as Instance, key.tojstring(), v)
                // Lua discards the result of an assignment metamethod. NONE returns zero values.
                return LuaValue.NONE
            }
        })
        // Handles tostring(inst) and print(inst) for every instance sharing this metatable.
        m.set(LuaValue.TOSTRING, fn1 { instanceToString(it) })

        // Same layout as the instance metatable but with no __newindex, so assigning a field on a
        // signal value is not routed through this class.
        signalMeta.set("__type", "RBXScriptSignal")
        signalMeta.set(LuaValue.INDEX, fn2 { self, key -> signalIndex(self, key) })
        signalMeta.set(LuaValue.TOSTRING, fn1 { signalToString(it) })

        // Only __index is set, with no __tostring. tostring on a connection therefore falls back
        // to Lua's default form for its value type.
        connMeta.set("__type", "RBXScriptConnection")
        connMeta.set(LuaValue.INDEX, fn2 { self, key -> connIndex(self, key) })
    }

    /**
     * Declared after init, so it stays unassigned while init runs. The same holds for every table
     * below; code moved into init must not read them.
     */
    private val CONSTRAINT_READOUTS: Set<String> = setOf("CurrentPosition", "CurrentAngle", "CurrentDistance",
        "CurrentLength")

    private val BASE_PROPS: Set<String> = setOf("Name", "ClassName", "Parent", "Archivable")

    /**
     * Overlaps the BasePart entries in MEMBER_OWNERS (Anchored, CanCollide, Material and others).
     * It also holds names such as Position, Size and CFrame that MEMBER_OWNERS lacks. The two
     * tables are independent, so a change to one is not reflected in the other.
     */
    private val PART_PROPS: Set<String> = setOf("Position", "Orientation", "Rotation", "Size", "Color", "BrickColor",
        "CFrame", "AssemblyLinearVelocity", "Velocity", "AssemblyAngularVelocity", "RotVelocity", "Mass",
        "AssemblyMass", "PivotOffset", "AssemblyRootPart", "Anchored", "CanCollide", "Transparency", "Material",
        "Shape", "CanTouch", "CanQuery", "Locked", "Massless", "Reflectance", "CastShadow")

    /**
     * Keyed by exact class name, like classMethods; an unlisted class gets null from get. TextBox,
     * TextLabel and TextButton each list the same three names as separate entries. Sound's
     * TimePosition, TimeLength and IsPlaying also appear in MEMBER_OWNERS.
     */
    private val SPECIAL_PROPS: Map<String, Set<String>> = mapOf(
        "DataModel" to setOf("PlaceId", "GameId", "CreatorId", "CreatorType", "PlaceVersion", "JobId",
            "PrivateServerId", "PrivateServerOwnerId"),
        "ImageLabel" to setOf("IsLoaded"),
        "ImageButton" to setOf("IsLoaded"),
        "StudioService" to setOf("GridSize", "RotateIncrement", "UseLocalSpace", "DraggerSolveConstraints",
            "ShowConstraintDetails", "ActiveScript", "StudioLocaleId", "Theme"),
        "DraggerService" to setOf("HoverThickness", "AlignDraggedObjects", "ShowHover", "AnimateHover",
            "PivotSnapToGeometry", "ShowPivotIndicator", "JointsEnabled", "CollisionsEnabled", "AngleSnapEnabled",
            "AngleSnapIncrement", "LinearSnapEnabled", "LinearSnapIncrement", "HoverAnimateFrequency",
            "GeometrySnapColor"),
        "Players" to setOf("LocalPlayer", "MaxPlayers"),
        "Humanoid" to setOf("Health", "RootPart", "MoveDirection", "FloorMaterial", "Jump", "SeatPart",
            "Sit", "PlatformStand", "AutoRotate", "UseJumpPower", "JumpHeight", "RigType"),
        "Workspace" to setOf("DistributedGameTime", "CurrentCamera", "Gravity", "StreamingEnabled"),
        "Camera" to setOf("ViewportSize", "CFrame", "Focus", "CameraSubject", "CameraType", "FieldOfView"),
        "Lighting" to setOf("TimeOfDay", "ClockTime", "Brightness", "Ambient", "OutdoorAmbient", "FogEnd",
            "FogStart", "FogColor", "GlobalShadows"),
        "UserInputService" to setOf("TouchEnabled", "KeyboardEnabled", "MouseEnabled", "GamepadEnabled",
            "VREnabled", "MouseBehavior", "MouseIconEnabled", "AccelerometerEnabled", "GyroscopeEnabled",
            "ModalEnabled"),
        "HttpService" to setOf("HttpEnabled"),
        "RunService" to setOf("ClientGitHash"),
        "Player" to setOf("PlayerGui", "Backpack", "Character", "UserId", "DisplayName", "Team",
            "TeamColor", "Neutral", "AccountAge", "MembershipType", "RespawnLocation", "CameraMode",
            "CameraMaxZoomDistance", "CameraMinZoomDistance", "DevTouchMovementMode"),
        "TextBox" to setOf("TextBounds", "ContentText", "TextFits"),
        "TextLabel" to setOf("TextBounds", "ContentText", "TextFits"),
        "TextButton" to setOf("TextBounds", "ContentText", "TextFits"),
        "StarterGui" to setOf("ShowDevelopmentGui", "ResetPlayerGuiOnSpawn"),
        "Sound" to setOf("TimePosition", "TimeLength", "IsPlaying", "IsLoaded", "PlaybackSpeed",
            "PlaybackLoudness"),
    )

    // Maps a member name to the classes that declare it.
    private val MEMBER_OWNERS: Map<String, List<String>> = HashMap<String, List<String>>().apply {
        // One list object is shared by every text property put below. The map's value type is
        // List, so it is not changed through the map.
        val textClasses = listOf("TextLabel", "TextButton", "TextBox", "Message", "Hint")
        // Each name maps to all five text classes. Looking up "TextSize" yields TextLabel,
        // TextButton, TextBox, Message and Hint.
        for (p in listOf("Text", "TextScaled", "TextSize", "TextBounds", "TextColor3",
            "TextWrapped", "TextXAlignment", "TextYAlignment", "Font", "FontFace", "TextTransparency",
            "TextStrokeTransparency", "TextStrokeColor3", "RichText", "LineHeight", "MaxVisibleGraphemes",
            "TextFits", "ContentText", "TextTruncate", "TextDirection", "TextWrap")) {
            put(p, textClasses)
        }
        // Names owned by TextBox alone, layered on top of the shared text properties above.
        for (p in listOf("PlaceholderText", "PlaceholderColor3", "ClearTextOnFocus",
            "MultiLine", "CursorPosition", "SelectionStart", "TextEditable", "ShowNativeInput")) {
            put(p, listOf("TextBox"))
        }
        for (p in listOf("ScaleType", "SliceCenter", "SliceScale", "ImageRectOffset",
            "ImageRectSize", "TileSize", "ResampleMode")) {
            put(p, listOf("ImageLabel", "ImageButton"))
        }
        // Image has an extra owner, ImageHandleAdornment, so it is put on its own rather than in
        // the image-rect loop above.
        put("Image", listOf("ImageLabel", "ImageButton", "ImageHandleAdornment"))
        for (p in listOf("ImageColor3", "ImageTransparency")) {
            // ViewportFrame is added here but not to Image or the slice and rect names.
            put(p, listOf("ImageLabel", "ImageButton", "ViewportFrame"))
        }
        for (p in listOf("BackgroundColor3", "BackgroundTransparency", "BorderColor3",
            "BorderSizePixel", "BorderMode", "AnchorPoint", "AutomaticSize", "ClipsDescendants", "LayoutOrder",
            "SizeConstraint", "Selectable", "Interactable")) {
            // The owner is the base class name GuiObject, not each concrete GUI class. Matching a
            // concrete class such as Frame to it depends on how the caller compares classes.
            put(p, listOf("GuiObject"))
        }
        for (p in listOf("AutoButtonColor", "Modal", "Selected")) {
            put(p, listOf("GuiButton"))
        }
        for (p in listOf("Anchored", "CanCollide", "CanTouch", "CanQuery", "CastShadow", "Massless",
            "Reflectance", "Material", "MaterialVariant", "AssemblyLinearVelocity", "AssemblyAngularVelocity",
            "AssemblyMass", "AssemblyRootPart", "CollisionGroup", "CustomPhysicalProperties", "TopSurface",
            "BottomSurface", "FrontSurface", "BackSurface", "LeftSurface", "RightSurface", "BrickColor",
            "Locked", "RootPriority")) {
            // HashMap.put replaces any earlier value, so only the last list for a name survives.
            // No name in this loop was put earlier, so each keeps the single BasePart owner.
            put(p, listOf("BasePart"))
        }
        // The owner list mixes the base name ValueBase with two concrete constrained-value
        // classes.
        put("Value", listOf("ValueBase", "IntConstrainedValue", "DoubleConstrainedValue"))
        put("PrimaryPart", listOf("Model"))
        put("WorldPivot", listOf("PVInstance"))
        put("Source", listOf("LuaSourceContainer"))
        put("Disabled", listOf("BaseScript"))
        for (p in listOf("SoundId", "IsPaused", "RollOffMode", "SoundGroup")) {
            put(p, listOf("Sound"))
        }
        // The widest entry. Looking up "Volume" returns five owners, from Sound to VideoFrame.
        put("Volume", listOf("Sound", "SoundGroup", "AudioPlayer", "AudioFader", "VideoFrame"))
        for (p in listOf("TimePosition", "TimeLength", "IsPlaying")) {
            // Same three names as in SPECIAL_PROPS for Sound, but here they also list AudioPlayer
            // and VideoFrame.
            put(p, listOf("Sound", "AudioPlayer", "VideoFrame"))
        }
        // Looped and PlaybackSpeed have different owner lists, so each is put on its own rather
        // than grouped with the loop above.
        put("Looped", listOf("Sound", "VideoFrame"))
        put("PlaybackSpeed", listOf("Sound", "AudioPlayer"))
        for (p in listOf("WalkSpeed", "JumpPower", "JumpHeight", "Health", "MaxHealth",
            "HipHeight", "RigType", "UseJumpPower")) {
            put(p, listOf("Humanoid"))
        }
        // The last put, and the only name shared by Humanoid and Player. Since nothing later
        // overwrites it, both owners are kept.
        put("DisplayName", listOf("Humanoid", "Player"))
    }

    /**
     * Stored as a List of pairs rather than a map, so declaration order is kept. Values rise from
     * 0 to 5, then jump to 1000 for Core. Finding a name means a linear scan over seven entries.
     */
    private val PRIORITIES: List<Pair<String, Int>> = listOf(
        "Idle" to 0,
        "Movement" to 1,
        "Action" to 2,
        "Action2" to 3,
        "Action3" to 4,
        "Action4" to 5,
        "Core" to 1000,
    )
}
