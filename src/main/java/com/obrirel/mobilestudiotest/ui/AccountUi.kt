/*
 * The account dialogs: the account screen (who is signed in, the saved accounts of net/Accounts to
 * switch to or remove, guest mode, sign-out and the playtest avatar), the sign-in dialog that takes
 * a session cookie or an API key, the playtest avatar chooser that sets engine/Avatar's mode, and
 * the install of a plugin by asset id. Network calls run on one background thread; their results
 * come back on the UI thread. Every change of account re-resolves the playtest avatar.
 */
package com.obrirel.mobilestudiotest.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast

import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.engine.Avatar
import com.obrirel.mobilestudiotest.net.Accounts
import com.obrirel.mobilestudiotest.net.AuthRequiredException
import com.obrirel.mobilestudiotest.net.RobloxApi
import com.obrirel.mobilestudiotest.net.RobloxCloud

import org.json.JSONObject

import java.util.concurrent.Executors

/** Sign-in, accounts, the playtest avatar and plugin installs by id. */
object AccountUi {
    /** One thread for the web calls, in the order they were asked for. */
    private val net = Executors.newSingleThreadExecutor()

    /**
     * The request code of the document picker that "Character model from a file…" starts with
     * startActivityForResult. The activity's onActivityResult reads the chosen file and hands its
     * bytes to Avatar.setCharacter(ctx, bytes, name).
     */
    const val PICK_CHARACTER = 0x5A7A

