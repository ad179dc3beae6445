/*
 * Implements the built-in service and instance methods that Lua scripts call through instances, by
 * picking a branch from the instance's class and then from the method name. Calls on parts,
 * models, Workspace, Humanoid, CollectionService and plugin objects are handed off first; every
 * other call falls through to one shared `when` on the method name, whatever the class. Most
 * branches read or change state held by the runtime (`rt`), the Studio (`rt.studio`) and the play
 * session (`rt.play`), which is null outside a playtest. Calls that wait (HTTP, product lookups,
 * `Invoke` callbacks) must run inside a Lua coroutine: they yield it, and a job pushed onto
 * `rt.mainQueue` later resumes it with the result.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.PropNames
import com.obrirel.mobilestudiotest.model.PropType
import com.obrirel.mobilestudiotest.model.Ray
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.net.Http
import com.obrirel.mobilestudiotest.net.WebPermissions
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * Has no state of its own; every call takes the runtime and instance it works on.
 */
object RobloxServices {

    /** The userdata payload of [v] if it is a [T], else null. */
    private inline fun <reified T> userdata(v: LuaValue): T? =
        (if (v.isuserdata()) v.touserdata() else null) as? T

    /** Like [userdata], but raises a Lua error naming [typeName] when [v] is not a [T]. */
    private inline fun <reified T> checkUserdata(v: LuaValue, typeName: String): T =
        userdata<T>(v) ?: throw LuaError("$typeName expected, got ${LuaTypes.typeOf(v)}")

