/*
 * Builds DataModel places either from a template or from a decoded file. Both paths end with the
 * same required top-level services, a Workspace Camera set as CurrentCamera, and a Terrain.
 * newPlace adds the template's ground, a spawn and the StarterPlayer script containers.
 * fromDocument attaches the file's roots first and then only fills in what is missing.
 */
package com.obrirel.mobilestudiotest.core

import com.obrirel.mobilestudiotest.format.RbxDocument
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.ClassDb
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.Vector3

/**
 * The File → New templates. A place is a [DataModel] populated with the
 * standard top-level services and a ready Workspace.
 */
object PlaceFactory {
    /**
     * The title and subtitle are display text; in newPlace the choice changes only the ground
     * part.
     */
    enum class Template(val title: String, val subtitle: String) {
        BASEPLATE("Baseplate", "A large grey baseplate and a spawn"),
        CLASSIC("Classic Baseplate", "The classic studded baseplate"),
        EMPTY("Empty Place", "Just a spawn location, no ground"),
    }

    /** The services every place gets. */
    private val required = listOf(
        "Workspace", "Players", "Lighting", "MaterialService",
        "ReplicatedFirst", "ReplicatedStorage", "ServerScriptService",
        "ServerStorage", "StarterGui", "StarterPack", "StarterPlayer",
        "Teams", "SoundService", "TextChatService")

    /** A brand-new untitled place. */
    fun newPlace(template: Template = Template.BASEPLATE): DataModel {
        val dm = DataModel()
        // A new place sets this meta entry itself, while fromDocument copies meta from the file
        // instead.
        dm.meta["ExplicitAutoJoints"] = "true"
        // Workspace is in the required list, which is why the findService call below cannot return
        // null.
        for (s in required) service(dm, s)
        val ws = dm.findService("Workspace")!!
        // Default camera looking at the origin.
        val cam = InstanceFactory.create("Camera")
        // The camera sits 20 studs up and 40 studs back on Z, aimed at the origin.
        cam.set("CFrame", CFrame.lookAt(Vector3(0f, 20f, 40f), Vector3.ZERO), false)
        cam.attachRaw(ws)
        ws.set("CurrentCamera", cam, false)
        ensureTerrain(ws)
        // EMPTY gets no ground at all; CLASSIC and BASEPLATE differ only in size, position, colour
        // and surface.
        if (template != Template.EMPTY) {
            val base = InstanceFactory.create("Part")
            base.name = "Baseplate"
            base.set("Anchored", true, false)
            base.set("Locked", true, false)
            if (template == Template.CLASSIC) {
                // A 512 by 20 by 512 part centred at y = -10, so its top face lies at y = 0.
                base.set("size", Vector3(512f, 20f, 512f), false)
                base.set("CFrame", CFrame(0f, -10f, 0f), false)
                base.set("Color3uint8", Color3.fromRGB(99, 95, 98), false)
                base.set("TopSurface", EnumValue(3), false)
            } else {
                // A 2048 by 16 by 2048 part centred at y = -8, so its top face is again at y = 0.
                base.set("size", Vector3(2048f, 16f, 2048f), false)
                base.set("CFrame", CFrame(0f, -8f, 0f), false)
                base.set("Color3uint8", Color3.fromRGB(91, 93, 105), false)
                // Grid tile
                val tex = InstanceFactory.create("Texture")
                tex.name = "Texture"
                tex.set("Texture", "rbxassetid://6372755229", false)
                tex.set("Face", EnumValue(1), false)
                tex.set("StudsPerTileU", 8f, false)
                tex.set("StudsPerTileV", 8f, false)
                tex.set("Transparency", 0.8f, false)
                // The texture becomes a child of the baseplate before the baseplate itself joins
                // the Workspace.
                tex.attachRaw(base)
            }
            base.attachRaw(ws)
        }
        val spawn = InstanceFactory.create("SpawnLocation")
        // Centred just above y = 0, where every template's ground surface ends.
        spawn.set("CFrame", CFrame(0f, 0.5f, 0f), false)
        spawn.set("Color3uint8", Color3.fromRGB(163, 162, 165), false)
        spawn.attachRaw(ws)
        // Script containers under StarterPlayer.
        val sp = dm.findService("StarterPlayer")!!
        InstanceFactory.create("StarterPlayerScripts").attachRaw(sp)
        InstanceFactory.create("StarterCharacterScripts").attachRaw(sp)
        return dm
    }

    private fun service(dm: DataModel, cls: String): Instance {
        // Returns the existing instance when one of that class is already attached, so repeated
        // calls never create duplicates.
        dm.findService(cls)?.let { return it }
        val s = InstanceFactory.create(cls)
        // Flagged as a service before it is attached to the DataModel.
        s.isService = true
        s.attachRaw(dm)
        return s
    }

    /** Build a place out of the decoded contents of an opened file. */
    fun fromDocument(doc: RbxDocument): DataModel {
        val dm = DataModel()
        dm.meta.putAll(doc.meta)
        for (r in doc.roots) {
            // Roots whose class is a known service name are flagged as services; every other root
            // is attached as an ordinary child.
            if (ClassDb.isServiceName(r.className)) r.isService = true
            r.attachRaw(dm)
        }
        // Runs after the file's roots are attached, so it creates only the services the file
        // lacks.
        for (s in required) service(dm, s)
        // Ensure a current camera and a terrain.
        val ws = dm.findService("Workspace")!!
        // The code reuses an existing Camera child if there is one; only when none exists is a new
        // Camera created and attached.
        if (ws.get("CurrentCamera") == null) {
            val cam = ws.findFirstChildOfClass("Camera") ?: run {
                val c = InstanceFactory.create("Camera")
                c.attachRaw(ws)
                c
            }
            ws.set("CurrentCamera", cam, false)
        }
        ensureTerrain(ws)
        return dm
    }

    /** Adds a Terrain with default water settings if the Workspace has none. */
    private fun ensureTerrain(ws: Instance) {
        // Returns early so a Terrain that came from the file is never doubled.
        if (ws.findFirstChildOfClass("Terrain") != null) return
        val t = InstanceFactory.create("Terrain")
        t.name = "Terrain"
        t.set("Anchored", true, false)
        t.set("Locked", true, false)
        t.set("WaterColor", Color3.fromRGB(12, 84, 92), false)
        t.set("WaterTransparency", 0.3f, false)
        t.set("WaterReflectance", 1f, false)
        t.set("WaterWaveSize", 0.15f, false)
        t.set("WaterWaveSpeed", 10f, false)
        t.isService = false
        t.attachRaw(ws)
    }
}