    /**
     * The account screen: the signed-in user (checked with the platform), the saved accounts, which
     * a tap switches to, each with Remove, and Add account, Use as guest, Sign out and the playtest
     * avatar. Each change reopens the screen.
     */
    fun show(a: Activity, studio: Studio, actions: MainActions) {
        val app = a.applicationContext
        val box = Dialogs.column(a, bottomDp = 8f)
        var dlg: AlertDialog? = null
        fun reopen() { dlg?.dismiss(); show(a, studio, actions) }
        // Changes run on the web thread after any check of the user still under way, so that
        // check can't save its user over the new session; then the avatar follows the account.
        fun change(block: () -> Unit) = net.execute { block(); Avatar.refresh(app); a.runOnUiThread { reopen() } }
        val active = Accounts.active(app)

        val who = Ui.text(a, active?.let { "Signed in as ${label(it)}" } ?: "Not signed in (guest)", 14f, Color.WHITE, true)
        box.addView(who, Ui.lp(-1, -2))
        // The saved name may be stale or the session expired: the platform says who the cookie is.
        if (active != null) net.execute {
            val text = try {
                val u = RobloxCloud.currentUser(app)
                "Signed in as ${u.displayName} (@${u.name})"
            } catch (e: AuthRequiredException) { "Sign-in expired: sign in again" } catch (e: Exception) { null }
            if (text != null) a.runOnUiThread { who.text = text }
        }

        box.addView(Ui.text(a, "Accounts", 12f, Ui.DIM).apply { setPadding(0, Ui.dp(a, 12f), 0, Ui.dp(a, 4f)) })
        for (acc in Accounts.list(app)) {
            val current = acc.userId == active?.userId
            box.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(Ui.dp(a, 8f), Ui.dp(a, 6f), Ui.dp(a, 4f), Ui.dp(a, 6f))
                background = Ui.rippleBg(a, if (current) Ui.ACCENT else Ui.HOVER, 4f)
                addView(Ui.text(a, label(acc) + if (current) "  ✓" else "", 13f, Color.WHITE), Ui.lp(0, -2, 1f))
                addView(Ui.smallIconButton(a, "Remove") {
                    Dialogs.confirm(a, "Remove account", "Remove ${label(acc)} from this device?", "Remove") {
                        change {
                            // The active session would come back into the list while its cookie is set.
                            if (current) Accounts.useGuest(app)
                            Accounts.remove(app, acc.userId)
                        }
                    }
                })
                setOnClickListener { if (current) reopen() else change { Accounts.switchTo(app, acc) } }
            }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(a, 4f) })
        }

        box.addView(Ui.button(a, "Add account") { signIn(a) { reopen() } },
            Ui.lp(-1, -2).apply { topMargin = Ui.dp(a, 8f) })
        if (active != null) {
            box.addView(Ui.button(a, "Use as guest", Ui.HOVER) { change { Accounts.useGuest(app) } },
                Ui.lp(-1, -2).apply { topMargin = Ui.dp(a, 6f) })
            box.addView(Ui.button(a, "Sign out", Ui.HOVER) {
                // The logout needs the cookie, so the session is dropped only after it.
                change {
                    RobloxCloud.logout(app)
                    // The start screen's game lists (ui/CloudUi) are the signed-out account's.
                    StartCache.forget(app)
                    Accounts.useGuest(app)
                    Accounts.remove(app, active.userId)
                    studio.toast("Signed out")
                }
            }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(a, 6f) })
        }
        box.addView(Ui.button(a, "Playtest avatar: ${Avatar.describe(app)}", Ui.HOVER) { dlg?.dismiss(); chooseAvatar(a) },
            Ui.lp(-1, -2).apply { topMargin = Ui.dp(a, 6f) })

        dlg = Glass.show(Dialogs.themed(a).setTitle("Roblox account")
            .setView(android.widget.ScrollView(a).apply { addView(box) })
            .setNegativeButton("Close", null))
    }

    /**
     * The sign-in dialog: a .ROBLOSECURITY cookie, an Open Cloud API key, or both. A cookie is
     * checked with the platform, which names the user; [onDone] then runs on the UI thread. A
     * rejected cookie is put back to the one saved before and the error shown. A key alone is
     * saved as it is, since the platform names no user for it.
     */
    fun signIn(a: Activity, onDone: () -> Unit) {
        val app = a.applicationContext
        val cookie = Ui.input(a, "", ".ROBLOSECURITY cookie")
        val key = Ui.input(a, "", "API key (optional)")
        val box = Dialogs.column(a, bottomDp = 8f)
        box.addView(Ui.text(a, "Paste your Roblox session cookie, or an Open Cloud API key.", 13f, Color.WHITE)
            .apply { isSingleLine = false }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(a, 8f) })
        box.addView(cookie, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(a, 6f) })
        box.addView(key, Ui.lp(-1, -2))
        Glass.show(Dialogs.themed(a).setTitle("Sign in to Roblox").setView(box)
            .setPositiveButton("Sign in") { _, _ ->
                val c = cookie.text.toString()
                val k = key.text.toString()
                if (k.isNotBlank()) RobloxApi.setApiKey(app, k)
                if (c.isBlank()) { if (k.isNotBlank()) onDone(); return@setPositiveButton }
                val old = RobloxApi.cookie(app)
                RobloxApi.setCookie(app, c)
                net.execute {
                    try {
                        // currentUser also saves the user (RobloxApi.setUser) and upserts the account.
                        RobloxCloud.currentUser(app)
                        Avatar.refresh(app)
                        a.runOnUiThread { onDone() }
                    } catch (e: Exception) {
                        RobloxApi.setCookie(app, old)
                        a.runOnUiThread {
                            Toast.makeText(a, "Sign-in failed: ${e.message ?: e}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .setNegativeButton("Cancel", null))
    }

    /**
     * Downloads plugin [id] (a Creator Store asset) off the UI thread, installs it under [name] and
     * tells [actions] the plugin list changed, which loads it.
     */
    fun installPluginId(a: Activity, studio: Studio, actions: MainActions, id: Long, name: String) {
        studio.toast("Installing $name…")
        net.execute {
            try {
                val f = studio.plugins.install(name, RobloxApi.downloadAsset(a.applicationContext, id))
                OutputLog.info("Installed plugin $name ($id) as ${f.name}")
                a.runOnUiThread { actions.pluginsChanged(); studio.toast("Installed $name") }
            } catch (e: Exception) {
                OutputLog.error("Couldn't install plugin $name: ${e.message}")
                studio.toast("Install failed: ${e.message}")
            }
        }
    }

    /**
     * The playtest avatar chooser: the account's avatar, another user's by name, a custom set
     * (the JSON Avatar.custom reads), the classic look, or a character model from a file (started
     * here with [PICK_CHARACTER], taken in by the activity), and removing that model.
     */
    fun chooseAvatar(a: Activity) {
        val app = a.applicationContext
        val modes = listOf(Avatar.Mode.ACCOUNT, Avatar.Mode.USER, Avatar.Mode.CUSTOM, Avatar.Mode.CLASSIC, Avatar.Mode.CHARACTER)
        val labels = mutableListOf("My avatar", "Another user's avatar…", "Custom…", "Classic", "Character model from a file…")
        if (Avatar.hasCharacter(app)) labels += "Remove character model (${Avatar.characterName(app)})"
        Dialogs.pick(a, "Playtest avatar", labels, null, modes.indexOf(Avatar.mode(app))) { i ->
            when (i) {
                0 -> Avatar.setMode(app, Avatar.Mode.ACCOUNT)
                1 -> Dialogs.prompt(a, "User name", Avatar.otherUser(app).second) { n ->
                    net.execute {
                        val u = try { RobloxCloud.userByName(n) } catch (e: Exception) { null }
                        if (u != null) Avatar.setMode(app, Avatar.Mode.USER, u.id, u.name)
                        else a.runOnUiThread { Toast.makeText(a, "No user named $n", Toast.LENGTH_SHORT).show() }
                    }
                }
                2 -> Dialogs.prompt(a, "Custom avatar (JSON)", Avatar.custom(app).toString()) { s ->
                    try { Avatar.setCustom(app, JSONObject(s)) }
                    catch (e: Exception) { Toast.makeText(a, "That isn't JSON: ${e.message}", Toast.LENGTH_SHORT).show() }
                }
                3 -> Avatar.setMode(app, Avatar.Mode.CLASSIC)
                4 -> a.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_CHARACTER)
                else -> Avatar.clearCharacter(app)
            }
        }
    }

    /** "Display (@name)", or the name alone when both are the same. */
    private fun label(acc: Accounts.Account) =
        if (acc.displayName.isEmpty() || acc.displayName == acc.name) "@${acc.name}" else "${acc.displayName} (@${acc.name})"
}
