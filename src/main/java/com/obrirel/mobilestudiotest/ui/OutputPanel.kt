/*
 * Shows the shared OutputLog as a scrolling list of timestamped lines colored by level, and passes
 * typed text to studio.runCommand. The panel listens to OutputLog only while attached to a window.
 * Each notification goes through schedule, which batches a burst into one reload 100 ms later.
 * reload copies a fresh snapshot into entries, which the inner Adapter reads by position, and then
 * scrolls to the newest line. Submitted commands are kept in history so the Prev button can recall
 * them.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.Studio
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Output tab: shared, timestamped, severity-colored log with a command input row
 * (commands are handed to the studio as Lua).
 */
class OutputPanel(ctx: Context, private val studio: Studio) : LinearLayout(ctx) {
    /**
     * Local copy of the log that the adapter reads; reload replaces it wholesale and nothing edits
     * it in place.
     */
    private val entries = ArrayList<OutputLog.Entry>()
    private val list = RecyclerView(ctx)
    private val adapter = Adapter()
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    // command bar recall, oldest -> newest
    private val history = ArrayList<String>()
    /**
     * Index that Prev steps back from; it is set to history.size after each run, so the next Prev
     * shows the latest command.
     */
    private var historyIdx = 0
    private var pending = false // coalesce bursty log appends into one redraw


    /**
     * Held in a field so the same function instance can be removed in onDetachedFromWindow; the
     * entry is ignored because reload rereads the whole log.
     */
    private val listener: (OutputLog.Entry?) -> Unit = { schedule() }

    init {
        orientation = VERTICAL
        setBackgroundColor(Ui.PANEL)
        val h = Ui.header(ctx, "Output", Icons.general(ctx, "Output"))
        h.addView(Ui.iconButton(ctx, Icons.general(ctx, "Cleanup", "Clr")) { OutputLog.clear() })
        addView(h, Ui.lp(-1, -2))

        // stackFromEnd keeps a short list pinned to the bottom, like a console.
        val lm = LinearLayoutManager(ctx); lm.stackFromEnd = true
        list.layoutManager = lm
        list.adapter = adapter
        // No item animator, so the full-list rebuilds from notifyDataSetChanged are not animated.
        list.itemAnimator = null
        addView(list, Ui.lp(-1, 0, 1f))

        // command bar
        val bar = LinearLayout(ctx).apply {
            orientation = HORIZONTAL
            setBackgroundColor(Ui.HEADER)
        }
        val cmd = Ui.input(ctx, "", "Run a command (Lua)").apply {
            typeface = android.graphics.Typeface.MONOSPACE
            textSize = 12f
            imeOptions = EditorInfo.IME_ACTION_GO
        }
        fun runInput() {
            val code = cmd.text.toString()
            // Blank input is dropped without touching history or the field.
            if (code.isBlank()) return
            history.add(code); historyIdx = history.size
            cmd.setText("")
            studio.runCommand(code)
        }
        // Runs on the keyboard Go action or on a hardware Enter key-down; returning true consumes
        // the event, and any other action falls through.
        cmd.setOnEditorActionListener { _, id, ev ->
            if (id == EditorInfo.IME_ACTION_GO || (ev != null && ev.keyCode == KeyEvent.KEYCODE_ENTER && ev.action == KeyEvent.ACTION_DOWN)) {
                runInput(); true
            } else false
        }
        bar.addView(cmd, Ui.lp(0, -2, 1f))
        bar.addView(Ui.iconButton(ctx, Icons.general(ctx, "Back", "Prev")) {
            if (history.isNotEmpty()) {
                // Steps back and stops at the oldest entry: with history [a, b] after a run, idx 2
                // becomes 1 (b), then 0 (a), then stays at 0.
                historyIdx = (historyIdx - 1).coerceAtLeast(0)
                cmd.setText(history[historyIdx]); cmd.setSelection(cmd.text.length)
            }
        })
        bar.addView(Ui.iconButton(ctx, Icons.general(ctx, "RunScript", "Run")) { runInput() })
        addView(bar, Ui.lp(-1, -2))

        // Initial fill, so existing entries show before the panel is attached.
        reload()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        OutputLog.listeners.add(listener)
        // Reloads to pick up entries logged while detached, when no listener was registered.
        reload()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        OutputLog.listeners.remove(listener)
    }

    private fun schedule() {
        // A reload is already queued and will read this entry too.
        if (pending) return
        pending = true
        // The flag clears before reload runs, so entries that arrive during or after it queue
        // another pass.
        postDelayed({ pending = false; reload() }, 100)
    }

    private fun reload() {
        entries.clear(); entries.addAll(OutputLog.snapshot())
        // Whole-list refresh, because the snapshot may have grown, emptied after Clr, or changed
        // anywhere.
        adapter.notifyDataSetChanged()
        if (entries.isNotEmpty()) list.scrollToPosition(entries.size - 1)
    }

    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = entries.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val t = Ui.text(parent.context, "", 12f).apply {
                isSingleLine = false
                typeface = android.graphics.Typeface.MONOSPACE
                setPadding(Ui.dp(parent.context, 8f), Ui.dp(parent.context, 1f),
                    Ui.dp(parent.context, 8f), Ui.dp(parent.context, 1f))
                // Selectable so log text can be copied.
                setTextIsSelectable(true)
                layoutParams = RecyclerView.LayoutParams(-1, -2)
            }
            return object : RecyclerView.ViewHolder(t) {}
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            val e = entries[position]
            val t = h.itemView as TextView
            // Prints the time with Locale.US in the form 14:03:07.250, then two spaces and the
            // message.
            t.text = "${fmt.format(Date(e.time))}  ${e.text}"
            // PRINT uses the theme text color; the other levels use fixed red, orange and blue.
            t.setTextColor(
                when (e.level) {
                    OutputLog.Level.ERROR -> 0xFFFF5555.toInt()
                    OutputLog.Level.WARN -> 0xFFFFA500.toInt()
                    OutputLog.Level.INFO -> 0xFF6CB6FF.toInt()
                    OutputLog.Level.PRINT -> Ui.TEXT
                }
            )
        }
    }
}
