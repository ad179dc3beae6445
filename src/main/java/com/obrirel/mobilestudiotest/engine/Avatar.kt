/*
 * Resolves what a playtest character should wear from stored preferences and network lookups into
 * an immutable Spec, then applies it by restyling an existing six-part model or by assembling a
 * new fifteen-part rig. Preferences hold the mode and its arguments. Every setter writes them and
 * calls refresh, which resolves on one background thread, publishes current and version, and then
 * runs the listeners. For a user, resolution fetches body colors, clothing ids, body parts and
 * accessories, and composites clothing bitmaps per limb group. buildR15 later registers those
 * bitmaps under synthetic ids that texture() serves, and it shares the accessory welding with
 * applyTo.
 */
package com.obrirel.mobilestudiotest.engine

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.format.RbxFile
import com.obrirel.mobilestudiotest.model.BrickColors
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.net.AssetFetcher
import com.obrirel.mobilestudiotest.net.Http
import com.obrirel.mobilestudiotest.net.RobloxApi
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The playtest avatar: resolves what the character wears (the account's
 * avatar, another user's, a custom set, the classic look or an imported
 * character model) into a [Spec], then stamps it onto an R6 model or
 * builds an R15 rig from it.
 */
object Avatar {
    /**
     * Chooses which branch of resolve builds the Spec. It is stored by name in preferences, and
     * mode() reads any missing or unknown name as ACCOUNT.
     */
    enum class Mode { ACCOUNT, USER, CUSTOM, CLASSIC, CHARACTER }

    /** The six R6 body parts. */
    val PARTS = listOf("Head", "Torso", "Left Arm", "Right Arm", "Left Leg",
        "Right Leg")

    /**
     * Maps each R6 part name to the key stem shared by every color lookup: the custom JSON uses
     * the stem itself, and the user avatar responses use the stem plus "Color3" or "ColorId". Each
     * loop over these entries sets at most six colors.
     */
    private val colorKeys = mapOf("Head" to "head", "Torso" to "torso",
        "Left Arm" to "leftArm", "Right Arm" to "rightArm",
        "Left Leg" to "leftLeg", "Right Leg" to "rightLeg")

    /**
     * The default palette. Every resolve path starts from a copy of it, so a part that the source
     * gives no color keeps the value here.
     */
    val CLASSIC_COLORS: Map<String, Color3> = mapOf(
        "Head" to Color3.fromRGB(245, 205, 48),
        "Left Arm" to Color3.fromRGB(245, 205, 48),
        "Right Arm" to Color3.fromRGB(245, 205, 48),
        "Torso" to Color3.fromRGB(13, 105, 172),
        "Left Leg" to Color3.fromRGB(164, 189, 71),
        "Right Leg" to Color3.fromRGB(164, 189, 71))

    /** The conventional R6 attachments (offsets in studs, relative to the
     *  part center). */
    private val r6Attachments = mapOf(
        "Head" to listOf("HatAttachment" to V3(0f, 0.6f, 0f),
            "HairAttachment" to V3(0f, 0.6f, 0f),
            "FaceFrontAttachment" to V3(0f, 0f, -0.6f),
            "FaceCenterAttachment" to Vector3.ZERO),
        "Torso" to listOf("NeckAttachment" to V3(0f, 1f, 0f),
            "BodyFrontAttachment" to V3(0f, 0f, -0.5f),
            "BodyBackAttachment" to V3(0f, 0f, 0.5f),
            "LeftCollarAttachment" to V3(-1f, 1f, 0f),
            "RightCollarAttachment" to V3(1f, 1f, 0f),
            "WaistFrontAttachment" to V3(0f, -1f, -0.5f),
            "WaistCenterAttachment" to V3(0f, -1f, 0f),
            "WaistBackAttachment" to V3(0f, -1f, 0.5f)),
        "Left Arm" to listOf("LeftShoulderAttachment" to V3(0f, 1f, 0f),
            "LeftGripAttachment" to V3(0f, -1f, 0f)),
        "Right Arm" to listOf("RightShoulderAttachment" to V3(0f, 1f, 0f),
            "RightGripAttachment" to V3(0f, -1f, 0f)),
        "Left Leg" to listOf("LeftFootAttachment" to V3(0f, -1f, 0f)),
        "Right Leg" to listOf("RightFootAttachment" to V3(0f, -1f, 0f)))

    /**
     * An immutable description of one resolved avatar. Nothing in this object mutates a Spec after
     * it is built; a variant is made through forRig.
     */
    class Spec(
        val colors: Map<String, Color3>,
        val shirt: String?,
        val pants: String?,
        val tshirt: String?,
        val face: String?,
        /** Accessory .rbxm payloads. */
        val accessories: List<ByteArray>,
        /** Human-readable label. */
        val label: String,
        /** true → build an R15 rig; false → the classic six-part R6 body. */
        val r15: Boolean = false,
        /** Avatar scale factors (from a user's avatar; otherwise 1.0). */
        val scales: Scales = Scales(),
        /** Worn body-part assets, assetType id → .rbxm bytes. */
        val bodyParts: Map<Int, ByteArray> = emptyMap(),
        /** Composited clothing textures per R15 limb group. */
        val clothing: Map<String, Bitmap> = emptyMap(),
        /** An imported character model (.rbxm bytes), CHARACTER mode. */
        val character: ByteArray? = null) {
        // Returns a copy that differs only in the rig choice and, if given, the scales. The byte
        // arrays, maps and bitmaps are the same references as in the original, not duplicates.
        fun forRig(r15: Boolean, scales: Scales = this.scales) =
            Spec(colors, shirt, pants, tshirt, face, accessories, label, r15,
                scales, bodyParts, clothing, character)
    }

    /** Body/head scale factors, all 1.0 = default. */
    class Scales(val height: Float = 1f, val width: Float = 1f,
                 val depth: Float = 1f, val head: Float = 1f)

    @Volatile var current: Spec? = null
        private set
    /**
     * Incremented once per completed refresh, so a consumer can compare it with a remembered value
     * to detect a new spec. The single pool thread is its only writer.
     */
    @Volatile var version = 0
        private set
    /** Refreshes queued but not yet published. */
    private val pending = AtomicInteger()
    /**
     * True from the calling thread's refresh call until the worker has published current and
     * version for the last queued refresh.
     */
    val loading get() = pending.get() > 0

    /** R15 limb groups: the parts each covers, its color key and its
     *  body-part assetType. */
    private val GROUPS = linkedMapOf(
        "Torso" to Group(listOf("UpperTorso", "LowerTorso"), "Torso", 27),
        "RightArm" to Group(listOf("RightUpperArm", "RightLowerArm",
            "RightHand"), "Right Arm", 28),
        "LeftArm" to Group(listOf("LeftUpperArm", "LeftLowerArm",
            "LeftHand"), "Left Arm", 29),
        "LeftLeg" to Group(listOf("LeftUpperLeg", "LeftLowerLeg",
            "LeftFoot"), "Left Leg", 30),
        "RightLeg" to Group(listOf("RightUpperLeg", "RightLowerLeg",
            "RightFoot"), "Right Leg", 31))

    /**
     * parts names the R15 parts in the group, colorKey is the R6-style key looked up in
     * Spec.colors, and assetType is the Spec.bodyParts key whose texture is drawn under the
     * group's clothing.
     */
    private class Group(val parts: List<String>, val colorKey: String,
        val assetType: Int)

