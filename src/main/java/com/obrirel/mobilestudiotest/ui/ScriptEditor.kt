/*
 * Provides an editing view for one script's Source text, with a line-number gutter, Luau syntax
 * colouring, auto-indent and bracket pairing, a completion popup and a syntax check. Every edit
 * goes through a single TextWatcher. It runs the indent and pairing helpers and then schedules
 * highlight, commit and completion on debounced Runnables, so a burst of typing leads to one
 * repaint, one model write and one completion query. The flags suppressCompletion and highlighting
 * stop the editor's own text and span changes from restarting that cycle. Source is read once at
 * construction and written back under studio.lock only when the text differs.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView

import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.LuauTranspiler
import com.obrirel.mobilestudiotest.model.Instance

import org.luaj.vm2.Globals
import org.luaj.vm2.LuaError
import org.luaj.vm2.lib.jse.JsePlatform

/**
 * Line-numbered code editor with Luau syntax highlighting. The full document is held in a
 * plain EditText (syntax spans painted directly into its span store); the model's Source
 * property is committed on a debounce.
 */
class ScriptEditor(ctx: Context, private val studio: Studio, val script: Instance) : LinearLayout(ctx) {

    /**
     * Gutter showing the numbers 1..lineCount, one per line; it shares the editor's monospace font
     * and size so its rows line up with the text.
     */
    private val lines: TextView
    private val editor: CodeEdit
    private val hsv: HorizontalScrollView
    /**
     * Header label; it shows the line count, syntax-check results and find misses, and each
     * message overwrites the last.
     */
    private val status: TextView
    private val scroll: ScrollView
    private val popupList: ListView
    /**
     * Created on the first showPopup and reused after that; dismissing it only hides it.
     */
    private var popup: PopupWindow? = null
    /**
     * Result behind the open popup; null means no popup, and the onSelectionChanged check,
     * acceptCompletion and the adapter all read it.
     */
    private var completion: Autocomplete.Result? = null
    /**
     * Highlighted row in the popup, reset to 0 on every new result and kept inside the item range
     * by moveSelection.
     */
    private var selectedIdx = 0