    /**
     * `a.arg(1)` is the instance itself as `self`, so real arguments start at `arg2`. The result
     * is a Lua value or varargs; `LuaValue.NONE` means nothing is returned. Methods that no branch
     * names return `NONE` without raising an error.
     */
    fun call(api: InstanceApi, rt: LuaRuntime, inst: Instance, name: String, a: Varargs): Varargs {
        val s = rt.studio; val play = rt.play
        val arg2 = a.arg(2)
        val cls = inst.className

        // Order matters: the BasePart check comes before the Model check and the class switch, so
        // any part subclass always goes to `partCall`.
        if (inst.isA("BasePart")) return api.partCall(inst, name, a)
        // Workspace is also a Model, so it is left out here and sent to the class switch, which
        // passes only its pivot and bounds methods to `modelCall`.
        if (inst.isA("Model") && cls != "Workspace") return api.modelCall(inst, name, a)
        when (cls) {
            "Workspace" -> return if (name in setOf("GetPivot","PivotTo","MoveTo","GetBoundingBox","GetExtentsSize","TranslateBy")) api.modelCall(inst,name,a) else api.workspaceCall(name, a)
            "Humanoid" -> return api.humanoidCall(inst, name, a)
            "CollectionService" -> return api.collectionCall(name, a)
            "Plugin", "PluginToolbar", "PluginToolbarButton" -> return PluginApi.call(rt, inst, name, a)
        }
        // PluginGui subclasses are matched with `isA` after the exact-class switch, because a
        // `when` on `cls` would only catch the base class name.
        if (inst.isA("PluginGui")) return PluginApi.call(rt, inst, name, a)
        // From here on, the branch depends on the method name alone. For example, `Play` on any
        // instance that is not a part or model runs the Sound logic.
        return when (name) {
            // ── Selection ──
            "Add" -> {
                // Walks the array part of the argument table from 1 to its length and silently
                // skips entries that are not Instances.
                val insts = buildList { for (k in 1..arg2.length()) userdata<Instance>(arg2.get(k))?.let { add(it) } }
                // Appends to a copy of the current selection, then hands the whole new list to the
                // Studio in one call.
                val cur = s.selection.toMutableList(); cur.addAll(insts)
                s.selectFromScript(cur); LuaValue.NONE
            }
            "Remove" -> {
                // Builds a set so that filtering the current selection does one lookup per
                // selected item.
                val removed = buildList { for (k in 1..arg2.length()) userdata<Instance>(arg2.get(k))?.let { add(it) } }.toSet()
                s.selectFromScript(s.selection.filter { it !in removed }); LuaValue.NONE
            }
            "Set" -> {
                val insts = buildList { for (k in 1..arg2.length()) userdata<Instance>(arg2.get(k))?.let { add(it) } }
                s.selectFromScript(insts); LuaValue.NONE
            }
            "Get" -> LuaValue.listOf(s.selection.map { rt.wrap(it) }.toTypedArray())

            // ── Tween ──
            "Create" -> {
                // `TweenService:Create(instance, tweenInfo, goals)`: both userdata arguments are
                // type-checked before the goals table is read.
                val o = checkUserdata<Instance>(arg2, "Instance")
                val info = checkUserdata<TweenInfoV>(a.arg(3), "TweenInfo")
                val goals = mutableMapOf<String, Any?>()
                // Walks the goals table with `next` until the key comes back nil, the raw form of
                // `pairs`. Key order is not defined.
                val gt = a.arg(4).checktable()
                var kk: LuaValue = LuaValue.NIL
                while (true) {
                    val n = gt.next(kk); kk = n.arg1(); if (kk.isnil()) break
                    val key = kk.tojstring()
                    val cur = api.getK(o, key)
                    // Each goal is converted using the type inferred from the property's current
                    // value, so a number goal meant for a Vector3 property is coerced or rejected
                    // just as a plain assignment would be. The type is null when the property has
                    // no current value.
                    goals[key] = rt.fromLua(n.arg(2), cur?.let { PropType.infer(it) }, o, PropNames.resolve(o, key))
                }
                // Only builds the tween object; nothing plays until the script calls `Play` on it.
                tweenValue(rt, Tween(o, info, goals))
            }
            "TweenSize", "TweenPosition", "TweenSizeAndPosition" -> {
                val goals = mutableMapOf<String, Any?>()
                var idx = 2
                // GUI tweens take `(size[, position], direction, style, time, override,
                // callback)`. With `idx` at 3 for the two-UDim2 form, direction is arg 4, style
                // arg 5, time arg 6 and callback arg 8. The override flag (`idx+4`) is never read.
                if (name == "TweenSizeAndPosition") {
                    goals["Size"] = checkUserdata<UDim2>(a.arg(2), "UDim2")
                    goals["Position"] = checkUserdata<UDim2>(a.arg(3), "UDim2")
                    idx = 3
                } else {
                    goals[if (name == "TweenPosition") "Position" else "Size"] = checkUserdata<UDim2>(arg2, "UDim2")
                }
                // Direction and style fall back to 1 and 3 when the argument is missing or not an
                // EnumItem.
                val dir = userdata<EnumItemV>(a.arg(idx+1))?.value ?: 1
                val style = userdata<EnumItemV>(a.arg(idx+2))?.value ?: 3
                // Time defaults to 1 second. Repeat count, reverse and delay are fixed at 0, false
                // and 0 in the TweenInfo below.
                val time = a.arg(idx+3).optNum(1f)
                val cb = a.arg(idx+5)
                val info = TweenInfoV(time, style, dir, 0, false, 0f)
                val tw = Tween(inst, info, goals)
                // The callback is connected with its last flag set to true, the same flag
                // `BindToClose` passes for its one-time Close handler.
                if (cb.isfunction()) rt.connect(tw, "Completed", cb, true)
                rt.playTween(tw); LuaValue.TRUE
            }
            "GetValue" -> {
                // `TweenService:GetValue(alpha, style, direction)`: style is arg 3 and direction
                // arg 4, the reverse of their order in the GUI tween methods.
                val style = userdata<EnumItemV>(a.arg(3))?.value ?: 3
                val dir = userdata<EnumItemV>(a.arg(4))?.value ?: 1
                LuaValue.valueOf(LuaTypes.ease(style, dir, arg2.num()).toDouble())
            }

            // ── Sound ──
            "Play" -> {
                // Calling `Play` on a Sound that is already playing bumps the `__playSeq`
                // attribute, so the repeat call is recorded even though `Playing` stays true.
                if (inst.get("Playing") == true)
                    inst.attributes["__playSeq"] = ((inst.attributes["__playSeq"] as? Int) ?: 0) + 1
                inst.set("Playing", true)
                rt.fire(inst, "Played", LuaValue.valueOf(inst.get("SoundId")?.toString() ?: ""))
                LuaValue.NONE
            }
            "Stop" -> {
                // Rewinds to the start before clearing `Playing`. `Pause` does not touch
                // `TimePosition`, which is why `Resume` continues from where it stopped.
                inst.set("TimePosition", 0.0, false)
                inst.set("Playing", false)
                rt.fire(inst, "Stopped", LuaValue.valueOf(inst.get("SoundId")?.toString() ?: ""))
                LuaValue.NONE
            }
            "Pause" -> { inst.set("Playing", false); rt.fire(inst, "Paused"); LuaValue.NONE }
            "Resume" -> { inst.set("Playing", true); rt.fire(inst, "Resumed"); LuaValue.NONE }
            "PlayLocalSound" -> {
                // Does nothing outside a playtest or when arg 2 is not an Instance; the source
                // Sound itself is never changed.
                val src = userdata<Instance>(arg2)
                if (src != null && rt.isPlay) {
                    // The clone is forced non-looping and tagged `__oneShot`, then parented to
                    // SoundService and started.
                    val c = src.cloneTree()
                    c.set("Looped", false, false)
                    c.attributes["__oneShot"] = true
                    c.setParent(rt.dm.getService("SoundService"))
                    c.set("Playing", true)
                }
                LuaValue.NONE
            }

            // ── Debris ──
            "addItem", "AddItem" -> {
                val item = checkUserdata<Instance>(arg2, "Instance")
                // `Debris:AddItem(item, lifetime)` waits 10 seconds by default. The `destroyed`
                // check stops a second `destroy` when the script already removed the item.
                rt.after(a.arg(3).optNum(10f).toDouble()) { if (!item.destroyed) item.destroy() }
                LuaValue.NONE
            }

            // ── Player ──
            "GetPlayers" -> LuaValue.listOf(play?.player?.let { rt.wrap(it) }?.let { arrayOf(it) } ?: emptyArray())
            "GetPlayerFromCharacter" -> rt.wrap(if (play != null && userdata<Instance>(arg2) === play.character) play.player else null)
            "GetPlayerByUserId" -> {
                val player = play?.player
                // Matches only the one local player: the UserId is compared as a long, so any
                // other id, or no play session, yields nil.
                rt.wrap(if (player != null && (player.get("UserId") as? Number)?.toLong() == arg2.tolong()) player else null)
            }
            "Kick" -> {
                OutputLog.warn("Player kicked: " + (if (arg2.isnil()) "" else arg2.tojstring()))
                // Stopping play is posted to the main thread rather than done inline, so the
                // running script is not torn down from inside its own call.
                s.main.post { s.stopPlay() }; LuaValue.NONE
            }
            "LoadCharacter" -> { play?.respawn(); LuaValue.NONE }
            "ClearCharacterAppearance" -> LuaValue.NONE
            "GetMouse" -> play?.mouseValue() ?: LuaValue.NIL
            "Chat" -> {
                val target = userdata<Instance>(arg2)
                // A part target is used as is. Otherwise the bubble goes to a child named Head, or
                // else the first BasePart found by a recursive search.
                val part = if (target == null) null
                    else if (target.isA("BasePart")) target
                    else target.findFirstChild("Head") ?: target.findFirstChildWhichIsA("BasePart", true)
                if (part != null && play != null) play.bubble(part, a.arg(3).tojstring()); LuaValue.NONE
            }
            "DistanceFromCharacter" -> {
                val hrp = play?.character?.findFirstChild("HumanoidRootPart")
                // Returns 0 when there is no character root part. In that case arg 2 is never
                // checked, so a bad argument raises no error.
                val d = if (hrp == null) 0.0
                    else PartData.cframe(hrp).position.minus(checkUserdata<Vector3>(arg2, "Vector3")).magnitude.toDouble()
                LuaValue.valueOf(d)
            }
            "GetRankInGroup" -> LuaValue.valueOf(0)
            "GetRoleInGroup" -> LuaValue.valueOf("Guest")
            "HasAppearanceLoaded", "IsInGroup", "IsFriendsWith" -> LuaValue.valueOf(name == "HasAppearanceLoaded")
            "GetUserId", "GetStudioUserId" -> LuaValue.valueOf(0)
            "GetUserIdFromNameAsync" -> LuaValue.valueOf(1)
            "GetNameFromUserIdAsync" -> LuaValue.valueOf("Player1")
            "GetUserThumbnailAsync" -> LuaValue.varargsOf(LuaValue.valueOf("rbxasset://textures/ui/GuiImagePlaceholder.png"), LuaValue.TRUE)
            "GetJoinData" -> LuaTable()
            "GetNetworkPing" -> LuaValue.valueOf(0)
            "IsMouseButtonPressed" -> LuaValue.FALSE

            // ── UserInputService ──
            "GetKeysPressed", "GetConnectedGamepads" -> LuaTable()
            "IsKeyDown" -> LuaValue.FALSE
            "GetLastInputType" -> LuaTypes.wrap(EnumItemV("UserInputType", "Touch", 7))
            "GetMouseLocation" -> LuaTypes.wrap(play?.lastTouchDp ?: s.lastEditPointer ?: Vector2(0f, 0f))
            "GetGuiInset" -> LuaValue.varargsOf(LuaTypes.wrap(Vector2(0f,0f)), LuaTypes.wrap(Vector2(0f,0f)))
            "GetFocusedTextBox" -> LuaValue.NIL
            "IsTenFootInterface" -> LuaValue.FALSE
            "GetGuiObjectsAtPosition" -> LuaTable()

            // ── Camera ──
            "ViewportPointToRay", "ScreenPointToRay" -> {
                // Screen coordinates come in GUI units and are multiplied by `guiUnit()` to get
                // view pixels. The ray direction is scaled by the optional arg 4, which defaults
                // to 1.
                val u = s.guiUnit()
                val view = s.view
                val (o, d) = view.screenRay(arg2.num()*u, a.arg(3).num()*u)
                LuaTypes.wrap(Ray(o, d.times(a.arg(4).optNum(1f))))
            }
            "WorldToScreenPoint", "WorldToViewportPoint" -> {
                // Unlike the shared `checkUserdata` helper, this calls `touserdata()` without
                // first checking `isuserdata`.
                val pt = arg2.touserdata() as? Vector3 ?: throw LuaError("Vector3 expected, got ${LuaTypes.typeOf(arg2)}")
                val scr = s.view.project(pt)
                val u = s.guiUnit()
                // A null projection means the point cannot be projected. It returns (0, 0, -1)
                // with `false`, so the negative depth marks it as not visible.
                if (scr == null) LuaValue.varargsOf(LuaTypes.wrap(Vector3(0f,0f,-1f)), LuaValue.FALSE)
                else {
                    val d = s.view.distTo(pt)
                    // On-screen means inside the pixel bounds, edges included. The returned X and
                    // Y are divided back into GUI units; for example, pixel (300, 150) with a unit
                    // of 3 gives (100, 50), and Z is the distance from the camera to the point.
                    val onscreen = scr[0] >= 0 && scr[1] >= 0 && scr[0] <= s.view.width && scr[1] <= s.view.height
                    LuaValue.varargsOf(LuaTypes.wrap(Vector3(scr[0]/u, scr[1]/u, d)), LuaValue.valueOf(onscreen))
                }
            }
            "GetPartsObscuringTarget" -> LuaTable()

            // ── Lighting / time ──
            "GetMinutesAfterMidnight" -> LuaValue.valueOf(((inst.get("ClockTime") as? Number)?.toDouble() ?: 14.0) * 60.0)
            "SetMinutesAfterMidnight" -> { inst.set("ClockTime", arg2.num() / 60f % 24f); LuaValue.NONE }
            "GetSunDirection", "GetMoonDirection" -> LuaTypes.wrap(Vector3(0.4f, 0.8f, 0.3f).unit)

            // ── RunService ──
            "IsClient", "IsServer", "IsStudio", "IsLoaded" -> LuaValue.TRUE
            "IsRunMode", "IsRunning" -> LuaValue.valueOf(rt.isPlay)
            "IsEdit" -> LuaValue.valueOf(!rt.isPlay)
            "BindToRenderStep" -> { val f = a.arg(4).checkfunction(); val c = rt.connect(inst, "RenderStepped", f, false); rt.callbacks.getOrPut(inst){HashMap()}["__bind_${arg2.tojstring()}"] = LuaValue.userdataOf(c); LuaValue.NONE }
            "UnbindFromRenderStep" -> {
                // Finds the connection that `BindToRenderStep` stored under `__bind_<name>` in
                // this instance's callback map and removes that entry. An unknown name does
                // nothing.
                val connection = (rt.callbacks[inst] as? HashMap<String, LuaValue>)?.remove("__bind_${arg2.tojstring()}")?.touserdata() as? Connection
                if (connection != null) rt.disconnect(connection)
                LuaValue.NONE
            }

            // ── Remotes / bindables ──
            "Fire" -> { rt.fireArgs(inst, "Event", a.subargs(2)); LuaValue.NONE }
            "Invoke" -> awaitCallback(rt, inst, "OnInvoke").invoke(a.subargs(2))
            "FireServer" -> { rt.fireArgs(inst, "OnServerEvent", LuaValue.varargsOf(rt.wrap(play?.player), a.subargs(2))); LuaValue.NONE }
            "FireClient", "FireAllClients" -> { rt.fireArgs(inst, "OnClientEvent", a.subargs(if (name=="FireClient") 3 else 2)); LuaValue.NONE }
            "InvokeServer" -> awaitCallback(rt, inst, "OnServerInvoke").invoke(LuaValue.varargsOf(rt.wrap(play?.player), a.subargs(2)))
            "InvokeClient" -> awaitCallback(rt, inst, "OnClientInvoke").invoke(a.subargs(3))

            // ── ContextActionService ──
            "BindAction", "BindActionAtPriority" -> {
                // The handler is always read from arg 3. For `BindActionAtPriority` that slot
                // holds the touch flag, so both variants read the same slots.
                val fnIdx = 3
                val touch = a.arg(4).toboolean()
                // Outside a playtest the bind is dropped, but the function argument is still not
                // checked there.
                play?.bindAction(arg2.checkjstring(), a.arg(fnIdx).checkfunction(), touch); LuaValue.NONE
            }
            "UnbindAction" -> { play?.unbindAction(arg2.checkjstring()); LuaValue.NONE }
            "UnbindAllActions" -> { play?.unbindAll(); LuaValue.NONE }
            "SetTitle" -> { play?.setActionTitle(arg2.checkjstring(), a.arg(3).tojstring()); LuaValue.NONE }
            "GetButton" -> LuaValue.NIL
            "SetDescription", "SetPosition", "SetImage" -> LuaValue.NONE

            // ── Toolbar buttons / plugin-style calls ──
            "Activate", "Deactivate" -> {
                // On a Plugin these calls fire nothing. On other instances, such as toolbar
                // buttons reached through this fallback, they fire the matching event.
                if (inst.className != "Plugin") rt.fire(inst, if (name == "Activate") "Activated" else "Deactivated")
                LuaValue.NONE
            }
            "OpenScript", "SetSetting", "GetSetting", "GetSelectedRibbonTool", "SelectRibbonTool", "IsActivated",
            "PromptImportFile", "CreatePluginMenu", "CreatePluginAction", "CreateButton", "CreateToolbar",
            "CreateDockWidgetPluginGui", "SetActive" -> PluginApi.call(rt, inst, name, a)

            // ── Common latent methods with sane defaults ──
            "GetJobsInfo" -> LuaTable()
            "GetPlaySessionId", "GetClientId", "GetSessionId" -> LuaValue.valueOf("00000000-0000-0000-0000-000000000000")
            "PublishAsync", "SetPlaceId", "SetEnabled", "ResetWaypoints", "SetWaypoint",
            "InputHoldBegin", "InputHoldEnd", "Emit", "Clear", "ReleaseFocus", "CaptureFocus" -> LuaValue.NONE
            "IsFocused" -> LuaValue.FALSE
            "SubscribeAsync" -> {
                val t = LuaTable()
                t["Disconnect"] = fnv { LuaValue.NONE }
                t
            }

            // ── Undo / redo ──
            "Undo" -> { s.main.post { s.undo.undo() }; LuaValue.NONE }
            "Redo" -> { s.main.post { s.undo.redo() }; LuaValue.NONE }
            "GetCanUndo", "GetCanRedo" -> LuaValue.TRUE

            // ── DataModel ──
            "BindToClose" -> { rt.connect(inst, "Close", arg2.checkfunction(), true); LuaValue.NONE }

            // ── GUI ──
            "SetCoreGuiEnabled" -> {
                // Accepts either a CoreGuiType EnumItem or its name as a string. Unknown names
                // change nothing.
                val t = userdata<EnumItemV>(arg2)?.name ?: arg2.tojstring(); val v = a.arg(3).toboolean()
                // `All` sets all four flags at once. Outside play, setting is ignored and
                // `GetCoreGuiEnabled` reports true.
                if (play != null) when (t) {
                    "Health" -> play.coreHealth = v
                    "Backpack" -> play.coreBackpack = v
                    "PlayerList" -> play.corePlayerList = v
                    "Chat" -> play.coreChat = v
                    "All" -> { play.corePlayerList = v; play.coreChat = v; play.coreBackpack = v; play.coreHealth = v }
                }
                LuaValue.NONE
            }
            "GetCoreGuiEnabled" -> LuaValue.valueOf(when (userdata<EnumItemV>(arg2)?.name ?: arg2.tojstring()) {
                "Health" -> play?.coreHealth ?: true; "Backpack" -> play?.coreBackpack ?: true
                "PlayerList" -> play?.corePlayerList ?: true; "Chat" -> play?.coreChat ?: true; else -> true })
            "DisplaySystemMessage" -> { play?.systemMessage(arg2.tojstring()); LuaValue.NONE }
            "SendAsync" -> { play?.sendChat(arg2.tojstring()); LuaValue.NONE }

            // ── Utilities ──
            "GenerateGUID" -> { val g = UUID.randomUUID().toString().uppercase(); LuaValue.valueOf(if (arg2.isnil() || arg2.toboolean()) "{$g}" else g) }
            "GetAsync", "RequestAsync", "PostAsync" -> http(rt, inst, name, a)
            "JSONEncode" -> LuaValue.valueOf(Json.encode(arg2))
            "JSONDecode" -> try { Json.decode(rt, arg2.checkjstring()) } catch (_:Exception) { throw LuaError("Can't parse JSON") }
            "UrlEncode" -> LuaValue.valueOf(URLEncoder.encode(arg2.checkjstring(), "UTF-8").replace("+", "%20"))
            "GetObjects" -> LuaValue.NONE
            "TrackEvent", "FireLogEvent", "SendEventDeferred", "SendEventImmediately" -> LuaValue.NONE

            // ── DataStore ──   (in-memory, kept on the Studio)
            "GetDataStore", "GetGlobalDataStore", "GetOrderedDataStore" -> {
                // A nil name maps to the store `global`, so `GetGlobalDataStore()` and
                // `GetDataStore()` share data. Ordered stores use the same unsorted map.
                val dsName = if (arg2.isnil()) "global" else arg2.tojstring()
                dataStore(rt, dsName)
            }

            // ── PhysicsService ──
            "RegisterCollisionGroup", "CreateCollisionGroup" -> LuaValue.NONE
            "CollisionGroupSetCollidable" -> LuaValue.NONE
            "CollisionGroupsAreCollidable" -> LuaValue.TRUE
            "GetRegisteredCollisionGroups" -> LuaTable()
            "SetPartCollisionGroup" -> LuaValue.NONE

            // ── MarketplaceService ──
            "UserOwnsGamePassAsync", "PlayerOwnsAsset" -> LuaValue.FALSE
            "PromptGamePassPurchase", "PromptProductPurchase", "PromptPurchase" -> { OutputLog.info("Purchase prompts are not available in Studio playtests"); LuaValue.NONE }
            "GetProductInfo" -> productInfo(rt, arg2.tolong(), (a.arg(3).touserdata() as? EnumItemV)?.name ?: "Asset")
            "GetCountryRegionForPlayerAsync" -> LuaValue.valueOf("US")

            // ── PathfindingService ──
            "CreatePath" -> pathObject(rt)
            "FindPathAsync" -> { val p = pathObject(rt); p.get("ComputeAsync").invoke(LuaValue.varargsOf(arrayOf<LuaValue>(p, arg2, a.arg(3)))); p }

            // ── TextService ──
            "GetTextSize" -> { val fs = a.arg(3).num(); LuaTypes.wrap(Vector2((arg2.tojstring().length * fs * 0.5f), fs)) }

            // ── AnalyticsService ──
            "ReportCounter", "ReportInfluxSeries", "ReportStats" -> LuaValue.NONE

            // ── PolicyService ──
            "GetPolicyInfoForPlayerAsync" -> {
                val t = LuaTable()
                t["AreAdsAllowed"] = LuaValue.FALSE
                t["ArePaidRandomItemsRestricted"] = LuaValue.FALSE
                t
            }

            // ── HumanoidDescription ──
            "GetHumanoidDescriptionFromUserId" -> rt.wrap(InstanceFactory.create("HumanoidDescription"))

            // ── StarterGui ──
            "SetCore" -> {
                val kk = arg2.tojstring()
                // `SendNotification` shows a toast built as `Title: Text`, with missing fields
                // printed as empty strings.
                if (kk == "SendNotification" && a.arg(3).istable()) { val t = a.arg(3); s.toast("${t["Title"].optjstring("")}: ${t["Text"].optjstring("")}") }
                else if (kk == "ChatMakeSystemMessage" && a.arg(3).istable()) {
                    val t = a.arg(3); val c = userdata<Color3>(t["Color"])
                    // The Color3 is forced fully opaque by OR-ing in the alpha byte. Without a
                    // Color field, a fixed light grey is used.
                    play?.systemMessage(t["Text"].optjstring(""), if (c != null) c.toArgb() or 0xFF000000.toInt() else 0xFFE6E6E6.toInt())
                }
                else if (kk == "ResetButtonCallback" || kk == "TopbarEnabled") {}
                LuaValue.NONE
            }
            "GetCore" -> LuaValue.NIL
            "SetTopbarTransparency" -> LuaValue.NONE

            // ── TeleportService ──
            "TeleportToPlaceInstance", "Teleport", "TeleportAsync" ->
                { OutputLog.warn("Teleporting is not supported in Studio"); LuaValue.NONE }

            // ── Text filtering ──
            "FilterStringForBroadcast", "FilterStringAsync" -> {
                // The text is never filtered: every method on the returned object, and the
                // broadcast form, gives back the input string unchanged.
                val txt = arg2.tojstring()
                val res = LuaTable()
                listOf("GetNonChatStringForBroadcastAsync","GetNonChatStringForUserAsync","GetChatForUserAsync").forEach { res[it] = fnv { LuaValue.valueOf(txt) } }
                // `FilterStringForBroadcast` returns the string directly, while
                // `FilterStringAsync` returns the result object.
                if (name == "FilterStringForBroadcast") LuaValue.valueOf(txt) else res
            }

            // ── Recording / badges ──
            "TryBeginRecording" -> LuaValue.valueOf(UUID.randomUUID().toString())
            "FinishRecording" -> LuaValue.NONE
            "AwardBadge" -> { OutputLog.info("Badge award (simulated)"); LuaValue.TRUE }
            "UserHasBadgeAsync" -> LuaValue.FALSE
            "GetBadgeInfoAsync" -> {
                val t = LuaTable()
                t.set("Name", "Product")
                t.set("PriceInRobux", 0)
                t.set("Description", "")
                t
            }

            // ── Teams ──
            "GetTeams" -> LuaValue.listOf(inst.children.filter { it.className == "Team" }.map { rt.wrap(it) }.toTypedArray())

            // ── LocalizationService ──
            "GetTranslatorForPlayerAsync" -> {
                // `Translate(self, context, text)` returns arg 3, the source text;
                // `FormatByKey(self, key, args)` returns the key itself.
                val t = LuaTable()
                t["Translate"] = fnv { it.arg(3) }
                t["FormatByKey"] = fnv { it.arg(2) }
                t
            }

            // ── ScriptContext ──
            "SetRBXEvent" -> LuaValue.NONE

            // ── InsertService ──
            "LoadAsset" -> throw LuaError("InsertService:LoadAsset is not available offline")

            else -> LuaValue.NONE // unknown methods are no-ops
        }
    }