    /**
     * The prefix of the synthetic TextureIDs that buildR15 writes. Only ids registered in
     * generated resolve through texture().
     */
    const val TEX_PREFIX = "mobilestudio-avatar://"

    /** Bitmaps for avatar textures, keyed by the synthetic
     *  "mobilestudio-avatar://<serial>/<group>" TextureID — the serial
     *  makes every rebuild unique. */
    private val generated = ConcurrentHashMap<String, Bitmap>()
    /**
     * Returns a bitmap that buildR15 or putTexture registered under this exact string, and null
     * for any other content, including real asset ids.
     */
    fun texture(content: String): Bitmap? = generated[content]
    /** Cache a bitmap under a synthetic content id. */
    fun putTexture(content: String, bmp: Bitmap) {
        // Replaces any bitmap already stored under the same key. A rebuild writes under a new
        // serial, so it adds keys rather than overwriting earlier builds' keys.
        generated[content] = bmp
    }
    private var texSerial = 0
    /** Keys the most recent buildR15 registered in generated. */
    private val builtKeys = ArrayList<String>()

    /** Callbacks run after each refresh. */
    val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Set by refresh before it queues the resolve task, so fromUser and fromCustom always find it
     * when they decide whether the session counts as signed in.
     */
    private var app: Context? = null
    /**
     * The preference file holding the keys mode, userId, userName, custom and characterName.
     */
    private const val PREFS = "avatar"

    /**
     * Always goes through the application context, so every caller reaches the same file whatever
     * Context it passes.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * valueOf throws for a stored name that matches no constant, and the catch turns that into
     * ACCOUNT.
     */
    fun mode(ctx: Context): Mode = try {
        Mode.valueOf(prefs(ctx).getString("mode", Mode.ACCOUNT.name)!!)
    } catch (e: Exception) {
        Mode.ACCOUNT
    }

    /**
     * Returns 0 and "" when USER mode was never chosen. resolve treats id 0 as "no user" and falls
     * back to the classic look.
     */
    fun otherUser(ctx: Context): Pair<Long, String> =
        prefs(ctx).getLong("userId", 0L) to
            (prefs(ctx).getString("userName", "") ?: "")

    /**
     * Stored text that is not valid JSON gives an empty object, which fromCustom turns into
     * classic colors with nothing worn.
     */
    fun custom(ctx: Context): JSONObject = try {
        JSONObject(prefs(ctx).getString("custom", "{}")!!)
    } catch (e: Exception) {
        JSONObject()
    }

    /**
     * Writes the mode. Only USER also stores the user id and name; other modes leave the last
     * stored user in place.
     */
    fun setMode(ctx: Context, m: Mode, userId: Long = 0L, userName: String = "") {
        // let either adds the user keys or passes the same editor through, so a single apply
        // commits the mode and the user together.
        prefs(ctx).edit().putString("mode", m.name).let {
            if (m == Mode.USER) it.putLong("userId", userId)
                .putString("userName", userName) else it
        }.apply()
        // SharedPreferences.apply updates the in-memory values at once, so the background resolve
        // started here already reads the new mode.
        refresh(ctx)
    }

    /**
     * Saves the JSON and switches to CUSTOM in one edit, then re-resolves.
     */
    fun setCustom(ctx: Context, o: JSONObject) {
        prefs(ctx).edit().putString("custom", o.toString())
            .putString("mode", Mode.CUSTOM.name).apply()
        refresh(ctx)
    }

    /**
     * Builds the label from preferences alone, with no network. For a guest in ACCOUNT mode it
     * reports the classic look, as resolve produces.
     */
    fun describe(ctx: Context): String = when (mode(ctx)) {
        Mode.ACCOUNT ->
            if (RobloxApi.isGuest(ctx)) "Classic (guest)"
            else "My avatar (@${RobloxApi.userName(ctx)})"
        Mode.USER -> "@${otherUser(ctx).second}'s avatar"
        Mode.CUSTOM -> "Custom avatar"
        Mode.CLASSIC -> "Classic"
        // An empty stored name shows as "custom model".
        Mode.CHARACTER ->
            "Character: ${characterName(ctx).ifEmpty { "custom model" }}"
    }

    // --- Custom character models ----------------------------------------

    /** Where a playtest character's bytes live. */
    private fun characterFile(ctx: Context) =
        File(ctx.applicationContext.filesDir, "playtest_character.rbxm")

    fun characterName(ctx: Context): String =
        prefs(ctx).getString("characterName", "") ?: ""

    /**
     * Checks only that the file exists, whatever the current mode.
     */
    fun hasCharacter(ctx: Context) = characterFile(ctx).isFile

    /** Persist an imported character model and switch to it. */
    fun setCharacter(ctx: Context, bytes: ByteArray, name: String) {
        // The bytes go to a sibling temp file first, so the target is only replaced by a file that
        // was fully written.
        val f = characterFile(ctx)
        val tmp = File(f.path + ".tmp")
        tmp.writeBytes(bytes)
        // File.renameTo can fail when the target already exists. The code then deletes the old
        // file and retries the rename.
        if (!tmp.renameTo(f)) {
            f.delete()
            tmp.renameTo(f)
        }
        // The name and the CHARACTER mode are stored only after the file is in place, so the
        // refresh below finds the bytes.
        prefs(ctx).edit().putString("characterName", name)
            .putString("mode", Mode.CHARACTER.name).apply()
        refresh(ctx)
    }

    /**
     * Deletes the file and the name. Only when the current mode is CHARACTER does it switch to
     * ACCOUNT, and setMode refreshes; other modes never read the file, so no refresh is needed.
     */
    fun clearCharacter(ctx: Context) {
        characterFile(ctx).delete()
        prefs(ctx).edit().remove("characterName").apply()
        if (mode(ctx) == Mode.CHARACTER) setMode(ctx, Mode.ACCOUNT)
    }

    /** Re-resolve the spec off-thread and notify listeners when ready. */
    fun refresh(ctx: Context) {
        // Stored on every call so the signed-in check in the resolvers has a context.
        app = ctx.applicationContext
        val c = ctx.applicationContext
        // Set on the caller's thread before queuing, so a reader sees loading as soon as refresh
        // returns.
        pending.incrementAndGet()
        // The pool has one thread, so refreshes run one at a time in call order, and current ends
        // as the result of the last call.
        pool.execute {
            val spec = try {
                resolve(c)
            } catch (e: Exception) {
                // Any failure, such as a network, parse or file error, is logged and replaced by
                // the classic look. current is then always updated, never left as the previous
                // spec.
                OutputLog.warn("Avatar: ${e.message ?: e}")
                classic()
            }
            // current is written before version. A reader that sees the new version through the
            // volatile read then also sees the new spec.
            current = spec
            version++
            pending.decrementAndGet()
            // Listeners run on the pool thread, not the caller's. CopyOnWriteArrayList lets
            // listeners be added or removed while this loop iterates.
            for (l in listeners) l()
        }
    }

    /**
     * A single worker thread, used only by refresh.
     */
    private val pool = Executors.newSingleThreadExecutor()

    /**
     * The fallback look: classic colors, no clothing, face or accessories, and the R6 body.
     */
    private fun classic() = Spec(CLASSIC_COLORS, null, null, null, null,
        emptyList(), "Classic")

