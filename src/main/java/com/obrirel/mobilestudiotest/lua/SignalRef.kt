/*
 * Identifies a signal by the object that owns it and its name.
 */
package com.obrirel.mobilestudiotest.lua

class SignalRef(val owner: Any, val name: String)
