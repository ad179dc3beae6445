/*
 * Local plugins through the app's Studio: a .lua plugin and an .rbxm plugin (written with RbxBinaryWriter) are
 * installed, loadAll runs them (one file per main-looper post, so the looper is idled), their toolbar buttons appear
 * and clicking one runs its Click handler; a disabled plugin stays unloaded until enabled again, a removed one is gone.
 */
package com.obrirel.mobilestudiotest.core

import com.obrirel.mobilestudiotest.StudioApp
import com.obrirel.mobilestudiotest.format.RbxBinaryWriter
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.ui.idle
import com.obrirel.mobilestudiotest.ui.logged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    private val studio = (RuntimeEnvironment.getApplication() as StudioApp).studio

    /** Plugin source that adds one toolbar button whose Click prints "[name] clicked". */
    private fun source(name: String) = """
        local b = plugin:CreateToolbar("$name tools"):CreateButton("$name", "Tip", "")
        b.Click:Connect(function() print("$name clicked") end)
    """.trimIndent()

    private fun loadAll() { studio.plugins.loadAll(); idle() }

    @Before
    fun clearLog() = OutputLog.clear()

    @Test
    fun luaAndRbxmPluginsLoadAndTheirButtonsClick() {
        studio.plugins.install("Hello.lua", source("Hello").toByteArray())
        val script = InstanceFactory.create("Script").apply { name = "Main"; set("Source", source("Packed"), false) }
        val folder = InstanceFactory.create("Folder").apply { name = "Packed" }
        script.attachRaw(folder)
        val file = studio.plugins.install("Packed.bin", RbxBinaryWriter.write(listOf(folder), emptyMap()))
        assertEquals("Packed.rbxm", file.name)

        loadAll()
        assertEquals(setOf("Hello", "Packed"), studio.pluginButtons.map { it.pluginName }.toSet())
        studio.clickPluginButton(studio.pluginButtons.first { it.pluginName == "Packed" })
        studio.clickPluginButton(studio.pluginButtons.first { it.pluginName == "Hello" })
        studio.frame(1f / 60f)
        assertEquals(listOf("Packed clicked", "Hello clicked"), logged())
    }

    @Test
    fun disabledPluginsStayUnloadedAndRemovedOnesAreGone() {
        val f = studio.plugins.install("Hello.lua", source("Hello").toByteArray())
        studio.plugins.setEnabled(f, false)
        loadAll()
        assertTrue(studio.pluginButtons.isEmpty())
        studio.plugins.setEnabled(f, true)
        loadAll()
        assertEquals(listOf("Hello"), studio.pluginButtons.map { it.pluginName })
        studio.plugins.remove(f)
        loadAll()
        assertTrue(studio.plugins.list().isEmpty()); assertTrue(studio.pluginButtons.isEmpty())
    }
}