    /**
     * Runs on the pool thread and may block on downloads. An exception propagates to refresh,
     * which substitutes classic().
     */
    private fun resolve(ctx: Context): Spec = when (mode(ctx)) {
        Mode.CLASSIC -> classic()
        Mode.CUSTOM -> fromCustom(custom(ctx))
        Mode.USER -> {
            val (uid, name) = otherUser(ctx)
            // Id 0 is the default from otherUser when no user was chosen.
            if (uid == 0L) classic() else fromUser(uid, "@$name")
        }
        Mode.ACCOUNT -> {
            val uid = RobloxApi.userId(ctx)
            // Guests and accounts without an id get the classic look without any network request.
            if (RobloxApi.isGuest(ctx) || uid == 0L) classic()
            else fromUser(uid, "@${RobloxApi.userName(ctx)}")
        }
        Mode.CHARACTER -> {
            val f = characterFile(ctx)
            // Reads the whole model into memory. The colors stay classic and r15 keeps its default
            // of false.
            if (f.isFile) Spec(CLASSIC_COLORS, null, null, null, null,
                emptyList(), characterName(ctx).ifEmpty { "Character" },
                character = f.readBytes())
            else classic()
        }
    }

    /**
     * A null string returns null without calling Color3.fromHex.
     */
    private fun hex(s: String?) = s?.let { Color3.fromHex(it) }

    /**
     * Fetches the user's avatar JSON, overrides classic colors, collects clothing ids, body parts
     * and accessories by asset type, resolves clothing templates, reads the rig type and scales,
     * and composites clothing bitmaps. Every download is gated on the signed-in check, and
     * everything here blocks.
     */
    private fun fromUser(userId: Long, label: String): Spec {
        // A copy, so overriding colors never mutates the shared CLASSIC_COLORS.
        val colors = HashMap(CLASSIC_COLORS)
        // v2 first (hex body colors); v1 (BrickColor ids) as the fallback.
        val j = try {
            // Any exception in this block, whether fetching, parsing or converting a color, falls
            // back to the v1 request. Colors already set from v2 stay unless v1 overrides them.
            val v2 = Http.json("https://avatar.roblox.com/v2/avatar/" +
                "users/$userId/avatar")
            v2.optJSONObject("bodyColor3s")?.let { b ->
                for ((part, key) in colorKeys)
                    // Each part whose hex converts to a color replaces its classic entry; the
                    // other parts keep the classic one.
                    hex(b.optString(key + "Color3"))?.let { colors[part] = it }
            }
            v2
        } catch (e: Exception) {
            val v1 = Http.json("https://avatar.roblox.com/v1/users/$userId/avatar")
            v1.optJSONObject("bodyColors")?.let { b ->
                for ((part, key) in colorKeys) {
                    // -1 marks a missing id, so that part keeps its classic color. Any id of 0 or
                    // more is looked up through BrickColors.
                    val colorId = b.optInt(key + "ColorId", -1)
                    if (colorId >= 0) colors[part] = BrickColors.color(colorId)
                }
            }
            v1
        }
        // When the response lists no assets, only the colors and scales shape the result.
        val assets = j.optJSONArray("assets") ?: JSONArray()
        var shirt: String? = null
        var pants: String? = null
        var tshirt: String? = null
        var face: String? = null
        val acc = ArrayList<ByteArray>()
        val bodyParts = HashMap<Int, ByteArray>()
        // signed in = account session or a key-supplied guest
        val signedIn = app?.let {
            // Counts as signed in when the session is not a guest, or a guest has an API key. This
            // flag gates every asset download, template resolution, R15 and clothing compositing
            // below.
            !RobloxApi.isGuest(it) || RobloxApi.apiKey(it).isNotEmpty()
        } == true
        for (i in 0 until assets.length()) {
            val a = assets.getJSONObject(i)
            val id = a.optLong("id")
            // An entry without an assetType object is skipped. Within one type, a later entry
            // overwrites an earlier one, so the last listed item wins.
            val type = a.optJSONObject("assetType")?.optInt("id") ?: continue
            when (type) {
                11 -> shirt = "rbxassetid://$id"           // ShirtTemplate
                12 -> pants = "rbxassetid://$id"           // PantsTemplate
                2 -> tshirt = "rbxassetid://$id"           // TShirt graphic
                18 -> face = "rbxassetid://$id"            // Face texture
                // body parts, kept as .rbxm bytes by assetType
                17, 27, 28, 29, 30, 31, 79 -> {
                    if (signedIn) {
                        try {
                            bodyParts[type] = AssetFetcher.load(id)
                        } catch (e: Exception) {
                            OutputLog.warn("Avatar body part $id: ${e.message}")
                        }
                    }
                }
                // Accessories keep their listed order. A failed download drops only that
                // accessory.
                8, 41, 42, 43, 44, 45, 46, 47 -> // accessories
                    if (signedIn) {
                        try {
                            acc.add(AssetFetcher.load(id))
                        } catch (e: Exception) {
                            OutputLog.warn("Avatar accessory $id: ${e.message}")
                        }
                    }
            }
        }
        // Template ids → the texture the template names.
        if (signedIn) {
            // Each clothing id is swapped for the texture its asset names. That needs a download,
            // which is why it sits behind the signed-in check.
            shirt = template(shirt, "ShirtTemplate")
            pants = template(pants, "PantsTemplate")
            tshirt = template(tshirt, "Graphic")
            face = template(face, "Texture")
        }
        // The rig is R15 only when signed in and the response says "R15". A missing field counts
        // as R6.
        val r15 = signedIn && j.optString("playerAvatarType", "R6") == "R15"
        // Each scale missing from the response defaults to 1.0. For example, height 1.05 with
        // nothing else gives Scales(1.05, 1, 1, 1).
        val sc = j.optJSONObject("scales")
        val scales = Scales(
            (sc?.optDouble("height", 1.0) ?: 1.0).toFloat(),
            (sc?.optDouble("width", 1.0) ?: 1.0).toFloat(),
            (sc?.optDouble("depth", 1.0) ?: 1.0).toFloat(),
            (sc?.optDouble("head", 1.0) ?: 1.0).toFloat())
        // Compositing downloads images, so unsigned sessions get no clothing bitmaps and buildR15
        // leaves the mesh textures alone.
        val clothing = if (signedIn)
            composeClothing(colors, shirt, pants, tshirt, bodyParts)
        else emptyMap()
        return Spec(colors, shirt, pants, tshirt, face, acc, label,
            r15, scales, bodyParts, clothing)
    }

    /** Resolves a clothing asset to the texture its model names under
     *  [childClass] (or Texture); the raw content when the asset isn't a
     *  readable model or names none. */
    private fun template(content: String?, childClass: String): String? {
        // When idOf yields no id, the content is returned unchanged, without any download.
        val id = AssetFetcher.idOf(content) ?: return content
        return try {
            val file = RbxFile.read(AssetFetcher.load(id))
            // Walks every root and then its descendants, and takes the first instance whose
            // childClass property, or failing that its Texture property, renders as a non-blank
            // string.
            file.roots.flatMap { listOf(it) + it.descendants() }
                .firstNotNullOfOrNull {
                    (it.get(childClass) ?: it.get("Texture"))?.toString()
                        ?.takeIf { v -> v.isNotBlank() }
                } ?: content
        } catch (e: Exception) {
            // A failed download or an unreadable file keeps the original id, so a template id that
            // cannot be opened as a model is used as it stands.
            content
        }
    }

