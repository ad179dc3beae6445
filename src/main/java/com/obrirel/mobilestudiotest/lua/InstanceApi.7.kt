/*
 * Maps Lua colon-method calls on wrapped Instance userdata to operations on the instance tree, its
 * attributes and its tags. callMethod takes the instance from argument 1 and picks a branch by
 * method name. Any name not matched falls through to RobloxServices.call. CollectionService tag
 * calls are first sent to collectionCall, which takes the target instance from the arguments and
 * calls callMethod again with that target as self. Attribute and tag changes are reported through
 * rt.fire under event keys that the signal helpers also use, so listeners and mutators must agree
 * on those key strings.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.ClassDb
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.Instance
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

/** The Object:Method() API. Methods not handled here are passed on to
 *  RobloxServices. */
class InstanceApi(private val rt: LuaRuntime) {

    /**
     * Argument 1 must be userdata holding an Instance; a call written with '.' instead of ':'
     * moves the real arguments left, so it fails here with the colon hint.
     */
    private fun self(a: Varargs, name: String): Instance =
        (a.arg(1).let { if (it.isuserdata()) it.touserdata() else null } as? Instance)
            ?: throw LuaError("Expected ':' not '.' calling member function $name")

    /**
     * Returns a single Lua value or LuaValue.NONE for methods with no result; Lua arguments start
     * at arg(2).
     */
    fun callMethod(name: String, a: Varargs): Varargs {
        val self = self(a, name)
        when {
            // On CollectionService these four names take the target instance as argument 2, so
            // they go through collectionCall instead of acting on the service itself.
            self.className == "CollectionService" && name in setOf("AddTag", "RemoveTag", "HasTag", "GetTags") ->
                return collectionCall(name, a)
        }
        when (name) {
            "WaitForChild", "FindFirstChild" -> {
                // The optional timeout is passed only when argument 3 is a number; anything else
                // becomes null.
                if (name == "WaitForChild") return rt.waitForChild(self, a.arg(2).checkjstring(), if (a.arg(3).isnumber()) a.arg(3).todouble() else null)
                        return rt.wrap(self.findFirstChild(a.arg(2).checkjstring(), a.arg(3).toboolean()))
            }
            "FindFirstChildWhichIsA" ->
                        return rt.wrap(self.findFirstChildWhichIsA(a.arg(2).checkjstring(), a.arg(3).toboolean()))
            "FindFirstChildOfClass" -> return rt.wrap(self.findFirstChildOfClass(a.arg(2).checkjstring()))
            "FindFirstAncestor", "FindFirstAncestorOfClass" ->
                run {
                    // Both variants share one walk and differ only in which field is compared with
                    // argument 2.
                    val key = if (name == "FindFirstAncestor") "name" else "className"
                    // The search starts at the parent, so self never matches itself; p ends as
                    // null when the root is passed without a match.
                    var p = self.parent
                    val want = a.arg(2).tojstring()
                    while (p != null) {
                        if ((if (key == "name") p.name else p.className) == want) break
                        p = p.parent
                    }
                    return rt.wrap(p)
                }
            "FindFirstAncestorWhichIsA" ->
                run {
                    var p = self.parent
                    while (p != null) {
                        if (p.isA(a.arg(2).tojstring())) break
                        p = p.parent
                    }
                    return rt.wrap(p)
                }
            "FindFirstDescendant" ->
                        return rt.wrap(self.findFirstChild(a.arg(2).checkjstring(), true))
            "GetChildren" ->
                return listToLua(self.children.toList())
            "children" -> return listToLua(self.children.toList())
            "GetDescendants" -> return listToLua(self.descendants())
            "IsA" -> return LuaValue.valueOf(self.isA(a.arg(2).checkjstring()))
            "IsDescendantOf" -> return LuaValue.valueOf(
                (a.arg(2).let { if (it.isuserdata()) it.touserdata() else null } as? Instance)?.let { self.isDescendantOf(it) } ?: false)
            "IsAncestorOf" -> return LuaValue.valueOf(
                (a.arg(2).let { if (it.isuserdata()) it.touserdata() else null } as? Instance)?.isDescendantOf(self) ?: false)
            "Clone" -> return if (!self.archivable) LuaValue.NIL else rt.wrap(self.cloneTree())
            "Destroy", "Remove" -> {
                // Services and the DataModel refuse removal; Remove only unparents, while Destroy
                // calls destroy().
                if (self.isService || self is DataModel) throw LuaError("Cannot destroy ${self.name}")
                if (name == "Destroy") self.destroy() else self.setParent(null)
                return LuaValue.NONE
            }
            "ClearAllChildren" -> {
                // Iterates over a copy because destroy() can change the children list during the
                // loop; service children are kept.
                for (c in self.children.toList()) if (!c.isService) c.destroy()
                return LuaValue.NONE
            }
            "GetAttribute" -> {
                // Attributes are loaded before every read or write so self.attributes is filled
                // before use.
                Attributes.load(self)
                return rt.toLua(self.attributes[a.arg(2).checkjstring()])
            }
            "SetAttribute" -> {
                Attributes.load(self)
                val key = a.arg(2).checkjstring()
                val v = a.arg(3)
                if (v.isnil()) self.attributes.remove(key)
                else self.attributes[key] = rt.fromLua(v, null)
                // Fires the general AttributeChanged event with the key, then the per-key "Attr:"
                // event that GetAttributeChangedSignal subscribes to.
                rt.fire(self, "AttributeChanged", LuaValue.valueOf(key))
                rt.fire(self, "Attr:$key")
                return LuaValue.NONE
            }
            "GetAttributes" -> {
                Attributes.load(self)
                val t = LuaTable()
                for ((k, v) in self.attributes) t.set(k, rt.toLua(v))
                return t
            }
            "GetTags" -> {
                val t = LuaTable()
                // In LuaJ, insert at position 0 appends, so the array keeps the order that tags()
                // returns.
                for (tag in tags(self)) t.insert(0, LuaValue.valueOf(tag))
                return t
            }
            "HasTag" -> return LuaValue.valueOf(tags(self).contains(a.arg(2).checkjstring()))
            "AddTag" -> {
                val tg = tags(self); val name2 = a.arg(2).checkjstring()
                // Adding a tag the instance already has changes nothing and fires no TagAdded
                // event.
                if (name2 !in tg) { tg.add(name2); setTags(self, tg)
                    rt.fire(rt.dm.getService("CollectionService"), "TagAdded:$name2", rt.wrap(self)) }
                return LuaValue.NONE
            }
            "RemoveTag" -> {
                val tg = tags(self); val tag = a.arg(2).checkjstring()
                // The event fires only when the tag was actually present and removed.
                if (tg.remove(tag)) { setTags(self, tg)
                    rt.fire(rt.dm.getService("CollectionService"), "TagRemoved:$tag", rt.wrap(self)) }
                return LuaValue.NONE
            }
            "FindService", "GetService" -> {
                val n = a.arg(2).checkjstring()
                // Under UserSettings a lookup of "X" matches a child whose class or name is "X".
                if (self.className == "UserSettings") {
                    // UserSettings children match by class name or by name
                    return self.children.firstOrNull { it.className == n || it.name == n }?.let { rt.wrap(it) } ?: LuaValue.NIL
                }
                // Calls on any instance other than a DataModel resolve services against the
                // runtime's DataModel.
                val model = self as? DataModel ?: rt.dm
                if (name == "FindService") return rt.wrap(model.findService(n))
                // FindService never creates a service; GetService creates a missing one, and one
                // whose name is not in ClassDb.serviceNames is marked non-archivable, so Clone on
                // it returns nil.
                val service = model.findService(n) ?: model.getService(n).also {
                    // services unknown to ClassDb are created non-archivable
                    if (n !in ClassDb.serviceNames) it.archivable = false
                }
                return rt.wrap(service)
            }
            "GetPropertyChangedSignal" -> return signal(self, "Changed:" + a.arg(2).checkjstring())
            "GetAttributeChangedSignal" -> return signal(self, "Attr:" + a.arg(2).checkjstring())
            "GetFullName" -> return LuaValue.valueOf(self.fullName())
            "GetDebugId" -> return LuaValue.valueOf(Integer.toHexString(System.identityHashCode(self)))
            // stubs
            "IsPropertyModified" -> return LuaValue.FALSE
            "ResetPropertyToDefault" -> return LuaValue.NONE
            "GetActor" -> return LuaValue.NIL
        }
        // everything else is handled by RobloxServices
        val svc = RobloxServices.call(this, rt, self, name, a)
        // Names not handled above, including unknown ones, are resolved by RobloxServices with
        // this API passed along.
        return svc
    }

