/*
 * The Instance API as scripts see it, through command-bar code in a real Studio under Robolectric: a script
 * builds parts, writes and reads their properties, hears a property-changed signal and raycasts onto them, and
 * the Kotlin model holds the writes; then the tree, a service's list and JSON of a string, attribute and tag
 * methods, model pivots and humanoid damage, and the two rules for members an instance lacks.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.StudioApp
import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.ui.logged
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InstanceApiTest {
    private lateinit var studio: Studio
    /**
     * This is a getter, so it reads studio.editModel on each use and follows whatever place studio
     * holds at the time.
     */
    private val workspace: Instance get() = studio.editModel.workspace

    @Before
    fun newPlace() {
        studio = (RuntimeEnvironment.getApplication() as StudioApp).studio
        // Resets the edit model before every test, so instances made by one test are not seen by
        // the next.
        studio.newPlace()
        OutputLog.clear()
    }

    /** Runs [lua] in the command bar and gives what it printed, and warned or raised, one entry a line. */
    private fun run(lua: String, level: OutputLog.Level = OutputLog.Level.PRINT): List<String> {
        // Clearing first means the returned lines come only from this command, not from earlier
        // runs in the same test.
        OutputLog.clear()
        studio.runCommand(lua.trimIndent())
        return logged(level)
    }

    @Test
    fun aScriptBuildsPartsReadsThemBackHearsARenameAndRaycastsOntoThem() {
        val printed = run("""
            local p = Instance.new("Part")
            p.Name = "Floor"
            p.Size = Vector3.new(20, 1, 20)
            p.Position = Vector3.new(0, 5, 0)
            p.Anchored = true
            p.Parent = workspace
            p:GetPropertyChangedSignal("Name"):Connect(function() print("renamed to", p.Name) end)
            p.Name = "Ground"
            print(p.Size, p.Position, p.Anchored, p.Parent == workspace)
            local hit = workspace:Raycast(Vector3.new(0, 50, 0), Vector3.new(0, -100, 0))
            print(hit.Instance.Name, hit.Position)
        """)
        // The handler's line comes first, so it ran when Name was set, before the next print. The
        // hit is at y 5.5: the top face of a part 1 high centred at 5, reached by a ray going down
        // from 50.
        assertEquals(listOf("renamed to Ground", "20, 1, 20 0, 5, 0 true true", "Ground 0, 5.5, 0"), printed)
        // The script's writes must also be visible in the Kotlin model, read here through
        // PartData.
        val part = workspace.findFirstChild("Ground")!!
        assertEquals(Vector3(20f, 1f, 20f), PartData.size(part))
        assertEquals(Vector3(0f, 5f, 0f), PartData.cframe(part).position)
        assertEquals(true, part["Anchored"])
    }

    @Test
    fun scriptsWalkAndPruneTheTree() {
        val printed = run("""
            local f = Instance.new("Folder", workspace)
            f.Name = "Box"
            for _, n in ipairs({"A", "B", "C"}) do Instance.new("Part", f).Name = n end
            print(#f:GetChildren(), f:FindFirstChild("B").Name, f:FindFirstChild("Z"))
            f.B:Destroy()
            local names = {}
            for _, c in ipairs(f:GetChildren()) do table.insert(names, c.Name) end
            print(table.concat(names, ","), f:FindFirstChild("B"))
        """)
        // After B is destroyed, the remaining children keep their order A, C. Both
        // FindFirstChild("Z") and the removed B give nil.
        assertEquals(listOf("3 B nil", "A,C nil"), printed)
        // The Kotlin children list must match what the script saw.
        assertEquals(listOf("A", "C"), workspace.findFirstChild("Box")!!.children.map { it.name })
    }

    @Test
    fun servicesGiveListsAndJsonQuotesAPlainString() {
        val printed = run("""
            local f = Instance.new("Folder", workspace)
            for i = 1, 3 do Instance.new("Part", f) end
            game:GetService("Selection"):Set(f:GetChildren())
            local http = game:GetService("HttpService")
            print(#game:GetService("Selection"):Get(), http:JSONEncode("hi"), http:JSONDecode(http:JSONEncode("hi")))
            print(http:JSONEncode({"007", 7}))
        """)
        // JSONEncode quotes a plain string, and decoding gives the bare string back. "007" stays a
        // string inside the array, while 7 stays a number.
        assertEquals(listOf("3 \"hi\" hi", "[\"007\",7]"), printed)
    }

    @Test
    fun attributesAndTagsAreKeptOnTheInstance() {
        val printed = run("""
            local p = Instance.new("Part", workspace)
            p.Name = "Tagged"
            p:GetAttributeChangedSignal("Speed"):Connect(function() print("speed", p:GetAttribute("Speed")) end)
            p:SetAttribute("Speed", 12)
            p:SetAttribute("Label", "fast")
            print(p:GetAttribute("Label"), p:GetAttribute("None"))
            local cs = game:GetService("CollectionService")
            cs:GetInstanceAddedSignal("Enemy"):Connect(function(i) print("added", i.Name) end)
            cs:AddTag(p, "Enemy")
            cs:AddTag(p, "Enemy")
            print(cs:HasTag(p, "Enemy"), #cs:GetTagged("Enemy"), cs:GetTagged("Enemy")[1] == p)
            cs:RemoveTag(p, "Enemy")
            print(p:HasTag("Enemy"), #cs:GetTagged("Enemy"))
        """)
        // "speed 12" comes from the attribute signal during SetAttribute. The second AddTag prints
        // no second "added" and leaves one tagged instance, so a tag is not counted twice.
        // RemoveTag brings the count to 0.
        assertEquals(listOf("speed 12", "fast nil", "added Tagged", "true 1 true", "false 0"), printed)
        // Lua numbers reach the Kotlin attributes map as Double, so 12 is stored as 12.0.
        assertEquals(12.0, workspace.findFirstChild("Tagged")!!.attributes["Speed"])
    }

    @Test
    fun aModelPivotsAsOneAndAHumanoidTakesDamageUnlessShielded() {
        val printed = run("""
            local m = Instance.new("Model", workspace)
            m.Name = "Rig"
            local a = Instance.new("Part", m); a.Name = "A"; a.Position = Vector3.new(0, 0, 0)
            local b = Instance.new("Part", m); b.Name = "B"; b.Position = Vector3.new(4, 0, 0)
            m.PrimaryPart = a
            print(m:GetPivot().Position)
            m:PivotTo(CFrame.new(10, 20, 30))
            print(m:GetPivot().Position, b.Position)
            local h = Instance.new("Humanoid", m)
            h:TakeDamage(30)
            print(h.Health)
            Instance.new("ForceField", m)
            h:TakeDamage(30)
            print(h.Health)
        """)
        // With PrimaryPart at the origin, the pivot is (0,0,0). PivotTo(10,20,30) moves every part
        // by that offset, so B at (4,0,0) ends at (14,20,30). The first hit takes Health to 70;
        // with a ForceField in the model, the second hit changes nothing.
        assertEquals(listOf("0, 0, 0", "10, 20, 30 14, 20, 30", "70", "70"), printed)
        // The moved position must be written into the Kotlin model, not only visible to Lua.
        assertEquals(Vector3(14f, 20f, 30f), PartData.cframe(workspace.findFirstChild("Rig")!!.findFirstChild("B")!!).position)
    }

    @Test
    fun anUnknownMemberReadsAsNilAndWarnsOnceWhileAnotherClassesMemberRaises() {
        assertEquals(listOf("nil nil"), run("""
            local p = Instance.new("Part", workspace)
            print(p.Bogus, p.Bogus)
        """))
        // Two reads of Bogus produce only one warning line. This check must come before the next
        // run(), which clears the log.
        assertEquals(listOf("Bogus is not a known member of Part (treated as nil)"), logged(OutputLog.Level.WARN))
        assertEquals(listOf("CommandBar:2: Text is not a valid member of Part \"Workspace.Part\""), run("""
            local p = Instance.new("Part", workspace)
            print(p.Text)
        """, OutputLog.Level.ERROR))
    }
}
