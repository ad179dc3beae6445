/*
 * Keeps plugin files in an app-private folder, records which ones are switched off in shared
 * preferences, and loads the enabled ones into the studio's edit runtime. install runs detect to
 * pick a format and extension, cleans the name, writes the bytes and marks the file enabled.
 * loadAll tears down every loaded plugin and its buttons, widgets and CoreGui children under
 * studio.lock. It then chains loadNext posts on the main thread so each enabled file goes through
 * load in turn. A generation counter shared by loadAll and loadNext drops an older chain once a
 * newer reload starts.
 */
package com.obrirel.mobilestudiotest.core

import android.content.Context
import com.obrirel.mobilestudiotest.format.RbxFile
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import java.io.File
import java.util.Locale

/**
 * Local plugin store: extra plugins loaded straight from device storage
 * (an .rbxm model, a .bin downloaded from the web, or a .lua script).
 *
 * Files live in filesDir/plugins and survive restarts. Each can be disabled and
 * re-enabled without deleting it.
 */
class PluginManager(private val studio: Studio) {

    private val prefs by lazy { studio.app.getSharedPreferences("plugins_state", Context.MODE_PRIVATE) }

    /**
     * mkdirs runs on every call, so callers can rely on the folder existing.
     */
    fun getDir(): File = File(studio.app.filesDir, "plugins").apply { mkdirs() }

    fun list(): List<File> = getDir().listFiles()?.filter { it.isFile }?.sortedBy { it.name.lowercase() } ?: emptyList()

    /**
     * Only the disabled state is stored, under an "off:" key, so a file with no entry counts as
     * enabled.
     */
    fun isEnabled(f: File): Boolean = !prefs.getBoolean("off:" + f.name, false)

    fun setEnabled(f: File, on: Boolean) {
        prefs.edit().putBoolean("off:" + f.name, !on).apply()
    }

    /**
     * Identify the plugin format from raw bytes: a binary or XML model, or Lua source.
     */
    fun detect(bytes: ByteArray): Pair<ByteArray, String> {
        // Unwrap any container around the model so the underlying data is recognized.
        val b = RbxFile.unwrap(bytes)
        if (RbxFile.isBinary(b)) return b to "rbxm"
        if (RbxFile.isXml(b)) return b to "rbxmx"
        // Only the first 4096 bytes are decoded for the Lua heuristic, so large files cost no more
        // to check.
        val text = String(b, 0, minOf(b.size, 4096), Charsets.UTF_8)
        val hasNul = text.any { it == '\u0000' }
        val binaryish = text.count { it.isISOControl() && it != '\n' && it != '\r' && it != '\t' }
        // Text counts as Lua only if it has no NUL, fewer than four control characters other than
        // newline, CR or tab, and at least one whole-word keyword; "print('hi')" passes, while a
        // random binary blob with NULs does not.
        if (!hasNul && binaryish < 4 && Regex("""\b(local|function|end|return|plugin|game|print|require)\b""").containsMatchIn(text)) {
            return b to "lua"
        }
        throw IllegalArgumentException(
            "This file isn't a Roblox plugin. Expected a model file (.rbxm/.rbxmx, or a .bin " +
            "downloaded from Roblox) or Lua source."
        )
    }

    /** Validate the bytes, store as a safe file, enable it, and return the file. */
    fun install(name: String, bytes: ByteArray): File {
        val (data, ext) = detect(bytes)
        // Drops any directory part with either separator, so a name like "a/b\\c.rbxm" becomes
        // "c.rbxm".
        var base = name.substringAfterLast('/').substringAfterLast('\\')
        val known = setOf("rbxm", "rbxmx", "lua", "luau", "txt", "bin", "rbxl", "rbxlx")
        // Strips only a known extension, since the stored extension comes from detect; for example
        // "Tool.bin" holding a binary model is saved as "Tool.rbxm".
        if (base.substringAfterLast('.', "").lowercase() in known) base = base.substringBeforeLast('.')
        // Characters outside letters, digits, dot, underscore, space and hyphen become
        // underscores, a blank result falls back to "Plugin", and the length is capped at 60. An
        // existing file with the same base and format is overwritten.
        base = base.replace(Regex("[^A-Za-z0-9._ -]"), "_").trim().ifBlank { "Plugin" }.take(60)
        val f = File(getDir(), "$base.$ext")
        f.writeBytes(data)
        setEnabled(f, true)
        return f
    }

