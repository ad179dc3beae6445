package com.obrirel.mobilestudiotest.core

import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.model.Instance

/**
 * One button contributed by a plugin, with the plugin's name and the Lua
 * runtime it belongs to.
 */
class PluginButton(val inst: Instance, val pluginName: String, val rt: LuaRuntime)