    /**
     * Each Runnable is removed and re-posted on every edit, so only the last edit in a quiet
     * window runs it.
     */
    private val highlightRunnable = Runnable { highlight() }
    private val commitRunnable = Runnable { commit() }
    private val completeRunnable = Runnable { updateCompletion(false) }
    // Keeps an open popup pinned to the caret while the outer ScrollView moves.
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
        if (popup?.isShowing == true) positionPopup()
    }
    /**
     * Set by the watcher and cleared by commit, so commit skips the model write when nothing was
     * typed since the last one.
     */
    private var dirtyText = false
    /**
     * True while highlight() rewrites spans; afterTextChanged returns early while it is set.
     */
    private var highlighting = false
    /** Position of an auto-inserted closing bracket, for type-over. */
    private var autoClosedAt = -1

    /** Set while we programmatically edit text (auto-pair/newline/type-over/accept) so the
     *  change doesn't trigger the completion popup. */
    private var suppressCompletion = false
    /**
     * Line count last written to the gutter; updateLines compares against it to skip rebuilding
     * the numbers when an edit keeps the count the same.
     */
    private var lineCount = 0

    /**
     * Builds the header, the gutter and editor inside a vertical ScrollView, the symbol strip and
     * the popup list, then loads Source and attaches the watcher.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(Ui.EDITOR_BG)

        // Header bar: file name + status.
        val bar = LinearLayout(ctx).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Ui.HEADER)
        }
        status = Ui.text(ctx, "", 11f, Ui.DIM).apply { setPadding(Ui.dp(ctx, 8f), 0, Ui.dp(ctx, 8f), 0) }
        bar.addView(ImageView(ctx).apply { setImageDrawable(Ui.icon(ctx, script)) }, Ui.lp(Ui.dp(ctx, 16f), Ui.dp(ctx, 16f)).apply { leftMargin = Ui.dp(ctx, 8f) })
        bar.addView(Ui.text(ctx, script.fullName(), 12f).apply { setPadding(Ui.dp(ctx, 6f), 0, 0, 0) }, Ui.lp(0, -2, 1f))
        bar.addView(status)
        // Check runs checkSyntax, which commits first, so the model and the parsed text agree.
        bar.addView(Ui.iconTextButton(ctx, Icons.general(ctx, "ScriptAnalysis", "Chk"), "Check", 0) { checkSyntax() })
        bar.addView(Ui.iconButton(ctx, Icons.general(ctx, "FindAll", "Find")) { find() })
        addView(bar, Ui.lp(-1, -2))

        val fontSize = Settings.editorFontSize
        // Line-number gutter + editor.
        lines = TextView(ctx).apply {
            typeface = Typeface.MONOSPACE; textSize = fontSize
            setTextColor(Ui.blend(Ui.EDITOR_GUTTER, Ui.EDITOR_TEXT, 0.45f))
            gravity = Gravity.END
            setPadding(Ui.dp(ctx, 6f), Ui.dp(ctx, 8f), Ui.dp(ctx, 6f), Ui.dp(ctx, 8f))
            setBackgroundColor(Ui.EDITOR_GUTTER)
        }
        editor = CodeEdit(ctx).apply {
            typeface = Typeface.MONOSPACE; textSize = fontSize
            setTextColor(Ui.EDITOR_TEXT)
            background = null
            gravity = Gravity.TOP or Gravity.START
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setHorizontallyScrolling(false)      // wrap long lines instead of scrolling sideways
            setPadding(Ui.dp(ctx, 8f), Ui.dp(ctx, 8f), Ui.dp(ctx, 24f), Ui.dp(ctx, 200f))
            // At least one screen wide, so the editor fills the horizontal scroller even when
            // lines are short.
            minWidth = resources.displayMetrics.widthPixels
        }
        // Reads the model under the shared lock; a missing or non-String Source opens as an empty
        // document.
        val initial = synchronized(studio.lock) { script.get("Source") as? String ?: "" }
        editor.setText(initial)
        hsv = HorizontalScrollView(ctx).apply { isFillViewport = true; addView(editor) }
        val inner = LinearLayout(ctx).apply {
            orientation = HORIZONTAL
            addView(lines, Ui.lp(-2, -1))
            addView(hsv, Ui.lp(0, -2, 1f))
        }
        scroll = ScrollView(ctx).apply { isFillViewport = true; addView(inner) }
        addView(scroll, Ui.lp(-1, 0, 1f))

        // Soft-keyboard symbol strip (scrolls horizontally).
        val symbols = LinearLayout(ctx).apply { orientation = HORIZONTAL; setBackgroundColor(Ui.HEADER) }
        // A one-character button such as "(" arrives at the watcher as a one-character insert,
        // just like a typed key, so it gets auto-paired; multi-character words like "end" do not.
        listOf("Tab","(", ")", "{", "}", "[", "]", "=", "\"", ":", ".", ",", "~", "#", "end", "local", "function", "then").forEach { s ->
            symbols.addView(Ui.smallIconButton(ctx, s) { insert(if (s == "Tab") "    " else s) })
        }
        addView(HorizontalScrollView(ctx).apply { addView(symbols) }, Ui.lp(-1, -2))

        // Autocomplete popup list.
        popupList = ListView(ctx).apply {
            // The rows come from CompletionAdapter, and a tap accepts that row the same way Tab or
            // Enter does.
            divider = null
            background = GradientDrawable().apply {
                setColor(Ui.blend(Ui.EDITOR_BG, if (Ui.LIGHT) Color.BLACK else Color.WHITE, 0.07f))
                setStroke(Ui.dp(ctx, 1f), Ui.BORDER)
                cornerRadius = Ui.dp(ctx, 4f).toFloat()
            }
            adapter = CompletionAdapter()
            setOnItemClickListener { _, _, pos, _ -> acceptCompletion(pos) }
        }

        // The watcher records in onTextChanged what changed, then afterTextChanged acts on it
        // after the Editable has settled.
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            private var autoIndent = false
            private var typed: Char? = null
            private var typedAt = -1
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only a single inserted character with nothing removed counts as typing; pastes,
                // deletions and replaced selections leave both autoIndent and typed unset.
                autoIndent = count == 1 && before == 0 && s != null && start < s.length && s[start] == '\n'
                typed = if (count == 1 && before == 0 && s != null && start < s.length) s[start] else null
                typedAt = start
            }
            override fun afterTextChanged(s: Editable?) {
                // Edits that the helpers below make re-enter this watcher; suppressCompletion
                // keeps those nested passes from pairing brackets or scheduling a completion.
                if (highlighting || s == null) return
                when {
                    // A newline goes to auto-indent only when that setting is on; otherwise it
                    // falls to handleTypedChar, which just resets the auto-close tracking.
                    autoIndent && Settings.autoIndent -> { autoIndent = false; handleNewline(s) }
                    typed != null && Settings.autoCloseBrackets && !suppressCompletion -> handleTypedChar(s, typed!!, typedAt)
                }
                typed = null
                // Debounce example: five keys 100 ms apart leave one highlight 250 ms and one
                // commit 800 ms after the last key.
                dirtyText = true
                updateLines()
                removeCallbacks(highlightRunnable); postDelayed(highlightRunnable, 250)
                removeCallbacks(commitRunnable); postDelayed(commitRunnable, 800)
                if (Settings.autocomplete && !suppressCompletion) {
                    removeCallbacks(completeRunnable); postDelayed(completeRunnable, 70)
                }
            }
        })
        // setText ran before the watcher was attached, so the first gutter and colouring pass is
        // run here by hand.
        updateLines()
        highlight()
    }

    // ---- auto-indent & structure completion ------------------------------------

    /**
     * Continue the previous line's indentation, indent further after a block opener, and
     * after a `then`/`do`/function header insert the matching `end` below the cursor when
     * the block isn't already closed.
     */
    private fun handleNewline(s: Editable) {
        // The watcher has already inserted the newline, so pos is just past it and pos - 1 is the
        // newline itself.
        val pos = editor.selectionStart
        if (pos <= 0) return
        // Finds where the line just ended begins: search back from pos - 2 so the newline just
        // typed is skipped; with no earlier newline the line starts at 0.
        val prevStart = s.lastIndexOf('\n', pos - 2).let { if (it < 0) 0 else it + 1 }
        val prevLine = s.subSequence(prevStart, kotlin.math.max(prevStart, pos - 1)).toString()
        val baseIndent = prevLine.takeWhile { it == ' ' || it == '\t' }
        val t = prevLine.trim()
        // Matches a function header ending in its parameter list, named or anonymous, for example
        // "local function f(a, b)" or "x = function()".
        val opensFunction = Regex("""(^|[^\w])function\s*[\w.:]*\s*\([^)]*\)\s*$""").containsMatchIn(t)
        // Example: "if x then" opens a block, so the new line gets baseIndent plus four spaces; "x
        // = 1" only keeps baseIndent.
        val opensBlock = t.endsWith(" then") || t == "then" || t.endsWith(" do") || t == "do" ||
            opensFunction || t == "repeat" || t.endsWith("{") || t == "else" ||
            (t.startsWith("elseif") && t.endsWith("then"))
        val indent = baseIndent + if (opensBlock) "    " else ""
        // The inserts below re-enter the watcher; this flag keeps them from opening the completion
        // popup.
        suppressCompletion = true
        try {
            if (indent.isNotEmpty()) s.insert(pos, indent)
            val cur = pos + indent.length
            // `else`, `repeat` and `{` indent but never get a closer, and `elseif ... then` reuses
            // the enclosing `end`.
            val needsEnd = (t.endsWith(" then") && !t.startsWith("elseif")) ||
                t.endsWith(" do") || t == "do" || opensFunction
            // Since needsEnd is false for a bare else, the else check here never decides anything;
            // both cases return before any closer is inserted.
            if (!needsEnd || t == "else") return
            // Text after the cursor, a following closer or deeper-indented line, or an
            // already balanced document suppresses the auto-close.
            val nextStart = cur
            // The slice from the cursor to the end of its line; any non-blank text there means the
            // block body is already being written.
            val nextLineEnd = s.indexOf('\n', nextStart).let { if (it < 0) s.length else it }
            val afterCursor = s.subSequence(nextStart, nextLineEnd).toString()
            // The line after the cursor's line, or empty when the cursor is on the last line.
            val nextLine = (if (nextLineEnd < s.length) nextLineEnd + 1 else -1).let {
                if (it < 0) "" else { val e = s.indexOf('\n', it); s.subSequence(it, if (e < 0) s.length else e).toString() }
            }
            val nextIndent = nextLine.takeWhile { it == ' ' || it == '\t' }.length
            val nt = nextLine.trim()
            // Worked case: in "if x then\n" with the cursor at the end, the new line gets four
            // spaces, nothing follows, and unbalancedEnds returns 1, so "\nend" is added below.
            val closed = nt.startsWith("end") || nt.startsWith("else") || nt.startsWith("until") ||
                nt.startsWith(")") || (nt.isNotEmpty() && nextIndent > baseIndent.length) ||
                afterCursor.trim().isNotEmpty() || unbalancedEnds(s.toString()) <= 0
            if (closed) return
            // An anonymous function opened inside a call, as in "pcall(function()", is closed with
            // "end)" so the call's parenthesis is closed too.
            val close = when {
                opensFunction && Regex("""\(\s*function""").containsMatchIn(t) -> "end)"
                t.endsWith("function()") && t.substringBeforeLast("function()").let { h -> h.count { it == '(' } > h.count { it == ')' } } -> "end)"
                else -> "end"
            }
            // The closer goes on its own line at the outer indent, and the caret is put back on
            // the indented empty line between them.
            s.insert(cur, "\n$baseIndent$close")
            editor.setSelection(cur)
        } finally { suppressCompletion = false }
    }

    /** Quick token balance: block-openers minus `end`s in the text with strings and
     *  comments blanked out. */
    private fun unbalancedEnds(text: String): Int {
        // Example: "if a then\nelseif b then\nend" counts two thens as openers, the elseif takes
        // one back and end closes one, giving 0.
        var opens = 0; var ends = 0
        // Comments and quoted strings are replaced with a space first so keywords inside them are
        // not counted.
        val noStrings = STRING_STRIP.replace(text, " ")
        // `for` and `while` are counted through their `do`, and `if` through its `then`; `until`
        // closes a `repeat`.
        for (m in Regex("""\b(function|do|then|end|repeat|until|elseif)\b""").findAll(noStrings)) {
            when (m.value) {
                "function", "do", "then", "repeat" -> opens++
                "end", "until" -> ends++
                "elseif" -> opens--
            }
        }
        return opens - ends
    }

    /** Type-over / auto-pair after a bracket- or quote-open was typed. */
    private fun handleTypedChar(s: Editable, c: Char, at: Int) {
        // The delete and insert below re-enter the watcher; this flag keeps those nested passes
        // from scheduling completion.
        suppressCompletion = true
        try {
            // Type-over: the very next char is our auto-inserted close →
            // step over it instead of adding a second one.
            if (autoClosedAt == at && at + 1 < s.length && s[at + 1] == c &&
                c in setOf(')', ']', '}', '"', '\'')
            ) {
                // Example: typing "(" at 5 inserts ")" at 6 and sets autoClosedAt = 6; typing ")"
                // at 6 then removes the extra ")" at 7, leaving a single pair.
                s.delete(at + 1, at + 2); autoClosedAt = -1
                return
            }
            // Anything else shifts the position tracking.
            if (autoClosedAt >= 0 && at <= autoClosedAt) autoClosedAt++
            if (c == '\n') autoClosedAt = -1
            // Only openers in pairs get a closer; any other character returns after the tracking
            // update.
            val close = pairs[c] ?: return
            val next = if (at + 1 < s.length) s[at + 1] else ' '
            // The check reads the character after the one just typed; at the end of the text it
            // acts like a space, so pairing goes ahead.
            if (next.isLetterOrDigit() || next == '_') return     // don't pair mid-word
            // A quote typed right after a letter, a digit or the same quote is not paired, so
            // writing a closing quote or an apostrophe does not add another.
            if ((c == '"' || c == '\'') && at > 0 && (s[at - 1].isLetterOrDigit() || s[at - 1] == c)) return
            // The caret is set back between the pair, and autoClosedAt records the closer so the
            // next keystroke can type over it.
            s.insert(at + 1, close.toString())
            editor.setSelection(at + 1)
            autoClosedAt = at + 1
        } finally { suppressCompletion = false }
    }

    /**
     * Used by the symbol strip and the soft Tab; it replaces the selection, or inserts at the
     * caret when nothing is selected.
     */
    private fun insert(s: String) {
        // The selection may be reversed; replace the ordered range.
        val st = editor.selectionStart.coerceAtLeast(0)
        val en = editor.selectionEnd.coerceAtLeast(0)
        editor.text.replace(minOf(st, en), maxOf(st, en), s)
    }

    // ---- autocomplete popup ----------------------------------------------------

    private fun updateCompletion(explicit: Boolean) {
        // An explicit request, from Ctrl+Space, still runs when the autocomplete setting is off.
        if (!Settings.autocomplete && !explicit) { hidePopup(); return }
        val cur = editor.selectionStart
        if (cur != editor.selectionEnd || cur < 0) { hidePopup(); return }
        // Any exception from the completion engine is treated as no result, and the popup is
        // hidden.
        val r = try { Autocomplete.complete(studio, script, editor.text.toString(), cur, explicit) }
        catch (_: Exception) { null }
        if (r == null || r.items.isEmpty()) { hidePopup(); return }
        // A fresh result always restarts the highlight at the first row.
        completion = r; selectedIdx = 0
        (popupList.adapter as BaseAdapter).notifyDataSetChanged()
        popupList.setSelection(0); showPopup()
    }

    private fun popupSize(): Pair<Int, Int> {
        val n = completion?.items?.size ?: 0
        val rowH = Ui.dp(context, 30f)
        val w = Ui.dp(context, 280f)
        // Example: 10 items give min(10, 7) × 30 dp + 4 dp = 214 dp of height, so at most seven
        // rows show and the rest scroll.
        return w to (minOf(n, 7) * rowH + Ui.dp(context, 4f))
    }

    private fun showPopup() {
        val (w, h) = popupSize()
        // The window is not focusable, so keys keep going to CodeEdit, which handles popup
        // navigation in onKeyDown.
        val p = popup ?: PopupWindow(popupList, w, h, false).apply {
            isOutsideTouchable = true
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            elevation = 8f
            setOnDismissListener { completion = null }
            popup = this
        }
        val (x, y) = cursorScreenPos(h)
        // An open popup is moved and resized in place; otherwise it is shown at the computed
        // screen position.
        if (p.isShowing) p.update(x, y, w, h) else p.showAtLocation(editor, Gravity.NO_GRAVITY, x, y)
    }

    /** Re-anchor an open popup to the cursor (cursor moved / editor scrolled). */
    private fun positionPopup() {
        // Does nothing before the first popup exists; once it exists, it moves the popup even
        // while hidden.
        val p = popup ?: return
        val (w, h) = popupSize()
        val (x, y) = cursorScreenPos(h)
        p.update(x, y, w, h)
    }

    /** Screen position under the cursor; flips above the caret line when the popup would
     *  run off the visible display frame. */
    private fun cursorScreenPos(popupH: Int): Pair<Int, Int> {
        // Before the first layout pass there are no line metrics, so the popup falls back to the
        // screen origin.
        val layout = editor.layout ?: return 0 to 0
        val cur = editor.selectionStart.coerceIn(0, editor.text.length)
        val line = layout.getLineForOffset(cur)
        val loc = IntArray(2); editor.getLocationOnScreen(loc)
        // The caret's screen x is the editor's screen x plus its left padding plus the caret's
        // offset within the layout.
        val x = loc[0] + editor.totalPaddingLeft + layout.getPrimaryHorizontal(cur).toInt()
        val below = loc[1] + editor.totalPaddingTop + layout.getLineBottom(line)
        val above = loc[1] + editor.totalPaddingTop + layout.getLineTop(line) - popupH
        val frame = Rect(); editor.getWindowVisibleDisplayFrame(frame)
        val width = popupSize().first
        // The max keeps the range valid when the visible frame is narrower than the popup;
        // coerceIn rejects a range whose maximum is below its minimum.
        val cx = x.coerceIn(frame.left, maxOf(frame.left, frame.right - width))
        // The popup goes below the caret line unless it would pass the frame bottom and the above
        // position is still inside the frame.
        val cy = if (below + popupH > frame.bottom && above > frame.top) above else below
        return cx to cy
    }

    /**
     * Clearing completion first makes onSelectionChanged and the key handling treat the popup as
     * closed right away.
     */
    private fun hidePopup() { completion = null; popup?.let { if (it.isShowing) it.dismiss() } }

    private fun moveSelection(delta: Int) {
        val r = completion ?: return
        // The step is clamped to the list bounds, so pressing down on the last row leaves the
        // selection there.
        selectedIdx = (selectedIdx + delta).coerceIn(0, r.items.size - 1)
        (popupList.adapter as BaseAdapter).notifyDataSetChanged()
        popupList.smoothScrollToPosition(selectedIdx)
    }

    /**
     * Reached from a row tap, Tab or Enter; index is the row position or selectedIdx.
     */
    private fun acceptCompletion(index: Int) {
        val r = completion ?: return
        val item = r.items.getOrNull(index) ?: return
        val text = editor.text
        // Replace from the word start through any word-chars already following the cursor.
        val end = editor.selectionStart.coerceIn(r.start, text.length)
        // Example: with r.start = 10 and "pri" typed before "nt(", wordEnd moves to 15, so "print"
        // replaces all of "print" and the caret lands at 15.
        var wordEnd = end
        while (wordEnd < text.length && (text[wordEnd].isLetterOrDigit() || text[wordEnd] == '_')) wordEnd++
        removeCallbacks(completeRunnable)
        // The pending debounce is cancelled just before this so the popup does not reopen for the
        // word just inserted.
        hidePopup()
        suppressCompletion = true
        try {
            // The replace re-enters the watcher; suppressCompletion keeps it from scheduling a new
            // query.
            text.replace(r.start, wordEnd, item.insert)
            editor.setSelection((r.start + item.insert.length).coerceAtMost(editor.text.length))
        } finally { suppressCompletion = false }
    }

    /**
     * The adapter reads completion each time it is called, so notifyDataSetChanged is all a new
     * result or selection needs.
     */
    private inner class CompletionAdapter : BaseAdapter() {
        override fun getCount() = completion?.items?.size ?: 0
        override fun getItem(p: Int) = completion?.items?.get(p)
        override fun getItemId(p: Int) = p.toLong()
        /**
         * Each row has three children in a fixed order, badge, label and detail, and the binding
         * below looks them up by index.
         */
        override fun getView(p: Int, convert: View?, parent: ViewGroup): View {
            val ctx = parent.context
            val row = convert as? LinearLayout ?: LinearLayout(ctx).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(Ui.dp(ctx, 6f), 0, Ui.dp(ctx, 8f), 0)
                minimumHeight = Ui.dp(ctx, 30f)
                addView(TextView(ctx).apply {
                    textSize = 9f; gravity = Gravity.CENTER
                    typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFF1E1E1E.toInt())
                }, LinearLayout.LayoutParams(Ui.dp(ctx, 22f), Ui.dp(ctx, 16f)).apply { rightMargin = Ui.dp(ctx, 8f) })
                addView(TextView(ctx).apply { textSize = 13f; typeface = Typeface.MONOSPACE; isSingleLine = true },
                    LinearLayout.LayoutParams(0, -2, 1f))
                addView(TextView(ctx).apply { textSize = 10f; isSingleLine = true; setTextColor(Ui.DIM) })
            }
            // If the list shrank under a recycled row, the row is returned unbound.
            val item = completion?.items?.getOrNull(p) ?: return row
            (row.getChildAt(0) as TextView).run {
                text = item.kind.badge
                background = GradientDrawable().apply { setColor(item.kind.color); cornerRadius = Ui.dp(ctx, 3f).toFloat() }
            }
            (row.getChildAt(1) as TextView).run {
                val prefix = completion?.prefix ?: ""
                val sp = SpannableString(item.label)
                // Bold the typed prefix inside the label (case-insensitive).
                val idx = item.label.lowercase().indexOf(prefix.lowercase())
                // Example: the label "GetChildren" with the prefix "getc" makes the first four
                // characters bold; if the prefix is not found, the label stays plain.
                if (prefix.isNotEmpty() && idx >= 0)
                    sp.setSpan(StyleSpan(Typeface.BOLD), idx, idx + prefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                text = sp
                setTextColor(Ui.EDITOR_TEXT)
            }
            (row.getChildAt(2) as TextView).text = item.detail
            // Only the row at selectedIdx gets the highlight; recycled rows are reset to
            // transparent.
            row.setBackgroundColor(if (p == selectedIdx) Ui.blend(Ui.ACCENT, Ui.EDITOR_BG, 0.55f) else Color.TRANSPARENT)
            return row
        }
    }

    /** EditText that gives the completion popup first claim on navigation/accept keys. */
    private inner class CodeEdit(c: Context) : EditText(c) {
        /**
         * A selection, or a caret outside r.start..r.end + 1, closes the popup; one position past
         * r.end is allowed for the next typed character.
         */
        override fun onSelectionChanged(selStart: Int, selEnd: Int) {
            super.onSelectionChanged(selStart, selEnd)
            // Cursor moved away from where the list was computed → hide.
            val r = completion ?: return
            if (selStart != selEnd || selStart < r.start || selStart > r.end + 1) hidePopup()
        }
        /**
         * While the popup shows, arrows, Tab, Enter and Escape drive it; other keys fall through
         * to normal editing.
         */
        override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
            val p = popup
            if (p?.isShowing == true) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> { moveSelection(1); return true }
                    KeyEvent.KEYCODE_DPAD_UP -> { moveSelection(-1); return true }
                    KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_ENTER -> { acceptCompletion(selectedIdx); return true }
                    KeyEvent.KEYCODE_ESCAPE -> { hidePopup(); return true }
                }
            } else {
                // Ctrl+Space asks for completion even with auto-completion turned off.
                if (keyCode == KeyEvent.KEYCODE_SPACE && event.isCtrlPressed) {
                    updateCompletion(explicit = true); return true
                }
                // Without a popup, Tab inserts four spaces rather than moving focus.
                if (keyCode == KeyEvent.KEYCODE_TAB) { // soft tab
                    insert("    "); return true
                }
            }
            return super.onKeyDown(keyCode, event)
        }
    }

    private fun updateLines() {
        val count = editor.text.count { it == '\n' } + 1
        if (count == lineCount) return
        lineCount = count
        val sb = StringBuilder()
        // Builds "1\n2\n…\ncount" with no trailing newline, so the gutter has exactly one row per
        // editor line.
        for (i in 1..count) { sb.append(i); if (i < count) sb.append('\n') }
        lines.text = sb; status.text = "${count} lines"
    }

    /**
     * Public so the owner can flush pending edits; it also runs from the 800 ms debounce,
     * checkSyntax and detach.
     */
    fun commit() {
        if (!dirtyText) return
        dirtyText = false
        val text = editor.text.toString()
        synchronized(studio.lock) {
            // The comparison keeps studio.markDirty from firing when the text matches Source, for
            // example after an undo back to the saved text.
            if (script.get("Source") != text) {
                script.set("Source", text)
                studio.markDirty()
            }
        }
    }

    private fun checkSyntax() {
        // Commits first so the check and the model see the same text.
        commit()
        try {
            // Parse the transpiled chunk.
            syntaxCheck.load(LuauTranspiler.transpile(editor.text.toString()), "=${script.name}")
            status.text = "No syntax errors"; status.setTextColor(0xFF2E8B57.toInt())
        } catch (e: LuaError) {
            // The first ":digits:" in the message is taken as the line to jump to.
            val msg = e.message ?: "Syntax error"
            status.text = msg; status.setTextColor(0xFFFF5555.toInt())
            // Scroll to the reported line if present ("...name:LINE: msg").
            Regex(":(\\d+):").find(msg)?.groupValues?.get(1)?.toIntOrNull()?.let { goToLine(it) }
        }
    }

    /**
     * Moves the caret to the start of a 1-based line; lines past the end stop at the start of the
     * last line.
     */
    private fun goToLine(line: Int) {
        val t = editor.text; var pos = 0; var i = 0
        while (i < line - 1) { val n = t.indexOf('\n', pos); if (n < 0) break; pos = n + 1; i++ }
        editor.requestFocus(); editor.setSelection(pos.coerceIn(0, t.length))
    }

    /**
     * Matching is case-sensitive and starts at the end of the current selection, so repeated Finds
     * step through the matches.
     */
    private fun find() {
        Dialogs.prompt(context, "Find", "") { q ->
            if (q.isEmpty()) return@prompt
            val t = editor.text.toString()
            // When nothing follows the cursor, the search wraps to the start of the text.
            val start = t.indexOf(q, editor.selectionEnd.coerceAtLeast(0)).let { if (it < 0) t.indexOf(q) else it }
            if (start >= 0) { editor.requestFocus(); editor.setSelection(start, start + q.length) }
            else status.text = "\"$q\" not found"
        }
    }

    // ---- Syntax highlighting ---------------------------------------------------

    private fun highlight() {
        val s = editor.text
        val th = Ui.theme
        val kw = th.synKeyword
        val str = th.synString
        val num = th.synNumber
        val comment = th.synComment
        val builtin = th.synBuiltin
        // Set for the whole pass and cleared in finally, so afterTextChanged also ignores span
        // changes if the scan throws.
        highlighting = true
        try {
            // clear previous spans
            s.getSpans(0, s.length, ForegroundColorSpan::class.java).forEach { s.removeSpan(it) }
            // Every colour span was removed just above, so the scan repaints the full document
            // from an empty state.
            val text = s.toString()
            val n = text.length
            var i = 0
            while (i < n) {
                val c = text[i]
                when {
                    // comment: line comment or long --[[ ... ]] / --[=[ ... ]=] (any level)
                    c == '-' && i + 1 < n && text[i + 1] == '-' -> {
                        // "--" followed by a long-bracket open starts a block comment; anything
                        // else is a comment to the end of the line.
                        val lvl = longLevel(n, text, i + 2)
                        // For "--[==[" the level is 2, and the body begins at i + 4 + lvl, just
                        // past the second '['; an unclosed comment runs to the end.
                        val e = if (lvl >= 0) longClose(text, n, i + 4 + lvl, lvl)
                                else text.indexOf('\n', i).let { if (it < 0) n else it }
                        paintSpan(s, n, i, e, comment); i = e
                    }
                    // strings ", ' or backtick
                    c == '"' || c == '\'' || c == '`' -> {
                        var j = i + 1
                        // A backslash skips the next character, so \" does not end the string; an
                        // unclosed string stops at the line end.
                        while (j < n && text[j] != c && text[j] != '\n') { if (text[j] == '\\') j++; j++ }
                        // The span includes the closing quote; i moves past it, clamped to the
                        // text length.
                        paintSpan(s, n, i, minOf(j + 1, n), str); i = minOf(j + 1, n)
                    }
                    // long string [[ ... ]] or [=[ ... ]=] (any level)
                    c == '[' && longLevel(n, text, i) >= 0 -> {
                        val lvl = longLevel(n, text, i)
                        // The body begins after "[", the '=' run and the second "[", which is i +
                        // 2 + lvl.
                        val e = longClose(text, n, i + 2 + lvl, lvl)
                        paintSpan(s, n, i, e, str); i = e
                    }
                    c.isDigit() -> {
                        var j = i
                        // Letters and dots are part of the number, so 0x1F, 1.5e3 and 1_000 are
                        // each coloured as one token.
                        while (j < n && (text[j].isLetterOrDigit() || text[j] == '.' || text[j] == '_')) j++
                        paintSpan(s, n, i, j, num); i = j
                    }
                    c.isLetter() || c == '_' -> {
                        var j = i
                        while (j < n && (text[j].isLetterOrDigit() || text[j] == '_')) j++
                        val word = text.substring(i, j)
                        // After '.' or ':' a word is a field or method name, so "foo.print" leaves
                        // print uncoloured.
                        val prevDot = i > 0 && (text[i - 1] == '.' || text[i - 1] == ':')
                        // Keywords are checked first, so "type", which is in both sets, gets the
                        // keyword colour.
                        if (!prevDot && word in keywords) paintSpan(s, n, i, j, kw)
                        else if (!prevDot && word in builtins) paintSpan(s, n, i, j, builtin)
                        i = j
                    }
                    else -> i++
                }
            }
        } finally {
            highlighting = false
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(scrollListener)
    }

    /**
     * Cancels pending completion, closes the popup and flushes unsaved text before the view leaves
     * the window.
     */
    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        removeCallbacks(completeRunnable)
        hidePopup()
        commit()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Word sets shared by every editor; identifiers not in them stay in the default text
         * colour.
         */
        private val keywords = setOf(
            "and", "break", "do", "else", "elseif", "end", "false", "for", "function", "if",
            "in", "local", "nil", "not", "or", "repeat", "return", "then", "true", "until", "while",
            "continue", "export", "type", "self"
        )
        private val builtins = setOf(
            "game", "workspace", "script", "plugin", "Instance", "Vector3", "Vector2", "CFrame",
            "Color3", "BrickColor", "UDim", "UDim2", "Enum", "TweenInfo", "Ray", "task", "wait",
            "print", "warn", "error", "pairs", "ipairs", "math", "string", "table", "require",
            "typeof", "type", "tostring", "tonumber", "pcall", "xpcall", "spawn", "delay", "tick",
            "time", "os", "coroutine", "setmetatable", "getmetatable", "rawget", "rawset",
            "select", "next", "unpack", "assert", "shared", "_G", "NumberRange", "NumberSequence",
            "ColorSequence", "Random", "RaycastParams", "OverlapParams", "utf8", "bit32", "debug",
            "buffer", "DateTime"
        )

        /** Shared globals for syntax checking only (parse, never run). */
        private val syntaxCheck: Globals by lazy { JsePlatform.standardGlobals() }

        /**
         * Maps each auto-paired opener to its closer; quotes close themselves.
         */
        private val pairs = mapOf('(' to ')', '[' to ']', '{' to '}', '"' to '"', '\'' to '\'')
        /**
         * Matches comments and quoted strings so unbalancedEnds can blank them before counting
         * keywords.
         */
        private val STRING_STRIP = Regex(
            "--\\[(=*)\\[[\\s\\S]*?]\\1]|--[^\\n]*" +
                "|\"(\\\\.|[^\"\\\\\\n])*\"|'(\\\\.|[^'\\\\\\n])*'|\\[(=*)\\[[\\s\\S]*?]\\4]"
        )

        /** '=' level of a long-bracket open at `at` ([[ → 0), or -1 when not one. */
        private fun longLevel(n: Int, text: String, at: Int): Int {
            // Returns the number of '=' signs between two '[' characters, for example "[==[" gives
            // 2, and returns -1 when the second '[' is missing.
            if (at >= n || text[at] != '[') return -1
            var j = at + 1; var l = 0
            while (j < n && text[j] == '=') { l++; j++ }
            return if (j < n && text[j] == '[') l else -1
        }

        /** Index just past the `]=*]` closing a long bracket of level `lvl`, searching from `from`. */
        private fun longClose(text: String, n: Int, from: Int, lvl: Int): Int {
            // The closer repeats the opener's level; for level 1 it is "]=]".
            val close = "]" + "=".repeat(lvl) + "]"
            val e = text.indexOf(close, from)
            // An unclosed bracket extends to the end of the text.
            return if (e < 0) n else e + close.length
        }

        private fun paintSpan(s: Editable, n: Int, start: Int, end: Int, color: Int) {
            // Empty or reversed ranges are skipped, and the end is clamped to n so an overshoot
            // never reaches setSpan.
            if (end <= start) return
            s.setSpan(ForegroundColorSpan(color), start, minOf(end, n), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    }
}