    /**
     * Reads the custom JSON: a "colors" object keyed by the colorKeys stems holding hex strings,
     * an "accessories" text of asset ids, and "shirt", "pants", "tshirt" and "face" ids. The
     * result is always R6, with no body parts, clothing bitmaps or scales.
     */
    private fun fromCustom(o: JSONObject): Spec {
        val colors = HashMap(CLASSIC_COLORS)
        o.optJSONObject("colors")?.let { c ->
            for ((part, key) in colorKeys)
                hex(c.optString(key))?.let { colors[part] = it }
        }
        // Splits on commas, spaces and newlines, drops tokens that parseAssetId rejects, and caps
        // the list at 12 ids before downloading. A failed download is logged and skipped, so fewer
        // than 12 can result.
        val acc = o.optString("accessories").split(',', ' ', '\n')
            .mapNotNull(RobloxApi::parseAssetId).take(12).mapNotNull {
                try {
                    AssetFetcher.load(it)
                } catch (e: Exception) {
                    OutputLog.warn("Avatar accessory $it: ${e.message}")
                    null
                }
            }
        fun asset(k: String) = RobloxApi.parseAssetId(o.optString(k))
            ?.let { "rbxassetid://$it" }
        val shirt = asset("shirt")
        val pants = asset("pants")
        val tshirt = asset("tshirt")
        val face = asset("face")
        // signed-in accounts resolve template ids to their texture, as
        // for account mode
        val signedIn = app?.let {
            !RobloxApi.isGuest(it) || RobloxApi.apiKey(it).isNotEmpty()
        } == true
        return Spec(colors,
            if (signedIn) template(shirt, "ShirtTemplate") else shirt,
            if (signedIn) template(pants, "PantsTemplate") else pants,
            if (signedIn) template(tshirt, "Graphic") else tshirt,
            if (signedIn) template(face, "Texture") else face, acc, "Custom")
    }

    /** Stamp the spec onto an R6 model: colors, clothing, face, the
     *  conventional attachments and accessories. Returns the accessory
     *  parts that were anchored. */
    fun applyTo(model: Instance, spec: Spec): List<Instance> {
        // Colors each of the six R6 parts the model has. A missing part, or a part with no color
        // in the spec, is left as it is.
        for (part in PARTS) {
            val child = model.findFirstChild(part) ?: continue
            spec.colors[part]?.let { PartData.setColor(child, it) }
        }
        // A BodyColors child, if present, gets the same six colors as the parts.
        model.findFirstChildOfClass("BodyColors")?.apply {
            spec.colors["Head"]?.let { set("HeadColor3", it, false) }
            spec.colors["Torso"]?.let { set("TorsoColor3", it, false) }
            spec.colors["Left Arm"]?.let { set("LeftArmColor3", it, false) }
            spec.colors["Right Arm"]?.let { set("RightArmColor3", it, false) }
            spec.colors["Left Leg"]?.let { set("LeftLegColor3", it, false) }
            spec.colors["Right Leg"]?.let { set("RightLegColor3", it, false) }
        }
        // Remove any previous clothing and accessories.
        model.children.filter {
            // filter builds a separate list before any destroy, so removing children does not
            // disturb the iteration over model.children.
            it.className == "Shirt" || it.className == "Pants" ||
                it.className == "ShirtGraphic" || it.isA("Accoutrement")
        }.forEach { it.destroy() }
        // Old clothing was removed above, so the model ends with at most one Shirt, one Pants and
        // one ShirtGraphic.
        spec.shirt?.let {
            InstanceFactory.create("Shirt").apply {
                name = "Shirt"
                set("ShirtTemplate", it, false)
                setParent(model)
            }
        }
        spec.pants?.let {
            InstanceFactory.create("Pants").apply {
                name = "Pants"
                set("PantsTemplate", it, false)
                setParent(model)
            }
        }
        spec.tshirt?.let {
            InstanceFactory.create("ShirtGraphic").apply {
                name = "Shirt Graphic"
                set("Graphic", it, false)
                setParent(model)
            }
        }
        // Only retextures an existing Head/face. Nothing is created when either is missing.
        spec.face?.let { url ->
            model.findFirstChild("Head")?.findFirstChild("face")
                ?.set("Texture", url)
        }
        // Add the conventional R6 attachments the model lacks; existing
        // ones are left untouched.
        for ((part, atts) in r6Attachments) {
            // Parts the model lacks are skipped, along with all of their attachments.
            val p = model.findFirstChild(part) ?: continue
            atts.forEach { (name, offset) ->
                if (p.findFirstChild(name) == null)
                    // The new attachment sits at the listed offset, unrotated, and is parented
                    // straight to the part.
                    InstanceFactory.create("Attachment").apply {
                        this.name = name
                        set("CFrame", CFrame.at(offset), false)
                        attachRaw(p)
                    }
            }
        }
        // Accessories come last, so their welds can use the attachments added just above.
        return addAccessories(model, spec)
    }

    /** Weld each accessory's Handle to the body: through the body
     *  attachment that matches one of the Handle's Attachments, else to
     *  the Head at the accessory's AttachmentPoint. Returns the Handles
     *  and the accessories' other parts, all anchored. */
    private fun addAccessories(model: Instance, spec: Spec): List<Instance> {
        // Collects the handles and the accessories' other parts for the caller.
        val out = ArrayList<Instance>()
        for (bytes in spec.accessories) {
            // An unreadable payload is skipped without logging.
            val doc = try {
                RbxFile.read(bytes)
            } catch (e: Exception) {
                continue
            }
            for (root in doc.roots) {
                // Uses the root when it is an accessory, otherwise its first accessory descendant,
                // so each root contributes at most one accessory.
                val acc = if (root.isA("Accoutrement")) root
                    else root.descendants().firstOrNull { it.isA("Accoutrement") }
                        ?: continue
                // An accessory without a BasePart named Handle is skipped.
                val handle = acc.findFirstChild("Handle")
                    ?.takeIf { it.isA("BasePart") } ?: continue
                // Picks the first Handle attachment whose name also exists as an Attachment on a
                // body part.
                val rigAtt = handle.children.firstOrNull {
                    it.className == "Attachment" &&
                        findBodyAttachment(model, it.name) != null
                }
                val weld = InstanceFactory.create("Weld").apply {
                    name = "AccessoryWeld"
                }
                if (rigAtt != null) {
                    // The filter above has just found this attachment, and it was found as a
                    // part's child, so neither it nor its parent is null.
                    val expAtt = findBodyAttachment(model, rigAtt.name)!!
                    val expPart = expAtt.parent!!
                    val c0 = expAtt.get("CFrame") as? CFrame ?: CFrame.IDENTITY
                    val c1 = rigAtt.get("CFrame") as? CFrame ?: CFrame.IDENTITY
                    weld.set("Part0", expPart, false)
                    weld.set("Part1", handle, false)
                    weld.set("C0", c0, false)
                    weld.set("C1", c1, false)
                    // handle = part × C0 × C1⁻¹ makes the two attachments coincide in world space.
                    // For example, with the Head at the origin, a body attachment at (0,0.6,0) and
                    // a handle attachment at (0,−0.2,0), the handle center lands at (0,0.8,0).
                    handle.set("CFrame", PartData.cframe(expPart)
                        .times(c0).times(c1.inverse()), false)
                } else {
                    // No matching attachment: weld to the Head at the
                    // accessory's AttachmentPoint.
                    val head = model.findFirstChild("Head") ?: continue
                    // An accessory without an AttachmentPoint is welded with the identity offset.
                    val point = acc.get("AttachmentPoint") as? CFrame
                        ?: CFrame.IDENTITY
                    // The Head-side offset sits half a stud above the Head's center.
                    val c0 = CFrame(0f, 0.5f, 0f)
                    weld.set("Part0", head, false)
                    weld.set("Part1", handle, false)
                    weld.set("C0", c0, false)
                    weld.set("C1", point, false)
                    handle.set("CFrame", PartData.cframe(head)
                        .times(c0).times(point.inverse()), false)
                }
                // The handle does not collide, adds no mass and is anchored where it was placed.
                // The return list lets the caller find it.
                handle.set("CanCollide", false, false)
                handle.set("Massless", true, false)
                handle.set("Anchored", true, false)
                // The weld is parented to the handle, and the whole accessory moves under the
                // model.
                weld.attachRaw(handle)
                acc.setParent(model)
                out.add(handle)
                // The accessory's other parts are returned as well, but this method neither welds
                // them nor changes their properties.
                out.addAll(acc.descendants().filter {
                    it.isA("BasePart") && it !== handle
                })
            }
        }
        return out
    }

