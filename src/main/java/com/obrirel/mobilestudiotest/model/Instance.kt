/*
 * Models a tree of named objects: each node has a class name, an ordered property map, children
 * and a parent link. Changes made through set and setParent bump the node's version and the shared
 * changeCount, then report the change to the DataModel found by walking up the parents. Some
 * changes also bump the parent's version, for mesh classes and for parts under a PartOperation.
 * cloneTree copies a subtree and then points references inside the copy at the copied nodes.
 */
package com.obrirel.mobilestudiotest.model

import java.util.IdentityHashMap

open class Instance(var className: String) {
    var name: String
        get() = (props["Name"] as? String) ?: className
        set(v) { set("Name", v) }

    operator fun get(name: String): Any? = props[name]

    /** Index syntax, `inst["Name"] = v`: [set] with notification. */
    operator fun set(name: String, value: Any?) = set(name, value, true)

    /**
     * Setting an unchanged value does nothing. With notify false the change is still counted, but
     * no listener hears of it.
     */
    fun set(name: String, value: Any?, notify: Boolean = true) {
        val old = props[name]
        // The containsKey check means storing null under a missing key still records the key and
        // counts as a change.
        if (props.containsKey(name) && old == value) return
        props[name] = value
        version++
        if (affectsParentShape()) parent?.version++
        changeCount++
        if (!propTypes.containsKey(name)) propTypes[name] = PropType.infer(value)
        if (notify) root()?.firePropChanged(this, name)
    }

    /** Whether changes to this instance alter its parent's shape (meshes, or parts inside a union). */
    private fun affectsParentShape(): Boolean = when (className) {
        "FileMesh", "SpecialMesh", "CylinderMesh", "BlockMesh", "BevelMesh", "SurfaceAppearance" -> true
        else -> parent?.isA("PartOperation") == true && this.isA("BasePart")
    }

    /**
     * Insertion-ordered, so properties keep the order in which they were first set.
     */
    val props = LinkedHashMap<String, Any?>()
    val propTypes = HashMap<String, Int>()
    val children = ArrayList<Instance>()
    var parent: Instance? = null
        internal set
    var destroyed = false; var isService = false
    var archivable = true
    val attributes = LinkedHashMap<String, Any?>()

    var loadedRef = -1
    /** Cached render record. */
    @JvmField var renderRec: Any? = null
    @JvmField var version = 0

    var absX = 0f
    var absY = 0f
    var absW = 0f
    var absH = 0f

    /**
     * Returns null for nodes not attached under a DataModel, so their changes reach no listener.
     */
    fun root(): DataModel? {
        var p: Instance? = this
        while (p != null) { if (p is DataModel) return p; p = p.parent }
        return null
    }

    fun isDescendantOf(other: Instance): Boolean {
        var p = parent; while (p != null) { if (p === other) return true; p = p.parent }; return false
    }

    /**
     * The same parent returns early, even when a different index is given, so this call cannot
     * reorder children.
     */
    fun setParent(newParent: Instance?, index: Int = -1) {
        if (newParent === parent) return
        // Parenting to itself or to one of its own descendants would make a cycle, so it is
        // rejected before any state changes.
        if (newParent != null && (newParent === this || newParent.isDescendantOf(this)))
            throw IllegalArgumentException("Attempt to set parent of $name to ${newParent.name} would result in circular reference")
        val old = parent; version++; changeCount++

        val shape = affectsParentShape()

        if (old != null) {
            if(shape) old.version++;
            old.children.remove(this); parent = null; old.root()?.fireChildRemoved(old, this)
        }
        if (newParent != null) {
            // The index may equal the child count: with 3 children, index 3 appends, and -1 or 4
            // also append.
            if (index in 0..newParent.children.size) newParent.children.add(index, this) else newParent.children.add(this)
            parent = newParent; if (affectsParentShape()) newParent.version++
            newParent.root()?.fireChildAdded(newParent, this)
        }
    }

    /** Append without firing listeners. */
    fun attachRaw(p: Instance) { parent = p; p.children += this }

    /**
     * The node is detached from its parent, but its children stay attached to it and are only
     * marked as destroyed.
     */
    fun destroy() { if (destroyed) return; setParent(null); markDestroyed() }

    private fun markDestroyed() { destroyed = true; for (c in children.toList()) c.markDestroyed() }

    fun isA(cls: String): Boolean = ClassDb.isA(className, cls)

    fun findFirstChild(n: String, recursive: Boolean = false): Instance? {
        for (c in children) if (c.name == n) return c
        if (recursive) for (c in children) { val r = c.findFirstChild(n, true); if (r != null) return r }
        return null
    }

    fun findFirstChildOfClass(cls: String): Instance? = children.firstOrNull { it.className == cls }

    fun findFirstChildWhichIsA(cls: String, recursive: Boolean = false): Instance? {
        for (c in children) if (c.isA(cls)) return c
        if (recursive) for (c in children) { val r = c.findFirstChildWhichIsA(cls, true); if (r != null) return r }
        return null
    }

    /**
     * Gives a depth-first pre-order list that excludes this node; passing out collects into an
     * existing list.
     */
    fun descendants(out: MutableList<Instance> = mutableListOf()): List<Instance> {
        for (c in children) { out.add(c); c.descendants(out) }; return out
    }

    fun fullName(): String {
        val parts = mutableListOf<String>(); var p: Instance? = this
        // Stops before the DataModel, so its name never appears, as in Workspace.Model.Part.
        while (p != null && p !is DataModel) { parts.add(p.name); p = p.parent }
        return parts.asReversed().joinToString(".")
    }

    /** Deep clone of archivable descendants; references to instances inside the clone are remapped to their copies. */
    fun cloneTree(): Instance {
        // Keyed by identity, so two nodes that look alike still get separate copies.
        val map = IdentityHashMap<Instance, Instance>()
        // The copy is always a plain Instance, whatever subclass this node is.
        val r = copyInto(this, map, Instance(className))
        remapRefs(map); return r
    }

    override fun toString() = name

    companion object {
        /** Bumped on every property or parent change. */
        @JvmField @Volatile var changeCount = 0L

        internal fun copyInto(src: Instance, map: IdentityHashMap<Instance, Instance>, dst: Instance): Instance {
            dst.props.putAll(src.props)
            dst.propTypes.putAll(src.propTypes)
            dst.isService = src.isService
            dst.attributes.putAll(src.attributes)
            map[src] = dst
            // Only children are checked for archivable; the node being cloned is always copied.
            for (ch in src.children) if (ch.archivable) copyInto(ch, map, Instance(ch.className)).attachRaw(dst)
            return dst
        }

        internal fun remapRefs(map: IdentityHashMap<Instance, Instance>) {
            // References to nodes outside the cloned tree have no entry in the map and keep
            // pointing at the originals.
            for (c in map.values) for (e in c.props.entries) {
                val v = e.value
                when (v) {
                    is Instance -> map[v]?.let { e.setValue(it) }
                    is ContentValue -> if (v.obj != null) map[v.obj]?.let { e.setValue(v.copy(obj = it)) }
                    else -> {}
                }
            }
        }
    }
}
