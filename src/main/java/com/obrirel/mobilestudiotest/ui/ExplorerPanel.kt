/*
 * Shows the place's tree (studio.model: the edit model, or the play clone during a playtest) in a
 * RecyclerView. rebuild walks the tree under studio.lock, services first at the top level, and
 * flattens the expanded part of it into rows of instance and depth. A tap on a row selects it
 * (adds or removes it in multi-select mode), a tap on its arrow folds it. A long-press drags the
 * selection as a DragPayload: dropped on another row it is reparented there as one undo step;
 * dropped on the toolbox, ToolboxPanel's drop target saves it to the inventory.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.text.TextUtils
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.Instance

/** Explorer panel: the instance tree with class icons, folding, selection and drag to move. */
class ExplorerPanel(ctx: Context, private val studio: Studio) :
    LinearLayout(ctx), Studio.Listener {

    /** The localState of an Explorer drag: the instances being dragged. */
    class DragPayload(val items: List<Instance>)

    private class Row(val inst: Instance, val depth: Int, val hasKids: Boolean)

    private val list = RecyclerView(ctx)
    /** Replaced whole by each rebuild and read by the Adapter. */
    private var rows = listOf<Row>()
    private val adapter = Adapter()
    /**
     * Keys (see [key]) of the unfolded rows. Keyed by name path rather than by instance, so the
     * folding carries over to the play clone and back.
     */
    private val expanded = HashSet<String>()

    init {
        orientation = VERTICAL
        setBackgroundColor(Ui.PANEL)
        addView(Ui.header(ctx, "Explorer", Icons.general(ctx, "Explorer")), Ui.lp(MATCH_PARENT, WRAP_CONTENT))
        list.layoutManager = LinearLayoutManager(ctx)
        list.adapter = adapter
        list.itemAnimator = null
        addView(list, Ui.lp(MATCH_PARENT, 0, 1f))
        rebuild()
    }

    override fun onTreeChanged() = rebuild()
    override fun onModelReplaced() = rebuild()
    /** Unfolds the ancestors of the selection, so a pick in the viewport shows up here. */
    override fun onSelectionChanged() {
        synchronized(studio.lock) {
            studio.selection.forEach { s -> generateSequence(s.parent) { it.parent }.forEach { expanded += key(it) } }
        }
        rebuild()
    }

    /** The names from the top-level service down to [i]. */
    private fun key(i: Instance) =
        generateSequence(i) { it.parent }.takeWhile { it !is DataModel }.joinToString("/") { it.name }

    private fun rebuild() {
        val out = ArrayList<Row>()
        fun walk(kids: List<Instance>, depth: Int) {
            for (c in kids) {
                out += Row(c, depth, c.children.isNotEmpty())
                if (c.children.isNotEmpty() && key(c) in expanded) walk(c.children, depth + 1)
            }
        }
        // sortedBy is stable, so services and the other roots each keep their own order.
        synchronized(studio.lock) { walk(studio.model.children.sortedBy { !it.isService }, 0) }
        rows = out
        adapter.notifyDataSetChanged()
    }

    /**
     * Moves the dragged items under [target] as one undo step. Services, the target itself, its
     * ancestors and items already under it are left where they are.
     */
    private fun drop(p: DragPayload, target: Instance) {
        synchronized(studio.lock) {
            val items = p.items.filter { !it.isService && it !== target && !target.isDescendantOf(it) && it.parent !== target }
            if (items.isEmpty()) return
            studio.undo.begin("Move")
            items.forEach { studio.reparent(it, target) }
            studio.undo.commit()
            expanded += key(target)
        }
    }

    private fun rowBg(i: Instance) = if (studio.selection.any { it === i }) Ui.theme.select else Ui.PANEL

    /** Children of row are, in order: fold arrow, class icon, name. */
    private inner class VH(val row: LinearLayout, val arrow: ImageView, val icon: ImageView, val name: TextView)
        : RecyclerView.ViewHolder(row)

    private inner class Adapter : RecyclerView.Adapter<VH>() {
        override fun getItemCount() = rows.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val ctx = parent.context
            val row = LinearLayout(ctx).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                minimumHeight = Ui.dp(ctx, 26f)
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            }
            // The padding shrinks the arrow to the 14 dp of the Properties fold arrows.
            val arrow = ImageView(ctx).apply { val p = Ui.dp(ctx, 4f); setPadding(p, p, p, p) }
            val icon = ImageView(ctx)
            val name = Ui.text(ctx, "", 12f).apply {
                setPadding(Ui.dp(ctx, 6f), 0, Ui.dp(ctx, 6f), 0); ellipsize = TextUtils.TruncateAt.END }
            row.addView(arrow, Ui.lp(Ui.dp(ctx, 22f), Ui.dp(ctx, 26f)))
            row.addView(icon, Ui.lp(Ui.dp(ctx, 16f), Ui.dp(ctx, 16f)))
            row.addView(name, Ui.lp(0, WRAP_CONTENT, 1f))
            return VH(row, arrow, icon, name)
        }

        override fun onBindViewHolder(h: VH, position: Int) {
            val r = rows[position]
            val ctx = h.row.context
            val k = key(r.inst)
            h.row.setPadding(Ui.dp(ctx, 14f) * r.depth, 0, 0, 0)
            h.arrow.setImageDrawable(if (r.hasKids) Ui.ArrowDrawable(k in expanded, Ui.DIM) else null)
            h.arrow.setOnClickListener { if (!expanded.add(k)) expanded.remove(k); rebuild() }
            h.icon.setImageDrawable(Ui.icon(ctx, r.inst))
            h.name.text = r.inst.name
            h.row.setBackgroundColor(rowBg(r.inst))
            h.row.setOnClickListener {
                if (studio.multiSelect) studio.toggleSelect(r.inst) else studio.select(listOf(r.inst))
            }
            // A long-press on an unselected row drags that row alone.
            h.row.setOnLongClickListener { v ->
                if (studio.selection.none { it === r.inst }) studio.select(listOf(r.inst))
                v.startDragAndDrop(null, View.DragShadowBuilder(v), DragPayload(studio.selection.toList()), 0)
            }
            h.row.setOnDragListener { v, e ->
                when (e.action) {
                    DragEvent.ACTION_DRAG_STARTED -> e.localState is DragPayload
                    DragEvent.ACTION_DRAG_ENTERED -> { v.setBackgroundColor(Ui.blend(Ui.PANEL, Ui.ACCENT, 0.35f)); true }
                    DragEvent.ACTION_DROP -> { drop(e.localState as DragPayload, r.inst); true }
                    // ENDED reaches every row that took the drag, dropped on or not.
                    DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> { v.setBackgroundColor(rowBg(r.inst)); true }
                    else -> true
                }
            }
        }
    }
}