    /** The body-part attachment an accessory point welds against. */
    private fun findBodyAttachment(model: Instance, name: String): Instance? {
        // Searches the R6 names first, then the R15 names. The first part holding an Attachment
        // with this name wins, and a same-named child of another class is ignored.
        for (part in PARTS + R15_PARTS) {
            val p = model.findFirstChild(part) ?: continue
            val att = p.findFirstChild(name)
            if (att != null && att.className == "Attachment") return att
        }
        return null
    }

    // --- R15 rig ----------------------------------------------------------

    /** Which limb group a body part belongs to. */
    private fun groupOf(part: String): String? =
        GROUPS.entries.find { part in it.value.parts }?.key

    /** Public surface of [groupOf]. */
    fun r15GroupOf(part: String): String? = groupOf(part)
    /**
     * Maps a limb group to its Spec.colors key, for example "LeftLeg" to "Left Leg". An unknown
     * group gives null.
     */
    fun r15ColorKey(group: String) = GROUPS[group]?.colorKey

    /** Loads the clothing images and composites them per limb group; a
     *  worn body part's own texture goes underneath. */
    fun composeClothing(colors: Map<String, Color3>, shirt: String?,
                        pants: String?, tshirt: String?,
                        bodyParts: Map<Int, ByteArray>): Map<String, Bitmap> {
        // Loads the three garment images by asset id, blocking. The callback gives each group the
        // texture of the first R15 part in the worn body part of that group's asset type, or null
        // when none is worn or none has a texture.
        return composeClothingBitmaps(colors, bitmapOf(shirt),
            bitmapOf(pants), bitmapOf(tshirt)) { assetType ->
            bodyParts[assetType]?.let { b ->
                r15PartsIn(b).firstNotNullOfOrNull { part ->
                    PartData.textureContent(part)
                }?.let { bitmapOf(it) }
            }
        }
    }

    /**
     * Returns one bitmap per limb group that has at least one garment, or that has the tee in the
     * torso's case. With no garment images at all, it returns an empty map before any drawing.
     */
    fun composeClothingBitmaps(colors: Map<String, Color3>,
                               shirtB: Bitmap?, pantsB: Bitmap?, teeB: Bitmap?,
                               ownTexture: (assetType: Int) -> Bitmap? =
                                   { null }): Map<String, Bitmap> {
        if (shirtB == null && pantsB == null && teeB == null) return emptyMap()
        val out = HashMap<String, Bitmap>()
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        GROUPS.forEach { (part, g) ->
            val isTorso = part == "Torso"
            // Layers are drawn in list order, so on the torso the shirt covers the pants.
            val garments = when (part) {
                // shirt alone on an arm; pants then shirt on the torso
                "RightArm", "LeftArm" -> listOfNotNull(shirtB)
                "Torso" -> listOfNotNull(pantsB, shirtB)
                else -> listOfNotNull(pantsB)
            }
            val tee = if (isTorso) teeB else null
            // A group with nothing to wear gets no entry. For example, with only a shirt the legs
            // get no bitmap, and buildR15 leaves their textures alone.
            if (garments.isEmpty() && tee == null) return@forEach
            // torso and limb textures have their own sizes
            val w = if (isTorso) 388 else 264
            val h = if (isTorso) 272 else 284
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val cv = Canvas(bmp)
            // The body color first, then the part's own texture, then the
            // garments and the tee.
            val c = colors[g.colorKey] ?: Color3.fromRGB(163, 162, 165)
            // Color3 channels in 0..1 are scaled to 0..255 and clamped, so 0.5 becomes 127. A
            // group without a color gets the fixed grey above.
            cv.drawColor(Color.rgb(
                (c.r * 255).toInt().coerceIn(0, 255),
                (c.g * 255).toInt().coerceIn(0, 255),
                (c.b * 255).toInt().coerceIn(0, 255)))
            // The body part's own texture is stretched over the whole canvas, under the garments.
            ownTexture(g.assetType)?.let { cv.drawBitmap(it, null, Rect(0, 0, w, h),
                paint) }
            // Only the left arm and the left leg use the LEFT layout. Every other group, the torso
            // included, passes RIGHT, which drawTorso does not receive.
            val limb = if (part != "LeftArm" && part != "LeftLeg")
                ClothingCompositor.RIGHT else ClothingCompositor.LEFT
            for (layer in garments) {
                if (isTorso) ClothingCompositor.drawTorso(cv, layer)
                else ClothingCompositor.drawLimb(cv, layer, limb)
            }
            // The tee is drawn last, into a fixed rectangle of the torso canvas, on top of the
            // shirt.
            if (tee != null) cv.drawBitmap(tee, null,
                Rect(2, 74, 130, 202), paint)
            out[part] = bmp
        }
        return out
    }

    /**
     * Returns the R15-named BaseParts in a body-part asset, or an empty list when the bytes do not
     * parse.
     */
    private fun r15PartsIn(bytes: ByteArray): List<Instance> {
        val file = try {
            RbxFile.read(bytes)
        } catch (e: Exception) {
            return emptyList()
        }
        // Flattens every root and all its descendants for the searches below.
        val all = file.roots.flatMap { listOf(it) + it.descendants() }
        // Prefer the R15 parts inside an R15 folder; otherwise any
        // R15-named part outside an R6 folder.
        for (folder in listOf("R15ArtistIntent", "R15Fixed", "R15")) {
            // Folders are tried in the listed order. A folder that is present but holds no
            // matching BasePart children passes on to the next name.
            val f = all.find { it.className == "Folder" && it.name == folder }
            if (f != null) {
                val parts = f.children.filter { it.isA("BasePart") &&
                    it.name in R15_PARTS }
                if (parts.isNotEmpty()) return parts
            }
        }
        // The fallback takes any R15-named BasePart, except those whose parent is named "R6".
        return all.filter { it.isA("BasePart") && it.name in R15_PARTS &&
            it.parent?.name != "R6" }
    }

