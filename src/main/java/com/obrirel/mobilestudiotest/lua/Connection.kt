/*
 * Records one Lua handler subscribed to a named event, with a once flag and mutable active state.
 */
package com.obrirel.mobilestudiotest.lua

import org.luaj.vm2.LuaValue

/** A handler connected to the event [name] of [owner]; [connected] tells whether it is still active. */
internal class Connection(val owner: Any, val name: String, val fn: LuaValue, val once: Boolean) {
    var connected: Boolean = true
}
