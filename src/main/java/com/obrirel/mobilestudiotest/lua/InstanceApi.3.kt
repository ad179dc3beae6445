/*
 * Exposes engine objects to Lua as userdata whose key lookups are routed through metatables.
 * Signals are SignalRef userdata under signalMeta, and signalIndex turns Connect, Once and Wait
 * into calls on rt against the signal's owner and name. Connections are Connection userdata under
 * connMeta, offering Disconnect and a Connected flag.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.Instance
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaUserdata
import org.luaj.vm2.LuaValue

/**
 * Lua bindings for instances, signals and connections.
 */
class InstanceApi(val rt: LuaRuntime) {
    val events: Set<String>

    // Metatables for signal and connection userdata
    val signalMeta = LuaTable()
    private val connMeta = LuaTable()
    private val commonMethods: Set<String>
    private val classMethods: Map<String, Set<String>>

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
}