    /**
     * Returns null without any request when the content holds no asset id. Otherwise it loads the
     * image on the calling thread.
     */
    private fun bitmapOf(content: String?): Bitmap? =
        AssetFetcher.idOf(content)?.let {
            AssetFetcher.imageBlocking(it)
        }

    /** Texture of the default R15 head. */
    private const val DEFAULT_HEAD_TEXTURE = 111092388570647L

    /** The default R15 parts: size, mesh asset id and attachment offsets. */
    private val DEFAULT_R15 = listOf(
        PartTemplate("LowerTorso", V3(2f, 0.4f, 1f), 7430071109L, listOf(
            "RootRigAttachment" to V3(0f, -0.2f, 0f),
            "WaistRigAttachment" to V3(0f, 0.2f, 0f),
            "LeftHipRigAttachment" to V3(-0.5f, -0.2f, 0f),
            "RightHipRigAttachment" to V3(0.5f, -0.2f, 0f),
            "WaistCenterAttachment" to V3(0f, -0.2f, 0f),
            "WaistFrontAttachment" to V3(0f, -0.2f, -0.5f),
            "WaistBackAttachment" to V3(0f, -0.2f, 0.5f))),
        PartTemplate("UpperTorso", V3(2f, 1.6f, 1f), 7430071038L, listOf(
            "WaistRigAttachment" to V3(0f, -0.8f, 0f),
            "NeckRigAttachment" to V3(0f, 0.8f, 0f),
            "LeftShoulderRigAttachment" to V3(-1f, 0.563f, 0f),
            "RightShoulderRigAttachment" to V3(1f, 0.563f, 0f),
            "NeckAttachment" to V3(0f, 0.8f, 0f),
            "BodyFrontAttachment" to V3(0f, -0.2f, -0.5f),
            "BodyBackAttachment" to V3(0f, -0.2f, 0.5f),
            "LeftCollarAttachment" to V3(-1f, 0.8f, 0f),
            "RightCollarAttachment" to V3(1f, 0.8f, 0f))),
        PartTemplate("LeftUpperArm", V3(1f, 1.169f, 1f), 7430071044L, listOf(
            "LeftShoulderRigAttachment" to V3(0.5f, 0.394f, 0f),
            "LeftElbowRigAttachment" to V3(0f, -0.334f, 0f),
            "LeftShoulderAttachment" to V3(0f, 0.584f, 0f))),
        PartTemplate("LeftLowerArm", V3(1f, 1.052f, 1f), 7430071005L, listOf(
            "LeftElbowRigAttachment" to V3(0f, 0.259f, 0f),
            "LeftWristRigAttachment" to V3(0f, -0.501f, 0f))),
        PartTemplate("LeftHand", V3(1f, 0.3f, 1f), 7430070991L, listOf(
            "LeftWristRigAttachment" to V3(0f, 0.125f, 0f),
            "LeftGripAttachment" to V3(0f, -0.15f, 0f))),
        PartTemplate("RightUpperArm", V3(1f, 1.169f, 1f), 7430071041L, listOf(
            "RightShoulderRigAttachment" to V3(-0.5f, 0.394f, 0f),
            "RightElbowRigAttachment" to V3(0f, -0.334f, 0f),
            "RightShoulderAttachment" to V3(0f, 0.584f, 0f))),
        PartTemplate("RightLowerArm", V3(1f, 1.052f, 1f), 7430071013L, listOf(
            "RightElbowRigAttachment" to V3(0f, 0.259f, 0f),
            "RightWristRigAttachment" to V3(0f, -0.501f, 0f))),
        PartTemplate("RightHand", V3(1f, 0.3f, 1f), 7430070997L, listOf(
            "RightWristRigAttachment" to V3(0f, 0.125f, 0f),
            "RightGripAttachment" to V3(0f, -0.15f, 0f))),
        PartTemplate("LeftUpperLeg", V3(1f, 1.217f, 1f), 7430071065L, listOf(
            "LeftHipRigAttachment" to V3(0f, 0.421f, 0f),
            "LeftKneeRigAttachment" to V3(0f, -0.401f, 0f))),
        PartTemplate("LeftLowerLeg", V3(1f, 1.193f, 1f), 7430071049L, listOf(
            "LeftKneeRigAttachment" to V3(0f, 0.379f, 0f),
            "LeftAnkleRigAttachment" to V3(0f, -0.547f, 0f))),
        PartTemplate("LeftFoot", V3(1f, 0.3f, 1f), 7430071039L, listOf(
            "LeftAnkleRigAttachment" to V3(0f, 0.102f, 0f),
            "LeftFootAttachment" to V3(0f, -0.15f, 0f))),
        PartTemplate("RightUpperLeg", V3(1f, 1.217f, 1f), 7430071119L, listOf(
            "RightHipRigAttachment" to V3(0f, 0.421f, 0f),
            "RightKneeRigAttachment" to V3(0f, -0.401f, 0f))),
        PartTemplate("RightLowerLeg", V3(1f, 1.193f, 1f), 7430071105L, listOf(
            "RightKneeRigAttachment" to V3(0f, 0.379f, 0f),
            "RightAnkleRigAttachment" to V3(0f, -0.547f, 0f))),
        PartTemplate("RightFoot", V3(1f, 0.3f, 1f), 7430071082L, listOf(
            "RightAnkleRigAttachment" to V3(0f, 0.102f, 0f),
            "RightFootAttachment" to V3(0f, -0.15f, 0f))),
        PartTemplate("Head", V3(1.196f, 1.203f, 1.198f), 123480233606534L, listOf(
            "NeckRigAttachment" to V3(0f, -0.586f, 0f),
            "HatAttachment" to V3(0f, 0.6f, 0f),
            "HairAttachment" to V3(0f, 0.6f, 0f),
            "FaceFrontAttachment" to V3(0f, 0f, -0.6f),
            "FaceCenterAttachment" to V3(0f, 0f, 0f))),
    )