    /**
     * Returned whenever a real catalog result cannot be had. `AssetId` is stored as a double
     * because Lua numbers are doubles.
     */
    private fun placeholderProductInfo(id: Long): LuaTable {
        val t = LuaTable()
        t.set("Name", "Product")
        t.set("Description", "")
        t.set("PriceInRobux", 0)
        t.set("AssetId", id.toDouble())
        t["IsForSale"] = LuaValue.FALSE
        return t
    }

    /** Catalog lookup for GetProductInfo. Yields the calling coroutine while the
     *  request runs; falls back to a placeholder outside a coroutine, for other
     *  info types or when the lookup fails. */
    private fun productInfo(rt: LuaRuntime, id: Long, infoType: String): LuaValue {
        // Without a running coroutine the call cannot yield, so it returns the placeholder at
        // once.
        val co = rt.currentCoroutine() ?: return placeholderProductInfo(id)
        // Only Asset lookups with a positive id reach the network; other info types and ids of 0
        // or below use the placeholder.
        if (infoType == "Asset" && id > 0) {
            Thread {
                var body: String? = null
                // A network failure leaves `body` null, which makes the resume below send the
                // placeholder.
                try { body = String(Http.get("https://economy.roblox.com/v2/assets/$id/details"), Charsets.UTF_8) } catch (_: Exception) {}
                // Decoding and resuming happen in a job on `rt.mainQueue` rather than on this
                // worker thread. A response that does not decode to a table also falls back to the
                // placeholder.
                rt.mainQueue += {
                    val info = try { body?.let { Json.decode(rt, it) } } catch (_: Exception) { null }
                    rt.resume(co, if (info != null && info.istable()) info else placeholderProductInfo(id))
                }
            }.start()
            // Yields the caller. Its first resume value, the info table, becomes this call's
            // return value.
            return rt.globals.yield(LuaValue.NONE).arg1()
        }
        return placeholderProductInfo(id)
    }