    /**
     * Handles CollectionService methods where argument 2 is a tag name or a target instance.
     */
    fun collectionCall(name: String, a: Varargs): Varargs {
        val a2 = a.arg(2)
        when (name) {
            "AddTag", "RemoveTag", "HasTag", "GetTags" -> {
                // the target instance is the first argument; forward to its own method
                val target = (if (a2.isuserdata()) a2.touserdata() else null) as? Instance
                    ?: throw LuaError("Instance expected")
                // Rebuilds the arguments as (target, tag) so the instance's own tag branches in
                // callMethod run with target as self.
                return callMethod(name, LuaValue.varargsOf(arrayOf(rt.wrap(target), a.arg(3))))
            }
            "GetTagged" ->
                return listToLua(rt.dm.descendants().filter { tags(it).contains(a2.checkjstring()) })
            "GetInstanceAddedSignal" -> return signal(rt.dm.getService("CollectionService"), "TagAdded:" + a2.checkjstring())
            "GetInstanceRemovedSignal" -> return signal(rt.dm.getService("CollectionService"), "TagRemoved:" + a2.checkjstring())
            "GetAllTags" -> { val s = mutableSetOf<String>(); rt.dm.descendants().forEach { d -> s.addAll(tags(d)) }
                // Tags are gathered into a set first, so a tag used on several instances appears
                // once.
                val t = LuaTable(); for (tag in s) t.insert(0, LuaValue.valueOf(tag)); return t }
        }
        // Names not listed here return no values.
        return LuaValue.NONE
    }

}