    /** Build an R15 character model: the default parts, replaced by any
     *  worn body parts, jointed with Motor6Ds at matching rig attachments,
     *  scaled by the avatar scales, colored, clothed and wearing the
     *  spec's accessories. */
    fun buildR15(name: String, spec: Spec): Instance {
        // Builds new instances and clones worn parts, so the spec's bytes are never modified.
        // Steps: root part, default parts, worn replacements, head choice, per-part setup, then
        // breadth-first jointing with a fallback, HipHeight, Humanoid, colors, clothing and
        // accessories.
        val m = InstanceFactory.create("Model")
        m.name = name
        // An invisible, non-colliding 2×2×1 root. Its RootRigAttachment at y −1 is the first
        // socket the jointing walk searches.
        val hrp = InstanceFactory.create("Part")
        hrp.name = "HumanoidRootPart"
        hrp.set("size", V3(2f, 2f, 1f), false)
        hrp.set("Transparency", 1f, false)
        hrp.set("CanCollide", false, false)
        attachment("RootRigAttachment", V3(0f, -1f, 0f)).attachRaw(hrp)
        attachment("RootAttachment", Vector3.ZERO).attachRaw(hrp)
        hrp.attachRaw(m)

        // Keeps the DEFAULT_R15 order. A worn part put under an existing name keeps that name's
        // slot, and any other name is appended.
        val parts = LinkedHashMap<String, Instance>() // part name → part
        for (t in DEFAULT_R15) parts[t.name] = templatePart(t)
        // Worn body parts replace the default parts by name. Heads
        // (types 17 and 79) are handled below.
        for ((assetType, bytes) in spec.bodyParts) {
            // Heads (asset types 17 and 79) are chosen separately below, so this loop also skips
            // any Head inside other body parts.
            if (assetType == 17 || assetType == 79) continue
            for (src in r15PartsIn(bytes))
                // Only the names in R15_PARTS can come from r15PartsIn, so a worn part either
                // replaces a default part or adds a part with one of those names.
                if (src.name != "Head") parts[src.name] = src.cloneTree()
        }
        // Keep the first worn Head that carries a readable mesh.
        val headCandidates = listOfNotNull(spec.bodyParts[79], spec.bodyParts[17])
        val head = headCandidates.firstNotNullOfOrNull { b ->
            r15PartsIn(b).find {
                // A head that is not a MeshPart is accepted as it is. A MeshPart head counts only
                // when its mesh content is readable.
                it.name == "Head" && (it.className != "MeshPart" ||
                    PartData.meshContent(it) != null)
            }
        }
        if (head == null && (spec.bodyParts[79] != null || spec.bodyParts[17] != null))
            OutputLog.warn("Avatar: the worn head has no mesh this app can read; using the default head")
        if (head != null) {
            val c = head.cloneTree()
            // An invisible worn head is made solid.
            if (PartData.transparency(c) >= 0.99f) c.set("Transparency", 0f, false)
            parts["Head"] = c
        } else spec.face?.let { face ->
            // No worn head: a classic head with the face as a Decal.
            val d = InstanceFactory.create("Part")
            // The classic head is built only when a face is set. With neither a worn head nor a
            // face, the default template head stays.
            d.name = "Head"; d.set("size", V3(2f, 1f, 1f), false)
            // The SpecialMesh scales the classic head by 1.25 on every axis.
            InstanceFactory.create("SpecialMesh").apply {
                this.name = "Mesh"
                set("MeshType", EnumValue(0), false)
                set("Scale", V3(1.25f, 1.25f, 1.25f), false)
            }.attachRaw(d)
            InstanceFactory.create("Decal").apply {
                this.name = "face"; set("Texture", face, false)
                set("Face", EnumValue(5), false)   // front
            }.attachRaw(d)
            // The neck socket sits at −0.5, the bottom of this one-stud-tall head, so the jointing
            // walk can attach it to the UpperTorso's neck socket.
            listOf("NeckRigAttachment" to V3(0f, -0.5f, 0f),
                "HatAttachment" to V3(0f, 0.6f, 0f),
                "HairAttachment" to V3(0f, 0.6f, 0f),
                "FaceFrontAttachment" to V3(0f, 0f, -0.6f),
                "FaceCenterAttachment" to V3(0f, 0f, 0f)).forEach { (n, p) ->
                attachment(n, p).attachRaw(d)
            }
            parts["Head"] = d
        }
        // The previous build's textures are replaced by this build's.
        builtKeys.forEach { generated.remove(it) }
        builtKeys.clear()
        // Read once into a local, so every group of this build shares one serial.
        texSerial++
        val serial = texSerial
        val scales = spec.scales
        for ((partName, o) in parts) {
            // Drop the source's own joints; the rig is jointed below.
            o.descendants().filter { it.isA("JointInstance") ||
                it.className == "WeldConstraint" }.forEach { it.destroy() }
            // Parts are unanchored so the joints hold them. Only the two torso parts and the Head
            // collide.
            o.set("Anchored", false, false)
            o.set("CanCollide", partName == "UpperTorso" ||
                partName == "LowerTorso" || partName == "Head", false)
            o.set("Massless", false, false)
            // The Head uses its own key. Other parts go through their group, for example
            // LeftLowerArm → LeftArm → "Left Arm". A part in no group stays uncolored.
            val colorKey = if (partName == "Head") "Head"
                else groupOf(partName)?.let { GROUPS[it] }?.colorKey
            colorKey?.let { key ->
                spec.colors[key]?.let { PartData.setColor(o, it) }
            }
            // Composited clothing goes on under a synthetic id per group.
            groupOf(partName)?.let { grp ->
                spec.clothing[grp]?.let { bmp ->
                    val content = "$TEX_PREFIX$serial/$grp"
                    generated[content] = bmp
                    builtKeys.add(content)
                    o.set("TextureID", content, false)
                }
            }
            // The head scales uniformly by the head factor, and every other part scales by width,
            // height and depth on x, y and z.
            val k = if (partName == "Head") V3(scales.head, scales.head,
                scales.head) else V3(scales.width, scales.height, scales.depth)
            // When every factor is 1, sizes and attachment offsets are left untouched.
            if (k != Vector3.ONE) {
                // For example, an UpperTorso of 2×1.6×1 with height 1.1 becomes 2×1.76×1.
                PartData.setSize(o, PartData.size(o).times(k))
                // Scale each part's attachment offsets too, so a
                // taller/wider body's limbs land in proportion.
                for (a in o.children) if (a.className == "Attachment") {
                    // Keeps each attachment's rotation and scales its position, so the
                    // NeckRigAttachment at (0,0.8,0) moves to (0,0.88,0) under height 1.1 and
                    // stays at the top face.
                    val cf = a.get("CFrame") as? CFrame ?: CFrame.IDENTITY
                    a.set("CFrame", cf.rotationOnly()
                        .withPosition(cf.position.times(k)), false)
                }
            }
            // Each part is parented only after its joints are removed and its color, texture and
            // size are set.
            o.attachRaw(m)
        }
        // Joint the rig breadth-first from the root: each *RigAttachment
        // socket is matched by name to a plug on an unplaced part
        // (C0 = socket, C1 = plug; the child is placed so they coincide).
        hrp.set("CFrame", CFrame.IDENTITY, false)
        // The candidate list includes the root, but the root is placed before the walk starts and
        // is always skipped.
        val all: List<Instance> = listOf(hrp) + parts.values
        // Placement is tracked by reference identity, not by equals.
        val placed = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
        placed.add(hrp)
        val queue = ArrayDeque<Instance>()
        queue.add(hrp)
        // Walks outward from the root. For the default parts that gives root → LowerTorso (Root) →
        // UpperTorso and both upper legs (Waist, Hips), and then on through the arms, head, lower
        // limbs, hands and feet.
        while (queue.isNotEmpty()) {
            val parent = queue.removeFirst()
            // Only attachments whose names end in "RigAttachment" act as sockets. Accessory
            // attachments such as HatAttachment never create joints.
            val sockets = parent.children.filter {
                it.className == "Attachment" && it.name.endsWith("RigAttachment")
            }
            for (sock in sockets) {
                for (child in all) {
                    // Parts already placed are skipped, so a part is jointed by the first socket
                    // that reaches it and is not attached again later.
                    if (child === parent || child in placed) continue
                    val plug = child.children.find {
                        it.className == "Attachment" && it.name == sock.name
                    } ?: continue
                    val c0 = sock.get("CFrame") as? CFrame ?: CFrame.IDENTITY
                    val c1 = plug.get("CFrame") as? CFrame ?: CFrame.IDENTITY
                    val joint = InstanceFactory.create("Motor6D")
                    // The joint is named after the socket without the suffix, so
                    // "LeftShoulderRigAttachment" gives "LeftShoulder".
                    joint.name = sock.name.removeSuffix("RigAttachment")
                    joint.set("Part0", parent, false)
                    joint.set("Part1", child, false)
                    joint.set("C0", c0, false)
                    joint.set("C1", c1, false)
                    joint.set("MaxVelocity", 0.1f, false)
                    joint.attachRaw(child)
                    // The same child = parent × C0 × C1⁻¹ placement as the accessory welds, so
                    // plug and socket coincide.
                    child.set("CFrame",
                        PartData.cframe(parent).times(c0).times(c1.inverse()),
                        false)
                    placed.add(child)
                    // The new part is queued so its own sockets are searched for the next level.
                    queue.add(child)
                }
            }
        }
        // Fallback for parts left unplaced: joint them to the part whose
        // template shares their rig attachment (the root when none does),
        // using the template offsets where an attachment is missing.
        for (t in DEFAULT_R15) {
            // Handles parts the walk never reached, for example a worn part whose attachment names
            // do not match its neighbour's.
            val p = parts[t.name]
            if (p == null || p in placed) continue
            // The first rig attachment in each template is the joint toward its parent, for
            // example LeftElbowRigAttachment for LeftLowerArm and RootRigAttachment for
            // LowerTorso.
            val rigAtt = t.atts.firstOrNull {
                it.first.endsWith("RigAttachment") } ?: continue
            // Finds the other template that lists the same attachment. RootRigAttachment has none,
            // so a part that would use it falls back to the root.
            val parentTpl = DEFAULT_R15.firstOrNull { tpl -> tpl !== t &&
                tpl.atts.any { it.first == rigAtt.first } }
            // The parent must already be placed, or the part is skipped. A parent earlier in
            // DEFAULT_R15 that this loop has just placed counts.
            val dp = if (parentTpl == null) hrp
                else parts[parentTpl.name]?.takeIf { it in placed } ?: continue
            val a0 = dp.children.find {
                it.className == "Attachment" && it.name == rigAtt.first }
            // C0 comes from the parent's real attachment, else from the parent template's offset,
            // else from (0,−1,0) when the parent is the root, the height of the root's
            // RootRigAttachment.
            val c0 = a0?.get("CFrame") as? CFrame ?: CFrame.at(
                parentTpl?.atts?.first { it.first == rigAtt.first }?.second
                    ?: V3(0f, -1f, 0f))
            val a1 = p.children.find {
                it.className == "Attachment" && it.name == rigAtt.first }
            // Without a plug attachment, the template offset is used with its y stretched by
            // actual/template height. A LeftLowerArm 1.578 tall against the template's 1.052 has a
            // ratio of 1.5, so (0,0.259,0) becomes (0,0.3885,0).
            val c1 = a1?.get("CFrame") as? CFrame ?: CFrame.at(rigAtt.second
                .times(V3(1f, PartData.size(p).y / t.size.y, 1f)))
            val j = InstanceFactory.create("Motor6D"); j.name = rigAtt.first.removeSuffix("RigAttachment")
            j.set("Part0", dp, false); j.set("Part1", p, false)
            j.set("C0", c0, false); j.set("C1", c1, false)
            j.set("MaxVelocity", 0.1f, false)
            j.attachRaw(p)
            p.set("CFrame", PartData.cframe(dp).times(c0).times(c1.inverse()), false)
            // Marked placed but not queued, so its sockets are never searched for further parts. A
            // later iteration of this loop can still use it as a parent.
            placed.add(p)
        }

        // Lowest point of the placed parts, for the Humanoid's HipHeight.
        var minY = Float.MAX_VALUE
        // Each placed part's bottom is its center y minus half its height, ignoring rotation. A
        // foot centered at −2.9 and 0.3 tall gives −3.05.
        for (p in parts.values) if (p in placed) {
            minY = minOf(minY, PartData.cframe(p).y - PartData.size(p).y / 2f)
        }

        val hum = InstanceFactory.create("Humanoid")
        hum.set("RigType", EnumValue(1), false)           // RigType R15
        // The root spans −1 to 1 in y, so HipHeight is the gap from the root's bottom down to the
        // lowest part, floored at 0. A minY of −3.05 gives 2.05; with no placed parts the value is
        // 2.
        hum.set("HipHeight", if (minY < Float.MAX_VALUE)
            (-1f - minY).coerceAtLeast(0f) else 2f, false)
        hum.attachRaw(m)
        // An Animator is parented under the Humanoid.
        InstanceFactory.create("Animator").attachRaw(hum)
        // Carries the same six R6 color keys as applyTo writes to an existing BodyColors.
        val bc = InstanceFactory.create("BodyColors"); bc.name = "Body Colors"
        listOf("Head" to "HeadColor3", "Torso" to "TorsoColor3",
            "Left Arm" to "LeftArmColor3", "Right Arm" to "RightArmColor3",
            "Left Leg" to "LeftLegColor3", "Right Leg" to "RightLegColor3").forEach { (part, prop) ->
            spec.colors[part]?.let { bc.set(prop, it, false) }
        }
        bc.attachRaw(m)
        // Only Shirt and Pants instances are added here. The tee is carried in the composited
        // torso bitmap, and the face only in the classic-head Decal.
        spec.shirt?.let {
            InstanceFactory.create("Shirt").apply {
                this.name = "Shirt"; set("ShirtTemplate", it, false)
            }.attachRaw(m)
        }
        spec.pants?.let {
            InstanceFactory.create("Pants").apply {
                this.name = "Pants"; set("PantsTemplate", it, false)
            }.attachRaw(m)
        }
        // Accessories are welded after every part has its final CFrame, so handle positions use
        // the placed body. The returned list is not used here.
        addAccessories(m, spec)
        return m
    }

