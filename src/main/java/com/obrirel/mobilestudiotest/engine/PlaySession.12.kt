/*
 * Runs the play-mode chat log, speech bubbles, backpack and tool equipping, touch action buttons
 * and a mouse table for scripts. Chat text goes through sendChat, which either runs a slash
 * command or logs a coloured line, shows a bubble on the character's Head and fires Chatted and
 * TextChatService events. Equipping moves a tool under the character, records each part's offset
 * from the tool's Handle, sets physicsDirty and fires Equipped with the cached mouse table;
 * unequip moves the tool back to the Backpack. Chat and equip do nothing until player and
 * character are set.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.EnumItemV
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.lua.LuaTypes
import com.obrirel.mobilestudiotest.lua.fn2
import com.obrirel.mobilestudiotest.lua.fnv
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Ray
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.model.fmtNum

import java.util.IdentityHashMap

import kotlin.math.abs
import kotlin.math.floor

import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue

// Chat log, speech bubbles, the player's backpack and tools, touch actions and the mouse object
// exposed to scripts.
// Members of PlaySession declared in other parts of the class and used here:
//   private fun isCharacterPart(p: Instance): Boolean
//   fun toggleShiftLock()
//   private class Body
class PlaySession(
    private val studio: Studio,
    private val dataModel: DataModel,
    private val luaRuntime: LuaRuntime,
) : TreeListener {

    // ── chat / tools (backpack + equip) ————————————————————————————————
    private var equipped: Instance? = null
    /**
     * Keyed by object identity and rebuilt on every equip, so it only ever holds the parts of the
     * tool currently equipped.
     */
    private val toolOffsets = IdentityHashMap<Instance, CFrame>() // part → CFrame in tool's Handle space
    private var emote: String? = null                             // wave | point | cheer | dance
    /**
     * Reset to zero whenever an emote command is handled.
     */
    private var emoteTime = 0f

    // in-game chat log
    class ChatLine(val from: String?, val text: String, val color: Int, val system: Boolean,
                   val time: Long = System.currentTimeMillis())
    /**
     * Kept to the newest 200 lines by addLine, which drops the oldest first.
     */
    private val chatLines = ArrayList<ChatLine>()
    /**
     * Volatile so other threads see the latest value; it goes up on every added line and on
     * /clear, so an observer can compare it to a saved value to spot changes.
     */
    @Volatile var chatVersion = 0
        private set

    /**
     * Builds the table once and caches it in mouseTable, so Hit, Origin, UnitRay and the view size
     * stay as they were on the first call.
     */
    fun mouseValue(): LuaValue {
        mouseTable?.let { return it }
        val m = LuaTable()
        m["Hit"] = LuaTypes.wrap(CFrame.IDENTITY)
        m["Target"] = LuaValue.NIL; m["X"] = LuaValue.valueOf(0); m["Y"] = LuaValue.valueOf(0)
        m["ViewSizeX"] = LuaValue.valueOf(studio.viewportSizeDp().x); m["ViewSizeY"] = LuaValue.valueOf(studio.viewportSizeDp().y)
        m["Icon"] = ""; m["TargetFilter"] = LuaValue.NIL
        m["Origin"] = LuaTypes.wrap(studio.camera.cframe())
        m["UnitRay"] = LuaTypes.wrap(Ray(studio.camera.pos, studio.camera.getForward()))
        m["ClassName"] = "PlayerMouse"; m["Name"] = "Instance"
        val mt = LuaTable(); mt["__type"] = LuaValue.valueOf("Instance")
        // Only called for keys the table does not hold itself. Each event name maps to a signal
        // keyed on this table, GetPropertyChangedSignal("X") gives the signal "Changed:X", IsA is
        // true for Mouse, PlayerMouse and Instance, and any other key gives nil.
        mt["__index"] = fn2 { _, k ->
            when (val key = k.tojstring()) {
                "Changed" -> luaRuntime.api.signal(m, "Changed")
                "GetPropertyChangedSignal" -> fnv { a -> luaRuntime.api.signal(m, "Changed:" + a.arg(2).tojstring()) }
                "Button1Down", "Button2Down" -> luaRuntime.api.signal(m, key)
                "IsA" -> fnv { a -> LuaValue.valueOf(a.arg(2).tojstring() in setOf("Mouse","PlayerMouse","Instance")) }
                "Idle", "Move", "KeyUp", "KeyDown", "WheelForward", "WheelBackward",
                "Button1Up", "Button2Up" -> luaRuntime.api.signal(m, key)
                else -> LuaValue.NIL
            }
        }
        m.setmetatable(mt); mouseTable = m
        return m
    }

    // alternating-sign character sum picks a stable colour per name
    fun nameColor(name: String): Int {
        // A palette of eight colours indexed by the character sum below.
        val colors = intArrayOf(-186045, -16669953, -16599209, -9751940, -2456255,
            -668368, -1525048, -2636390)
        // Example for "ab" (even length): i=0 gives rev=2, and 2%4>=2 makes it -97; i=1 gives
        // rev=1, so +98; the sum is 1, which picks colors[1]. For odd lengths rev is one lower,
        // which shifts where the signs flip.
        val sum = name.foldIndexed(0) { i, a, c ->
            var code = c.code
            var rev = name.length - i
            if (name.length % 2 == 1) rev--
            if (rev % 4 >= 2) code = -code
            a + code
        }
        // floorMod keeps the index between 0 and 7 even when the sum is negative.
        return colors[Math.floorMod(sum, colors.size)]
    }

    private fun addLine(l: ChatLine) { chatLines += l; while (chatLines.size > 200) chatLines.removeAt(0); chatVersion++ }
    fun systemMessage(text: String, color: Int = 0xFFE6E6E6.toInt()) = addLine(ChatLine(null, text, color, true))

    /**
     * Blank input or a missing player returns without doing anything.
     */
    fun sendChat(raw: String) {
        val text = raw.trim(); if (text.isEmpty()) return
        val p = player ?: return
        if (text.startsWith("/")) {
            val cmd = text.substring(1).trim(); val lc = cmd.lowercase()
            when {
                // A slash command that matches none of these branches falls through and is posted
                // as ordinary chat.
                lc == "?" || lc == "help" -> { listOf("/e <emote> — wave, point, cheer, dance", "/clear — clear the chat", "/shiftlock — toggle shift lock").forEach { systemMessage(it, 0xFFB4B4B4.toInt()) }; return }
                lc == "clear" || lc == "cls" -> { chatLines.clear(); chatVersion++; return }
                lc == "shiftlock" -> { toggleShiftLock(); return }
                // Emote commands fire Chatted but are neither logged nor shown as a bubble; dance2
                // and dance3 collapse to "dance", and unknown names set emote to null.
                lc.startsWith("e ") || lc.startsWith("emote ") -> {
                    emote = when (val e = lc.substringAfter(' ').trim()) { "wave", "point", "cheer", "dance", "dance2", "dance3" -> if (e.startsWith("dance")) "dance" else e; else -> null }
                    emoteTime = 0f
                    if (emote == null) systemMessage("You can't use that emote.", 0xFFB4B4B4.toInt())
                    luaRuntime.fire(p, "Chatted", LuaValue.valueOf(text)); return
                }
            }
        }
        // Uses the name when DisplayName is missing or empty, while the colour always comes from
        // the name.
        val name = p.get("DisplayName").let { (it as? String)?.ifEmpty { null } ?: p.name }
        addLine(ChatLine(name, text, nameColor(p.name), false))
        character?.findFirstChild("Head")?.let { bubble(it, text) }
        luaRuntime.fire(p, "Chatted", LuaValue.valueOf(text))
        // The TextChatService message is only sent when the RBXGeneral channel exists; it is fired
        // first on the channel and then on the service.
        val tcs = dataModel.findService("TextChatService")?.findFirstChild("TextChannels")?.findFirstChild("RBXGeneral")
        if (tcs != null) {
            val msg = LuaTable().apply {
                set("Text", text); set("PrefixText", "$name:")
                set("Status", LuaTypes.wrap(EnumItemV("TextChatMessageStatus", "Success", 1)))
                set("TextSource", LuaTable().apply { set("UserId", 1); set("Name", p.name) })
                set("TextChannel", luaRuntime.wrap(tcs))
            }
            luaRuntime.fire(tcs, "MessageReceived", msg)
            luaRuntime.fire(dataModel.getService("TextChatService"), "MessageReceived", msg)
        }
    }

    // speech bubbles
    class Bubble(val part: Instance, val text: String, var age: Float = 0f)
    private val bubbles = ArrayList<Bubble>()
    fun bubble(part: Instance, text: String) {
        bubbles.removeAll { it.part === part && bubbles.count { b -> b.part === part } >= 3 }
        /**
         * Bubble text is cut to 200 characters.
         */
        bubbles += Bubble(part, text.take(200))
    }
    /**
     * Ages each bubble by dt and removes it after 12 units of age or once its part has no parent;
     * the iterator allows removal during the loop.
     */
    private fun stepBubbles(dt: Float) {
        if (bubbles.isEmpty()) return
        val it = bubbles.iterator()
        while (it.hasNext()) { val b = it.next(); b.age += dt; if (b.age > 12f || b.part.parent == null) it.remove() }
    }

    /**
     * Shows at most the first four ValueBase children. A whole-number double below 1e15 prints
     * without decimals (3.0 gives "3"), other doubles go through fmtNum, an Instance shows its
     * name and null shows "-".
     */
    fun leaderstats(): List<Pair<String, String>> {
        val ls = player?.findFirstChild("leaderstats") ?: return emptyList()
        return ls.children.filter { it.isA("ValueBase") }.take(4).map { it.name to when (val v = it.get("Value")) {
            is Double -> if (v == floor(v) && abs(v) < 1e15) v.toLong().toString() else fmtNum(v.toFloat())
            is Float -> fmtNum(v); is Number -> v.toLong().toString(); is Boolean -> if (v) "true" else "false"
            is Instance -> v.name; null -> "-"; else -> v.toString()
        } }
    }
    fun backpackTools(): List<Instance> {
        val bp = player?.findFirstChild("Backpack") ?: return emptyList()
        val all = bp.children.filter { it.className == "Tool" || it.className == "HopperBin" }.toMutableList()
        // The equipped tool sits under the character rather than the Backpack, so it is put first
        // to keep it in the list.
        equipped?.let { if (it !in all) all.add(0, it) }
        return all
    }
    /**
     * Needs a character; equipping the tool already held is a no-op, and the current tool is
     * unequipped first so only one is held.
     */
    fun equip(tool: Instance) {
        val ch = character ?: return
        if (equipped === tool) return
        unequip()
        tool.setParent(ch); equipped = tool
        toolOffsets.clear()
        tool.findFirstChild("Handle")?.let { handle ->
            val hcf = PartData.cframe(handle)
            // Stores inverse(Handle) * part, so Handle's CFrame times the offset gives the part's
            // CFrame back, and the Handle's own offset is identity.
            for (p in tool.descendants()) if (p.isA("BasePart")) toolOffsets[p] = hcf.inverse() * PartData.cframe(p)
        }
        physicsDirty = true
        // Equipped receives the same cached mouse table that scripts get elsewhere.
        luaRuntime.fire(tool, "Equipped", mouseValue())
    }
    fun unequip() {
        val t = equipped ?: return
        equipped = null
        t.setParent(player?.findFirstChild("Backpack"))
        physicsDirty = true
        luaRuntime.fire(t, "Unequipped")
    }
    fun toggleTool(t: Instance) { if (equipped === t) unequip() else equip(t) }

    // ── action buttons ——————————————————————————————————————————————————
    class ActionButton(val name: String, val fn: LuaValue, var title: String)
    private val actions = LinkedHashMap<String, ActionButton>()
    /**
     * Only bindings that ask for a touch button are stored; binding the same name again replaces
     * the entry and resets its title to the name. LinkedHashMap keeps the buttons in the order
     * they were bound.
     */
    fun bindAction(name: String, fn: LuaValue, touchButton: Boolean) { if (touchButton) actions[name] = ActionButton(name, fn, name) }
    fun unbindAction(name: String) { actions.remove(name) }
    fun unbindAll() = actions.clear()
    fun setActionTitle(name: String, title: String) { actions[name]?.title = title }
    /**
     * Runs the bound function in a spawned call with (name, state, input), where input reports a
     * Touch at position zero and Begin or End depends on the begin flag.
     */
    fun pressAction(name: String, begin: Boolean) {
        val a = actions[name] ?: return
        val state = if (begin) EnumItemV("UserInputState", "Begin", 0) else EnumItemV("UserInputState", "End", 2)
        val input = LuaTable().apply {
            set("UserInputType", LuaTypes.wrap(EnumItemV("UserInputType","Touch",7)))
            set("UserInputState", LuaTypes.wrap(state)); set("KeyCode", LuaTypes.wrap(EnumItemV("KeyCode","Unknown",0)))
            set("Position", LuaTypes.wrap(Vector3.ZERO))
        }
        luaRuntime.spawn(a.fn, LuaValue.varargsOf(arrayOf<LuaValue>(LuaValue.valueOf(name), LuaTypes.wrap(state), input)))
    }

    private val bodyOf = IdentityHashMap<Instance, Body>()
    private var character: Instance? = null
    private var player: Instance? = null
    private var mouseTable: LuaTable? = null
    private var physicsDirty = false
    private var vel = Vector3()                       // character velocity

    /**
     * Every character part reports the one shared character velocity, other parts report their
     * Body's velocity, and a part with no Body gives null.
     */
    fun velocityOf(p: Instance): Vector3? = if (isCharacterPart(p)) vel else bodyOf[p]?.vel
}
