/*
 * The start screen, shown when the app starts and no place is open yet, and again from the
 * editor's top bar: a bar with Open file… and the account button, one card per PlaceFactory
 * template (a tap makes the place under Create's overlay, which saves it to files/projects and so
 * lists it in Recents), the signed-in account's games (CloudUi.Games), and the recent places of
 * core/Recents, newest first. A tap on a recent file opens it, one on a cloud entry downloads the
 * place again (CloudUi.openPlace); a long-press offers Remove, which also deletes a place made under
 * files/projects.
 */
package com.obrirel.mobilestudiotest.ui

import android.app.Activity
import android.text.format.DateUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import com.obrirel.mobilestudiotest.core.PlaceFactory
import com.obrirel.mobilestudiotest.core.Recents
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.net.CloudPlace

/**
 * The start screen. [openRecent] opens a recent file entry's place; [showEditor] hides this screen
 * and shows the editor, once a new place is made.
 */
class StartScreen(
    private val a: Activity, private val studio: Studio, private val host: Ribbon.Host,
    private val openRecent: (Recents.Entry) -> Unit, private val showEditor: () -> Unit
) : LinearLayout(a) {
    /** The recent places' rows, rebuilt after a Remove. */
    private val recents = LinearLayout(a).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        setBackgroundColor(Ui.theme.bg)
        addView(LinearLayout(a).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Ui.theme.topbar); minimumHeight = Ui.dp(a, 44f)
            setPadding(Ui.dp(a, 12f), 0, Ui.dp(a, 6f), 0)
            addView(ImageView(a).apply { setImageDrawable(Icons.general(a, "Place")) },
                Ui.lp(Ui.dp(a, 22f), Ui.dp(a, 22f)).apply { rightMargin = Ui.dp(a, 10f) })
            addView(Ui.text(a, "Mobile Studio", 16f, Ui.TEXT, true), Ui.lp(0, -2, 1f))
            addView(Ui.iconTextButton(a, Icons.general(a, "Open"), "Open file…", 0) { host.openFile() })
            addView(Ui.iconButton(a, Icons.general(a, "Account", "Acc")) { AccountUi.show(a, studio, host) }
                .apply { contentDescription = "Account" })
        }, Ui.lp(-1, -2))
        addView(Ui.divider(a, false))

        val templates = LinearLayout(a).apply { orientation = HORIZONTAL }
        for (t in PlaceFactory.Template.values()) templates.addView(templateCard(t),
            Ui.lp(0, -2, 1f).apply { rightMargin = Ui.dp(a, 10f) })
        val body = LinearLayout(a).apply {
            orientation = VERTICAL
            setPadding(Ui.dp(a, 16f), Ui.dp(a, 8f), Ui.dp(a, 6f), Ui.dp(a, 16f))
            addView(section("New place"))
            addView(templates, Ui.lp(-1, -2))
            addView(CloudUi.Games(a, host), Ui.lp(-1, -2))
            addView(section("Recent places"))
            addView(recents, Ui.lp(-1, -2).apply { rightMargin = Ui.dp(a, 10f) })
        }
        addView(ScrollView(a).apply { addView(body) }, Ui.lp(-1, 0, 1f))
        showRecents()
    }

    private fun section(title: String) = Ui.text(a, title, 12f, Ui.DIM, true)
        .apply { setPadding(0, Ui.dp(a, 16f), 0, Ui.dp(a, 8f)) }

    /** A template's card: its title over its subtitle; a tap makes a new place from it. */
    private fun templateCard(t: PlaceFactory.Template) = LinearLayout(a).apply {
        orientation = VERTICAL
        setPadding(Ui.dp(a, 12f), Ui.dp(a, 10f), Ui.dp(a, 12f), Ui.dp(a, 12f))
        background = Ui.rippleBg(a, Ui.CARD, 6f)
        addView(Ui.text(a, t.title, 14f, Ui.TEXT, true))
        addView(Ui.text(a, t.subtitle, 12f, Ui.DIM).apply { isSingleLine = false })
        setOnClickListener { newPlace(t) }
    }

    /**
     * Makes a place from [t] under Create's overlay. Create.finish saves it as the next free
     * files/projects/Place N.rbxl through the activity's writeTo, which lists it in Recents.
     */
    private fun newPlace(t: PlaceFactory.Template) {
        Create.begin(a)
        studio.newPlace(t)
        Create.finish(a)
        showEditor()
    }

    private fun showRecents() {
        recents.removeAllViews()
        val list = Recents.list(a)
        if (list.isEmpty()) recents.addView(Ui.text(a, "No recent places", 13f, Ui.DIM))
        for (e in list) recents.addView(recentRow(e), Ui.lp(-1, -2))
    }

    /** A recent place: its icon, name and when it was last opened or saved. */
    private fun recentRow(e: Recents.Entry) = LinearLayout(a).apply {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(Ui.dp(a, 8f), Ui.dp(a, 8f), Ui.dp(a, 8f), Ui.dp(a, 8f))
        background = Ui.rippleBg(a, 0, 4f)
        addView(ImageView(a).apply { setImageDrawable(Icons.general(a, if (e.isCloud) "Cloud" else "Place")) },
            Ui.lp(Ui.dp(a, 20f), Ui.dp(a, 20f)).apply { rightMargin = Ui.dp(a, 10f) })
        addView(Ui.text(a, e.name, 14f), Ui.lp(0, -2, 1f))
        addView(Ui.text(a, DateUtils.getRelativeTimeSpanString(e.time), 12f, Ui.DIM))
        setOnClickListener {
            if (e.isCloud) CloudUi.openPlace(a, host, CloudPlace(e.universeId, e.placeId, e.name)) else openRecent(e)
        }
        setOnLongClickListener {
            Glass.show(Dialogs.themed(a).setTitle(e.name)
                .setItems(arrayOf("Remove")) { _, _ -> Recents.remove(a, e); showRecents() })
            true
        }
    }
}
