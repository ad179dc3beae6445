/*
 * Builds a fixed catalogue of starter instance trees, each produced fresh by a builder function on
 * demand. Most builders start from part, which gives an anchored Part with size, color and
 * optional Neon material. They then hang child instances and script objects under it with
 * attachRaw, storing the script text in the "Source" property. all pairs each builder with an icon
 * class name and a display label. Because build is a function reference rather than a prebuilt
 * tree, two uses of the same sample never share instances.
 */
package com.obrirel.mobilestudiotest.ui

import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3

/** Ready-made starter projects (Part + script/GUI). */
object Samples {

    /**
     * icon holds an instance class name such as "Part" or "ScreenGui", and name is the label.
     * build runs on every use, so each call returns a new, unparented root.
     */
    class Sample(val icon: String, val name: String, val build: () -> Instance)

    /**
     * Every part starts anchored so it stays where it is placed. Callers that want physics, such
     * as fallingBlocks, override Anchored afterwards.
     */
    private fun part(name: String, size: Vector3, color: Color3, neon: Boolean = false): Instance {
        val p = InstanceFactory.create("Part")
        p.name = name
        p.set("size", size)
        p.set("Color3uint8", color)
        p.set("Anchored", true)
        if (neon) p.set("Material", EnumValue(288)) // Neon
        return p
    }

    /**
     * trimIndent removes the common leading indentation of the triple-quoted source, and one
     * trailing newline is appended. cls defaults to a server Script, while the GUI sample passes
     * "LocalScript". The new script becomes a child of parent via attachRaw.
     */
    private fun script(parent: Instance, name: String, src: String, cls: String = "Script") {
        val s = InstanceFactory.create(cls)
        s.name = name
        s.set("Source", src.trimIndent() + "\n")
        s.attachRaw(parent)
    }

    /**
     * Entry order here is the catalogue order.
     */
    val all: List<Sample> = listOf(
        Sample("Part", "Kill Brick", ::killBrick),
        Sample("Script", "Spinner", ::spinner),
        Sample("SpawnLocation", "Jump Pad", ::jumpPad),
        Sample("ClickDetector", "Click Color", ::colorButton),
        Sample("ProximityPrompt", "Tween Door", ::door),
        Sample("ScreenGui", "Click Counter GUI", ::clickCounterGui),
        Sample("Folder", "Falling Blocks", ::fallingBlocks),
    )

    private fun killBrick(): Instance {
        // An 8×1×8 neon red slab. Its script zeroes Health on any Humanoid found in the parent
        // model of whatever touches it.
        val p = part("KillBrick", Vector3(8f, 1f, 8f), Color3(1f, 0.1f, 0.1f), true)
        script(p, "KillScript", """
            local part = script.Parent
            part.Touched:Connect(function(hit)
                local humanoid = hit.Parent:FindFirstChildOfClass("Humanoid")
                if humanoid then
                    humanoid.Health = 0
                end
            end)
        """)
        return p
    }

    private fun spinner(): Instance {
        // The script turns the bar about its Y axis by speed × dt each Heartbeat, so it spins at 2
        // rad/s whatever the frame rate. For example, a 1/60 s frame turns it by about 0.033 rad.
        val p = part("Spinner", Vector3(12f, 1f, 2f), Color3.fromRGB(255, 176, 0))
        script(p, "Spin", """
            local RunService = game:GetService("RunService")
            local part = script.Parent
            local speed = 2 -- radians per second
            RunService.Heartbeat:Connect(function(dt)
                part.CFrame = part.CFrame * CFrame.Angles(0, speed * dt, 0)
            end)
        """)
        return p
    }

    private fun jumpPad(): Instance {
        val p = part("JumpPad", Vector3(6f, 0.5f, 6f), Color3.fromRGB(0, 255, 120), true)
        // The debounce table is keyed by character, so each character is launched once per 0.5 s
        // even though Touched fires repeatedly. Other characters are still launched meanwhile.
        script(p, "Launch", """
            local pad = script.Parent
            local debounce = {}
            pad.Touched:Connect(function(hit)
                local character = hit.Parent
                local root = character and character:FindFirstChild("HumanoidRootPart")
                if root and not debounce[character] then
                    debounce[character] = true
                    root.AssemblyLinearVelocity = Vector3.new(0, 120, 0)
                    task.wait(0.5)
                    debounce[character] = nil
                end
            end)
        """)
        return p
    }

