/*
 * Builds the Lua face of engine objects. At construction it fills the runtime's shared instance
 * metatable, plus two private metatables for signals and connections, with __index, __newindex and
 * __tostring handlers that forward to this class's own index and toString helpers. Everything else
 * is fixed name data: methods every instance answers, extra methods, properties and events per
 * class, and the classes that own a given member name. Only methodCache and warnedMissing change
 * after construction. Construction must finish before Lua touches an instance, because handlers
 * are installed in init while the tables declared below init are filled after it runs.
 * The file also holds file-private degree and radian conversion factors as float constants.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.engine.Geometry
import com.obrirel.mobilestudiotest.model.BinaryString
import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.BrickColors
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.ClassDb
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Enums
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.OptionalCFrame
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.PropNames
import com.obrirel.mobilestudiotest.model.Ray
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import java.util.Collections
import java.util.IdentityHashMap
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaUserdata
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.ThreeArgFunction

private const val DEG = 57.29578f       // radians → degrees
private const val RAD = 0.017453292f    // degrees → radians

// Sets up the Lua metatables for instances, signals and connections, and holds the lookup
// tables of class methods, events, properties and member owners that the Lua bridge uses.
class InstanceApi(private val rt: LuaRuntime) {

    /**
     * Per-object mutable map from a String to a LuaValue. It starts empty for each InstanceApi.
     * HashMap does no locking of its own, so access from more than one thread needs outside
     * coordination. Keyed by member name alone, so one function value serves every instance. The
     * lambda is built from this object and the name and does not capture the instance.
     */
    private val methodCache: HashMap<String, LuaValue> = HashMap()
    /**
     * Mutable set of names that starts empty. HashSet.add returns false on a repeat, so a name can
     * be recorded only once per InstanceApi. Unknown-member warnings are emitted at most once per
     * Class.name pair.
     */
    private val warnedMissing: HashSet<String> = HashSet()
    /**
     * Metatables for signal and connection userdata. Created empty here and filled in init.
     * Unlike instanceMeta, which belongs to rt, this table and connMeta stay private to this object.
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
     * these eight, while events answers for the full list. Signals in this set are returned even
     * when a child has the same name.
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
        m.set(LuaValue.INDEX, fn2 { self, key -> indexLookup(self, key) })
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
        m.set(LuaValue.TOSTRING, fn1 { instanceName(it) })

        // Same layout as the instance metatable but with no __newindex, so assigning a field on a
        // signal value is not routed through this class.
        signalMeta.set("__type", "RBXScriptSignal")
        signalMeta.set(LuaValue.INDEX, fn2 { self, key -> signalIndex(self, key) })
        signalMeta.set(LuaValue.TOSTRING, fn1 { signalName(it) })

        // Only __index is set, with no __tostring. tostring on a connection therefore falls back
        // to Lua's default form for its value type.
        connMeta.set("__type", "RBXScriptConnection")
        connMeta.set(LuaValue.INDEX, fn2 { self, key -> connectionIndex(self, key) })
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

    /*
     * Exposes engine objects to Lua as userdata whose key lookups are routed through metatables.
     * Signals are SignalRef userdata under signalMeta, and signalIndex turns Connect, Once and Wait
     * into calls on rt against the signal's owner and name. Connections are Connection userdata under
     * connMeta, offering Disconnect and a Connected flag.
     * Lua bindings for instances, signals and connections.
     */

    /**
     * commonMethods are checked first; otherwise a name passes only if some class in classMethods
     * lists it and inst.isA that class, so a name listed only under BasePart passes for parts
     * alone.
     */
    private fun methodAllowed(inst: Instance, name: String): Boolean {
        if (name in commonMethods) return true
        for ((cls, set) in classMethods) {
            if (name in set && inst.isA(cls)) return true
        }
        return false
    }

    private fun isPart(i: Instance) = i.isA("BasePart")

    // ── Instance metamethods ───────────────────────────────────────────────

    private fun indexLookup(self: LuaValue, key: LuaValue): LuaValue {
        val inst = self.touserdata() as Instance
        val k = key.tojstring()
        return index(inst, k)
    }

    private fun instanceName(it: LuaValue): LuaValue = LuaValue.valueOf((it.touserdata() as Instance).name)

    // ── Signal wrapper ─────────────────────────────────────────────────────

    private fun connectionValue(c: Connection): LuaValue {
        return LuaUserdata(c, connMeta)
    }

    private fun signalIndex(self: LuaValue, key: LuaValue): LuaValue {
        val s = self.touserdata() as SignalRef
        // Connect and Once read the callback from argument 2 because a colon call passes the
        // signal as argument 1; Once differs only by passing true to rt.connect.
        return when (key.tojstring()) {
            "Connect", "connect", "ConnectParallel" -> fnv { a -> connectionValue(rt.connect(s.owner, s.name, a.arg(2).checkfunction(), false)) }
            "Once" -> fnv { a -> connectionValue(rt.connect(s.owner, s.name, a.arg(2).checkfunction(), true)) }
            "Wait", "wait" -> fnv { rt.waitSignal(s.owner, s.name) }
            else -> throw LuaError("${key.tojstring()} is not a valid member of RBXScriptSignal")
        }
    }

    private fun signalName(it: LuaValue): LuaValue = LuaValue.valueOf("Signal " + (it.touserdata() as SignalRef).name)

    // ── Connection wrapper ─────────────────────────────────────────────────

    private fun connectionIndex(self: LuaValue, key: LuaValue): LuaValue {
        val c = self.touserdata() as Connection
        // Unknown keys yield nil here, whereas signalIndex raises a LuaError.
        return when (key.tojstring()) {
            "Disconnect", "disconnect" -> fnv {
                rt.disconnect(c)
                // Returning NONE makes Disconnect produce no values.
                LuaValue.NONE
            }
            "Connected" -> LuaValue.valueOf(c.connected)
            else -> LuaValue.NIL
        }
    }

    fun signal(owner: Any, name: String): LuaValue = LuaUserdata(SignalRef(owner, name), signalMeta)

    /*
     * Resolves property reads on scene instances for the Lua runtime. getK returns a value for a named
     * property and hasK answers whether such a name can be read. getK goes through tiers in a fixed
     * order: core fields, then values derived for parts, models, GUI objects, layouts, scripts and
     * constraints, then per-class answers keyed on className. Only after all of these does it fall
     * back to the instance's stored props under the key PropNames.resolve gives. Derived values come
     * from the shared LuaRuntime: its play session, which is null outside play (defaults such as zero
     * vectors are used then), and its studio state for the camera, viewport, cloud ids and snap
     * settings.
     * Keeps no state of its own beyond the runtime, so every answer reflects rt's play and studio
     * values at the moment of the call.
     */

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
            return if (c != null) Vector2(c.xo.toFloat(), c.yo.toFloat()) else Vector2(100f, 100f)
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

    /*
     * Maps script reads and writes of instance members onto the model. setK sends an assignment
     * through special cases for Parent, Name, parts, models, scripts, humanoids, cameras, lighting and
     * sounds. Anything left over becomes a generic write, with numbers converted to the property's
     * stored type tag. index resolves a read in a fixed order: identity fields, allowed methods,
     * script source, properties, events, runtime callbacks, children, content aliases, and finally an
     * error or a one-time warning. typeHint reports the type tag a member is expected to take, and the
     * method cache and warning set are shared across all instances.
     * Instance "userdata" exposed to scripts.
     */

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
                LuaValue.valueOf(inst.get("SoundId")?.toString() ?: ""))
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
        if (methodAllowed(inst, name)) return methodCache.getOrPut(name) { fnv { a -> callMethod(name, a) } }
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

    /*
     * Lua property assignment on instances goes through several steps in order: content-name aliasing,
     * capturing callback functions, a guarded Source write, then conversion by type hint and a typed
     * set. Model pivots are found from PrimaryPart, WorldPivotData or part bounds, and pivoting moves
     * every part by one shared delta. Tags are kept as NUL-joined UTF-8 bytes. Raycasts build a filter
     * closure from a Lua params table and return a result table. Animation tracks are Lua tables whose
     * metatable serves read-only state and records Looped and Priority, forwarding to the play session
     * when one loaded the track.
     * The part below handles property writes, model pivots,
     * tags, filtered raycasts and animation tracks. The members it uses from the rest of the class are:
     *   fun signal(owner: Any, name: String): LuaValue
     *   fun setK(inst: Instance, name: String, value: Any?)
     *   private fun typeHint(inst: Instance, name: String): Int?
     */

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

    /**
     * An unknown value is named Core but keeps its number.
     */
    private fun priorityItem(v: Int): EnumItemV =
        EnumItemV("AnimationPriority", PRIORITIES.firstOrNull { it.second == v }?.first ?: "Core", v)

    /** Builds the script-facing AnimationTrack table for [anim] loaded on [owner]. */
    private fun animationTrack(owner: Instance, anim: Instance?): LuaTable {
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
            fade = a.arg(3).optdouble(0.1).toFloat()); LuaValue.NONE }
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
                    "Length" -> LuaValue.valueOf(st?.length?.toDouble() ?: 0.5)
                    "TimePosition" -> LuaValue.valueOf(st?.time?.toDouble() ?: 0.0)
                    "WeightCurrent" -> LuaValue.valueOf(st?.weightNow?.toDouble() ?: 0.0)
                    "WeightTarget" -> LuaValue.valueOf(st?.weightTarget?.toDouble() ?: 0.0)
                    "Speed" -> LuaValue.valueOf(speed.toDouble())
                    "Name" -> LuaValue.valueOf(anim?.name ?: "Animation")
                    "IsPlaying" -> LuaValue.valueOf(st?.isPlaying ?: playing)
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

    /*
     * Maps Lua colon-method calls on wrapped Instance userdata to operations on the instance tree, its
     * attributes and its tags. callMethod takes the instance from argument 1 and picks a branch by
     * method name. Any name not matched falls through to RobloxServices.call. CollectionService tag
     * calls are first sent to collectionCall, which takes the target instance from the arguments and
     * calls callMethod again with that target as self. Attribute and tag changes are reported through
     * rt.fire under event keys that the signal helpers also use, so listeners and mutators must agree
     * on those key strings.
     * The Object:Method() API. Methods not handled here are passed on to
     * RobloxServices.
     */

    /**
     * Argument 1 must be userdata holding an Instance; a call written with '.' instead of ':'
     * moves the real arguments left, so it fails here with the colon hint.
     */
    private fun self(a: Varargs, name: String): Instance =
        (a.arg(1).let { if (it.isuserdata()) it.touserdata() else null } as? Instance)
            ?: throw LuaError("Expected ':' not '.' calling member function $name")

    /**
     * Returns a single Lua value or LuaValue.NONE for methods with no result; Lua arguments start
     * at arg(2).
     */
    fun callMethod(name: String, a: Varargs): Varargs {
        val self = self(a, name)
        when {
            // On CollectionService these four names take the target instance as argument 2, so
            // they go through collectionCall instead of acting on the service itself.
            self.className == "CollectionService" && name in setOf("AddTag", "RemoveTag", "HasTag", "GetTags") ->
                return collectionCall(name, a)
        }
        when (name) {
            "WaitForChild", "FindFirstChild" -> {
                // The optional timeout is passed only when argument 3 is a number; anything else
                // becomes null.
                if (name == "WaitForChild") return rt.waitForChild(self, a.arg(2).checkjstring(), if (a.arg(3).isnumber()) a.arg(3).todouble() else null)
                        return rt.wrap(self.findFirstChild(a.arg(2).checkjstring(), a.arg(3).toboolean()))
            }
            "FindFirstChildWhichIsA" ->
                        return rt.wrap(self.findFirstChildWhichIsA(a.arg(2).checkjstring(), a.arg(3).toboolean()))
            "FindFirstChildOfClass" -> return rt.wrap(self.findFirstChildOfClass(a.arg(2).checkjstring()))
            "FindFirstAncestor", "FindFirstAncestorOfClass" ->
                run {
                    // Both variants share one walk and differ only in which field is compared with
                    // argument 2.
                    val key = if (name == "FindFirstAncestor") "name" else "className"
                    // The search starts at the parent, so self never matches itself; p ends as
                    // null when the root is passed without a match.
                    var p = self.parent
                    val want = a.arg(2).tojstring()
                    while (p != null) {
                        if ((if (key == "name") p.name else p.className) == want) break
                        p = p.parent
                    }
                    return rt.wrap(p)
                }
            "FindFirstAncestorWhichIsA" ->
                run {
                    var p = self.parent
                    while (p != null) {
                        if (p.isA(a.arg(2).tojstring())) break
                        p = p.parent
                    }
                    return rt.wrap(p)
                }
            "FindFirstDescendant" ->
                        return rt.wrap(self.findFirstChild(a.arg(2).checkjstring(), true))
            "GetChildren" ->
                return listToLua(self.children.toList())
            "children" -> return listToLua(self.children.toList())
            "GetDescendants" -> return listToLua(self.descendants())
            "IsA" -> return LuaValue.valueOf(self.isA(a.arg(2).checkjstring()))
            "IsDescendantOf" -> return LuaValue.valueOf(
                (a.arg(2).let { if (it.isuserdata()) it.touserdata() else null } as? Instance)?.let { self.isDescendantOf(it) } ?: false)
            "IsAncestorOf" -> return LuaValue.valueOf(
                (a.arg(2).let { if (it.isuserdata()) it.touserdata() else null } as? Instance)?.isDescendantOf(self) ?: false)
            "Clone" -> return if (!self.archivable) LuaValue.NIL else rt.wrap(self.cloneTree())
            "Destroy", "Remove" -> {
                // Services and the DataModel refuse removal; Remove only unparents, while Destroy
                // calls destroy().
                if (self.isService || self is DataModel) throw LuaError("Cannot destroy ${self.name}")
                if (name == "Destroy") self.destroy() else self.setParent(null)
                return LuaValue.NONE
            }
            "ClearAllChildren" -> {
                // Iterates over a copy because destroy() can change the children list during the
                // loop; service children are kept.
                for (c in self.children.toList()) if (!c.isService) c.destroy()
                return LuaValue.NONE
            }
            "GetAttribute" -> {
                // Attributes are loaded before every read or write so self.attributes is filled
                // before use.
                Attributes.load(self)
                return rt.toLua(self.attributes[a.arg(2).checkjstring()])
            }
            "SetAttribute" -> {
                Attributes.load(self)
                val key = a.arg(2).checkjstring()
                val v = a.arg(3)
                if (v.isnil()) self.attributes.remove(key)
                else self.attributes[key] = rt.fromLua(v, null)
                // Fires the general AttributeChanged event with the key, then the per-key "Attr:"
                // event that GetAttributeChangedSignal subscribes to.
                rt.fire(self, "AttributeChanged", LuaValue.valueOf(key))
                rt.fire(self, "Attr:$key")
                return LuaValue.NONE
            }
            "GetAttributes" -> {
                Attributes.load(self)
                val t = LuaTable()
                for ((k, v) in self.attributes) t.set(k, rt.toLua(v))
                return t
            }
            "GetTags" -> {
                val t = LuaTable()
                // In LuaJ, insert at position 0 appends, so the array keeps the order that tags()
                // returns.
                for (tag in tags(self)) t.insert(0, LuaValue.valueOf(tag))
                return t
            }
            "HasTag" -> return LuaValue.valueOf(tags(self).contains(a.arg(2).checkjstring()))
            "AddTag" -> {
                val tg = tags(self); val name2 = a.arg(2).checkjstring()
                // Adding a tag the instance already has changes nothing and fires no TagAdded
                // event.
                if (name2 !in tg) { tg.add(name2); setTags(self, tg)
                    rt.fire(rt.dm.getService("CollectionService"), "TagAdded:$name2", rt.wrap(self)) }
                return LuaValue.NONE
            }
            "RemoveTag" -> {
                val tg = tags(self); val tag = a.arg(2).checkjstring()
                // The event fires only when the tag was actually present and removed.
                if (tg.remove(tag)) { setTags(self, tg)
                    rt.fire(rt.dm.getService("CollectionService"), "TagRemoved:$tag", rt.wrap(self)) }
                return LuaValue.NONE
            }
            "FindService", "GetService" -> {
                val n = a.arg(2).checkjstring()
                // Under UserSettings a lookup of "X" matches a child whose class or name is "X".
                if (self.className == "UserSettings") {
                    // UserSettings children match by class name or by name
                    return self.children.firstOrNull { it.className == n || it.name == n }?.let { rt.wrap(it) } ?: LuaValue.NIL
                }
                // Calls on any instance other than a DataModel resolve services against the
                // runtime's DataModel.
                val model = self as? DataModel ?: rt.dm
                if (name == "FindService") return rt.wrap(model.findService(n))
                // FindService never creates a service; GetService creates a missing one, and one
                // whose name is not in ClassDb.serviceNames is marked non-archivable, so Clone on
                // it returns nil.
                val service = model.findService(n) ?: model.getService(n).also {
                    // services unknown to ClassDb are created non-archivable
                    if (n !in ClassDb.serviceNames) it.archivable = false
                }
                return rt.wrap(service)
            }
            "GetPropertyChangedSignal" -> return signal(self, "Changed:" + a.arg(2).checkjstring())
            "GetAttributeChangedSignal" -> return signal(self, "Attr:" + a.arg(2).checkjstring())
            "GetFullName" -> return LuaValue.valueOf(self.fullName())
            "GetDebugId" -> return LuaValue.valueOf(Integer.toHexString(System.identityHashCode(self)))
            // stubs
            "IsPropertyModified" -> return LuaValue.FALSE
            "ResetPropertyToDefault" -> return LuaValue.NONE
            "GetActor" -> return LuaValue.NIL
        }
        // everything else is handled by RobloxServices
        val svc = RobloxServices.call(this, rt, self, name, a)
        // Names not handled above, including unknown ones, are resolved by RobloxServices with
        // this API passed along.
        return svc
    }

    /**
     * Handles CollectionService methods where argument 2 is a tag name or a target instance.
     */
    fun collectionCall(name: String, a: Varargs): Varargs {
        val a2 = a.arg(2)
        when (name) {
            "AddTag", "RemoveTag", "HasTag", "GetTags" -> {
                // the target instance is the first argument; forward to its own method
                val target = (if (a2.isuserdata()) a2.touserdata() else null) as? Instance
                    ?: throw LuaError("Instance expected")
                // Rebuilds the arguments as (target, tag) so the instance's own tag branches in
                // callMethod run with target as self.
                return callMethod(name, LuaValue.varargsOf(arrayOf(rt.wrap(target), a.arg(3))))
            }
            "GetTagged" ->
                return listToLua(rt.dm.descendants().filter { tags(it).contains(a2.checkjstring()) })
            "GetInstanceAddedSignal" -> return signal(rt.dm.getService("CollectionService"), "TagAdded:" + a2.checkjstring())
            "GetInstanceRemovedSignal" -> return signal(rt.dm.getService("CollectionService"), "TagRemoved:" + a2.checkjstring())
            "GetAllTags" -> { val s = mutableSetOf<String>(); rt.dm.descendants().forEach { d -> s.addAll(tags(d)) }
                // Tags are gathered into a set first, so a tag used on several instances appears
                // once.
                val t = LuaTable(); for (tag in s) t.insert(0, LuaValue.valueOf(tag)); return t }
        }
        // Names not listed here return no values.
        return LuaValue.NONE
    }

    /*
     * Answers Lua calls on the Workspace by method name, turning each call into spatial queries over
     * the workspace's parts or into fixed replies. Most branches unwrap Lua userdata arguments into
     * Vector3, CFrame, Ray, Region3V or Instance values and raise a LuaError naming the actual type on
     * a mismatch. They then test part bounding boxes with Geometry helpers or hand the work to a
     * shared raycast path. Results go back to Lua as wrapped values, lists, booleans or multiple
     * returns, and any name that is not recognised yields no values.
     * Holds the runtime only to wrap hit parts for Lua in the ray queries; all other state comes from
     * the workspace parts read on each call.
     */

    // Dispatches Workspace methods called from Lua by name.
    fun workspaceCall(name: String, a: Varargs): Varargs {
        // Arguments are read from index 2 onward, so index 1 is never read here, and each branch
        // checks only the arguments it uses.
        return when (name) {
            "Raycast" -> {
                val ov = a.arg(2)
                // A non-userdata value or userdata of another type both fall to the same LuaError,
                // which reports the Lua type that was passed.
                val origin = (if (ov.isuserdata()) ov.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(ov))
                val dv = a.arg(3)
                val dir = (if (dv.isuserdata()) dv.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(dv))
                raycastResult(origin, dir, filterFrom(a.arg(4)))
            }
            "Blockcast" -> {
                val cv = a.arg(2)
                val cf = (if (cv.isuserdata()) cv.touserdata() else null) as? CFrame
                    ?: throw LuaError("CFrame expected, got " + LuaTypes.typeOf(cv))
                val dv = a.arg(4)
                val dir = (if (dv.isuserdata()) dv.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(dv))
                // Cast as a plain ray from the frame's position along the direction in argument 4;
                // argument 3 is not read.
                raycastResult(cf.position, dir, filterFrom(a.arg(5)))
            }
            "Spherecast" -> {
                val ov = a.arg(2)
                val origin = (if (ov.isuserdata()) ov.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(ov))
                val dv = a.arg(4)
                val dir = (if (dv.isuserdata()) dv.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(dv))
                // As with Blockcast, argument 3 is skipped and the cast reduces to a ray from
                // argument 2 along argument 4.
                raycastResult(origin, dir, filterFrom(a.arg(5)))
            }
            "FindPartsInRegion3", "FindPartsInRegion3WithIgnoreList", "FindPartsInRegion3WithWhiteList", "IsRegion3Empty", "IsRegion3EmptyWithIgnoreList" -> {
                val rv = a.arg(2)
                val r = (if (rv.isuserdata()) rv.touserdata() else null) as? Region3V
                    ?: throw LuaError("Region3 expected, got " + LuaTypes.typeOf(rv))
                val listArg = a.arg(3)
                // The list may be a table of instances or a single Instance; anything else,
                // including nil, gives an empty list.
                val list = when { listArg.istable() -> instList(listArg); listArg.isuserdata() -> listOfNotNull(listArg.touserdata() as? Instance); else -> emptyList() }
                val white = name == "FindPartsInRegion3WithWhiteList"
                // The "Is" variants stop at the first overlapping part; the others default to 20
                // results and clamp to at least 1, so passing 0 or -5 returns at most one part.
                val max = if (name.startsWith("Is")) 1 else a.arg(4).optint(20).coerceAtLeast(1)
                val out = ArrayList<Instance>()
                for (p in workspaceParts()) {
                    // A part counts as listed when it is a listed instance or lies below one.
                    val hit = list.any { p === it || p.isDescendantOf(it) }
                    // With a whitelist, unlisted parts are skipped, so an empty whitelist returns
                    // nothing; otherwise listed parts are skipped, so an empty ignore list tests
                    // every part.
                    if (if (white) !hit else hit) continue
                    val (mn, mx) = Geometry.partAabb(p)
                    if (Geometry.aabbOverlap(mn, mx, r.min, r.max)) { out.add(p); if (out.size >= max) break }
                }
                // For the "Is" variants, the answer is true only when no part overlapped the
                // region.
                if (name.startsWith("Is")) LuaValue.valueOf(out.isEmpty()) else listToLua(out)
            }
            "GetPartBoundsInBox" -> {
                val cv = a.arg(2)
                val cf = (if (cv.isuserdata()) cv.touserdata() else null) as? CFrame
                    ?: throw LuaError("CFrame expected, got " + LuaTypes.typeOf(cv))
                val sv = a.arg(3)
                val size = (if (sv.isuserdata()) sv.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(sv))
                // The oriented box is reduced to a world axis-aligned box, and only axis-aligned
                // bounds are compared, so a rotated box can match parts outside its true volume.
                val (mn, mx) = Geometry.worldAabb(cf, size)
                val f = filterFrom(a.arg(4))
                listToLua(workspaceParts().filter { f(it) && run {
                    val (p0, p1) = Geometry.partAabb(it)
                    Geometry.aabbOverlap(p0, p1, mn, mx)
                } })
            }
            "GetPartBoundsInRadius" -> {
                val cv = a.arg(2)
                val c = (if (cv.isuserdata()) cv.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(cv))
                val r = a.arg(3).num()
                val f = filterFrom(a.arg(4))
                listToLua(workspaceParts().filter { f(it) && run {
                    val (mn, mx) = Geometry.partAabb(it)
                    // Clamping the centre into the part's box gives the box point nearest to it;
                    // for centre (5,0,0) and box (0,-1,-1)..(2,1,1) that point is (2,0,0), at
                    // distance 3.
                    val closest = c.max(mn).min(mx)
                    (closest - c).magnitude <= r
                } })
            }
            "GetPartsInPart" -> {
                val pv = a.arg(2)
                val part = (if (pv.isuserdata()) pv.touserdata() else null) as? Instance
                    ?: throw LuaError("Instance expected, got " + LuaTypes.typeOf(pv))
                val (mn, mx) = Geometry.partAabb(part)
                val f = filterFrom(a.arg(3))
                // The query part is excluded by identity, so it never reports itself.
                listToLua(workspaceParts().filter { it !== part && f(it) && run {
                    val (p0, p1) = Geometry.partAabb(it)
                    Geometry.aabbOverlap(p0, p1, mn, mx)
                } })
            }
            "ArePartsTouchingOthers" -> {
                val parts = instList(a.arg(2))
                val pad = a.arg(3).optdouble(0.0).toFloat()
                // An identity-keyed set makes membership depend on the exact instance objects
                // rather than on equals.
                val set = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
                set.addAll(parts)
                val others = workspaceParts().filter { it !in set }
                val touching = parts.any { p -> val (mn, mx) = Geometry.partAabb(p); others.any { o -> val (o0, o1) = Geometry.partAabb(o); Geometry.aabbOverlap(mn, mx, o0, o1, -pad) } }
                LuaValue.valueOf(touching)
            }
            "FindPartOnRay", "FindPartOnRayWithWhitelist", "FindPartOnRayWithIgnoreList" -> {
                val rv = a.arg(2)
                val ray = (if (rv.isuserdata()) rv.touserdata() else null) as? Ray
                    ?: throw LuaError("Ray expected, got " + LuaTypes.typeOf(rv))
                val list = when { a.arg(3).istable() -> instList(a.arg(3)); a.arg(3).isuserdata() -> listOfNotNull(a.arg(3).touserdata() as? Instance); else -> emptyList() }
                val white = name == "FindPartOnRayWithWhitelist"
                // The ray's direction length is its maximum reach, and the direction is normalised
                // before casting; a length under 1e-6 returns no hit instead of dividing by near
                // zero.
                val len = ray.direction.magnitude
                val hit = if (len < 1e-6f) null
                else Geometry.raycast(workspaceParts(), ray.origin, ray.direction.div(len), len) { p ->
                    val inList = list.any { p === it || p.isDescendantOf(it) }
                    if (white) inList else !inList
                }
                // A miss returns nil and the ray's end point. A hit returns the part, position,
                // normal and a Material enum item, named "Plastic" when no item name is found.
                if (hit == null) LuaValue.varargsOf(LuaValue.NIL, LuaTypes.wrap(ray.origin + ray.direction))
                else LuaValue.varargsOf(arrayOf(rt.wrap(hit.part), LuaTypes.wrap(hit.position), LuaTypes.wrap(hit.normal),
                    LuaTypes.wrap(EnumItemV("Material", Enums.itemName("Material", PartData.material(hit.part)) ?: "Plastic", PartData.material(hit.part)))))
            }
            "Shapecast" -> {
                val sv = a.arg(2)
                val shape = (if (sv.isuserdata()) sv.touserdata() else null) as? Instance
                    ?: throw LuaError("Instance expected, got " + LuaTypes.typeOf(sv))
                // The cast starts from the shape's own frame position.
                val position = PartData.cframe(shape).position
                val dv = a.arg(3)
                val dir = (if (dv.isuserdata()) dv.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(dv))
                raycastResult(position, dir, filterFrom(a.arg(4)))
            }
            "ZoomToExtents" -> LuaValue.NONE
            "GetServerTimeNow" -> LuaValue.valueOf(System.currentTimeMillis() / 1000.0)
            "GetRealPhysicsFPS" -> LuaValue.valueOf(60)
            "GetPhysicsThrottling" -> LuaValue.valueOf(100)
            "PGSIsEnabled" -> LuaValue.TRUE
            "GetNumAwakeParts" -> LuaValue.valueOf(0)
            "UnjoinFromOutsiders", "SetInsertPoint", "JoinToOutsiders" -> LuaValue.NONE
            "CalculateJumpHeight" -> { val g = a.arg(2).optdouble(196.2); val jp = a.arg(3).optdouble(50.0); LuaValue.valueOf(jp * jp / (2 * g)) }
            "CalculateJumpPower" -> { val h = a.arg(2).optdouble(196.2); val th = a.arg(3).optdouble(7.2); LuaValue.valueOf(kotlin.math.sqrt(2 * h * th)) }
            "BulkMoveTo" -> {
                val parts = instList(a.arg(2)); val cfs = a.arg(3).checktable()
                // Frames are looked up at i + 1 because Lua tables start at 1. Entries that are
                // not CFrames, parts with no matching entry and instances that are not BaseParts
                // are left unchanged.
                parts.forEachIndexed { i, p -> (cfs.get(i + 1).touserdata() as? CFrame)?.let { if (p.isA("BasePart")) setK(p, "CFrame", it) } }
                LuaValue.NONE
            }
            else -> LuaValue.NONE
        }
    }

    /*
     * Routes Lua method calls on instances by method name to Kotlin handlers for model pivoting,
     * bounds and scaling, part physics queries, and humanoid actions. Each handler reads its first
     * real argument at Varargs position 2 and throws LuaError when that value has the wrong userdata
     * type. Runtime effects go through rt.play, which may be null; then moves, jumps and velocity
     * changes do nothing and queries fall back to defaults. partCall forwards PivotTo and GetPivot to
     * modelCall, so parts and models share the same pivot logic. Unrecognised names return NONE rather
     * than failing.
     * Lua call handlers for models, parts and humanoids.
     */

    // ---- Model methods ----
    fun modelCall(inst: Instance, name: String, a: Varargs): Varargs = when (name) {
        "GetPrimaryPartCFrame", "GetModelCFrame", "GetPivot" -> {
            // A part acts as its own pivot; any other instance gets its pivot from modelPivot.
            val cf = if (inst.isA("BasePart")) PartData.cframe(inst) else modelPivot(inst)
            LuaTypes.wrap(cf)
        }
        "SetPrimaryPartCFrame", "PivotTo" -> { pivotTo(inst, a.arg(2).touserdata() as? CFrame ?: throw LuaError("CFrame expected, got " + LuaTypes.typeOf(a.arg(2)))); LuaValue.NONE }
        "MoveTo" -> { // Model:MoveTo(position) — keep orientation
            val p = a.arg(2).touserdata() as? Vector3 ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(a.arg(2)))
            // Only the position is replaced, so the model keeps its current rotation while pivotTo
            // moves everything.
            val piv = modelPivot(inst); pivotTo(inst, piv.withPosition(p)); LuaValue.NONE
        }
        "TranslateBy" -> {
            val d = a.arg(2).touserdata() as? Vector3 ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(a.arg(2)))
            pivotTo(inst, modelPivot(inst).plus(d)); LuaValue.NONE
        }
        "GetExtentsSize", "GetModelSize" -> {
            // A model with no parts gives null bounds, which becomes a zero-size box at the
            // origin.
            val b = Geometry.boundsOf(partsIn(inst)) ?: (Vector3.ZERO to Vector3.ZERO)
            // Size is the second corner minus the first, e.g. (4,2,6) minus (0,0,0) gives (4,2,6).
            LuaTypes.wrap(b.second.minus(b.first))
        }
        "GetBoundingBox" -> {
            val b = Geometry.boundsOf(partsIn(inst)) ?: (Vector3.ZERO to Vector3.ZERO)
            // The box is placed at the midpoint of the two corners, e.g. (0,0,0) and (4,2,6) give
            // (2,1,3).
            val center = CFrame.at(b.first.plus(b.second).div(2f))
            LuaValue.varargsOf(LuaTypes.wrap(center), LuaTypes.wrap(b.second.minus(b.first)))
        }
        "ScaleTo" -> {
            val newScale = a.arg(2).num()
            val prev = (inst.attributes["__scale"] as? Number)?.toFloat() ?: 1f
            // The factor is relative to the stored scale, so going from 2 to 3 gives f = 1.5
            // applied to the current sizes.
            val f = newScale / prev
            // scale part sizes and positions about the pivot
            val pivot = modelPivot(inst)
            for (p in partsIn(inst)) {
                val cf = PartData.cframe(p)
                PartData.setSize(p, PartData.size(p) * f)
                // Each part's offset from the pivot is multiplied by f while its rotation stays
                // the same, e.g. pivot (0,0,0), part at (2,0,0), f 1.5 → (3,0,0).
                PartData.setCFrame(p, cf.withPosition(pivot.position + (cf.position - pivot.position) * f))
            }
            (inst.attributes as MutableMap<String, Any?>)["__scale"] = newScale
            LuaValue.NONE
        }
        "GetScale" -> LuaValue.valueOf((inst.attributes["__scale"] as? Number)?.toDouble() ?: 1.0)
        else -> LuaValue.NONE
    }

    // ---- BasePart methods ----
    fun partCall(inst: Instance, name: String, a: Varargs): Varargs = when (name) {
        "GetVelocityAtPosition" -> LuaTypes.wrap(rt.play?.velocityOf(inst) ?: Vector3.ZERO)
        "GetMass" -> {
            // Mass is volume times 0.7, e.g. a 2×2×2 part weighs 5.6.
            val sz = PartData.size(inst); LuaValue.valueOf((sz.x * sz.y * sz.z * 0.7f).toDouble())
        }
        "ApplyImpulse" -> {
            val imp = a.arg(2).touserdata() as? Vector3 ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(a.arg(2)))
            // Approximate: treat as immediate velocity change (Δv = impulse / mass).
            val sz = PartData.size(inst); val mass = (sz.x * sz.y * sz.z * 0.7f).coerceAtLeast(0.01f)
            // With mass 5.6, an impulse of (0,56,0) adds (0,10,0) to the current velocity. The
            // mass is floored at 0.01, so a zero-size part does not divide by zero.
            rt.play?.let { it.setVelocity(inst, (it.velocityOf(inst) ?: Vector3.ZERO).plus(imp.div(mass))) }
            LuaValue.NONE
        }
        "GetJoints" -> LuaTable()
        "GetConnectedParts" -> listToLua(listOf(inst))
        "Resize" -> LuaValue.TRUE
        "CanSetNetworkOwnership" -> LuaValue.TRUE
        "GetNetworkOwner" -> rt.wrap(rt.play?.player)
        "GetRootPart" -> rt.wrap(inst)
        "GetTouchingParts" -> listToLua(rt.play?.touchingParts(inst) ?: emptyList())
        "IsGrounded" -> LuaValue.valueOf(inst.get("Anchored") == true)
        "PivotTo", "GetPivot" -> modelCall(inst, name, a)
        else -> LuaValue.NONE
    }

    // ---- Humanoid methods ----
    fun humanoidCall(inst: Instance, name: String, a: Varargs): Varargs = when (name) {
        "TakeDamage" -> {
            // Damage is skipped when the humanoid's parent holds a ForceField child.
            val ff = (inst.parent)?.findFirstChildOfClass("ForceField") != null
            if (!ff) {
                // A missing Health is treated as 100, and the damage is subtracted without
                // clamping, e.g. 100 − 30 = 70.
                val h = ((getK(inst, "Health") as? Number)?.toFloat() ?: 100f)
                setK(inst, "Health", h - a.arg(2).num())
            }
            LuaValue.NONE
        }
        "MoveTo" -> { rt.play?.moveTo(inst, a.arg(2).touserdata() as? Vector3 ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(a.arg(2)))); LuaValue.NONE }
        "Move" -> { rt.play?.scriptMove(inst, a.arg(2).touserdata() as? Vector3 ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(a.arg(2)))); LuaValue.NONE }
        "GetState" -> LuaTypes.wrap(if (rt.play?.isGrounded(inst) != false) EnumItemV("HumanoidStateType", "Running", 8) else EnumItemV("HumanoidStateType", "Freefall", 5))
        "ChangeState" -> {
            // 3 = Jumping, 15 = Dead
            val v = a.arg(2).touserdata() as? EnumItemV; val st = v?.value ?: a.arg(2).optint(8)
            // st comes from an EnumItemV's value, or else from a plain integer argument that
            // defaults to 8, which causes neither action.
            if (st == 3) rt.play?.jump(inst)
            if (st == 15) setK(inst, "Health", 0f)
            LuaValue.NONE
        }
        "GetPlayingAnimationTracks" -> {
            val tracks = rt.play?.playingTrackTables(inst) ?: emptyList()
            // Tracks are stored from index 1 so the table reads as a Lua array.
            val t = LuaTable(); for ((i, tr) in tracks.withIndex()) t.set(i + 1, tr); t
        }
        "GetAccessories" -> listToLua(inst.parent?.children?.filter { it.isA("Accessory") } ?: emptyList())
        "LoadAnimation" -> animationTrack(inst, a.arg(2).touserdata() as? Instance)
        "AddAccessory", "ApplyDescription" -> LuaValue.NONE
        "GetAppliedDescription" -> LuaValue.NIL
        "EquipTool" -> { val t = a.arg(2).touserdata() as? Instance; if (t != null) rt.play?.equip(t); LuaValue.NONE }
        "UnequipTools" -> { rt.play?.unequip(); LuaValue.NONE }
        "SetStateEnabled", "GetStateEnabled" -> { if (name == "GetStateEnabled") LuaValue.TRUE else LuaValue.NONE }
        else -> LuaValue.NONE
    }
}
