/*
 * The cloud places, on the platform through net/RobloxCloud: the start screen's games of the
 * signed-in account (its own and shared games, then the group games, each with its icon; StartCache's
 * lists show at once and are then refreshed from the platform), a game's places, a place's versions,
 * opening a place or an older version of it (the bytes go to MainActions.openPlaceBytes with the
 * place's CloudPlace, which the activity lists in recents), New game, and for a place opened from
 * the cloud Save to cloud and Publish (asking for an API key through AccountUi.signIn when the
 * upload needs one) and the game's avatar settings. Web calls run on one background thread, in the
 * order they were asked for; their results come back on the UI thread.
 */
package com.obrirel.mobilestudiotest.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Toast

import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.net.Accounts
import com.obrirel.mobilestudiotest.net.AuthRequiredException
import com.obrirel.mobilestudiotest.net.CloudPlace
import com.obrirel.mobilestudiotest.net.ImageLoader
import com.obrirel.mobilestudiotest.net.PublishException
import com.obrirel.mobilestudiotest.net.RobloxCloud

import java.util.concurrent.Executors

/** Games, places and versions in the cloud: opening, creating, saving and publishing them. */
object CloudUi {
    /** One thread for the web calls, in the order they were asked for. */
    private val net = Executors.newSingleThreadExecutor()

    /**
     * Runs [work] on the web thread, then [done] with its result on the UI thread. A failure of
     * either goes to [failed], which by default logs it and shows it as "[what]: message".
     */
    private fun <T> web(a: Activity, what: String, work: () -> T, failed: (Exception) -> Unit = { fail(a, what, it) },
                        done: (T) -> Unit) {
        net.execute {
            val r = try { work() } catch (e: Exception) { a.runOnUiThread { failed(e) }; return@execute }
            a.runOnUiThread { try { done(r) } catch (e: Exception) { failed(e) } }
        }
    }

    private fun fail(a: Activity, what: String, e: Exception) {
        OutputLog.error("$what: ${e.message ?: e}")
        Toast.makeText(a, "$what: ${e.message ?: e}", Toast.LENGTH_LONG).show()
    }

    /** Downloads [place] ([version], else its latest) and opens it as a cloud place. */
    fun openPlace(a: Activity, actions: MainActions, place: CloudPlace, version: Int? = null) {
        val app = a.applicationContext
        web(a, "Couldn't open ${place.name}", { RobloxCloud.downloadPlace(app, place.placeId, version) }) {
            actions.openPlaceBytes(place.name, it, place)
        }
    }