    /** Waits up to 30 seconds for a callback (e.g. OnInvoke) to be registered. */
    private fun awaitCallback(rt: LuaRuntime, inst: Instance, name: String): LuaValue {
        (rt.callbacks[inst] as? HashMap<String, LuaValue>)?.get(name)?.let { return it }
        // Without a coroutine there is no way to wait, so a missing callback is an error right
        // away.
        if (rt.currentCoroutine() == null) throw LuaError("$name callback is not set")
        var waited = 0.0
        // At most about 600 polls of 0.05 s each. The callback map is checked again after every
        // yield, so a handler set from another script is picked up within one tick.
        while (waited < 30.0) { // poll every 0.05 s while yielding
            rt.yieldFor(0.05); waited += 0.05
            (rt.callbacks[inst] as? HashMap<String, LuaValue>)?.get(name)?.let { return it }
            // A destroyed instance can never get its callback, so waiting stops and the call
            // errors at once.
            if (inst.destroyed) break
            // This window is only one tick wide past 5 seconds, so the warning is logged about
            // once per wait, not on every poll.
            if (waited > 5.0 && waited < 5.06)
                OutputLog.warn("Waiting for ${inst.fullName()}.$name to be set…")
        }
        throw LuaError("$name callback is not set")
    }

    // ── Tween object ──
    private fun tweenValue(rt: LuaRuntime, tw: Tween): LuaValue {
        // Methods are plain table fields that close over `tw`. Read-only state is served by the
        // metatable below, so it always reflects the tween's current values.
        val t = LuaTable()
        t["Play"] = fnv { rt.playTween(tw); LuaValue.NONE }
        // Only a tween in state 2 (`Playing`) can pause, to state 3. Pausing a tween in any other
        // state does nothing.
        t["Pause"] = fnv { if (tw.state == 2) tw.state = 3; LuaValue.NONE }
        // State 5 is `Cancelled`. Removing the tween from `rt.tweens` stops further updates;
        // `Destroy` does the same.
        t["Cancel"] = fnv { tw.state = 5; rt.tweens.remove(tw); LuaValue.NONE }
        t["Destroy"] = fnv { tw.state = 5; rt.tweens.remove(tw); LuaValue.NONE }
        t["Instance"] = rt.wrap(tw.inst)
        t["TweenInfo"] = LuaTypes.wrap(tw.info)
        // `__type` lets type checks name this table as a Tween.
        val mt = LuaTable()
        mt["__type"] = "Tween"
        // `__index` is only consulted for keys not stored on the table, so `Completed` returns the
        // tween's signal from `rt.api.signal`. `PlaybackState` maps the state number to the name
        // at that index; state 2, for example, gives `Playing`.
        mt[LuaValue.INDEX] = fn2 { _, k ->
            when (k.tojstring()) {
                "Completed" -> rt.api.signal(tw, "Completed")
                "PlaybackState" -> { val n = listOf("Begin","Delayed","Playing","Paused","Completed","Cancelled"); LuaTypes.wrap(EnumItemV("PlaybackState", n[tw.state], tw.state)) }
                else -> LuaValue.NIL
            }
        }
        // The metatable must be set before the table is returned, or `Completed` and
        // `PlaybackState` would read as nil.
        t.setmetatable(mt)
        return t
    }

