/*
 * Builds an editable property sheet for the first selected instance and shows it in a
 * RecyclerView. rebuild reads the selection under studio.lock and turns synthetic rows,
 * part-specific rows and every remaining raw prop into Row objects grouped by category. It then
 * flattens the groups into one list of header and value rows, which the inner Adapter binds.
 * Tapping a value row calls edit, which either toggles a boolean or opens a dialog; applyEdit then
 * writes the value to every selected instance inside one undo step and rebuilds. Studio callbacks
 * and header taps also end in a full rebuild, so rows is always replaced whole rather than
 * patched.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obrirel.mobilestudiotest.audio.AudioEngine
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.Attributes
import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.BrickColors
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Enums
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.PropNames
import com.obrirel.mobilestudiotest.model.PropType
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.model.fmtNum
import com.obrirel.mobilestudiotest.net.AssetFetcher

/**
 * Properties panel: category groups (Appearance, Behavior, Transform,
 * Collision...), name/value rows, colour swatches, inline editing.
 * Attributes follow in their own group.
 */
class PropertiesPanel(ctx: Context, private val studio: Studio) :
    LinearLayout(ctx), Studio.Listener {

    private val list = RecyclerView(ctx)
    private val title: TextView
    /**
     * Replaced whole by each rebuild and read by the Adapter; the list mixes category header rows
     * (prop == null) with value rows.
     */
    private var rows = listOf<Row>()
    private val adapter = Adapter()
    /**
     * Category titles the user has folded, including "Attributes". Only header taps change it, so
     * folding survives rebuilds and selection changes.
     */
    private val collapsed = HashSet<String>()
    /**
     * Kept in a field so the same lambda instance can be removed on detach. post moves the refresh
     * onto this view's thread, and it rebuilds the rows so the preview row shows the current state.
     */
    private val previewListener: () -> Unit = { post { rebuild() } }

    init {
        orientation = VERTICAL
        setBackgroundColor(Ui.PANEL)
        val h = Ui.header(ctx, "Properties", Icons.general(ctx, "Properties"))
        // Shows either the class and name of the single selection or the selection count; rebuild
        // sets it.
        title = Ui.text(ctx, "", 11f, Ui.DIM)
        h.addView(title)
        addView(h, Ui.lp(MATCH_PARENT, WRAP_CONTENT))
        list.layoutManager = LinearLayoutManager(ctx)
        list.adapter = adapter
        // No change animations, since every update replaces the entire data set.
        list.itemAnimator = null
        // Height 0 with weight 1 lets the list take all the space left below the header.
        addView(list, Ui.lp(MATCH_PARENT, 0, 1f))
        // Fills the panel from the current selection straight away, before any Studio callback
        // arrives.
        rebuild()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration is paired with onDetachedFromWindow, so the listener is registered only
        // while the panel is attached.
        AudioEngine.previewListeners.add(previewListener)
    }

    override fun onDetachedFromWindow() {
        AudioEngine.previewListeners.remove(previewListener)
        super.onDetachedFromWindow()
    }

    /**
     * Selection, property and model changes all take the same path: a full rebuild of every row.
     */
    override fun onSelectionChanged() = rebuild()
    override fun onPropsChanged() = rebuild()
    override fun onModelReplaced() = rebuild()

    /** Derive a category from the class + property name + declared type. */
    private fun categoryOf(inst: Instance, disp: String, t: Int): String {
        // The display-name lookup comes first, and the class-specific cases below can override it.
        // Example: "Enabled" maps to Behavior but lands in Appearance on a Light; "Brightness"
        // maps to Appearance but becomes "Light" on the Lighting class.
        CATEGORY[disp]?.let {
            return when {
                // Size/Rotation/Position are transforms only on GUI objects and parts.
                disp == "Size" || disp == "Rotation" || disp == "Position" -> when {
                    // "Rotation" is listed under Appearance in CATEGORY, but this branch runs
                    // first, so it always goes to Transform or Data. A Frame's Size goes to
                    // Transform only if the Frame isA GuiObject.
                    inst.isA("GuiObject") || inst.isA("BasePart") -> "Transform"
                    else -> "Data"
                }
                disp == "Brightness" && inst.className == "Lighting" -> "Light"
                disp == "Color" && inst.isA("Light") -> "Appearance"
                disp == "Enabled" && inst.isA("Light") -> "Appearance"
                disp == "Texture" && inst.className == "Decal" -> "Appearance"
                else -> it
            }
        }
        // Reached only for names missing from CATEGORY. On these three classes every unmapped prop
        // goes to Appearance, whatever its type.
        if (inst.isA("ParticleEmitter") || inst.className == "Trail" || inst.className == "Beam") return "Appearance"
        // Unmapped props: booleans go to Behavior, everything else to Data.
        return when (t) {
            // Type 2 rows are drawn as checkboxes and toggled in place.
            2 -> "Behavior"
            else -> "Data"
        }
    }

    /**
     * Header rows carry the category in title and have a null prop; value rows have an empty
     * title. A prop starting with "@" is a synthetic key that edit or applyEdit handles itself
     * rather than writing a raw prop of that name. A non-null action replaces editing entirely.
     */
    private class Row(
        val title:String, val prop:String?, val display:String,
        val value:Any?, val type:Int, val editable:Boolean,
        val action: (()->Unit)? = null)

    /**
     * Called from init, every Studio callback, header taps, edit and applyEdit. It always discards
     * the previous rows.
     */
    fun rebuild() {
        val out = ArrayList<Row>()
        /**
         * LinkedHashMap keeps first-insertion order, which decides where categories missing from
         * ORDER appear.
         */
        val cats = LinkedHashMap<String, MutableList<Row>>()
        fun add(cat: String, r: Row) = cats.getOrPut(cat) { mutableListOf() }.add(r)
        /**
         * Every read of the selection, props and attributes happens under studio.lock; the rows
         * are published only after the lock is released.
         */
        synchronized(studio.lock) {
        val inst = studio.selection.firstOrNull()
        val preHandled = HashSet<String>()
        // return@synchronized leaves only the locked block, so with nothing selected rows becomes
        // empty and the panel clears.
        if (inst == null) { title.text = ""; return@synchronized }
        title.text = if (studio.selection.size > 1) "${studio.selection.size} selected  "
            else "${inst.className} \"${inst.name}\"  "

        val typed = inst.isA("BasePart")

        // Synthetic rows that don't map 1:1 onto a raw prop.
        if (inst.className == "Sound") {
            // The preview row appears only when SoundId resolves to an id.
            val sid = AssetFetcher.idOf(inst.get("SoundId"))
            if (sid != null) {
                val pv = AudioEngine.preview
                // A preview counts as playing while it is still loading, so the row offers Stop
                // during the load as well.
                val playing = pv != null && pv.id == sid &&
                        (pv.state == AudioEngine.PreviewState.PLAYING ||
                         pv.state == AudioEngine.PreviewState.LOADING)
                // Action row: edit runs the lambda and rebuilds. Volume falls back to 0.5 when the
                // prop is missing or not a Number.
                add("Data", Row("", "@Preview", "Preview", if (playing) "■ Stop" else "▶ Play", 1, true) {
                    val vol = (inst.get("Volume") as? Number)?.toFloat() ?: 0.5f
                    AudioEngine.togglePreview(sid, vol)
                })
            }
        }
        // Marked as pre-handled so the raw-prop loop below does not add a second Name row.
        // Services get a read-only name.
        add("Data", Row("", "Name", "Name", inst.name, 1, !inst.isService)); preHandled.add("Name")
        add("Data", Row("", "ClassName", "ClassName", inst.className, 1, false))
        // Reference row (type 19): tapping it selects the parent, and a null parent shows as an
        // empty value rather than "nil".
        add("Data", Row("", "Parent", "Parent", inst.parent, 19, false))
        // Archivable is a field on the instance, not a prop, hence the "@" key that applyEdit
        // assigns directly.
        add("Behavior", Row("", "@Archivable", "Archivable", inst.archivable, 2, !inst.isService))
        if (inst.isA("LuaSourceContainer")) {
            // Tapping this row opens the script editor instead of a value dialog; edit checks
            // "@Source" before the editable flag.
            add("Data", Row("", "@Source", "Source", "Open in editor…", 1, true))
            preHandled.add("Source")
        }

        if (typed) {
            // Position and Orientation are derived from the CFrame, and editing either one writes
            // a whole new CFrame back.
            val cf = PartData.cframe(inst)
            add("Transform", Row("", "@Position", "Position", cf.position, 14, true))
            // Shown in degrees; applyEdit turns them back with DEG2RAD. Example: a quarter turn of
            // PI/2 rad displays as 90.
            val rot = cf.toOrientation().times(RAD2DEG)
            add("Transform", Row("", "@Orientation", "Orientation", rot, 14, true))
            // Uses whichever spelling the instance already stores, so edits write back to that
            // same key.
            val sizeKey = if (inst.props.containsKey("size")) "size" else "Size"
            add("Transform", Row("", sizeKey, "Size", PartData.size(inst), 14, true))
            // Both spellings are listed, along with CFrame, so none of them reappears as a raw
            // row.
            preHandled.addAll(listOf("CFrame","size","Size","Position","Orientation"))

            // Appearance
            val c = PartData.color(inst)
            val bc = inst.get("BrickColor") as? BrickColorV
            // Without a stored BrickColor, shows the palette entry closest to the current colour.
            add("Appearance", Row("", "@BrickColor", "BrickColor", bc ?: BrickColorV(BrickColors.closest(c)), 11, true))
            // As with size, the Color row targets the key that is actually present.
            val colorKey = if (inst.props.containsKey("Color")) "Color" else "Color3uint8"
            add("Appearance", Row("", colorKey, "Color", c, 26, true))
            // When a prop is absent, these rows show a fixed default value instead of dropping the
            // row.
            add("Appearance", Row("", "Material", "Material",
                inst.get("Material") ?: EnumValue(256), 18, true))
            val matVarKey = if (inst.props.containsKey("MaterialVariantSerialized"))
                "MaterialVariantSerialized" else "MaterialVariant"
            add("Appearance", Row("", matVarKey, "MaterialVariant",
                inst.get(matVarKey) ?: "", 1, true))
            add("Appearance", Row("", "Reflectance", "Reflectance", inst.get("Reflectance") ?: 0f, 4, true))
            add("Appearance", Row("", "Transparency", "Transparency", inst.get("Transparency") ?: 0f, 4, true))
            add("Appearance", Row("", "CastShadow", "CastShadow", inst.get("CastShadow") ?: true, 2, true))
            preHandled.addAll(listOf("BrickColor","Color","Color3uint8","Material","MaterialVariant",
                "MaterialVariantSerialized","Reflectance","Transparency","CastShadow"))

            // Behavior / Collision / Part
            add("Behavior", Row("", "Locked", "Locked", inst.get("Locked") ?: false, 2, true))
            add("Collision", Row("", "CanCollide", "CanCollide", inst.get("CanCollide") ?: true, 2, true))
            add("Collision", Row("", "CanQuery", "CanQuery", inst.get("CanQuery") ?: true, 2, true))
            add("Collision", Row("", "CanTouch", "CanTouch", inst.get("CanTouch") ?: true, 2, true))
            add("Collision", Row("", "CollisionGroup", "CollisionGroup", inst.get("CollisionGroup") ?: "Default", 1, true))
            add("Part", Row("", "Anchored", "Anchored", inst.get("Anchored") ?: false, 2, true))
            add("Part", Row("", "Massless", "Massless", inst.get("Massless") ?: false, 2, true))
            add("Part", Row("", "RootPriority", "RootPriority", inst.get("RootPriority") ?: 0, 3, true))
            // The Shape row appears only for these classes. It reads the lowercase key first,
            // while shapeKey prefers "Shape" for writes.
            if (inst.className == "Part" || inst.className == "SpawnLocation" || inst.className == "Seat") {
                val shapeKey = if (inst.props.containsKey("Shape")) "Shape" else "shape"
                add("Part", Row("", shapeKey, "Shape",
                    inst.get("shape") ?: inst.get("Shape") ?: EnumValue(1), 18, true))
            }
            preHandled.addAll(listOf("Locked","CanCollide","CanQuery","CanTouch","CollisionGroup",
                "Anchored","Massless","RootPriority","shape","Shape"))
            // && binds tighter than ||, so this means (a PartOperation other than NegateOperation)
            // or a MeshPart.
            if (inst.isA("PartOperation") && inst.className != "NegateOperation" ||
                inst.className == "MeshPart") {
                add("Collision", Row("", "CollisionFidelity", "CollisionFidelity",
                    inst.get("CollisionFidelity") ?: EnumValue(0), 18, true))
                add("Appearance", Row("", "RenderFidelity", "RenderFidelity",
                    inst.get("RenderFidelity") ?: EnumValue(0), 18, true))
                preHandled.addAll(listOf("CollisionFidelity","RenderFidelity"))
            }
            if (!inst.isA("PartOperation") && inst.className != "MeshPart" && inst.className != "Terrain")
                for (sn in surfaceProps)
                    add("Surface", Row("", sn, sn, inst.get(sn) ?: EnumValue(0), 18, true))
            preHandled.addAll(surfaceProps)
            // Only the offset's position is shown; applyEdit keeps the stored rotation and
            // replaces just the position.
            val pivot = (inst.get("PivotOffset") as? CFrame)?.position ?: Vector3.ZERO
            add("Pivot", Row("", "PivotOffset", "Pivot Offset", pivot, 14, true))
            preHandled.add("PivotOffset")
        }

        // Every raw prop, routed to its category.
        for ((p, v) in inst.props) {
            // Skips raw keys already shown above and keys in skip.
            if (p in preHandled || p in skip) continue
            // Drops xmlRead* entries that hold no value.
            if (p.startsWith("xmlRead") && v == null) continue
            // A declared type wins over the type inferred from the value.
            val t = inst.propTypes[p] ?: PropType.infer(v)
            if (PropType.hidden(t, v)) continue
            val disp = PropNames.display(p)
            // A second check on the display form catches raw keys whose display name matches a row
            // that is already shown.
            if (disp in preHandled) continue
            // Every raw row is editable; edit may still refuse it for other reasons.
            add(categoryOf(inst, disp, t), Row("", p, disp, v, t, true))
        }

        // Flatten groups in ORDER, then any leftover categories after.
        val ordered = ArrayList<String>()
        // Categories missing from ORDER go last, in the order rebuild first created them.
        for (c in cats.keys) if (c !in ORDER) ordered.add(c)
        // Empty or missing groups produce nothing. A collapsed group still gets its header so it
        // can be unfolded.
        fun emit(c: String) {
            val g = cats[c] ?: return
            if (g.isEmpty()) return
            out.add(Row(c, null, c, null, 0, false))
            if (c in collapsed) return
            // The Preview row comes first, then names sorted case-insensitively. Example for a
            // Sound's Data group: Preview, ClassName, Name, Parent.
            g.sortedWith(compareBy({ if (it.prop=="@Preview") 0 else 1 }, { it.display.lowercase() }))
                .forEach { out.add(it) }
        }
        ORDER.forEach { emit(it) }
        ordered.forEach { emit(it) }

        // Attributes group — always last.
        if (inst.attributes.isNotEmpty() || inst.props.containsKey("AttributesSerialize")) {
            Attributes.load(inst)
            if (inst.attributes.isNotEmpty()) {
                out.add(Row("Attributes", null, "Attributes", null, 0, false))
                if ("Attributes" !in collapsed)
                    inst.attributes.entries.sortedBy { it.key.lowercase() }.forEach {
                        // Keys starting with "__" are hidden. Attribute rows are read-only and use
                        // an "@attr:" prefix so they can never clash with a prop name.
                        if (!it.key.startsWith("__"))
                            out.add(Row("", "@attr:" + it.key, it.key, it.value,
                                PropType.infer(it.value), false))
                    }
            }
        }
    }
        /**
         * Rows are published and the list refreshed after the lock is released.
         */
        rows = out; adapter.notifyDataSetChanged()
    }

    /**
     * Turns a row value into display text. null shows "nil", except on reference rows, which show
     * nothing.
     */
    private fun valueText(r: Row, inst: Instance?): String = when (val v = r.value) {
        null -> if (r.type == 19) "" else "nil"
        is Instance -> v.name
        is EnumValue -> Enums.itemName(
            Enums.typeForProp(inst?.className ?: "", r.prop ?: ""), v.value)
            ?: (if (r.display == "Material") Enums.itemName("Material", v.value) else null)
            ?: (if (r.display.endsWith("Surface")) Enums.itemName("SurfaceType", v.value) else null)
            ?: (if (r.display == "Shape") Enums.itemName("PartType", v.value) else null)
            ?: v.value.toString()
        is BrickColorV -> v.name
        is Color3 -> "[${(v.r*255).toInt()}, ${(v.g*255).toInt()}, ${(v.b*255).toInt()}]"
        is Float -> fmtNum(v); is Double -> fmtNum(v)
        is Vector3 -> "${fmtNum(v.x)}, ${fmtNum(v.y)}, ${fmtNum(v.z)}"
        is CFrame -> v.position.toString()
        is String -> v.replace('\n', ' ').take(120)
        else -> v.toString()
    }

    /**
     * Applies one edited value to every selected instance, recorded as a single undo step named
     * after the row.
     */
    private fun applyEdit(r: Row, newValue: Any?) {
        // Header rows have no prop and are ignored.
        val prop = r.prop ?: return
        synchronized(studio.lock) {
            studio.undo.begin("Change ${r.display}")
            // Iterates over a copy of the selection taken at this moment.
            for (i in studio.selection.toList()) {
                when (prop) {
                    "@Position" -> if (i.isA("BasePart")) {
                        val cf = PartData.cframe(i)
                        // Replaces the position and keeps the current rotation.
                        studio.setProp(i, "CFrame", cf.withPosition(newValue as Vector3))
                    }
                    "@Orientation" -> if (i.isA("BasePart")) {
                        // Converts the dialog's degrees to radians, then rebuilds the rotation
                        // while keeping the part's current position.
                        val euler = (newValue as Vector3).times(DEG2RAD)
                        val cf = CFrame.fromOrientation(euler.x, euler.y, euler.z)
                            .withPosition(PartData.cframe(i).position)
                        studio.setProp(i, "CFrame", cf)
                    }
                    "@BrickColor" -> if (i.isA("BasePart")) {
                        val bc = newValue as BrickColorV
                        // The colour goes to whichever colour key exists, and the key is recorded
                        // as type 26 if it had no type yet. BrickColor is written only if the part
                        // already has that prop.
                        val key = if (i.props.containsKey("Color")) "Color" else "Color3uint8"
                        studio.setProp(i, key, bc.color)
                        i.propTypes.putIfAbsent(key, 26)
                        if (i.props.containsKey("BrickColor")) studio.setProp(i, "BrickColor", bc)
                    }
                    "Size", "size" -> if (i.isA("BasePart")) {
                        // Non-part instances get Size written only when they already have that
                        // exact key.
                        studio.setProp(i, if (i.props.containsKey("size")) "size" else "Size", newValue)
                    } else if (i.props.containsKey(prop)) studio.setProp(i, prop, newValue)
                    "Name" -> if (!i.isService) studio.setProp(i, "Name", newValue)
                    "@Archivable" -> if (!i.isService) i.archivable = newValue == true
                    "PivotOffset" -> if (i.isA("BasePart")) {
                        val cf = (i.get("PivotOffset") as? CFrame) ?: CFrame.IDENTITY
                        studio.setProp(i, "PivotOffset", cf.withPosition(newValue as Vector3))
                    }
                    else -> {
                        // A prop is written on an instance that has it, on the first selected
                        // instance (which the row came from) or on any part, so part defaults
                        // shown above can be created.
                        if (i.props.containsKey(prop) || (i === studio.selection.first()) || i.isA("BasePart")) {
                            studio.setProp(i, prop, newValue)
                            // Records the declared type so later rebuilds use it instead of
                            // inferring one from the value.
                            if (r.type == 26 && newValue is Color3) i.propTypes.putIfAbsent(prop, 26)
                            if (r.type == 18 && newValue is EnumValue) i.propTypes.putIfAbsent(prop, 18)
                            // keep BrickColor in sync if Color3 changed
                            if ((prop == "Color3uint8" || prop == "Color") && i.props.containsKey("BrickColor") &&
                                newValue is Color3) {
                                // A colour edit also moves an existing BrickColor to the nearest
                                // palette entry.
                                studio.setProp(i, "BrickColor", BrickColorV(BrickColors.closest(newValue)))
                            }
                        }
                    }
                }
            }
            // The undo step is closed and the model marked dirty before the lock is released;
            // rebuild then runs outside it.
            studio.undo.commit(); studio.markDirty()
        }
        rebuild()
    }

    private fun edit(r: Row) {
        // The order matters: actions come first, then Source, then references (which are followed
        // even though they are not editable), then the editable gate.
        r.action?.let { it(); rebuild(); return }
        val inst = studio.selection.firstOrNull() ?: return
        if (r.prop == "@Source") { studio.openScript(inst); return }
        if (r.type == 19) { (r.value as? Instance)?.let { studio.select(listOf(it)) }; return }
        if (!r.editable) return
        // Booleans skip the dialog. true becomes false, and false or null becomes true.
        if (r.type == 2) { applyEdit(r, r.value != true); return }
        // On parts, surface and shape rows get their enum types by display name; everything else
        // asks Enums by class and prop.
        val enumType = when {
            r.display == "Material" -> "Material"
            r.display.endsWith("Surface") && inst.isA("BasePart") -> "SurfaceType"
            r.display == "Shape" && inst.isA("BasePart") -> "PartType"
            else -> Enums.typeForProp(inst.className, r.prop ?: "")
        }
        Dialogs.editValue(context, r.display, r.value, r.type, enumType) { applyEdit(r, it) }
    }

    /**
     * Children of row are, in order: name, divider, swatch, value. onBindViewHolder relies on the
     * divider being child 1.
     */
    private inner class VH(val row: LinearLayout, val name: TextView, val swatch: View, val value: TextView)
        : RecyclerView.ViewHolder(row)

    private inner class Adapter : RecyclerView.Adapter<VH>() {
        override fun getItemCount() = rows.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val ctx = parent.context
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                minimumHeight = Ui.dp(ctx, 27f)
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            }
            val name = Ui.text(ctx, "", 12f, Ui.TEXT).apply {
                setPadding(Ui.dp(ctx, 22f), 0, Ui.dp(ctx, 4f), 0); ellipsize = TextUtils.TruncateAt.END }
            val sw = View(ctx)
            val value = Ui.text(ctx, "", 12f, Ui.TEXT).apply {
                setPadding(Ui.dp(ctx, 6f), 0, Ui.dp(ctx, 6f), 0); ellipsize = TextUtils.TruncateAt.END }
            // Name and value split the row 45/55 on either side of the divider and swatch.
            row.addView(name, LinearLayout.LayoutParams(0, WRAP_CONTENT, .45f))
            row.addView(Ui.divider(ctx, true))
            row.addView(sw, LinearLayout.LayoutParams(Ui.dp(ctx, 14f), Ui.dp(ctx, 14f)).apply { leftMargin = Ui.dp(ctx, 6f) })
            row.addView(value, LinearLayout.LayoutParams(0, WRAP_CONTENT, .55f))
            return VH(row, name, sw, value)
        }
        /**
         * The same holder can show a header and later a value row, so each branch resets every
         * attribute the other branch sets.
         */
        override fun onBindViewHolder(h: VH, position: Int) {
            val r = rows[position]
            val ctx = h.row.context
            val iconSize = Ui.dp(ctx, 14f)
            if (r.prop == null) {         // category header
                h.name.text = r.title
                h.name.setPadding(Ui.dp(ctx, 6f), 0, Ui.dp(ctx, 4f), 0)
                h.name.setCompoundDrawables(
                    Ui.ArrowDrawable(r.title !in collapsed, Ui.TEXT).apply {
                        setBounds(0, 0, iconSize, iconSize) },
                    null, null, null)
                h.name.compoundDrawablePadding = Ui.dp(ctx, 4f)
                h.value.setCompoundDrawables(null, null, null, null)
                h.name.setTextColor(Ui.TEXT); h.name.setTypeface(null, Typeface.BOLD)
                h.name.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                h.value.visibility = View.GONE; h.swatch.visibility = View.GONE
                h.row.getChildAt(1).visibility = View.GONE
                h.row.setBackgroundColor(Ui.HEADER)
                // add returns false when the title is already present, so one tap either folds or
                // unfolds the group before a rebuild.
                h.row.setOnClickListener { if (!collapsed.add(r.title)) collapsed.remove(r.title); rebuild() }
                return
            }
            h.row.getChildAt(1).visibility = View.VISIBLE
            h.name.setPadding(Ui.dp(ctx, 22f), 0, Ui.dp(ctx, 4f), 0)
            h.name.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, .45f)
            h.name.setTypeface(null, Typeface.NORMAL)
            h.name.setCompoundDrawables(null, null, null, null)
            h.name.text = r.display
            h.name.setTextColor(if (r.editable || r.action != null) Ui.TEXT else Ui.DIM)
            h.value.visibility = View.VISIBLE
            h.row.setBackgroundColor(Ui.PANEL)
            // Enum names in valueText are resolved against the first selected instance.
            val inst = studio.selection.firstOrNull()
            // A swatch appears for Color3 values and for BrickColor values, which are drawn with
            // their colour.
            val color = when (val v = r.value) {
                is Color3 -> v; is BrickColorV -> v.color; else -> null
            }
            if (color != null) {
                h.swatch.visibility = View.VISIBLE
                h.swatch.background = GradientDrawable().apply {
                    setColor(color.toArgb()); setStroke(Ui.dp(ctx, 1f), Color.GRAY) }
            } else h.swatch.visibility = View.GONE
            // Checkbox rows show a drawable instead of text.
            if (r.type == 2) {       // checkbox compound drawable
                h.value.text = ""
                h.value.setCompoundDrawables(
                    Ui.CheckBoxDrawable(r.value == true, ctx.resources.displayMetrics.density).apply {
                        setBounds(0, 0, iconSize, iconSize) },
                    null, null, null)
                h.value.compoundDrawablePadding = Ui.dp(ctx, 6f)
            } else {
                h.value.setCompoundDrawables(null, null, null, null)
                h.value.text = valueText(r, inst)
            }
            // Action rows and reference rows get a different value colour from plain values.
            h.value.setTextColor(if (r.action == null && r.type != 19) Ui.TEXT else -0x934901)
            h.row.setOnClickListener { edit(r) }
        }
    }

    companion object {
        /**
         * Example: 1 radian becomes about 57.2958 degrees, and DEG2RAD reverses it.
         */
        private const val RAD2DEG = (180.0 / Math.PI).toFloat()
        private const val DEG2RAD = (Math.PI / 180.0).toFloat()

        // Category display order.
        private val ORDER = listOf("Appearance","Data","Text","Image","Behavior","Transform","Pivot","Collision","Part","Surface","Assembly","Playback",
            "Emitter", "Character", "Health", "Movement", "Rigging", "Camera", "Controls", "Mobile",
            "Shape", "Emission", "Motion", "Particles",
            "Light", "Scripting", "Model", "Physics",
            "Attachments", "Constraints", "Input", "Layout", "State",
            "Teams", "Game", "Other")

        // Display name → category.
        private val CATEGORY = HashMap<String,String>().apply {
            // put overwrites, so a name listed twice takes the category from its last c call.
            fun c(cat:String, vararg names:String) { for (n in names) put(n, cat) }
            c("Appearance","BrickColor","CastShadow","Color","Material","MaterialVariant",
                "Reflectance","Transparency","BackgroundColor3","BackgroundTransparency",
                "BorderColor3","BorderMode","BorderSizePixel","Visible","Texture","Face",
                "Color3","ZIndex","TextureID","DoubleSided","RenderFidelity","SmoothingAngle",
                "UsePartColor","FillColor","FillTransparency","OutlineColor","OutlineTransparency",
                "DepthMode","LineThickness","SurfaceColor3","SurfaceTransparency","StudsPerTileU",
                "StudsPerTileV","OffsetStudsU","OffsetStudsV","LightInfluence","Brightness",
                "Shadows","Range","Angle","Thickness","LineJoinMode","CornerRadius",
                "Rotation","Offset","VertexColor","Scale","MeshType","TextureId")
            c("Data","ClassName","Name","Parent","Source","LinkedSource","SoundId","MeshId","AnimationId","Value","Adornee","PrimaryPart",
                "Part0","Part1","Attachment0","Attachment1","LayoutOrder","SoundGroup","TimeLength",
                "DisplayName","Tags","PlaceholderText","Title","Graphic","ShirtTemplate",
                "PantsTemplate",
                "Tool", "ToolTip")
            c("Text","Font","FontFace","LineHeight","MaxVisibleGraphemes","RichText",
                "Text","TextColor3","TextScaled","TextSize","TextStrokeColor3",
                "TextStrokeTransparency","TextTransparency","TextTruncate","TextWrapped",
                "TextXAlignment","TextYAlignment","TextEditable","ClearTextOnFocus",
                "MultiLine","PlaceholderColor3","ShowNativeInput")
            c("Image","Image","ImageColor3","ImageRectOffset","ImageRectSize","ImageTransparency",
                "ResampleMode","ScaleType","SliceCenter","SliceScale","TileSize",
                "HoverImage","PressedImage")
            c("Behavior","Archivable","Locked","Active","AutoButtonColor","ClipsDescendants",
                "Draggable","Interactable","Selectable","Disabled","Enabled","RunContext",
                "ResetOnSpawn","IgnoreGuiInset","ZIndexBehavior","DisplayOrder","AlwaysOnTop",
                "Modal","Selected","AutoLocalize","ScreenInsets","SafeAreaCompatibility",
                "CanBeDropped","ManualActivationOnly","RequiresHandle",
                "MaxActivationDistance","HoldDuration","KeyboardKeyCode",
                "ActionText","ObjectText","RequiresLineOfSight","Exclusivity","Style")
            // Size/Position/Rotation are re-routed in categoryOf.
            c("Transform","Size","Position","Orientation","CFrame","AnchorPoint","SizeConstraint","AutomaticSize")
            // "Pivot Offset" is the display name of the synthetic row, not a raw key.
            c("Pivot","PivotOffset","WorldPivot","Pivot Offset","Origin")
            c("Collision","CanCollide","CanQuery","CanTouch","CollisionGroup","CollisionGroupId","CollisionFidelity","AudioCanCollide")
            c("Part","Anchored","CustomPhysicalProperties","Massless","RootPriority","Shape","EnableFluidForces","FormFactor")
            c("Surface","BackSurface","BottomSurface","FrontSurface","LeftSurface","RightSurface",
                "TopSurface","BackSurfaceInput","BottomSurfaceInput","FrontSurfaceInput",
                "LeftSurfaceInput","RightSurfaceInput","TopSurfaceInput")
            c("Assembly","AssemblyLinearVelocity","AssemblyAngularVelocity","Velocity","RotVelocity")
            c("Playback","Looped","PlaybackSpeed","Playing","TimePosition","Volume","PlayOnRemove","PlaybackRegionsEnabled","Pitch")
            c("Emitter","RollOffMaxDistance","RollOffMinDistance","RollOffMode","EmitterSize","MaxDistance","MinDistance")
            c("Health","Health","MaxHealth","BreakJointsOnDeath","HealthDisplayDistance","HealthDisplayType")
            c("Movement","WalkSpeed","HipHeight","MaxSlopeAngle","AutoRotate","AutoJumpEnabled",
                "JumpPower","JumpHeight","UseJumpPower","PlatformStand","Sit")
            c("Rigging","RigType","RequiresNeck","AutomaticScalingEnabled")
            c("Camera","CameraType","FieldOfView","FieldOfViewMode","CameraSubject","Focus",
                "HeadLocked","HeadScale","DiagonalFieldOfView","MaxAxisFieldOfView")
            c("Emission","Rate","Lifetime","Speed","SpreadAngle","EmissionDirection","Drag",
                "Acceleration","LockedToPart","VelocityInheritance","ZOffset","Squash")
            // Adds TimeScale to the existing Emission group; the earlier entries in that group are
            // kept.
            c("Emission","TimeScale")
            c("Light","Ambient","OutdoorAmbient","ClockTime","GeographicLatitude","TimeOfDay",
                "ExposureCompensation","GlobalShadows","FogColor","FogEnd","FogStart",
                "EnvironmentDiffuseScale","EnvironmentSpecularScale","ColorShift_Bottom","ColorShift_Top",
                "Technology","ShadowSoftness")
            c("Game","Gravity","FallenPartsDestroyHeight","StreamingEnabled","RespawnTime",
                "MaxPlayers","CharacterAutoLoads")
            c("Teams","TeamColor","AutoAssignable","Neutral","AllowTeamChangeOnTouch","Duration")
            c("Layout","Padding","FillDirection","HorizontalAlignment","VerticalAlignment",
                "SortOrder","CellSize","CellPadding","PaddingTop","PaddingBottom","PaddingLeft","PaddingRight",
                "AspectRatio","AspectType","DominantAxis","MinSize","MaxSize","Wraps")
            c("Model","LevelOfDetail","ModelStreamingMode","WorldPivotData")
        }
        /**
         * The order here is the order applyEdit receives, but emit re-sorts rows by name anyway.
         */
        private val surfaceProps = listOf("TopSurface","BottomSurface","FrontSurface","BackSurface","LeftSurface","RightSurface")
        /**
         * Raw keys never shown as rows. "Tags" and "LevelOfDetail" also appear in CATEGORY, but
         * this set filters them out first.
         */
        private val skip = setOf("AttributesSerialize","Tags","SourceAssetId","HistoryId","UniqueId",
            "ScriptGuid","Capabilities","DefinesCapabilities","MeshContent","TextureContent",
            "PhysicsData","PhysicalConfigData","ChildData","MeshData",
            "InitialSize","ModelMeshData","ModelMeshSize","ModelMeshCFrame","LevelOfDetail")
    }
}
