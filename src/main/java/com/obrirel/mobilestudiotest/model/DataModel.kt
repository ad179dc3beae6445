/*
 * Root of the instance tree: carries Meta entries, relays tree changes to registered listeners and
 * keeps services as direct children, found by class name and created on first request. Cloning
 * copies the tree into a new root, then rewrites references to point at the copies.
 */
package com.obrirel.mobilestudiotest.model

import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Root of a place file: holds Meta entries plus every top-level Instance. */
class DataModel : Instance("DataModel") {
    /** `<Meta name="...">` entries in insertion order. */
    val meta = linkedMapOf<String, String>()

    /**
     * Every new root starts with the name Game.
     */
    init { props["Name"] = "Game" }

    /** Copy-on-write so listeners can be iterated while others register. */
    val listeners = CopyOnWriteArrayList<TreeListener>()

    fun fireChildAdded(p: Instance, c: Instance) { for (l in listeners) l.childAdded(p, c) }
    fun fireChildRemoved(p: Instance, c: Instance) { for (l in listeners) l.childRemoved(p, c) }
    fun firePropChanged(i: Instance, n: String) { for (l in listeners) l.propChanged(i, n) }

    /** Find an existing service singleton by class name. Never fabricates one. */
    fun findService(cls: String): Instance? = children.firstOrNull { it.className == cls }

    /** Returns the existing service or creates it on demand. */
    fun getService(cls: String): Instance =
        findService(cls) ?: InstanceFactory.create(cls).apply { isService = true; setParent(this@DataModel) }

    /**
     * Reading workspace adds a Workspace child if none exists, so it never returns null.
     */
    val workspace: Instance get() = getService("Workspace")

    /** Deep copy into a new [DataModel]; references are remapped to the copied instances. */
    fun cloneModel(): DataModel {
        val refmap = IdentityHashMap<Instance, Instance>()
        val dm = DataModel()
        dm.meta.putAll(meta)
        Instance.copyInto(this, refmap, dm)
        // Remapping must follow the full copy, once refmap holds every original-to-copy pair.
        Instance.remapRefs(refmap)
        return dm
    }
}