    /** A game's places: a tap opens one, its Versions button lists its versions. */
    fun showGame(a: Activity, actions: MainActions, game: RobloxCloud.Game) {
        web(a, "Couldn't list the places of ${game.name}", { RobloxCloud.places(a.applicationContext, game) }) { places ->
            val box = Dialogs.column(a, bottomDp = 8f)
            var dlg: AlertDialog? = null
            for (p in places) {
                val place = CloudPlace(p.universeId, p.id, p.name)
                box.addView(LinearLayout(a).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(Ui.dp(a, 8f), Ui.dp(a, 4f), Ui.dp(a, 4f), Ui.dp(a, 4f))
                    background = Ui.rippleBg(a, 0, 4f)
                    addView(ImageView(a).apply { setImageDrawable(Icons.general(a, "Place")) },
                        Ui.lp(Ui.dp(a, 18f), Ui.dp(a, 18f)).apply { rightMargin = Ui.dp(a, 8f) })
                    addView(Ui.text(a, p.name, 14f, Color.WHITE), Ui.lp(0, -2, 1f))
                    addView(Ui.smallIconButton(a, "Versions") { dlg?.dismiss(); versions(a, actions, place) })
                    setOnClickListener { dlg?.dismiss(); openPlace(a, actions, place) }
                }, Ui.lp(-1, -2))
            }
            dlg = Glass.show(Dialogs.themed(a).setTitle(game.name)
                .setView(ScrollView(a).apply { addView(box) })
                .setNegativeButton("Close", null))
        }
    }

    /** The versions of [place], newest first; a tap opens that version (saving it makes it the newest). */
    fun versions(a: Activity, actions: MainActions, place: CloudPlace) {
        web(a, "Couldn't list the versions of ${place.name}", { RobloxCloud.versions(a.applicationContext, place.placeId) }) { list ->
            val labels = list.map { v ->
                "Version ${v.number}" + (if (v.published) " · published" else "") + "  " + v.created.take(16).replace('T', ' ')
            }
            Glass.show(Dialogs.themed(a).setTitle("Versions of ${place.name}")
                .setItems(labels.toTypedArray()) { _, i -> openPlace(a, actions, place, list[i].number) }
                .setNegativeButton("Close", null))
        }
    }

    /**
     * Asks for a name, creates a game of the signed-in account under it and opens its start
     * place. The game goes first in StartCache's list, so the start screen shows it at once.
     */
    fun newGame(a: Activity, actions: MainActions) {
        val app = a.applicationContext
        Dialogs.prompt(a, "New game", "My game") { name ->
            web(a, "Couldn't create $name", {
                val (game, place) = RobloxCloud.createGame(app, name)
                RobloxCloud.cachedUser(app)?.let { u ->
                    StartCache.putGames(app, u.id, listOf(game) + StartCache.games(app, u.id).orEmpty())
                }
                place to RobloxCloud.downloadPlace(app, place.id)
            }) { (place, bytes) -> actions.openPlaceBytes(place.name, bytes, CloudPlace(place.universeId, place.id, place.name)) }
        }
    }

    /**
     * Uploads the open cloud place as a new version: published when [publish], else saved. When
     * the platform wants an API key for it, asks for one through the account's sign-in and tries
     * again.
     */
    fun publish(a: Activity, studio: Studio, publish: Boolean) {
        val place = studio.cloud ?: return
        val app = a.applicationContext
        val bytes = studio.serializePlace()
        val what = if (publish) "Couldn't publish ${place.name}" else "Couldn't save ${place.name} to the cloud"
        web(a, what, { RobloxCloud.publish(app, place.universeId, place.placeId, bytes, publish) }, failed = { e ->
            if (e is PublishException && e.needsApiKey)
                Dialogs.confirm(a, "API key needed", e.message ?: "", "Add key") { AccountUi.signIn(a) { publish(a, studio, publish) } }
            else fail(a, what, e)
        }) { v ->
            studio.markSavedToCloud()
            studio.toast((if (publish) "Published " else "Saved ") + "${place.name} ($v)")
        }
    }

    /** The open cloud place's game's avatar settings: the avatar type and collision (the scales are kept). */
    fun avatarSettings(a: Activity, studio: Studio) {
        val place = studio.cloud ?: return
        val app = a.applicationContext
        web(a, "Couldn't read the avatar settings", { RobloxCloud.avatarSettings(app, place.universeId) }) { s ->
            if (s == null) { studio.toast("This game's avatar type isn't one the editor knows"); return@web }
            val types = choices(a, listOf("R6", "R15", "Player choice"), s.type)
            val collision = choices(a, listOf("Outer box", "Inner box"), s.collision ?: -1)
            val box = Dialogs.column(a, bottomDp = 8f)
            box.addView(Ui.text(a, "Avatar type", 12f, Ui.DIM))
            box.addView(types)
            box.addView(Ui.text(a, "Collision", 12f, Ui.DIM).apply { setPadding(0, Ui.dp(a, 8f), 0, 0) })
            box.addView(collision)
            Glass.show(Dialogs.themed(a).setTitle("Avatar settings").setView(box)
                .setPositiveButton("Save") { _, _ ->
                    val changed = RobloxCloud.AvatarSettings(checked(types), checked(collision).takeIf { it >= 0 } ?: s.collision, s.min, s.max)
                    web(a, "Couldn't save the avatar settings", { RobloxCloud.setAvatarSettings(app, place.universeId, changed) }) {
                        studio.toast("Saved the avatar settings")
                    }
                }
                .setNegativeButton("Cancel", null))
        }
    }

    /** Radio buttons for [labels], the one at index [checked] checked (none for -1). */
    private fun choices(ctx: Context, labels: List<String>, checked: Int) = RadioGroup(ctx).apply {
        // Checked through the group by id, so that the group unchecks it when another is tapped.
        labels.forEachIndexed { i, l ->
            addView(RadioButton(ctx).apply { id = View.generateViewId(); text = l; setTextColor(Color.WHITE) })
            if (i == checked) check(getChildAt(i).id)
        }
    }

    /** The index of [g]'s checked button, or -1. */
    private fun checked(g: RadioGroup) = g.indexOfChild(g.findViewById(g.checkedRadioButtonId))

    /**
     * The start screen's section of the signed-in account's games, hidden for a guest: New game,
     * then the own and shared games, then each group's. A tap on a game lists its places. It
     * shows StartCache's lists at once and refreshes them from the platform when shown and when
     * the account changes.
     */
    class Games(private val a: Activity, private val actions: MainActions) : LinearLayout(a) {
        private val rows = LinearLayout(a).apply { orientation = VERTICAL }
        /** The user whose games show, or null for none. */
        private var shownUser: Long? = null
        /** Counts the loads; an answer arriving after a newer load started is dropped. */
        private var loads = 0
        /** Icon views waiting for their image, by ImageLoader key. */
        private val waiting = HashMap<String, MutableList<ImageView>>()

        private val accountChanged: () -> Unit = { post { if (RobloxCloud.cachedUser(a)?.id != shownUser) load() } }
        private val imageLoaded: (String) -> Unit = { key ->
            post { waiting.remove(key)?.let { vs -> ImageLoader.peekKey(key)?.let { b -> vs.forEach { it.setImageBitmap(b) } } } }
        }

        init {
            orientation = VERTICAL
            addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, Ui.dp(a, 16f), Ui.dp(a, 10f), Ui.dp(a, 8f))
                addView(Ui.text(a, "Your games", 12f, Ui.DIM, true), Ui.lp(0, -2, 1f))
                addView(Ui.iconTextButton(a, Icons.general(a, "Publish"), "New game", 0) { newGame(a, actions) })
            }, Ui.lp(-1, -2))
            addView(rows, Ui.lp(-1, -2).apply { rightMargin = Ui.dp(a, 10f) })
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            Accounts.listeners += accountChanged
            ImageLoader.listeners += imageLoaded
            load()
        }

        override fun onDetachedFromWindow() {
            Accounts.listeners -= accountChanged
            ImageLoader.listeners -= imageLoaded
            super.onDetachedFromWindow()
        }

        /** Shows the signed-in user's cached lists, then asks the platform for fresh ones. */
        private fun load() {
            val user = RobloxCloud.cachedUser(a)
            shownUser = user?.id
            visibility = if (user == null) GONE else VISIBLE
            val load = ++loads
            if (user == null) return
            val cached = StartCache.games(a, user.id)
            if (cached != null) show(user, cached, StartCache.groups(a, user.id)?.second.orEmpty())
            else { rows.removeAllViews(); rows.addView(Ui.text(a, "Loading your games…", 13f, Ui.DIM)) }
            val app = a.applicationContext
            web(a, "Couldn't list your games", {
                val games = RobloxCloud.games(app, user, includeGroups = false)
                val gl = try { RobloxCloud.allGroups(app, user) }
                    catch (e: AuthRequiredException) { throw e } catch (e: Exception) { RobloxCloud.GroupList(emptyList(), emptySet()) }
                val groups = gl.groups.map { g ->
                    g to try { RobloxCloud.editableGroupGames(app, g, g.id in gl.studioListed) }
                    catch (e: AuthRequiredException) { throw e } catch (e: Exception) { emptyList() }
                }.filter { it.second.isNotEmpty() }
                StartCache.icons += RobloxCloud.gameIcons((games + groups.flatMap { it.second }).map { it.universeId })
                StartCache.groupIcons += RobloxCloud.groupIcons(groups.map { it.first.id })
                StartCache.putGames(app, user.id, games)
                StartCache.putGroups(app, user.id, gl.groups.size, groups)
                games to groups
            }, failed = { e ->
                if (load == loads) {
                    rows.removeAllViews()
                    rows.addView(Ui.text(a, if (e is AuthRequiredException) "Sign-in expired: sign in again (account button)"
                        else "Couldn't list your games: ${e.message ?: e}", 13f, Ui.DIM).apply { isSingleLine = false })
                }
            }) { (games, groups) -> if (load == loads) show(user, games, groups) }
        }

        private fun show(user: RobloxCloud.User, games: List<RobloxCloud.Game>,
                         groups: List<Pair<RobloxCloud.Group, List<RobloxCloud.Game>>>) {
            rows.removeAllViews(); waiting.clear()
            if (games.isEmpty() && groups.isEmpty()) rows.addView(Ui.text(a, "No games yet", 13f, Ui.DIM))
            for (g in games) rows.addView(gameRow(g, if (g.owner != user.name) "Shared by ${g.owner}" else ""), Ui.lp(-1, -2))
            for ((group, list) in groups) {
                rows.addView(LinearLayout(a).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(Ui.dp(a, 8f), Ui.dp(a, 10f), Ui.dp(a, 8f), Ui.dp(a, 4f))
                    addView(icon(StartCache.groupIcons[group.id], "Group"), Ui.lp(Ui.dp(a, 20f), Ui.dp(a, 20f)).apply { rightMargin = Ui.dp(a, 10f) })
                    addView(Ui.text(a, group.name, 13f, Ui.TEXT, true))
                    if (group.role.isNotEmpty()) addView(Ui.text(a, "  ${group.role}", 12f, Ui.DIM))
                }, Ui.lp(-1, -2))
                for (g in list) rows.addView(gameRow(g, ""), Ui.lp(-1, -2))
            }
        }

        /** A game: its icon, name, [note] and when it was last updated; a tap lists its places. */
        private fun gameRow(g: RobloxCloud.Game, note: String) = LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(a, 8f), Ui.dp(a, 6f), Ui.dp(a, 8f), Ui.dp(a, 6f))
            background = Ui.rippleBg(a, 0, 4f)
            addView(icon(StartCache.icons[g.universeId], "Cloud"), Ui.lp(Ui.dp(a, 32f), Ui.dp(a, 32f)).apply { rightMargin = Ui.dp(a, 10f) })
            addView(Ui.text(a, g.name, 14f), Ui.lp(0, -2, 1f))
            if (note.isNotEmpty()) addView(Ui.text(a, note, 12f, Ui.DIM).apply { setPadding(0, 0, Ui.dp(a, 10f), 0) })
            addView(Ui.text(a, g.updated.take(10), 12f, Ui.DIM))
            setOnClickListener { showGame(a, actions, g) }
        }

        /** The image at [url] once ImageLoader has it, the general icon [fallback] until then. */
        private fun icon(url: String?, fallback: String) = ImageView(a).apply {
            setImageDrawable(Icons.general(a, fallback))
            val key = url?.let { "url:$it" } ?: return@apply
            val b = ImageLoader.getKey(key)
            if (b != null) setImageBitmap(b) else waiting.getOrPut(key) { ArrayList() } += this
        }
    }
}
