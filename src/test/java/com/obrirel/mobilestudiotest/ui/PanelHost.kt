/*
 * What the panel tests share: a plain Activity hosting one panel the way the main activity will
 * (with the app's own Studio, and Studio.Listener panels added to studio.listeners), and a way to
 * read back the text a user sees in a view tree.
 */
package com.obrirel.mobilestudiotest.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obrirel.mobilestudiotest.StudioApp
import com.obrirel.mobilestudiotest.core.Studio
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** A started plain Activity and the app's Studio. */
class PanelHost {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val studio: Studio = (RuntimeEnvironment.getApplication() as StudioApp).studio

    /** Makes [panel] the activity's content, registering it as the activity will, and lays it out. */
    fun <T : View> show(panel: T): T {
        if (panel is Studio.Listener) studio.listeners += panel
        activity.setContentView(panel)
        idle()
        return panel
    }

    /** Runs posted UI work due within [ms] (Studio and the panels post with delays). */
    fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
}

/** Every view under [v] (itself first), depth first. */
fun descendants(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { descendants(v.getChildAt(it)) } else emptyList()

/** The texts of the shown TextViews under [v], in layout order. */
fun shownTexts(v: View): List<String> =
    descendants(v).filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }
