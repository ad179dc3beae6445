/*
 * Answers method calls that Lua plugin scripts make on a plugin object, picking the behaviour by
 * method name and returning Lua values. Some methods create Instances through InstanceFactory and
 * register them with Studio. Others build plain LuaTables whose metatable __index supplies signals
 * by name. Shared state is the per-plugin mouse cache, the runtime's callback map and Studio's
 * selection, which the solid-modeling methods swap out for the duration of one operation.
 * ShowAsync must run inside a coroutine, because it yields until the main thread resumes it under
 * the studio lock.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.core.SolidModeling
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.Ray
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.net.RobloxApi
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

/**
 * The plugin-Lua members (plugin:CreateToolbar, plugin:GetMouse, …), each mapped onto a Studio
 * operation or a stand-in value. Screen work is posted to the main thread.
 */
object PluginApi {

    /**
     * Argument 1 is the receiver, so user arguments start at index 2. Any name not listed returns
     * no values instead of raising, so scripts that call unsupported members keep running.
     */
    fun call(rt: LuaRuntime, inst: Instance, name: String, a: Varargs): Varargs {
        val s = rt.studio
        val a2 = a.arg(2) // first arg after the receiver
        return when (name) {
            "OpenScript" -> {
                // A missing target, or one that is not an Instance, is ignored and nothing is
                // posted.
                val target = (if (a2.isuserdata()) a2.touserdata() else null) as? Instance
                if (target != null) s.main.post { s.requestOpenScript(target) }
                LuaValue.NONE
            }
            "GetMouse" -> {
                // The mouse is cached per plugin Instance, so every GetMouse call returns the same
                // table and signal connections made on it persist.
                @Suppress("UNCHECKED_CAST") val pm = s.pluginMice as MutableMap<Any, Any>
                pm.getOrPut(inst) { pluginMouse(rt) } as Varargs
            }
            "GetSetting" -> {                                 // values are stored JSON-encoded
                // The settings key is the plugin's name, so two plugins with the same name share
                // settings. A key that was never stored reads back as nil.
                val pid = pluginId(inst); val k = a2.checkjstring()
                s.pluginSetting(pid, k)?.let { Json.decode(rt, it) } ?: LuaValue.NIL
            }
            "SetSetting" -> {
                val pid = pluginId(inst); val k = a2.checkjstring(); val v = a.arg(3)
                s.setPluginSetting(pid, k, Json.encode(v)); LuaValue.NONE
            }
            "CreateToolbar" -> {                              // remembers the owning plugin
                val tb = InstanceFactory.create("PluginToolbar")
                tb.name = a2.optjstring("Plugin")
                // CreateButton on this toolbar reads this attribute, so its buttons are credited
                // to the plugin rather than to the toolbar's own name.
                tb.attributes["__plugin"] = inst.name
                rt.wrap(tb)
            }
            "CreatePluginMenu" -> menu(rt, s, a2.optjstring("Menu"), a.arg(3).optjstring(""))
            "CreatePluginAction" -> action(rt, a2.optjstring("Action"), a.arg(3).optjstring(""),
                a.arg(4).optjstring(""))
            "CreateButton" -> {
                val b = InstanceFactory.create("PluginToolbarButton")
                b.name = a2.optjstring("Button")
                // Text is the fourth user argument when it is a string, otherwise the button id,
                // so CreateButton("Run", "tip", "icon") gets Text "Run".
                b.set("Text", if (a.narg() >= 5 && a.arg(5).isstring()) a.arg(5).tojstring()
                              else a2.optjstring("Button"), false)
                b.set("Tooltip", a.arg(3).optjstring(""), false)
                b.set("Icon", a.arg(4).optjstring(""), false)
                b.set("Enabled", true, false)
                b.set("ClickableWhenViewportHidden", false, false)
                s.addPluginButton(b, (inst.attributes["__plugin"] as? String) ?: inst.name, rt)
                rt.wrap(b)
            }
            "CreateDockWidgetPluginGui", "CreateDockWidgetPluginGuiAsync", "CreateQWidgetPluginGui" -> {
                val g = InstanceFactory.create("DockWidgetPluginGui")
                g.name = a2.optjstring("Widget")
                val info = a.arg(3)
                // Without an info table, or without a truthy InitialEnabled, the widget starts
                // disabled.
                g.set("Enabled", info.istable() && info.get("InitialEnabled").toboolean(), false)
                g.set("Title", g.name, false)
                g.set("ZIndexBehavior", EnumValue(1), false) // Sibling
                if (info.istable()) {
                    // Floating sizes default to 300 when the field is nil. Without an info table
                    // neither attribute is set.
                    g.attributes["__w"] = info.get("FloatingXSize").optint(300)
                    g.attributes["__h"] = info.get("FloatingYSize").optint(300)
                }
                s.addPluginWidget(g, rt)
                rt.wrap(g)
            }
            "SetActive" -> { inst.set("Active", a2.toboolean()); s.notifyPluginButtons(); LuaValue.NONE }
            "GetSelectedRibbonTool" -> LuaTypes.wrap(EnumItemV("RibbonTool", "Select", 1))
            "BindToClose" -> {
                @Suppress("UNCHECKED_CAST") val cbs = rt.callbacks as MutableMap<Any, MutableMap<String, Any>>
                // Each plugin keeps one close callback, so a later BindToClose replaces the
                // earlier one. A non-function argument raises a Lua error.
                cbs.getOrPut(inst) { HashMap() }["__close"] = a2.checkfunction()
                LuaValue.NONE
            }
            "SetReady", "SelectRibbonTool", "OpenWikiPage",
            "SaveSelectedToRoblox", "StartDrag" -> LuaValue.NONE // accepted; no counterpart on screen
            "Activate" -> { s.activatePlugin(inst, rt, a2.toboolean()); LuaValue.NONE }
            "Deactivate" -> { s.deactivatePlugin(inst); LuaValue.NONE }
            "IsActivated" -> LuaValue.valueOf(s.activePlugin === inst)
            "IsActivatedWithExclusiveMouse" -> LuaValue.valueOf(
                s.activePlugin === inst && s.activePluginExclusive)
            "GetRelativeMousePosition" -> LuaTypes.wrap(Vector2(0f, 0f))
            "Union", "Intersect", "Negate", "Separate" -> {
                val objs = ArrayList<Instance>()
                // Entries that are not Instances are skipped silently.
                for (k in 1..a2.length()) {
                    (a2.get(k).takeIf { it.isuserdata() }?.touserdata() as? Instance)?.let { objs += it }
                }
                // run the operation on the given parts as the selection, then restore the old one
                val prevSel = s.selection.toList(); s.selection.clear(); s.selection.addAll(objs)
                // Negate reports no error. Separate and combine return an error message or null,
                // and the flag tells combine to intersect instead of union.
                val err: String? = when (name) {
                    "Negate" -> { SolidModeling.negate(s); null }
                    "Separate" -> SolidModeling.separate(s)
                    else -> SolidModeling.combine(s, name == "Intersect")
                }
                // The result is copied before the old selection comes back, because the operation
                // leaves its output in the selection.
                val out = s.selection.toList()
                s.selection.clear(); s.selection.addAll(prevSel)
                // The error is raised only after the old selection is restored, so a failed
                // operation never leaves the user's selection changed.
                err?.let { throw LuaError(it) }
                // Union and Intersect give the first resulting part (nil if none). The others give
                // a list: insert at position 0 appends, so list order matches selection order.
                if (name == "Union" || name == "Intersect") rt.wrap(out.firstOrNull())
                else LuaTable().also { t -> out.forEach { t.insert(0, rt.wrap(it)) } }
            }
            "GetJoinMode" -> LuaTypes.wrap(EnumItemV("JointCreationMode", "All", 0))
            "GetGridSize" -> LuaValue.valueOf(s.moveSnap.toDouble())
            "GetStudioUserId" -> LuaValue.valueOf(RobloxApi.userId(s.app).toDouble())
            "IsLoaded" -> LuaValue.TRUE
            "PromptImportFile", "PromptImportFiles" -> LuaValue.NIL // no file picked
            else -> LuaValue.NONE
        }
    }

    private fun pluginId(i: Instance): String = i.name

    /** A PluginMouse Instance with fixed pointer fields; its signals and methods are real. */
    fun pluginMouse(rt: LuaRuntime): LuaTable {
        // Pointer fields are fixed: X and Y are 0 and UnitRay points along -Z from the origin.
        // Only the members below react.
        val m = LuaTable()
        m.set("Hit", LuaTypes.wrap(CFrame.IDENTITY))
        m.set("Target", LuaValue.NIL)
        m.set("X", 0); m.set("Y", 0)
        m.set("Icon", "")
        m.set("TargetFilter", LuaValue.NIL)
        m.set("Origin", LuaTypes.wrap(CFrame.IDENTITY))
        m.set("UnitRay", LuaTypes.wrap(Ray(Vector3.ZERO, Vector3(0f, 0f, -1f))))
        m.set("ViewSizeX", 0); m.set("ViewSizeY", 0)
        m.set("ClassName", "PluginMouse"); m.set("Name", "Instance")
        val mt = LuaTable(); mt.set("__type", "Instance")
        // __index runs only for keys missing from the table, so it supplies signals and methods by
        // name on each lookup.
        mt.set(LuaValue.INDEX, fn2 { _, k ->
            when (val n = k.tojstring()) {
                "Move", "Button1Down", "Button1Up", "Button2Down", "Button2Up",
                "Idle", "KeyDown", "KeyUp", "WheelForward", "WheelBackward",
                "DragEnter", "Changed" -> rt.api.signal(m, n)
                "GetPropertyChangedSignal" -> fnv { args -> rt.api.signal(m, "Changed:" + args.arg(2).tojstring()) }
                "IsA" -> fnv { args -> LuaValue.valueOf(args.arg(2).tojstring().let {
                    // IsA is true only for these three class names.
                    it == "Mouse" || it == "PluginMouse" || it == "Instance" }) }
                else -> LuaValue.NIL
            }
        })
        m.setmetatable(mt)
        return m
    }

    /** A PluginAction: Triggered signal + Text/ActionId fields. */
    private fun action(rt: LuaRuntime, id: String, text: String, tip: String): LuaTable {
        // Name falls back to the id when the text is empty.
        val t = LuaTable()
        t.set("ActionId", id); t.set("Text", text); t.set("StatusTip", tip)
        t.set("Enabled", LuaValue.TRUE); t.set("Checked", LuaValue.FALSE)
        t.set("Name", if (text.isEmpty()) id else text)
        val mt = LuaTable(); mt.set("__type", "Instance")
        // ShowAsync fires this Triggered signal on the same table when the action is chosen.
        mt.set(LuaValue.INDEX, fn2 { _, k ->
            if (k.tojstring() == "Triggered") rt.api.signal(t, "Triggered") else LuaValue.NIL
        })
        t.setmetatable(mt)
        return t
    }

    /**
     * A PluginMenu: AddAction/AddNewAction/AddSeparator/AddMenu, Clear, Destroy and ShowAsync,
     * which hands the labels to the studio's menu handler and returns the chosen action (firing
     * its Triggered signal), or nil.
     */
    @Suppress("UNCHECKED_CAST")
    private fun menu(rt: LuaRuntime, s: Studio, id: String, title: String): LuaTable {
        // The closures below all share this items list, which keeps insertion order.
        val t = LuaTable()
        val items = java.util.ArrayList<LuaValue>()
        t.set("Title", title); t.set("Name", id)
        t.set("AddAction", fnv { args -> items.add(args.arg(2)); LuaValue.NONE })
        t.set("AddNewAction", fnv { args ->
            val a = action(rt, args.arg(2).optjstring(""), args.arg(3).optjstring(""), "")
            items.add(a); a
        })
        // A separator is stored as nil and, like submenus without an ActionId, is left out of the
        // menu that ShowAsync shows.
        t.set("AddSeparator", fnv { items.add(LuaValue.NIL); LuaValue.NONE })
        t.set("AddMenu", fnv { args -> items.add(args.arg(2)); LuaValue.NONE })
        t.set("Clear", fnv { items.clear(); LuaValue.NONE })
        t.set("Destroy", fnv { items.clear(); LuaValue.NONE })
        t.set("ShowAsync", fnv { _ ->
            val co = rt.currentCoroutine() ?: return@fnv LuaValue.NIL
            // For items [actA, nil, submenu, actB], acts becomes [actA, actB], and a chosen index
            // of 1 selects actB.
            val acts = items.filter { it.istable() && !it.get("ActionId").isnil() }
            // An action with empty Text is labelled by its ActionId.
            val labels = acts.map { it.get("Text").optjstring("").ifEmpty { it.get("ActionId").tojstring() } }
            s.main.post {
                val h = s.pluginMenuHandler
                // With no menu handler registered, the coroutine resumes with nil, just as if
                // nothing had been chosen.
                if (h == null) synchronized(s.lock) { rt.resume(co, LuaValue.NIL) }
                else h.invoke(title, labels) { idx ->
                    synchronized(s.lock) {
                        // Any index outside the action list resolves to nil, so nothing is fired.
                        val chosen = acts.getOrNull(idx) ?: LuaValue.NIL
                        if (!chosen.isnil()) rt.fire(chosen, "Triggered")
                        rt.resume(co, chosen)
                    }
                }
            }
            // This suspends the calling coroutine. The value later passed to rt.resume becomes
            // ShowAsync's result.
            rt.globals.yield(LuaValue.NONE)
        })
        // The metatable gives only the type tag. There is no __index, so unknown keys read as nil.
        val mt = LuaTable(); mt.set("__type", "Instance")
        t.setmetatable(mt)
        return t
    }
}
