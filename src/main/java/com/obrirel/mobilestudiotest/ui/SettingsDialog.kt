/*
 * The settings dialog the ribbon opens: one compact row per core/Settings entry, under small
 * headings, each showing its value at the right. A tap flips a switch, picks from a short list or
 * asks for a number, and the row shows the new value at once; the readers take it from Settings
 * when they next look. A theme picked (or the current custom theme removed) and an icon pack
 * removed close the dialog and rebuild the screen through MainActions.applyThemeChange. A custom
 * theme is added by pasting its JSON (the form core/Theme.fromJson reads). An icon pack is
 * imported from a zip the activity's document picker returns under [SettingsDialog.PICK_ICONS].
 * The remembered web permissions of net/WebPermissions are listed and forgotten all together.
 */
package com.obrirel.mobilestudiotest.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView

import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.core.Theme
import com.obrirel.mobilestudiotest.model.fmtNum
import com.obrirel.mobilestudiotest.net.WebPermissions

import org.json.JSONObject

/** The editor's settings screen, a dialog. */
object SettingsDialog {
    /**
     * The request code of the document picker "Import zip…" starts with startActivityForResult.
     * The activity's onActivityResult hands the chosen file to Icons.importZip.
     */
    const val PICK_ICONS = 0x1C0B

    fun show(a: Activity, studio: Studio, actions: MainActions) {
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(a, 20f), 0, Ui.dp(a, 20f), Ui.dp(a, 8f))
        }
        var dlg: AlertDialog? = null
        /** Closes the dialog and rebuilds the screen in the current theme and icons. */
        fun repaint() { dlg?.dismiss(); actions.applyThemeChange() }

        fun heading(title: String) = box.addView(Ui.text(a, title, 12f, Ui.DIM, true).apply {
            setPadding(0, Ui.dp(a, 10f), 0, Ui.dp(a, 2f))
        })
        /** A row: [label], and [value] at the right; [onTap] gets a call that shows the value again. */
        fun row(label: String, value: () -> String, onTap: (shown: () -> Unit) -> Unit) {
            val v = Ui.text(a, value(), 13f, Color.LTGRAY)
            box.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(Ui.dp(a, 4f), Ui.dp(a, 7f), Ui.dp(a, 4f), Ui.dp(a, 7f))
                background = Ui.rippleBg(a, 0, 4f)
                addView(Ui.text(a, label, 13f, Color.WHITE), Ui.lp(0, -2, 1f))
                addView(v)
                setOnClickListener { onTap { v.text = value() } }
            }, Ui.lp(-1, -2))
        }
        fun switch(label: String, get: () -> Boolean, set: (Boolean) -> Unit) =
            row(label, { if (get()) "On" else "Off" }) { shown -> set(!get()); shown() }
        fun choice(label: String, options: List<String>, get: () -> String, set: (String) -> Unit) =
            row(label, get) { shown -> Dialogs.pick(a, label, options, null, options.indexOf(get())) { set(options[it]); shown() } }
        /** A positive number; when [zero] is given, 0 is allowed too and shown as [zero]. */
        fun number(label: String, get: () -> Float, zero: String? = null, set: (Float) -> Unit) =
            row(label, { get().let { if (it == 0f && zero != null) zero else fmtNum(it) } }) { shown ->
                Dialogs.prompt(a, label, fmtNum(get())) { s ->
                    val f = s.trim().toFloatOrNull()
                    if (f != null && (f > 0f || f == 0f && zero != null)) { set(f); shown() }
                    else studio.toast("\"$s\" isn't a positive number")
                }
            }

        heading("Appearance")
        row("Theme", { Settings.themeName }) {
            val names = Settings.allThemes().map { it.name }
            Dialogs.pick(a, "Theme", names, null, names.indexOf(Settings.themeName)) {
                if (names[it] != Settings.themeName) { Settings.themeName = names[it]; repaint() }
            }
        }
        row("Add theme…", { "" }) { shown ->
            Dialogs.prompt(a, "Paste the theme's JSON", "") { s ->
                try {
                    val t = Theme.fromJson(JSONObject(s))
                    Settings.saveCustomThemes(Settings.customThemes().filter { it.name != t.name } + t)
                    studio.toast("Added theme ${t.name}")
                    shown()
                } catch (e: Exception) { studio.toast("Not a theme: ${e.message}") }
            }
        }
        row("Remove theme…", { "${Settings.customThemes().size} custom" }) { shown ->
            val custom = Settings.customThemes()
            if (custom.isEmpty()) studio.toast("No custom themes")
            else Dialogs.pick(a, "Remove theme", custom.map { it.name }, null) { i ->
                Settings.saveCustomThemes(custom.filterIndexed { j, _ -> j != i })
                if (custom[i].name == Settings.themeName) repaint() else shown()
            }
        }
        row("Icon pack", { if (Icons.installed) "Imported" else "Built-in" }) {
            Dialogs.pick(a, "Icon pack", if (Icons.installed) listOf("Import zip…", "Remove") else listOf("Import zip…"), null) {
                dlg?.dismiss()
                if (it == 0) a.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_ICONS)
                else { Icons.remove(a); repaint() }
            }
        }

        heading("Editor camera")
        number("Fly speed", { Settings.flySpeed }) { studio.flySpeed = it }
        number("Sensitivity", { Settings.cameraSensitivity }) { Settings.cameraSensitivity = it }
        switch("Smoothing", { Settings.cameraSmoothing }) { Settings.cameraSmoothing = it }

        heading("Play-test")
        number("Camera sensitivity", { Settings.playCameraSensitivity }) { Settings.playCameraSensitivity = it }
        choice("Camera mode", listOf("Classic", "Follow"), { Settings.cameraMode }) { Settings.cameraMode = it }
        choice("Movement mode", listOf("Dynamic Thumbstick", "Tap to Move"), { Settings.movementMode }) {
            Settings.movementMode = it
        }
        switch("Shift-lock switch", { Settings.shiftLockSwitch }) { Settings.shiftLockSwitch = it }
        choice("Volume", (0..10).map { "$it" }, { "${Settings.volume}" }) { Settings.volume = it.toInt() }
        switch("Hide windows", { Settings.hideWindowsInPlaytest }) { Settings.hideWindowsInPlaytest = it }

        heading("Viewport")
        choice("Graphics quality", (1..10).map { "$it" }, { "${Settings.graphicsQuality}" }) { Settings.graphicsQuality = it.toInt() }
        choice("Render distance", listOf("Automatic", "500", "1000", "2000", "4000"), { Settings.renderDistance }) {
            Settings.renderDistance = it
        }
        switch("Modern materials", { Settings.modernMaterials }) { Settings.modernMaterials = it }
        switch("Show FPS", { Settings.showFps }) { Settings.showFps = it }

        heading("Script editor")
        number("Font size", { Settings.editorFontSize }) { Settings.editorFontSize = it }
        switch("Autocomplete", { Settings.autocomplete }) { Settings.autocomplete = it }
        switch("Auto-indent", { Settings.autoIndent }) { Settings.autoIndent = it }
        switch("Auto-close brackets", { Settings.autoCloseBrackets }) { Settings.autoCloseBrackets = it }

        heading("GUI and plugins")
        switch("Smart guides", { Settings.guiSmartGuides }) { Settings.guiSmartGuides = it }
        number("Grid", { Settings.guiGrid.toFloat() }, "Off") { Settings.guiGrid = it.toInt() }
        number("Plugin UI scale", { Settings.pluginUiScale }, "Automatic") { Settings.pluginUiScale = it }

        heading("Editing")
        switch("Confirm delete", { Settings.confirmDelete }) { Settings.confirmDelete = it }

        heading("Web")
        row("Web permissions", { "${WebPermissions.remembered(a).size} sites" }) { shown ->
            val sites = WebPermissions.remembered(a).entries.sortedBy { it.key }
            Glass.show(Dialogs.themed(a).setTitle("Web permissions")
                .setMessage(if (sites.isEmpty()) "No site was allowed or blocked yet."
                    else sites.joinToString("\n") { (host, ok) -> "$host: ${if (ok) "allowed" else "blocked"}" })
                .setPositiveButton("Forget all") { _, _ -> WebPermissions.forgetAll(a); shown() }
                .setNegativeButton("Close", null))
        }

        dlg = Glass.show(Dialogs.themed(a).setTitle("Settings")
            .setView(ScrollView(a).apply { addView(box) })
            .setNegativeButton("Close", null))
    }
}