    private fun colorButton(): Instance {
        val p = part("ColorButton", Vector3(4f, 4f, 4f), Color3.fromRGB(13, 105, 172))
        // The script finds this child as part.ClickDetector, so it relies on the detector keeping
        // that name.
        InstanceFactory.create("ClickDetector").attachRaw(p)
        script(p, "OnClick", """
            local part = script.Parent
            part.ClickDetector.MouseClick:Connect(function(player)
                part.Color = Color3.fromHSV(math.random(), 0.8, 1)
                print(player.Name .. " changed the color!")
            end)
        """)
        return p
    }

    private fun door(): Instance {
        val p = part("Door", Vector3(6f, 10f, 1f), Color3.fromRGB(124, 92, 70))
        // The prompt label starts at "Open". The script relabels it on each toggle, so the two
        // must agree on the closed state.
        val prompt = InstanceFactory.create("ProximityPrompt")
        prompt.set("ActionText", "Open")
        prompt.attachRaw(p)
        // The closed CFrame is captured when the script starts, and open is 9 studs up in the
        // door's own frame. Each trigger flips isOpen and tweens over 0.6 s toward the matching
        // CFrame.
        script(p, "DoorScript", """
            local TweenService = game:GetService("TweenService")
            local door = script.Parent
            local closed = door.CFrame
            local open = closed * CFrame.new(0, 9, 0)
            local isOpen = false
            local info = TweenInfo.new(0.6, Enum.EasingStyle.Quad, Enum.EasingDirection.Out)

            door.ProximityPrompt.Triggered:Connect(function()
                isOpen = not isOpen
                door.ProximityPrompt.ActionText = if isOpen then "Close" else "Open"
                TweenService:Create(door, info, { CFrame = if isOpen then open else closed }):Play()
            end)
        """)
        return p
    }

    private fun clickCounterGui(): Instance {
        val gui = InstanceFactory.create("ScreenGui")
        gui.name = "ClickCounter"
        val btn = InstanceFactory.create("TextButton")
        btn.name = "Button"
        // UDim2 arguments pair a scale with a pixel offset, so this size is a fixed 220×60. The
        // position puts the anchor at half the screen width and 20 px from the top. With
        // AnchorPoint x = 0.5, that centres the button horizontally.
        btn.set("Size", UDim2(0f, 220, 0f, 60))
        btn.set("Position", UDim2(0.5f, 0, 0f, 20))
        btn.set("AnchorPoint", Vector2(0.5f, 0f))
        btn.set("BackgroundColor3", Color3.fromRGB(14, 122, 206))
        btn.set("TextColor3", Color3(1f, 1f, 1f))
        btn.set("TextSize", 22f)
        btn.set("Font", EnumValue(19))
        btn.set("Text", "Clicks: 0")
        btn.attachRaw(gui)
        InstanceFactory.create("UICorner").attachRaw(btn)
        // The count lives only in the script's local variable and starts at 0, matching the
        // initial "Clicks: 0" text.
        script(btn, "Counter", """
            local button = script.Parent
            local clicks = 0
            button.MouseButton1Click:Connect(function()
                clicks += 1
                button.Text = `Clicks: {clicks}`
            end)
        """, cls = "LocalScript")
        return gui
    }

    private fun fallingBlocks(): Instance {
        val m = InstanceFactory.create("Folder")
        m.name = "FallingBlocks"
        // Hue i/6 spreads the six blocks evenly around the color wheel. Position uses x = (i %
        // 3)·3, z = (i / 3 with integer division)·3 and y = 10 + 3i, giving two rows of three
        // blocks, each higher than the last. For example, i = 4 gives (3, 22, 3).
        for (i in 0 until 6) {
            val p = part("Block$i", Vector3(2f, 2f, 2f),
                Color3.fromHSV(i / 6f, 0.7f, 1f))
            // Unanchoring overrides part's default so the blocks fall.
            p.set("Anchored", false)
            p.set("CFrame", CFrame(i % 3 * 3f, 10f + i * 3f, i / 3 * 3f))
            p.attachRaw(m)
        }
        return m
    }
}