    /**
     * Only the Head gets the default texture. Other parts start with an empty TextureID, which the
     * clothing step may replace.
     */
    private fun templatePart(t: PartTemplate): Instance =
        InstanceFactory.create("MeshPart").apply {
            name = t.name
            set("size", t.size, false)
            set("MeshId", "rbxassetid://${t.mesh}", false)
            set("TextureID", if (t.name == "Head")
                "rbxassetid://$DEFAULT_HEAD_TEXTURE" else "", false)
            t.atts.forEach { (attName, offset) ->
                attachment(attName, offset).attachRaw(this)
            }
        }

    /**
     * Returns an unparented attachment at the given offset with no rotation. The caller parents it
     * with attachRaw.
     */
    private fun attachment(name: String, position: Vector3) = InstanceFactory.create("Attachment").apply {
        this.name = name
        set("CFrame", CFrame.at(position), false)
    }

    /**
     * The part names r15PartsIn accepts from body-part assets and findBodyAttachment searches
     * after the R6 names.
     */
    val R15_PARTS = listOf("Head", "UpperTorso", "LowerTorso",
        "LeftUpperArm", "LeftLowerArm", "LeftHand", "RightUpperArm",
        "RightLowerArm", "RightHand", "LeftUpperLeg", "LeftLowerLeg",
        "LeftFoot", "RightUpperLeg", "RightLowerLeg", "RightFoot")

    private fun V3(x: Float, y: Float, z: Float) = Vector3(x, y, z)
    /**
     * The order of atts matters: the fallback jointing takes the first entry ending in
     * "RigAttachment" as the joint toward the part's parent.
     */
    private class PartTemplate(
        val name: String,
        val size: Vector3,
        val mesh: Long,
        val atts: List<Pair<String, Vector3>>)
}
