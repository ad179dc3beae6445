/*
 * The launcher activity, which hosts the editor. It wires the process's Studio (kept by StudioApp,
 * so it outlives a rotation, which rebuilds only the views) to the screen: a top bar with the
 * place's file name and unsaved mark, the Ribbon, and panes sized with Splitters: Explorer over
 * Properties on the left, the 3D viewport with the GUI overlay (or the shown script's editor, one
 * tab per opened script) in the middle above Output, the Toolbox on the right. It makes the init
 * calls of the font, icon, image, asset and material-texture loaders, sets Studio's toast,
 * open-script and plugin-menu hooks and the web-permission prompt, registers its panels as Studio
 * listeners (hiding the panes in a play-test when Settings.hideWindowsInPlaytest is on), and
 * implements MainActions and the ribbon's file commands with the system's document pickers (which
 * also fetch ui/SettingsDialog's icon-pack zip). writeTo(Uri) is declared here because ui/Create
 * finds it by reflection. Until a place is open, ui/StartScreen covers the editor; the top bar's
 * Home button brings it back.
 */
package com.obrirel.mobilestudiotest

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.PlaceFactory
import com.obrirel.mobilestudiotest.core.Recents
import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.engine.Avatar
import com.obrirel.mobilestudiotest.format.RbxDocument
import com.obrirel.mobilestudiotest.format.RbxFile
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.net.Accounts
import com.obrirel.mobilestudiotest.net.AssetFetcher
import com.obrirel.mobilestudiotest.net.CloudPlace
import com.obrirel.mobilestudiotest.net.ImageLoader
import com.obrirel.mobilestudiotest.net.WebPermissions
import com.obrirel.mobilestudiotest.render.MaterialTextures
import com.obrirel.mobilestudiotest.render.Viewport
import com.obrirel.mobilestudiotest.render.ViewportTouch
import com.obrirel.mobilestudiotest.ui.AccountUi
import com.obrirel.mobilestudiotest.ui.CloudUi
import com.obrirel.mobilestudiotest.ui.Dialogs
import com.obrirel.mobilestudiotest.ui.ExplorerPanel
import com.obrirel.mobilestudiotest.ui.Fonts
import com.obrirel.mobilestudiotest.ui.Glass
import com.obrirel.mobilestudiotest.ui.GuiOverlay
import com.obrirel.mobilestudiotest.ui.Icons
import com.obrirel.mobilestudiotest.ui.OutputPanel
import com.obrirel.mobilestudiotest.ui.PlayHud
import com.obrirel.mobilestudiotest.ui.PropertiesPanel
import com.obrirel.mobilestudiotest.ui.Ribbon
import com.obrirel.mobilestudiotest.ui.ScriptEditor
import com.obrirel.mobilestudiotest.ui.SettingsDialog
import com.obrirel.mobilestudiotest.ui.Splitter
import com.obrirel.mobilestudiotest.ui.StartScreen
import com.obrirel.mobilestudiotest.ui.ToolboxPanel
import com.obrirel.mobilestudiotest.ui.Ui

import java.io.FileNotFoundException

/** The editor's screen. The panes are public for the screens and input handlers that build on it. */
class MainActivity : Activity(), Ribbon.Host {
    lateinit var studio: Studio; private set

    /** The bar above the ribbon: the place's name and unsaved mark; buttons may be added at its end. */
    lateinit var topBar: LinearLayout; private set
    private lateinit var fileLabel: TextView
    lateinit var ribbon: Ribbon; private set
    lateinit var viewport: Viewport; private set
    /** The game and plugin GUIs, over the viewport; touch on the viewport goes through it. */
    lateinit var overlay: GuiOverlay; private set
    /** The thumbstick, fly pad and play controls over the overlay; ViewportTouch takes the viewport's own touch. */
    lateinit var hud: PlayHud; private set
    lateinit var explorer: ExplorerPanel; private set
    lateinit var properties: PropertiesPanel; private set
    lateinit var toolbox: ToolboxPanel; private set
    lateinit var output: OutputPanel; private set

