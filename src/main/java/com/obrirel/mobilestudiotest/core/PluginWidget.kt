package com.obrirel.mobilestudiotest.core

import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.model.Instance

/** A plugin GUI instance and the Lua runtime it belongs to. */
class PluginWidget(val inst: Instance, val rt: LuaRuntime)
