/*
 * Handles assignments on a track table. Writes to Looped, TimePosition and Priority update the
 * shared Ref cells, and they are forwarded to the play session only when both the session and the
 * script track exist. Any other key is stored raw on the table.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.engine.PlaySession
import kotlin.jvm.internal.Ref
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.ThreeArgFunction

internal class TrackPropertySetter(
    private val looped: Ref.ObjectRef<Boolean>, private val st: PlaySession.ScriptTrack?,
    private val priority: Ref.ObjectRef<Int?>, private val play: PlaySession?
) : ThreeArgFunction() {
    override fun call(self: LuaValue, k: LuaValue, v: LuaValue): LuaValue {
        when (k.tojstring()) {
            "Looped" -> { looped.element = v.toboolean(); st?.let { play?.adjustTrack(it, looped = looped.element) } }
            "TimePosition" -> st?.let { play?.adjustTrack(it, time = v.optdouble(0.0).toFloat()) }
            "Priority" -> {
                // Priority accepts an EnumItemV userdata, whose value is used, or a number, and it
                // defaults to 1000 for nil.
                priority.element = ((if (v.isuserdata()) v.touserdata() else null) as? EnumItemV)?.value ?: v.optint(1000)
                st?.let { play?.adjustTrack(it, priority = priority.element) }
            }
            else -> (self as LuaTable).rawset(k, v)
        }
        return NONE
    }
}