    // ── Path object ──
    private fun pathObject(rt: LuaRuntime): LuaTable {
        // No real pathfinding is done: the computed path is always the straight pair of start and
        // end points, and `Status` stays `Success`.
        val p = LuaTable()
        // Captured by both closures, so `ComputeAsync` and `GetWaypoints` share it. Until compute
        // runs, the waypoint list is empty.
        var pts: List<Vector3> = emptyList()
        p["Status"] = LuaTypes.wrap(EnumItemV("PathStatus", "Success", 0))
        p["ComputeAsync"] = fnv { a ->
            val s = a.arg(2).touserdata() as? Vector3 ?: throw LuaError("Vector3 expected, got ${LuaTypes.typeOf(a.arg(2))}")
            val e = a.arg(3).touserdata() as? Vector3 ?: throw LuaError("Vector3 expected, got ${LuaTypes.typeOf(a.arg(3))}")
            // `ComputeAsync(self, start, finish)` checks both arguments are Vector3 before
            // replacing the stored points.
            pts = listOf(s, e); LuaValue.NONE
        }
        p["GetWaypoints"] = fnv { _ ->
            val t = LuaTable()
            // In LuaJ, `insert(0, v)` appends, so waypoints keep start-then-end order. Each one is
            // a Walk action.
            for (pt in pts) { val w = LuaTable(); w["Position"] = LuaTypes.wrap(pt); w["Action"] = LuaTypes.wrap(EnumItemV("PathWaypointAction", "Walk", 0)); t.insert(0, w) }
            t
        }
        p["Destroy"] = fnv { LuaValue.NONE }
        val mt = LuaTable()
        mt[LuaValue.INDEX] = fn2 { _, k ->
            when (k.tojstring()) { "Blocked", "Unblocked" -> rt.api.signal(p, k.tojstring()); else -> LuaValue.NIL }
        }
        p.setmetatable(mt)
        return p
    }