    fun remove(f: File) {
        f.delete()
        // Dropping the flag means a later file with the same name starts out enabled.
        prefs.edit().remove("off:" + f.name).apply()
    }

    /**
     * Serial (re)load: unload everything currently loaded, then add the enabled files
     * back one at a time on the main thread so plugins stream in. A generation token
     * stops any still-pending queue when a newer load-all starts.
     */
    private var loadGen = 0

    fun loadAll() {
        val files = list()
        synchronized(studio.lock) {
            loaded.forEach { p ->
                studio.editRuntime.fire(p, "Unloading")
                studio.pluginMice.remove(p)
            }
            loaded.clear()
            studio.deactivatePlugin(null)
            studio.pluginButtons.clear()
            studio.pluginWidgets.clear()
            studio.editModel.findService("CoreGui")?.children?.toList()?.forEach { it.destroy() }
        }
        // Bumping loadGen makes any loadNext chain still queued from an earlier call return at its
        // next step.
        val gen = ++loadGen
        val queue = files.filter { isEnabled(it) }
        studio.notifyPluginButtons()
        studio.main.post { loadNext(gen, queue, 0) }
    }

    private fun loadNext(gen: Int, queue: List<File>, i: Int) {
        if (gen != loadGen) return
        if (i >= queue.size) { studio.notifyPluginButtons(); return }
        load(queue[i])
        studio.notifyPluginButtons()
        // Posting each step separately lets the main thread handle other work between plugins, so
        // they appear one at a time.
        studio.main.post { loadNext(gen, queue, i + 1) }
    }

    /**
     * Load one plugin: read the file, build the plugin tree, then run its scripts
     * while holding the studio lock.
     */
    fun load(f: File) {
        try {
            val plugin = InstanceFactory.create("Plugin").also { it.name = f.nameWithoutExtension }
            val scripts = mutableListOf<Instance>()
            val ext = f.extension.lowercase()
            val raw = f.readBytes()
            // Lua-type extensions skip detection; if detect throws for any other file, the raw
            // extension is kept and the model reader is tried anyway.
            val fmt = if (ext in setOf("lua", "luau", "txt")) "lua"
                      else try { detect(raw).second } catch (_: Exception) { ext }
            if (fmt == "lua") {
                val s = InstanceFactory.create("Script").also { it.name = f.nameWithoutExtension }
                s.set("Source", String(RbxFile.unwrap(raw), Charsets.UTF_8), false)
                s.attachRaw(plugin)
                scripts.add(s)
            } else {
                RbxFile.read(raw).roots.forEach { it.attachRaw(plugin) }
                for (d in plugin.descendants()) {
                    // A descendant is skipped if Disabled is true or Enabled is false.
                    val disabled = d.get("Disabled") == true || d.get("Enabled") == false
                    // A missing or non-enum RunContext counts as 0; only Scripts with value 0 or
                    // 3, or any LocalScript, are run.
                    val ctx = (d.get("RunContext") as? EnumValue)?.value ?: 0
                    val runs = (d.className == "Script" && (ctx == 0 || ctx == 3))
                        || d.className == "LocalScript"
                    if (!disabled && runs) scripts.add(d)
                }
            }
            // A plugin with nothing to run is never added to loaded, so loadAll has nothing to
            // unload for it.
            if (scripts.isEmpty()) { OutputLog.warn("Plugin ${f.name} has no Scripts to run"); return }
            synchronized(studio.lock) {
                // Every script gets the same wrapped Plugin object, bound under the name "plugin".
                val me = studio.editRuntime.wrap(plugin)
                loaded.add(plugin)
                scripts.forEach { studio.editRuntime.runScript(it, mapOf("plugin" to me)) }
            }
            OutputLog.info("Loaded plugin ${f.nameWithoutExtension}")
            // Once its scripts have had time to run, warn if the plugin hasn't registered
            // a toolbar button.
            studio.main.postDelayed({
                if (studio.pluginButtons.none { it.pluginName == plugin.name }) {
                    OutputLog.warn("Plugin ${plugin.name} hasn't added a toolbar button yet. " +
                        "If it uses features this app doesn't have, its errors are shown above.")
                }
            }, 4000)
        } catch (e: Exception) {
            // Failures are logged and swallowed, so loadNext still moves on to the next file.
            OutputLog.error("Failed to load plugin ${f.name}: ${e.message}")
        }
    }

    /** Plugin instances currently loaded. */
    private val loaded = mutableListOf<Instance>()
}
