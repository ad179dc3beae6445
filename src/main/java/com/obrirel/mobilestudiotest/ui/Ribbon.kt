/*
 * The editor's ribbon: a row of tabs (Home, Model, Plugins) over a sideways-scrolling row of
 * command buttons in groups. Home holds the file commands, undo and redo, the clipboard (Delete
 * asks first when Settings.confirmDelete is on), the four tools with multi-select and box select,
 * play (also as the selected part or model) and the settings dialog;
 * Model the snap options, the part shapes and insert object, grouping, anchoring, zoom and solid
 * modeling; Plugins the toolbar buttons and widgets the loaded plugins made and
 * "Install plugin". Each button calls a Studio member or asks [Ribbon.Host]. The row is rebuilt
 * when the tab changes or, on the Plugins tab, when the plugins change; sync() restyles the live
 * buttons (the current tool, toggles, steps, play and stop) after any Studio change. Home's cloud
 * group (Publish, Versions, Avatar) works on a place opened from the cloud (ui/CloudUi).
 */
package com.obrirel.mobilestudiotest.ui

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import com.obrirel.mobilestudiotest.core.PluginButton
import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.core.SolidModeling
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.core.Tool
import com.obrirel.mobilestudiotest.model.fmtNum

/** The ribbon of command buttons above the editor's panes; a Studio.Listener. */
class Ribbon(ctx: Context, private val studio: Studio, private val host: Host) :
    LinearLayout(ctx), Studio.Listener {

    /** What the ribbon asks of the activity: the MainActions, and opening and saving the place. */
    interface Host : MainActions {
        /** Picks a place or model file to open. */
        fun openFile()
        /** Writes the place to the file it came from, or asks for one. */
        fun save()
        /** Asks for a new file and writes the place there. */
        fun saveAs()
    }

    /**
     * A button whose look follows the studio: highlighted while [on], dimmed and inert unless
     * [enabled], and labelled by [label]; sync() applies all three.
     */
    private class Live(val view: LinearLayout, val on: (() -> Boolean)?, val enabled: (() -> Boolean)?,
                       val label: (() -> String)?)

    private val tabNames = listOf("Home", "Model", "Plugins")
    private val tabViews = ArrayList<TextView>()
    /** Index into tabNames of the shown tab. */
    private var tab = 0
    /** The shown tab's buttons, in groups. */
    private val row = LinearLayout(ctx).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    /** The shown tab's buttons that sync() restyles; refilled with the row. */
    private val live = ArrayList<Live>()

    init {
        orientation = VERTICAL
        setBackgroundColor(Ui.theme.ribbon)
        val tabs = LinearLayout(ctx).apply { orientation = HORIZONTAL }
        tabNames.forEachIndexed { i, name ->
            val t = Ui.text(ctx, name, 12f).apply {
                gravity = Gravity.CENTER
                setPadding(Ui.dp(ctx, 14f), Ui.dp(ctx, 5f), Ui.dp(ctx, 14f), Ui.dp(ctx, 5f))
                setOnClickListener { tab = i; refresh() }
            }
            tabViews += t
            tabs.addView(t, Ui.lp(-2, -2))
        }
        addView(tabs, Ui.lp(-1, -2))
        addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        }, Ui.lp(-1, -2))
        refresh()
    }

    // Studio calls some of these on the thread that made the change (a play stopped by a script
    // runs on the GL thread), so they go through onUi.
    override fun onToolChanged() = onUi { sync() }
    override fun onPlayStateChanged() = onUi { sync() }
    override fun onSelectionChanged() = onUi { sync() }
    /** The Plugins tab lists the plugins' buttons and widgets, so it is rebuilt. */
    override fun onPluginsChanged() = onUi { if (tab == 2) refresh() else sync() }

    /** Runs [f] now on the UI thread, else posts it there. */
    private fun onUi(f: () -> Unit) { if (Looper.myLooper() === Looper.getMainLooper()) f() else post { f() } }

    /** Restyles the tabs and rebuilds the shown tab's buttons. */
    fun refresh() {
        tabViews.forEachIndexed { i, t ->
            t.setTextColor(if (i == tab) Ui.TEXT else Ui.DIM)
            t.setBackgroundColor(if (i == tab) Ui.PANEL else 0)
        }
        row.removeAllViews(); live.clear()
        when (tab) {
            0 -> home()
            1 -> model()
            else -> plugins()
        }
        sync()
    }

    /** Applies each live button's highlight, enabled state and label. */
    fun sync() {
        for (l in live) {
            val on = l.on?.invoke() == true
            l.view.background = Ui.rippleBg(context, if (on) Ui.theme.select else 0, 4f)
            l.enabled?.invoke()?.let { l.view.isEnabled = it; l.view.alpha = if (it) 1f else 0.4f }
            l.label?.let { (l.view.getChildAt(1) as TextView).text = it() }
        }
    }

    private fun home() {
        group(button("Open", "Open") { host.openFile() },
            button("Save", "Save") { host.save() },
            button("Save", "Save as") { host.saveAs() },
            button("Download", "Export") { host.exportSelection() })
        // A place opened from the cloud (ui/CloudUi): Publish, its versions, its game's avatar settings.
        val cloud = { studio.cloud != null }
        group(button("Publish", "Publish", enabled = cloud) { CloudUi.publish(context as Activity, studio, true) },
            button("History", "Versions", enabled = cloud) { studio.cloud?.let { CloudUi.versions(context as Activity, host, it) } },
            button("Settings", "Avatar", enabled = cloud) { CloudUi.avatarSettings(context as Activity, studio) })
        group(button("Undo", "Undo") { studio.undo.undo() },
            button("Redo", "Redo") { studio.undo.redo() })
        group(button("Paste", "Paste", enabled = { studio.hasClipboard }) { studio.paste(null) },
            button("Copy", "Copy") { studio.copySelection(); sync() },
            button("Cut", "Cut") { studio.cutSelection() },
            button("Duplicate", "Duplicate") { studio.duplicateSelection() },
            button("Delete", "Delete") {
                if (Settings.confirmDelete) Dialogs.confirm(context, "Delete", "Delete the selection?", "Delete") { studio.deleteSelection() }
                else studio.deleteSelection()
            })
        group(*listOf(Tool.SELECT to "Select", Tool.MOVE to "Move", Tool.SCALE to "Scale", Tool.ROTATE to "Rotate")
            .map { (t, name) -> button(name, name, on = { studio.tool == t }) { studio.tool = t } }.toTypedArray()
            + button("SelectAll", "Multi-select", on = { studio.multiSelect }) { studio.multiSelect = !studio.multiSelect }
            + button("BoxSelect", "Box select", on = { studio.boxSelect }) { studio.boxSelect = !studio.boxSelect })
        // Play as: the one selected part or model becomes the character.
        val playAs = { synchronized(studio.lock) { studio.selection.singleOrNull()?.takeIf { it.isA("BasePart") || it.isA("Model") } } }
        group(button("Play", "Play", enabled = { !studio.isPlaying }) { studio.startPlay() },
            button("Fwd", "Play here", enabled = { !studio.isPlaying }) { studio.playHere() },
            button("Play", "Play as", enabled = { !studio.isPlaying && playAs() != null }) { playAs()?.let { studio.playAs(it) } },
            button("Stop", "Stop", enabled = { studio.isPlaying }) { studio.stopPlay() })
        group(button("Settings", "Settings") { SettingsDialog.show(context as Activity, studio, host) })
    }

    private fun model() {
        group(button("Move_P", "Snap", on = { studio.snapEnabled }) { studio.snapEnabled = !studio.snapEnabled; sync() },
            button("Move_P", "", label = { "${fmtNum(studio.moveSnap)} studs" }) {
                step("Move snap (studs)", studio.moveSnap) { studio.moveSnap = it }
            },
            button("Rotate_P", "Rotate snap", on = { studio.rotSnapEnabled }) { studio.rotSnapEnabled = !studio.rotSnapEnabled; sync() },
            button("Rotate_P", "", label = { "${fmtNum(studio.rotSnap)}°" }) {
                step("Rotate snap (degrees)", studio.rotSnap) { studio.rotSnap = it }
            })
        group(button("Collisions", "Collisions", on = { studio.collisionsEnabled }) {
                studio.collisionsEnabled = !studio.collisionsEnabled; sync()
            },
            button("Model", "Inside models", on = { studio.selectInsideModels }) {
                studio.selectInsideModels = !studio.selectInsideModels
            })
        // The shape codes of Studio.insertPart.
        group(button("Part_Block", "Part") { studio.insertPart(1) },
            button("Part_Sphere", "Sphere") { studio.insertPart(0) },
            button("Part_Cylinder", "Cylinder") { studio.insertPart(2) },
            button("Part_Wedge", "Wedge") { studio.insertPart(3) },
            button("Part_CornerWedge", "Corner") { studio.insertPart(4) },
            button("InsertObject", "Object…") { Dialogs.pickClass(context, "Insert object") { studio.insertObject(it) } })
        group(button("Group", "Group") { studio.groupSelection() },
            button("Ungroup", "Ungroup") { studio.ungroupSelection() },
            button("Anchor", "Anchor", on = { anchored() }) { studio.setAnchored(!anchored()); sync() },
            button("ZoomTo", "Zoom to") { studio.focusSelection() })
        group(button("Union", "Union") { SolidModeling.combine(studio, false)?.let { studio.toast(it) } },
            button("Intersect", "Intersect") { SolidModeling.combine(studio, true)?.let { studio.toast(it) } },
            button("Negate", "Negate") { if (SolidModeling.negate(studio) == 0) studio.toast("Select parts to negate.") },
            button("Separate", "Separate") { SolidModeling.separate(studio)?.let { studio.toast(it) } })
        group(button("Toolbox", "To Toolbox") { host.addSelectionToToolbox() })
    }

    private fun plugins() {
        // One group per plugin, in the order their first buttons were made.
        studio.pluginButtons.groupBy { it.pluginName }.values.forEach { buttons ->
            group(*buttons.map { pluginButton(it) }.toTypedArray())
        }
        val widgets = studio.pluginWidgets.map { w ->
            button("Float", (w.inst["Title"] as? String)?.ifEmpty { null } ?: w.inst.name, on = { w.inst["Enabled"] == true }) {
                synchronized(studio.lock) { w.inst["Enabled"] = w.inst["Enabled"] != true }
                // Tells the listeners, the GUI overlay among them, that a widget opened or closed.
                studio.notifyPluginButtons()
            }
        }
        if (widgets.isNotEmpty()) group(*widgets.toTypedArray())
        group(button("PluginsFolder", "Install plugin") { host.pickPluginFile() })
    }

    /** A plugin's toolbar button: highlighted while Active, dimmed while not Enabled. */
    private fun pluginButton(b: PluginButton) =
        button("Plugin", (b.inst["Text"] as? String)?.ifEmpty { null } ?: b.inst.name,
            on = { b.inst["Active"] == true }, enabled = { b.inst["Enabled"] != false }) { studio.clickPluginButton(b) }

    /** True when parts are selected and all of them are anchored. */
    private fun anchored() = synchronized(studio.lock) {
        studio.selectedParts().let { ps -> ps.isNotEmpty() && ps.all { it["Anchored"] == true } }
    }

    /** Asks for a positive step starting at [current]; [set] gets it. */
    private fun step(title: String, current: Float, set: (Float) -> Unit) {
        Dialogs.prompt(context, title, fmtNum(current)) { s ->
            val v = s.trim().toFloatOrNull()
            if (v != null && v > 0f) { set(v); sync() } else studio.toast("\"$s\" isn't a positive number")
        }
    }

    /** Adds [buttons] to the row, after a divider when the row already has a group. */
    private fun group(vararg buttons: View) {
        if (row.childCount > 0) row.addView(Ui.divider(context, true).apply {
            layoutParams = Ui.lp(1, Ui.dp(context, 40f)).apply { leftMargin = Ui.dp(context, 4f); rightMargin = Ui.dp(context, 4f) }
        })
        buttons.forEach { row.addView(it, Ui.lp(-2, -2)) }
    }

    /** A ribbon button: the general icon [icon] above [text]; see [Live] for the other arguments. */
    private fun button(icon: String, text: String, on: (() -> Boolean)? = null, enabled: (() -> Boolean)? = null,
                       label: (() -> String)? = null, onClick: () -> Unit) =
        Ui.toolButton(context, Icons.general(context, icon), text, onClick).apply {
            minimumWidth = Ui.dp(context, 56f)
            background = Ui.rippleBg(context, 0, 4f)
            if (on != null || enabled != null || label != null) live += Live(this, on, enabled, label)
        }
}