    // ── DataStore ──
    private fun dataStore(rt: LuaRuntime, name: String): LuaTable {
        // Stores live in a map on the Studio, keyed by store name, so data survives across
        // playtests in the same session but not beyond it.
        val store = rt.studio.dataStores.getOrPut(name) { HashMap() }
        val t = LuaTable()
        // Values are kept as JSON text and decoded on each read. A missing key reads as nil.
        fun get(k: String): LuaValue = store[k]?.let { Json.decode(rt, it) } ?: LuaValue.NIL
        t["GetAsync"] = fnv { a -> get(a.arg(2).tojstring()) }
        // Every write goes through `Json.encode`, so only values it can encode can be saved.
        t["SetAsync"] = fnv { a -> store[a.arg(2).tojstring()] = Json.encode(a.arg(3)); LuaValue.NONE }
        // Returns the value as it was before removal, or nil if the key was absent.
        t["RemoveAsync"] = fnv { a -> val k = a.arg(2).tojstring(); val old = get(k); store.remove(k); old }
        // A missing key counts as 0 and the delta defaults to 1. For example, incrementing a
        // stored 4 by 3 saves and returns 7.
        t["IncrementAsync"] = fnv { a -> val k = a.arg(2).tojstring(); val nv = get(k).optdouble(0.0) + a.arg(3).optdouble(1.0); store[k] = Json.encode(LuaValue.valueOf(nv)); LuaValue.valueOf(nv) }
        // The transform function gets the current value. Returning nil leaves the store unchanged
        // and is passed back to the caller as nil.
        t["UpdateAsync"] = fnv { a -> val k = a.arg(2).tojstring(); val r = a.arg(3).call(get(k)); if (!r.isnil()) store[k] = Json.encode(r); r }
        // Always one page holding every entry in map order, not sorted. Keys are strings and
        // `IsFinished` is already true.
        t["GetSortedAsync"] = fnv { _ ->
            val page = LuaTable()
            // Entry tables use lowercase `key` and `value` fields.
            val items = LuaTable(); for ((k, v) in store) { val e = LuaTable(); e["key"] = k; e["value"] = Json.decode(rt, v); items.insert(0, e) }
            page["GetCurrentPage"] = fnv { items }; page["AdvanceToNextPageAsync"] = fnv { LuaValue.NONE }; page["IsFinished"] = LuaValue.TRUE
            page
        }
        return t
    }

