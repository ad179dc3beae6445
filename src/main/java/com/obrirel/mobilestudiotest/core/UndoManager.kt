/*
 * Records edits as operations, groups them into labelled steps, and replays them backward for undo
 * or forward for redo. Callers either wrap edits in begin/commit to form one step, or record lone
 * ops, each of which becomes an "Edit" step. Replay holds studio.lock and sets suspended, so the
 * setters it calls don't record new ops. Afterwards the step moves to the opposite stack and
 * ChangeHistoryService listeners are told its label.
 */
package com.obrirel.mobilestudiotest.core

import com.obrirel.mobilestudiotest.model.Instance
import org.luaj.vm2.LuaValue
import kotlin.collections.ArrayDeque

/**
 * Undo/Redo over recorded operations: property changes and parent changes.
 * Keeps at most 200 undo steps; a new step clears the redo stack.
 */
class UndoManager(private val studio: Studio) {

    /** While true, record() ignores ops (set while replaying a step). */
    var suspended = false

    /**
     * Each op holds both sides of a change so the same object can be applied in either direction;
     * Prop.hadOld tells undo whether to restore old or delete the property, and Parent keeps
     * oldIndex so undo can reinsert at the same sibling position.
     */
    sealed class Op {
        class Prop(
            val inst: Instance, val name: String,
            val old: Any?, val `new`: Any?, val hadOld: Boolean
        ) : Op()
        class Parent(
            val inst: Instance, val oldParent: Instance?, val oldIndex: Int,
            val newParent: Instance?
        ) : Op()
    }

    private class Step(val label: String, val ops: List<Op>)
    private val undoStack = ArrayDeque<Step>()
    private val redoStack = ArrayDeque<Step>()
    private var batch: ArrayList<Op>? = null
    private var batchLabel = ""

    val canUndo get() = undoStack.isNotEmpty()
    val canRedo get() = redoStack.isNotEmpty()

    /** Start grouping; ops recorded until commit() are one step. */
    fun begin(label: String) {
        // Nested begin calls are ignored, so the outermost label wins and the first commit closes
        // the whole group.
        if (batch != null) return
        batch = ArrayList(); batchLabel = label
    }

    fun commit() {
        val b = batch ?: return
        batch = null
        // An empty group adds no step, so it neither clears redo nor marks the studio dirty.
        if (b.isNotEmpty()) push(Step(batchLabel, b))
    }

    fun record(op: Op) {
        // Ops arriving during play are dropped, not held for later.
        if (suspended || studio.isPlaying) return
        val b = batch
        if (b != null) b.add(op) else push(Step("Edit", listOf(op)))
    }

    private fun push(s: Step) {
        undoStack.addLast(s)
        // The oldest step is dropped once the cap is passed, so the 201st push leaves 200.
        if (undoStack.size > 200) undoStack.removeFirst()
        // Any fresh step discards the redo branch.
        redoStack.clear()
        studio.markDirty()
    }

    fun clear() { undoStack.clear(); redoStack.clear(); batch = null }

    fun undo() {
        // The step is popped under the lock, replayed, then pushed onto redoStack unchanged, so
        // redo replays exactly the same ops.
        val s = synchronized(studio.lock) { undoStack.removeLastOrNull() } ?: return
        apply(s, reverse = true)
        redoStack.addLast(s)
        OutputLog.info("Undo: ${s.label}")
        notifyPlugins("OnUndo", s.label)
    }

    fun redo() {
        val s = synchronized(studio.lock) { redoStack.removeLastOrNull() } ?: return
        apply(s, reverse = false)
        undoStack.addLast(s)
        OutputLog.info("Redo: ${s.label}")
        notifyPlugins("OnRedo", s.label)
    }

    /** Fires OnUndo/OnRedo on ChangeHistoryService with the step label. */
    private fun notifyPlugins(event: String, label: String) {
        synchronized(studio.lock) {
            val chs = studio.editModel.findService("ChangeHistoryService") ?: return
            // Handler errors are swallowed so a failing listener can't break undo or redo; nothing
            // fires if the service is absent.
            try { studio.editRuntime.fire(chs, event, LuaValue.valueOf(label)) }
            catch (_: Exception) {}
        }
    }

    private fun apply(s: Step, reverse: Boolean) {
        synchronized(studio.lock) {
            // suspended is reset in finally, so a throwing setter can't leave recording off.
            suspended = true
            try {
                // Undo walks ops last to first so later changes are unwound before the earlier
                // ones. Undoing a reparent clears destroyed first so a removed instance can be
                // reattached at oldIndex; redo passes only newParent, with no index.
                val seq = if (reverse) s.ops.asReversed() else s.ops
                for (op in seq) when (op) {
                    is Op.Prop ->
                        if (reverse) {
                            if (op.hadOld) op.inst.set(op.name, op.old)
                            else {
                                // The property didn't exist before: remove it
                                // rather than set it to null.
                                op.inst.props.remove(op.name)
                                op.inst.root()?.firePropChanged(op.inst, op.name)
                            }
                        }
                        else op.inst.set(op.name, op.`new`)
                    is Op.Parent ->
                        if (reverse) { op.inst.destroyed = false; op.inst.setParent(op.oldParent, op.oldIndex) }
                        else op.inst.setParent(op.newParent)
                }
            } finally { suspended = false }
        }
        // Selection is pruned because replay may have detached selected instances.
        studio.markDirty(); studio.pruneSelection()
    }
}