    /** The editor's whole screen, hidden while the start screen shows. */
    private lateinit var editor: View
    /** The start screen over the editor, or null while the editor shows. */
    private var start: StartScreen? = null

    /** Holds the viewport and the overlay, and above them the shown script editor. */
    private lateinit var docFrame: FrameLayout
    /** The tabs above docFrame: the place and each opened script; hidden while no script is open. */
    private lateinit var docBar: HorizontalScrollView
    private lateinit var docTabs: LinearLayout
    private val scripts = ArrayList<ScriptEditor>()
    /** The script editor shown over the viewport; null shows the place. */
    private var shownScript: ScriptEditor? = null
    /** The panes around the viewport and their splitters, hidden in a play-test when Settings.hideWindowsInPlaytest is on. */
    private val panes = ArrayList<View>()

    /** The listeners added to studio.listeners, removed in onDestroy. */
    private val registered = ArrayList<Studio.Listener>()
    /** The content of the file saveBytesAs asked the picker for; StudioApp keeps it across a rotation. */
    private var pendingBytes: (() -> ByteArray)?
        get() = (application as StudioApp).pendingBytes
        set(v) { (application as StudioApp).pendingBytes = v }

    /** The top bar's name and mark, the script tabs and the overlay follow the place. */
    private val screenListener = object : Studio.Listener {
        override fun onDirtyChanged() = runOnUiThread { showTitle() }
        override fun onModelReplaced() = runOnUiThread { showTitle(); closeStaleScripts(); overlay.invalidate() }
        override fun onTreeChanged() = overlay.postInvalidate()
        override fun onPropsChanged() = overlay.postInvalidate()
        override fun onPluginsChanged() = overlay.postInvalidate()
        override fun onPlayStateChanged() = runOnUiThread {
            val shown = if (studio.isPlaying && Settings.hideWindowsInPlaytest) View.GONE else View.VISIBLE
            panes.forEach { it.visibility = shown }
        }
    }

    /**
     * Redraws the overlay every 16 ms while it shows something, a plugin's panel is open or a
     * play-test runs; onPause takes it off the queue.
     */
    private val redraw = object : Runnable {
        override fun run() {
            if (studio.isPlaying || overlay.hasContent || studio.pluginWidgets.any { it.inst["Enabled"] == true }) overlay.invalidate()
            overlay.postDelayed(this, 16)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        studio = (application as StudioApp).studio
        Fonts.init(assets)
        Icons.init(this)
        ImageLoader.init(this)
        AssetFetcher.init(this)
        MaterialTextures.init(this)
        studio.toastHandler = { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        studio.openScriptHandler = { s -> runOnUiThread { openScript(s) } }
        studio.pluginMenuHandler = { t, labels, pick -> pluginMenu(t, labels, pick) }
        WebPermissions.asker = { host, who, onResult -> runOnUiThread { askWeb(host, who, onResult) } }

        editor = buildScreen()
        setContentView(editor)
        topBar.addView(Ui.iconButton(this, Icons.general(this, "Home"), 28f) { showStart() }
            .apply { contentDescription = "Start screen" })
        showTitle()
        screenListener.onPlayStateChanged()
        for (l in listOf(explorer, properties, ribbon, screenListener)) { studio.listeners += l; registered += l }

        // The process's first activity resolves the playtest avatar; the start screen shows until
        // a place is open, also after a rotation.
        val app = application as StudioApp
        if (!app.started) {
            app.started = true
            Avatar.refresh(this)
        }
        if (!app.placeOpened) showStart()
    }

    override fun onResume() {
        super.onResume()
        viewport.onResume()
        overlay.post(redraw)
    }

    override fun onPause() {
        overlay.removeCallbacks(redraw)
        viewport.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        studio.listeners.removeAll(registered.toSet())
        studio.toastHandler = null
        studio.openScriptHandler = null
        studio.pluginMenuHandler = null
        WebPermissions.asker = null
        super.onDestroy()
    }

    // ───────────────────────────────────────────────────────────── the screen

    private fun buildScreen(): View {
        val dm = resources.displayMetrics
        explorer = ExplorerPanel(this, studio)
        properties = PropertiesPanel(this, studio)
        toolbox = ToolboxPanel(this, studio, this)
        output = OutputPanel(this, studio)
        ribbon = Ribbon(this, studio, this)
        viewport = Viewport(this, studio)
        overlay = GuiOverlay(this, studio).apply { onCoreMenu = { _, _ -> coreMenu() } }
        hud = PlayHud(this, studio, overlay)
        viewport.setOnTouchListener(ViewportTouch(studio, overlay, hud))

        fileLabel = Ui.text(this, "", 14f, Ui.TEXT, true)
        topBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Ui.theme.topbar); minimumHeight = Ui.dp(this@MainActivity, 36f)
            setPadding(Ui.dp(this@MainActivity, 10f), 0, Ui.dp(this@MainActivity, 4f), 0)
            addView(ImageView(this@MainActivity).apply { setImageDrawable(Icons.general(this@MainActivity, "Place")) },
                Ui.lp(Ui.dp(this@MainActivity, 20f), Ui.dp(this@MainActivity, 20f)).apply { rightMargin = Ui.dp(this@MainActivity, 8f) })
            addView(fileLabel, Ui.lp(0, -2, 1f))
        }

        docFrame = FrameLayout(this).apply {
            addView(viewport, FrameLayout.LayoutParams(-1, -1))
            addView(this@MainActivity.overlay, FrameLayout.LayoutParams(-1, -1))
            hud.addTo(this)
        }
        docTabs = LinearLayout(this)
        docBar = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; setBackgroundColor(Ui.HEADER); visibility = View.GONE
            addView(docTabs)
        }