    // ── Http ──
    // Requests run on a background thread; the result resumes the calling
    // coroutine through the main queue.
    private fun http(rt: LuaRuntime, svc: Instance, name: String, a: Varargs): Varargs {
        // Only the literal boolean `true` in `HttpEnabled` allows requests.
        if (svc.get("HttpEnabled") != true)
            throw LuaError("Http requests are not enabled. Enable via game settings (set HttpService.HttpEnabled = true)")
        // The reply comes back through a coroutine resume, so calls from outside a coroutine are
        // refused before any request is made.
        val co = rt.currentCoroutine() ?: throw LuaError("HTTP requests must be made from a yieldable thread")
        var url = ""; var method = "GET"; var body: String? = null; val headers = HashMap<String, String>()
        // `RequestAsync` takes one options table: `Url` is required, `Method` defaults to GET, and
        // a nil `Body` sends no request body.
        if (name == "RequestAsync") {
            val o = a.arg(2); url = o["Url"].checkjstring(); method = o["Method"].optjstring("GET")
            if (!o["Body"].isnil()) body = o["Body"].tojstring()
            // Header names and values are turned into strings with `tojstring`, and a non-table
            // `Headers` is ignored.
            val h = o["Headers"]; if (h.istable()) { var k: LuaValue = LuaValue.NIL
                while (true) { val n = h.next(k); k = n.arg1(); if (k.isnil()) break; headers[k.tojstring()] = n.arg(2).tojstring() } }
        } else {
            // `PostAsync(url, data)` always sends the body labelled as JSON, whatever its
            // contents.
            url = a.arg(2).checkjstring(); method = if (name == "PostAsync") "POST" else "GET"
            if (name == "PostAsync") body = a.arg(3).tojstring()
            if (name == "PostAsync") headers["Content-Type"] = "application/json"
        }

        // A `val` copy of the URL, since the background thread's closure can only capture a fixed
        // value, not the reassignable `url`.
        val reqUrl = url
        // Chosen on the calling thread from whether a play session exists, then passed to the
        // permission check on every hop.
        val who = if (rt.play != null) "A script in this game" else "A plugin"
        Thread {
            var err: String? = null; var code = 0; var respBody = ""
            try {
                // Follow redirects manually so every hop is checked against the host rules.
                var reqMethod = method
                var reqBody = body
                var currentUrl = reqUrl
                var redirects = 0
                // Each pass handles one hop. Scheme, host and permission are checked again before
                // every connection, so a redirect cannot lead past them.
                while (true) {
                    val u = URL(currentUrl)
                    val scheme = u.protocol.lowercase()
                    if (scheme != "https" && scheme != "http")
                        throw IOException("Only http and https URLs are supported")
                    val host = u.host?.lowercase().orEmpty()
                    if (host.isEmpty()) throw IOException("Invalid URL")
                    // These hosts are refused before the per-host permission check runs.
                    if (WebPermissions.isRobloxHost(host))
                        throw IOException("Http requests to Roblox domains are not allowed")
                    if (!WebPermissions.allow(rt.studio.app, host, who))
                        throw IOException("Access to $host was not allowed (Studio Settings → Privacy)")
                    val conn = (u.openConnection() as HttpURLConnection)
                    try {
                        // Automatic redirects are off so the loop above can check every redirect
                        // target itself.
                        conn.instanceFollowRedirects = false
                        conn.useCaches = false
                        conn.requestMethod = reqMethod
                        conn.connectTimeout = 15000; conn.readTimeout = 20000
                        // Any header named Cookie, in any letter case, is dropped.
                        for ((k, v) in headers) {            // Cookie headers are never forwarded
                            if (k.equals("Cookie", true)) continue; conn.setRequestProperty(k, v) }
                        // The body is written only when one is set, which switches the connection to
                        // output mode.
                        reqBody?.let { conn.doOutput = true; conn.outputStream.use { o -> o.write(it.toByteArray()) } }
                        code = conn.responseCode
                        val loc = conn.getHeaderField("Location")
                        // Follows up to five redirects. The `Location` value is resolved against the
                        // current URL, so a relative path keeps the host. After five, the next 3xx
                        // response is treated as the final answer.
                        if (code in 300..399 && loc != null && redirects < 5) {
                            currentUrl = URL(u, loc).toString()
                            // Following common browser practice, 303 always switches to GET, and 301
                            // or 302 do so only after a POST. In both cases the body is dropped; 307
                            // and 308 keep the method and body.
                            if (code == 303 || ((code == 301 || code == 302) && reqMethod == "POST")) {
                                reqMethod = "GET"; reqBody = null
                            }
                            redirects++
                            continue
                        }
                        // Status 400 or higher reads the error stream. A missing stream gives an empty
                        // body.
                        respBody = (if (code >= 400) conn.errorStream else conn.inputStream)?.bufferedReader()?.use { it.readText() } ?: ""
                        break
                    } finally { conn.disconnect() }
                }
            } catch (e: Exception) { err = e.message ?: e.toString() }
            // The result is handed back on the main queue, where the coroutine is resumed with a
            // success flag followed by a value or an error message.
            rt.mainQueue += {
                val res = if (err != null) LuaValue.varargsOf(LuaValue.FALSE, LuaValue.valueOf("HttpError: $err"))
                else if (name == "RequestAsync") {
                    val r = LuaTable(); r["Success"] = LuaValue.valueOf(code in 200..299); r["StatusCode"] = LuaValue.valueOf(code)
                    r["StatusMessage"] = LuaValue.valueOf(""); r["Body"] = respBody; r["Headers"] = LuaTable()
                    LuaValue.varargsOf(LuaValue.TRUE, r)
                } else LuaValue.varargsOf(if (code in 200..299) LuaValue.TRUE else LuaValue.FALSE, if (code in 200..299) LuaValue.valueOf(respBody) else LuaValue.valueOf("HTTP $code"))
                rt.resume(co, res)
            }
        }.start()
        // A false flag becomes a Lua error. `RequestAsync` reports non-2xx statuses as a table
        // with `Success` false, but `GetAsync` and `PostAsync` raise an error such as `HTTP 404`.
        val r = rt.globals.yield(LuaValue.NONE); if (!r.arg1().toboolean()) throw LuaError(r.arg(2).tojstring()); return r.arg(2)
    }
}
