/*
 * What a DataModel tells its listeners (the editor session, a play-test, the Lua runtime) about changes in its tree.
 */
package com.obrirel.mobilestudiotest.model

interface TreeListener {
    fun childAdded(parent: Instance, child: Instance)
    fun childRemoved(parent: Instance, child: Instance)
    fun propChanged(inst: Instance, name: String)
}