        // Starting sizes, as shares of the screen; the splitters change them.
        explorer.layoutParams = Ui.lp(-1, (dm.heightPixels * 0.35f).toInt())
        output.layoutParams = Ui.lp(-1, (dm.heightPixels * 0.22f).toInt())
        val left = column(explorer, splitter(explorer, false, 1), properties.apply { layoutParams = Ui.lp(-1, 0, 1f) })
            .apply { layoutParams = Ui.lp((dm.widthPixels * 0.2f).toInt(), -1) }
        toolbox.layoutParams = Ui.lp((dm.widthPixels * 0.24f).toInt(), -1)
        val center = column(docBar.apply { layoutParams = Ui.lp(-1, -2) }, docFrame.apply { layoutParams = Ui.lp(-1, 0, 1f) },
            splitter(output, false, -1), output).apply { layoutParams = Ui.lp(0, -1, 1f) }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(left); addView(splitter(left, true, 1)); addView(center)
            addView(splitter(toolbox, true, -1)); addView(toolbox)
        }
        panes += listOf(left, body.getChildAt(1), body.getChildAt(3), toolbox, center.getChildAt(2), output)
        return column(topBar.apply { layoutParams = Ui.lp(-1, -2) }, ribbon.apply { layoutParams = Ui.lp(-1, -2) },
            Ui.divider(this, false), body.apply { layoutParams = Ui.lp(-1, 0, 1f) }).apply { setBackgroundColor(Ui.theme.bg) }
    }

    /** Puts the start screen over the editor (the place stays loaded behind it). */
    private fun showStart() {
        (application as StudioApp).placeOpened = false
        if (start != null) return
        start = StartScreen(this, studio, this, ::openRecent, ::showEditor)
        addContentView(start, FrameLayout.LayoutParams(-1, -1))
        editor.visibility = View.INVISIBLE
    }

    /** Takes the start screen away, showing the editor on the place now open. */
    private fun showEditor() {
        (application as StudioApp).placeOpened = true
        start?.let { (it.parent as ViewGroup).removeView(it) }
        start = null
        editor.visibility = View.VISIBLE
    }

    /** A vertical LinearLayout of [views], which carry their own layout params. */
    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    /**
     * A splitter that resizes [pane]: its width when [vertical], else its height, growing by the
     * drag times [sign] (+1 when the pane lies before the splitter), never below 80 dp.
     */
    private fun splitter(pane: View, vertical: Boolean, sign: Int): Splitter {
        val s = Splitter(this, vertical, { d ->
            val lp = pane.layoutParams
            val min = Ui.dp(this, 80f)
            if (vertical) lp.width = (lp.width + sign * d).toInt().coerceAtLeast(min)
            else lp.height = (lp.height + sign * d).toInt().coerceAtLeast(min)
            pane.layoutParams = lp
        })
        s.layoutParams = if (vertical) Ui.lp(s.thickness, -1) else Ui.lp(-1, s.thickness)
        return s
    }

    private fun showTitle() {
        fileLabel.text = if (studio.dirty) "${studio.fileName} ●" else studio.fileName
        if (scripts.isNotEmpty()) showDocTabs()
    }

    /** The game menu the play GUI's menu button opens: reset the character or leave the play-test. */
    private fun coreMenu() {
        Glass.show(Dialogs.themed(this).setTitle("Menu")
            .setItems(arrayOf("Reset character", "Leave")) { _, i ->
                if (i == 0) synchronized(studio.lock) { studio.play?.resetCharacter() } else studio.stopPlay()
            }
            .setNegativeButton("Resume", null))
    }

    /** A plugin's menu: [pick] gets the tapped index, or -1 when the list closes without one. */
    private fun pluginMenu(title: String, labels: List<String>, pick: (Int) -> Unit) {
        var picked = -1
        // Dismiss comes once, after a tap too: the plugin's coroutine waits for this answer.
        Glass.show(Dialogs.themed(this).setTitle(title)
            .setItems(labels.toTypedArray()) { _, i -> picked = i }
            .setOnDismissListener { pick(picked) })
    }

    /** Asks whether [who] may reach [host]; closing the dialog without an answer gives null. */
    private fun askWeb(host: String, who: String, onResult: (Boolean?) -> Unit) {
        var answer: Boolean? = null
        Glass.show(Dialogs.themed(this).setTitle("Allow web access?")
            .setMessage("$who wants to reach $host.")
            .setPositiveButton("Allow") { _, _ -> answer = true }
            .setNegativeButton("Block") { _, _ -> answer = false }
            .setOnDismissListener { onResult(answer) })
    }

    // ───────────────────────────────────────────────────────────── script tabs

    /** Shows [s]'s editor, opening a tab for it first if it has none. */
    private fun openScript(s: Instance) {
        showDoc(scripts.firstOrNull { it.script === s } ?: ScriptEditor(this, studio, s).also { scripts += it })
    }

    /** Shows [e] over the viewport, or the place when null. A hidden editor commits on detach. */
    private fun showDoc(e: ScriptEditor?) {
        shownScript?.let { docFrame.removeView(it) }
        shownScript = e
        e?.let { docFrame.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        showDocTabs()
    }

    private fun closeScript(e: ScriptEditor) {
        scripts.remove(e)
        if (shownScript === e) showDoc(null) else showDocTabs()
    }

    /** Closes the tabs of scripts in neither the edit model nor the shown one (a place replaced, a play-test ended). */
    private fun closeStaleScripts() {
        scripts.filter { it.script.root().let { r -> r !== studio.editModel && r !== studio.model } }.forEach { closeScript(it) }
    }

    private fun showDocTabs() {
        docTabs.removeAllViews()
        docBar.visibility = if (scripts.isEmpty()) View.GONE else View.VISIBLE
        if (scripts.isEmpty()) return
        docTabs.addView(docTab(Icons.general(this, "Place"), studio.fileName, shownScript == null, null) { showDoc(null) })
        for (e in scripts) docTab(Ui.icon(this, e.script), e.script.name, shownScript === e, { closeScript(e) }) { showDoc(e) }
            .let { docTabs.addView(it) }
    }

    /** A tab: icon and name, and a ✕ when [onClose] is given; [shown] gives it the panel colour. */
    private fun docTab(icon: android.graphics.drawable.Drawable, name: String, shown: Boolean, onClose: (() -> Unit)?,
                       onShow: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(Ui.dp(this@MainActivity, 10f), Ui.dp(this@MainActivity, 4f), Ui.dp(this@MainActivity, 4f), Ui.dp(this@MainActivity, 4f))
        setBackgroundColor(if (shown) Ui.PANEL else Ui.HEADER)
        addView(ImageView(this@MainActivity).apply { setImageDrawable(icon) },
            Ui.lp(Ui.dp(this@MainActivity, 16f), Ui.dp(this@MainActivity, 16f)).apply { rightMargin = Ui.dp(this@MainActivity, 6f) })
        addView(Ui.text(this@MainActivity, name, 12f, if (shown) Ui.TEXT else Ui.DIM))
        if (onClose != null) addView(Ui.smallIconButton(this@MainActivity, "✕") { onClose() })
        setOnClickListener { onShow() }
    }

    // ───────────────────────────────────────────────────────────── files

    override fun openFile() = startActivityForResult(openDocument(), REQ_OPEN)

    /**
     * Writes to the place's own file; a place without one, or opened from XML (the place is written
     * in binary), asks for a file. A cloud place saves to the cloud.
     */
    override fun save() {
        if (studio.cloud != null) return CloudUi.publish(this, studio, false)
        val uri = studio.fileUri?.takeUnless { studio.fileIsXml } ?: return saveAs()
        try {
            writeTo(uri)
            studio.toast("Saved ${studio.fileName}")
        } catch (e: Exception) { fail("Couldn't save ${studio.fileName}", e) }
    }

    override fun saveAs() =
        startActivityForResult(createDocument(studio.fileName.substringBeforeLast('.') + ".rbxl"), REQ_SAVE_AS)

    /**
     * Writes the place to [uri] and marks it saved there. ui/Create calls this by reflection with
     * getDeclaredMethod, so it stays declared on this class under this name and signature.
     */
    fun writeTo(uri: Uri) {
        write(uri, studio.serializePlace())
        keepAccess(uri)
        val name = nameOf(uri)
        studio.markSaved(uri, name)
        remember(name, uri, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) { pendingBytes = null; return }
        val name = nameOf(uri)
        try {
            when (requestCode) {
                REQ_OPEN -> openUri(uri, name)
                REQ_SAVE_AS -> { writeTo(uri); studio.toast("Saved ${studio.fileName}") }
                REQ_SAVE_BYTES -> pendingBytes?.let { write(uri, it()); studio.toast("Saved $name") }
                REQ_PLUGIN -> {
                    studio.plugins.install(name, read(uri))
                    pluginsChanged()
                    studio.toast("Installed $name")
                }
                REQ_IMPORT -> {
                    val bytes = read(uri)
                    toolbox.saveToLibrary(name, bytes, RbxFile.read(bytes).roots.firstOrNull()?.className)
                }
                SettingsDialog.PICK_ICONS -> {
                    studio.toast("Imported ${Icons.importZip(this, read(uri).inputStream())} icons")
                    recreate()
                }
                AccountUi.PICK_CHARACTER -> {
                    Avatar.setCharacter(this, read(uri), name.substringBeforeLast('.'))
                    studio.toast("Playtest character: $name")
                }
            }
        } catch (e: Exception) { fail("Couldn't use $name", e) }
        pendingBytes = null
    }

    /** A place file replaces the place; a model file is inserted into it, and the editor shows. */
    private fun openUri(uri: Uri, name: String) {
        // Ungzipped once here: read and isXml both take the plain bytes.
        val bytes = RbxFile.unwrap(read(uri))
        val doc = RbxFile.read(bytes)
        if (!RbxFile.isPlace(doc)) { studio.insertDocument(doc); studio.toast("Inserted $name"); showEditor(); return }
        keepAccess(uri)
        open(name, doc, RbxFile.isXml(bytes), uri, null)
    }

    private fun open(name: String, doc: RbxDocument, isXml: Boolean, uri: Uri?, cloud: CloudPlace?) {
        studio.replaceEditModel(PlaceFactory.fromDocument(doc), uri, name, isXml, cloud)
        remember(name, uri, cloud)
        showEditor()
    }

    /** Opens a recent place's file from the start screen, keeping the file as the place's own. */
    private fun openRecent(e: Recents.Entry) =
        try { openUri(Uri.parse(e.uri), e.name) } catch (x: Exception) { fail("Couldn't open ${e.name}", x) }

    /** Lists a place with a file or a cloud id among the recent places. */
    private fun remember(name: String, uri: Uri?, cloud: CloudPlace?) {
        if (uri == null && cloud == null) return
        Recents.add(this, Recents.Entry(name, cloud?.placeId ?: 0L, cloud?.universeId ?: 0L, uri?.toString(),
            userId = if (cloud != null) Accounts.active(this)?.userId ?: 0L else 0L))
    }

    /** Keeps the right to write the file back, also after a restart (Save, recent places). */
    private fun keepAccess(uri: Uri) =
        try { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
        catch (_: SecurityException) {}

    private fun openDocument() = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")

    private fun createDocument(name: String) = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, name)

    private fun read(uri: Uri): ByteArray =
        (contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())).use { it.readBytes() }

    private fun write(uri: Uri, bytes: ByteArray) =
        (contentResolver.openOutputStream(uri, "wt") ?: throw FileNotFoundException(uri.toString())).use { it.write(bytes) }

    /** The file's display name, else the last segment of its uri. */
    private fun nameOf(uri: Uri): String =
        try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (_: Exception) { null } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "Place.rbxl"

    private fun fail(what: String, e: Exception) {
        OutputLog.error("$what: ${e.message ?: e}")
        studio.toast("$what: ${e.message ?: e}")
    }

    // ───────────────────────────────────────────────────────────── MainActions

    override fun pickPluginFile() = startActivityForResult(openDocument(), REQ_PLUGIN)

    /** Reloads every plugin, then shows the toolbox's list and the ribbon's plugin buttons again. */
    override fun pluginsChanged() {
        studio.plugins.loadAll()
        toolbox.refresh()
        ribbon.refresh()
    }

    override fun applyThemeChange() {
        Ui.applyTheme(Settings.theme)
        recreate()
    }

    override fun exportSelection() {
        val (label, bytes) = selectionBytes() ?: return
        saveBytesAs("$label.rbxm") { bytes }
    }

    override fun importToToolbox() = startActivityForResult(openDocument(), REQ_IMPORT)

    override fun addSelectionToToolbox() {
        val (label, bytes) = selectionBytes() ?: return
        toolbox.saveToLibrary(label, bytes, synchronized(studio.lock) { studio.selection.firstOrNull()?.className })
        studio.toast("Saved $label to your Toolbox inventory")
    }

    /**
     * The selection as a model file and its label (the first item's name, and the count of the
     * others); null, with a toast, when nothing in it can be saved.
     */
    private fun selectionBytes(): Pair<String, ByteArray>? {
        val sel = synchronized(studio.lock) { studio.selection.toList() }
        val bytes = studio.serializeSelection()
        if (bytes == null) { studio.toast("Select something to save first"); return null }
        return (if (sel.size > 1) "${sel[0].name} (+${sel.size - 1})" else sel[0].name) to bytes
    }

    override fun openPlaceBytes(name: String, bytes: ByteArray, cloud: CloudPlace?) =
        RbxFile.unwrap(bytes).let { open(name, RbxFile.read(it), RbxFile.isXml(it), null, cloud) }

    override fun saveBytesAs(fileName: String, producer: () -> ByteArray) {
        pendingBytes = producer
        startActivityForResult(createDocument(fileName), REQ_SAVE_BYTES)
    }

    companion object {
        private const val REQ_OPEN = 1
        private const val REQ_SAVE_AS = 2
        private const val REQ_SAVE_BYTES = 3
        private const val REQ_PLUGIN = 4
        private const val REQ_IMPORT = 5
    }
}
