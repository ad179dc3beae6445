/*
 * Shows a searchable audio catalogue in two modes inside one content frame: a Discover home of
 * browse tiles and chips, and a paged result list. Tapping a tile or chip, or calling search,
 * writes the filter fields and calls showResults. showResults rebuilds the chip bar, resets the
 * paging state and starts loadMore. loadMore queries the network on a single background thread and
 * posts each page back to the UI thread. A generation counter drops replies from superseded
 * searches. Each result row follows the shared AudioEngine preview state through a listener
 * registered while the view is attached, and uses it to draw play state and a seek bar.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obrirel.mobilestudiotest.audio.AudioEngine
import com.obrirel.mobilestudiotest.net.RobloxApi

import java.util.concurrent.Executors

/**
 * Creator Store audio browser: a Discover home of browse chips plus paged search
 * results with inline preview, seeking and insert.
 */
class AudioBrowser(
    ctx: Context,
    private val onInsert: (RobloxApi.AudioItem) -> Unit,
    private val needSignIn: (details: () -> Unit) -> Unit
) : LinearLayout(ctx) {

    /**
     * A single thread runs requests one at a time in submission order, off the UI thread; each
     * result is posted back with post.
     */
    private var net = Executors.newSingleThreadExecutor()
    /**
     * Holds either the Discover scroll view or the reusable results view, never both.
     */
    private val content = FrameLayout(ctx)
    private val filterBar = LinearLayout(ctx).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }

    // results view, built once and reused across searches
    private var results: View? = null
    /**
     * Created only in buildResults, so loadMore must not run before the first showResults.
     */
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView

    /**
     * Backing list for the adapter; cleared in showResults and appended only inside the posted
     * callback, so it changes only on the UI thread.
     */
    private val items = ArrayList<RobloxApi.AudioItem>()
    private val adapter = Adapter()
    var keyword = ""
        private set
    /**
     * null means all audio; otherwise "Music" or "SoundEffect", passed straight into the query.
     */
    private var type: String? = null
    /**
     * Must be one of the first elements of sorts, because buildFilters looks its label up with
     * first and that lookup needs a match.
     */
    private var sort = "Relevance"
    /**
     * Index into lengths; 0 is "Any length", which is the unfiltered state.
     */
    private var lengthIdx = 0
    /**
     * "None" means no chart; otherwise one of Current, Week, Month or Year, set by the Top charts
     * chips.
     */
    private var chart = "None"
    /**
     * Browse chip label; query appends it to the keyword text.
     */
    private var tag: String? = null
    /**
     * Paging token returned with the last page; null requests the first page.
     */
    private var token: String? = null
    /**
     * loading blocks overlapping requests; ended stops paging after a short or final page.
     */
    private var loading = false
    private var ended = false
    /**
     * Incremented on each new search; a reply whose captured value differs is ignored.
     */
    private var gen = 0
    /**
     * Once the primary search fails and the fallback succeeds, this stays true and later pages use
     * only the fallback.
     */
    private var useLegacy = false

    // whether the Discover home is showing instead of search results
    private var discover = true

    /**
     * Pairs of query sort key to menu label; the menu index picks the pair.
     */
    private val sorts = listOf(
        "Relevance" to "Relevance", "Trending" to "Trending",
        "Top" to "Top rated", "UpdatedTime" to "Most recent", "AudioDuration" to "Length"
    )

    // label to (min seconds, max seconds or null for no limit)
    private val lengths: List<Pair<String, Pair<Int, Int?>>> = listOf(
        "Any length" to (0 to null),
        "Under 10s" to (0 to 10),
        "10s – 1 min" to (10 to 60),
        "1 – 3 min" to (60 to 180),
        "Over 3 min" to (180 to null)
    )

    // Music genres and vibes offered as browse chips; picking one filters the Music search.
    private val genres = listOf(
        "Ambient", "Classical", "Country", "Electronic", "Funk", "Hip Hop", "Jazz",
        "Latin", "Lo-fi", "Metal", "Orchestral", "Pop", "R&B", "Reggae", "Rock",
        "Synthwave", "World"
    )
    private val vibes = listOf(
        "Calm", "Chill", "Dark", "Epic", "Funny", "Happy", "Intense", "Mysterious",
        "Romantic", "Sad", "Scary", "Upbeat"
    )
    // Sound-effect categories; picking one filters the sound effect search.
    private val sfx = listOf(
        "UI", "Footsteps", "Explosions", "Weapons", "Impacts", "Whooshes", "Magic",
        "Nature", "Ambience", "Vehicles", "Animals", "Voices", "Sci-fi", "Horror",
        "Cartoon", "Water", "Fire", "Doors", "Coins", "Alarms"
    )

    /**
     * The chip bar sits above the content, which gets the remaining height. showDiscover runs last
     * because it fills both.
     */
    init {
        orientation = VERTICAL
        // the filter chips scroll horizontally
        addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(filterBar)
        }, Ui.lp(-1, -2))
        addView(content, Ui.lp(-1, 0, 1f))
        showDiscover()
    }

    /**
     * The engine may call this from any thread, so post moves the refresh to the UI thread. The
     * refresh is skipped entirely while a seek bar is being dragged.
     */
    private val previewListener: () -> Unit = { post { if (draggingId == null) adapter.notifyDataSetChanged() } }
    /**
     * Registered only while attached and removed on detach, so the engine stops refreshing a view
     * that is off screen. The request thread is likewise ended on detach and made again on attach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (net.isShutdown) net = Executors.newSingleThreadExecutor()
        AudioEngine.previewListeners.add(previewListener)
    }
    override fun onDetachedFromWindow() { AudioEngine.previewListeners.remove(previewListener); net.shutdown(); super.onDetachedFromWindow() }

    private fun dp(v: Float) = Ui.dp(context, v)
    // toggle pill; `dropdown` adds a chevron to chips that open a selection menu.
    // The active chip is filled with the accent, the others share a bordered pill fill.
    private fun chip(label: String, on: Boolean, dropdown: Boolean = false, onClick: (View) -> Unit) =
        Ui.text(context, label + if (dropdown) "  ▾" else "", 12f,
            if (on) Color.WHITE else Ui.TEXT).apply {
            // Inactive chips get a fill and border blended 8% and 18% toward black on light themes
            // or toward white on dark ones. The active chip is plain accent with no border.
            setPadding(dp(11f), dp(5f), dp(11f), dp(5f))
            background = GradientDrawable().apply {
                setColor(if (on) Ui.ACCENT
                    else Ui.blend(Ui.PANEL, if (Ui.LIGHT) Color.BLACK else Color.WHITE, 0.08f))
                cornerRadius = dp(14f).toFloat()
                if (!on) setStroke(dp(1f), Ui.blend(Ui.PANEL,
                    if (Ui.LIGHT) Color.BLACK else Color.WHITE, 0.18f))
            }
            // The clicked view is passed on so that menu can anchor its popup to the chip.
            setOnClickListener { onClick(it) }
        }

    /**
     * Rebuilds every chip from the current fields, so it must run after those fields change;
     * showDiscover and showResults both call it.
     */
    private fun buildFilters() {
        filterBar.removeAllViews()
        filterBar.setPadding(dp(6f), dp(4f), dp(6f), dp(4f))
        fun addFilter(v: View) =
            filterBar.addView(v, Ui.lp(-2, -2).apply { rightMargin = dp(6f) })
        // Discover returns to the home view
        addFilter(chip("Discover", discover) { tag = null; chart = "None"; keyword = ""; showDiscover() })
        val typeLabel = when (type) {
            "Music" -> "Music"; "SoundEffect" -> "Sound Effects"; else -> "Type"
        }
        // Menu indices 0, 1 and 2 map to null, "Music" and "SoundEffect".
        addFilter(chip(typeLabel, type != null, true) { v ->
            menu(v, listOf("All audio", "Music", "Sound Effects")) { which ->
                type = when (which) { 1 -> "Music"; 2 -> "SoundEffect"; else -> null }
                showResults()
            }
        })
        // the selected sort shows in the label so it's clear which one's applied
        val sortLabel = "Sort: " + sorts.first { it.first == sort }.second
        // Highlighted whenever the sort differs from the default "Relevance".
        addFilter(chip(sortLabel, sort != "Relevance", true) { v ->
            menu(v, sorts.map { it.second }) { which -> sort = sorts[which].first; showResults() }
        })
        addFilter(chip(lengths[lengthIdx].first, lengthIdx != 0, true) { v ->
            menu(v, lengths.map { it.first }) { which -> lengthIdx = which; showResults() }
        })
        // Clearing the tag returns to Discover only when no keyword and no chart remain; a set
        // type alone still leads to results. For example, tag "Jazz" with type "Music" and no
        // keyword goes back to Discover.
        tag?.let { t -> addFilter(chip("$t  ✕", true) { tag = null; if (keyword.isBlank() && chart == "None") showDiscover() else showResults() }) }
        // show which chart is active; tapping it clears the chart
        if (chart != "None") addFilter(chip("Top charts: " + chartLabel(chart) + "  ✕", true) { chart = "None"; if (keyword.isBlank() && tag == null) showDiscover() else showResults() })
    }
    /**
     * Inverse of the label-to-key mapping used by the Top charts chips; unknown keys are shown as
     * they are.
     */
    private fun chartLabel(c: String) = when (c) {
        "Week" -> "This week"; "Month" -> "This month"; "Year" -> "This year"; "Current" -> "Now"; else -> c
    }

    /**
     * Each item's id is its list index, so pick receives the position in labels.
     */
    private fun menu(anchor: View, labels: List<String>, pick: (Int) -> Unit) {
        val m = PopupMenu(Ui.popupContext(context), anchor)
        labels.forEachIndexed { i, s -> m.menu.add(0, i, i, s) }
        m.setOnMenuItemClickListener { pick(it.itemId); true }
        m.show()
    }

    /** Runs a search; an empty query with no filters returns to Discover. */
    fun search(q: String) {
        keyword = q.trim()
        // Discover is shown only when keyword, tag, chart and type are all empty. Sort and length
        // alone still lead to results.
        if (keyword.isEmpty() && tag == null && chart == "None" && type == null) showDiscover() else showResults()
    }

    // ---------- discover home ----------

    private fun showDiscover() {
        // Set before buildFilters so that the Discover chip is drawn as active.
        discover = true
        buildFilters()
        content.removeAllViews()
        val box = LinearLayout(context).apply { orientation = VERTICAL; setPadding(dp(10f), dp(4f), dp(10f), dp(16f)) }

        // kind picker: Music and Sound Effects tiles
        val kinds = LinearLayout(context).apply { orientation = HORIZONTAL }
        // Fills each tile with a diagonal gradient from the given colour to the same colour
        // blended 35% toward black.
        fun kindCard(label: String, sub: String, color: Int, onClick: () -> Unit) {
            val c = LinearLayout(context).apply {
                orientation = VERTICAL; setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
                background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    intArrayOf(color, Ui.blend(color, Color.BLACK, 0.35f))).apply { cornerRadius = dp(8f).toFloat() }
                setOnClickListener { onClick() }
                addView(Ui.text(context, label, 15f, Color.WHITE, true))
                addView(Ui.text(context, sub, 11f, 0xDDFFFFFF.toInt()).apply { isSingleLine = false })
            }
            // Zero width with weight 1 splits the row evenly between the two tiles.
            kinds.addView(c, Ui.lp(0, -2, 1f).apply { rightMargin = dp(8f) })
        }
        // Picking a kind clears any genre or effect tag but keeps the keyword, sort and length.
        kindCard("Music", "Licensed tracks for your experience", 0xFF7B3FE4.toInt()) {
            type = "Music"; tag = null; showResults()
        }
        kindCard("Sound Effects", "UI, impacts, ambience and more", 0xFF0C8F6E.toInt()) {
            type = "SoundEffect"; tag = null; showResults()
        }
        box.addView(kinds, Ui.lp(-1, -2).apply { topMargin = dp(6f) })

        fun section(title: String) {
            box.addView(Ui.text(context, title, 13f, Ui.TEXT, true).apply { setPadding(0, dp(12f), 0, dp(6f)) })
        }
        // Browse chips are always drawn inactive, because picking one leaves Discover.
        fun flow(labels: List<String>, onPick: (String) -> Unit) {
            val f = FlowLayout(context)
            labels.forEach { l -> f.addView(chip(l, false) { onPick(l) }) }
            box.addView(f, Ui.lp(-1, -2))
        }
        section("Top charts")
        // Maps a visible label to its chart key; any other label falls through to "Year".
        flow(listOf("Now", "This week", "This month", "This year")) { l ->
            chart = when (l) { "This month" -> "Month"; "Now" -> "Current"; "This week" -> "Week"; else -> "Year" }
            // Charts always search Music and drop any tag.
            type = "Music"; tag = null; showResults()
        }
        section("Genres")
        // Genres and vibes filter Music; effect categories filter SoundEffect. Every pick replaces
        // the tag.
        flow(genres) { g -> tag = g; type = "Music"; showResults() }
        section("Vibes")
        flow(vibes) { v -> tag = v; type = "Music"; showResults() }
        section("Sound effects")
        flow(sfx) { s -> tag = s; type = "SoundEffect"; showResults() }

        box.addView(Ui.text(context, "Audio comes from the Roblox Creator Store. Previewing and playing " +
            "audio needs a signed-in account (Roblox only serves audio files to signed-in users).",
            11f, Ui.DIM).apply { isSingleLine = false; setPadding(0, dp(14f), 0, 0) })
        val scroll = ScrollView(context).apply { addView(box) }
        content.addView(scroll)
    }

    // ---------- results ----------

    private fun showResults() {
        // Cleared before buildFilters so that the Discover chip is drawn as inactive.
        discover = false
        buildFilters()
        content.removeAllViews()
        // The results view is built once; it is detached from any earlier parent before it is
        // added again.
        val v = results ?: buildResults().also { results = it }
        (v.parent as? ViewGroup)?.removeView(v)
        content.addView(v)
        // Bumping gen makes any in-flight reply stale. Resetting loading lets the new first page
        // start even while an old request is still queued.
        gen++
        items.clear(); token = null; ended = false; loading = false
        adapter.notifyDataSetChanged()
        loadMore()
    }

    private fun buildResults(): View {
        val host = FrameLayout(context)
        val rv = RecyclerView(context)
        val lm = LinearLayoutManager(context)
        rv.layoutManager = lm
        rv.adapter = adapter
        // Turns off item animations, so inserted pages and refreshed rows appear without
        // transitions.
        rv.itemAnimator = null
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
                // Asks for more once the last visible row is within five of the end. With 20
                // items, showing row 15 triggers a load; loading and ended stop repeated calls.
                if (lm.findLastVisibleItemPosition() >= items.size - 5) loadMore()
            }
        })
        host.addView(rv, FrameLayout.LayoutParams(-1, -1))
        progress = ProgressBar(context).apply { isIndeterminate = true; visibility = View.GONE }
        host.addView(progress, FrameLayout.LayoutParams(dp(34f), dp(34f), Gravity.CENTER))
        status = Ui.text(context, "", 12f, Ui.DIM).apply { isSingleLine = false; gravity = Gravity.CENTER; setPadding(dp(16f), 0, dp(16f), 0) }
        host.addView(status, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        return host
    }

    /**
     * Joins the keyword and tag with a space: "piano" with tag "Jazz" gives "piano Jazz", and a
     * blank keyword gives just "Jazz". The length bounds are min seconds and max seconds, with
     * null meaning no upper limit.
     */
    private fun query() = RobloxApi.AudioQuery(
        listOfNotNull(keyword.ifBlank { null }, tag).joinToString(" "),
        type, sort, lengths[lengthIdx].second.first,
        lengths[lengthIdx].second.second, chart
    )

    /**
     * The generation, query and token are read on the UI thread before the task is queued, so the
     * background work uses a fixed snapshot.
     */
    private fun loadMore() {
        if (loading || ended) return
        loading = true
        val g = gen
        val q = query()
        val tok = token
        // The spinner shows only for the first page; later pages load silently below the list.
        progress.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        status.text = ""
        net.execute {
            var result: RobloxApi.AudioPage? = null
            var err: Exception? = null
            try {
                // The fallback call receives only the query's text, not the type, sort, length or
                // chart.
                result = if (useLegacy) RobloxApi.searchAudioLegacy(q.keyword, tok)
                else RobloxApi.searchAudio(context, q, tok)
            } catch (e: Exception) {
                err = e
                // fall back to the legacy search, and keep using it once it works
                if (!useLegacy) {
                    try {
                        result = RobloxApi.searchAudioLegacy(q.keyword, tok)
                        useLegacy = true
                    } catch (e2: Exception) {
                    }
                }
            }
            post {
                // Drops replies from an older search.
                if (g != gen) return@post
                val page = result
                // On failure ended stays unchanged, so a later scroll can retry. The message
                // appears only when nothing is listed yet.
                if (page == null) {
                    loading = false
                    progress.visibility = View.GONE
                    if (items.isEmpty()) status.text = "Couldn't reach the Creator Store.\n${err?.message.orEmpty()}"
                    return@post
                }
                val s = items.size
                items.addAll(page.items)
                // Inserts only the new range so that existing rows stay in place.
                adapter.notifyItemRangeInserted(s, page.items.size)
                token = page.nextToken
                // Paging stops on a missing token or an empty page.
                ended = page.nextToken == null || page.items.isEmpty()
                loading = false
                progress.visibility = View.GONE
                // Adds the hint only when a length or type filter is set.
                if (items.isEmpty()) status.text = "No audio found." +
                    if (lengthIdx != 0 || type != null) "\nTry removing a filter." else ""
            }
        }
    }

    /**
     * Returns empty text for zero or negative values, so an unknown length shows nothing; 75 gives
     * "1:15".
     */
    private fun fmtTime(sec: Int) = if (sec <= 0) "" else "%d:%02d".format(sec / 60, sec % 60)

    /**
     * Binds items to rows and reads AudioEngine.preview on every bind, so a full refresh redraws
     * the play state of all rows.
     */
    private inner class Adapter : RecyclerView.Adapter<VH>() {
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val outer = LinearLayout(parent.context).apply {
                orientation = VERTICAL
                layoutParams = RecyclerView.LayoutParams(-1, -2)
                setPadding(dp(8f), dp(6f), dp(8f), dp(4f))
                background = Ui.rippleBg(parent.context, Ui.PANEL, 0f)
            }
            val row = LinearLayout(parent.context).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            }
            val glyph = PlayGlyph(false)
            val play = ImageView(parent.context).apply { setImageDrawable(glyph); setPadding(dp(2f), dp(2f), dp(2f), dp(2f)) }
            row.addView(play, Ui.lp(dp(34f), dp(34f)).apply { rightMargin = dp(10f) })
            val texts = LinearLayout(parent.context).apply { orientation = VERTICAL }
            val title = Ui.text(parent.context, "", 13f, Ui.TEXT, true).apply { ellipsize = TextUtils.TruncateAt.END }
            val sub = Ui.text(parent.context, "", 11f, Ui.DIM).apply { ellipsize = TextUtils.TruncateAt.END }
            texts.addView(title); texts.addView(sub)
            row.addView(texts, Ui.lp(0, -2, 1f))
            val dur = Ui.text(parent.context, "", 11f, Ui.DIM).apply { setPadding(dp(6f), 0, dp(6f), 0) }
            row.addView(dur)
            // The empty click handler is replaced in onBindViewHolder, because each holder is
            // reused for different items.
            val insert = Ui.button(parent.context, "Insert", Ui.ACCENT) {}.apply {
                setTextColor(Color.WHITE); textSize = 12f; setPadding(dp(10f), dp(4f), dp(10f), dp(4f))
            }
            row.addView(insert)
            outer.addView(row, Ui.lp(-1, -2))
            // the active row shows a seek bar: drag to jump
            val seekRow = LinearLayout(parent.context).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE
            }
            val elapsed = Ui.text(parent.context, "0:00", 11f, Ui.DIM).apply { gravity = Gravity.END }
            val seek = SeekBar(parent.context).apply {
                // Replaced in bind; the seek bar counts tenths of a second.
                max = 1000
                progressTintList = ColorStateList.valueOf(Ui.ACCENT)
                thumbTintList = ColorStateList.valueOf(Ui.ACCENT)
                setPadding(dp(12f), 0, dp(12f), 0)
            }
            val total = Ui.text(parent.context, "", 11f, Ui.DIM)
            seekRow.addView(elapsed, Ui.lp(dp(38f), -2))
            seekRow.addView(seek, Ui.lp(0, dp(30f), 1f))
            seekRow.addView(total, Ui.lp(dp(38f), -2))
            outer.addView(seekRow, Ui.lp(-1, -2).apply { topMargin = dp(2f); leftMargin = dp(36f) })
            // The outer layout is used as the holder's row, so row clicks cover the seek area too.
            return VH(outer, play, glyph, title, sub, dur, seekRow, seek, elapsed, total, insert)
        }
        override fun onBindViewHolder(h: VH, position: Int) {
            val item = items[position]
            // Falls back to the asset name when the title is blank.
            h.title.text = item.title.ifBlank { item.name }
            // A case-insensitive substring test on the item type picks the label; any other type
            // gets no label.
            val kind = when {
                item.type.contains("Music", true) -> "Music"
                item.type.contains("Sound", true) -> "Sound effect"
                else -> ""
            }
            val by = item.artist.ifBlank { item.creator }
            // Blank parts are skipped, for example "Artist  ·  Music" when the album is blank.
            h.sub.text = listOf(by, kind, item.album).filter { it.isNotBlank() }.joinToString("  ·  ")
            h.dur.text = fmtTime(item.seconds)
            // the row of the current preview shows its state
            val p = AudioEngine.preview
            // Only the row whose id matches the engine's current preview shows any play state.
            val mine = p != null && p.id == item.id
            h.glyph.set(mine && p?.state == AudioEngine.PreviewState.PLAYING,
                mine && p?.state == AudioEngine.PreviewState.LOADING)
            h.play.invalidate()
            // the playing row expands to a scrubbable seek bar
            if (mine && p != null && p.state != AudioEngine.PreviewState.ERROR) {
                h.seekRow.visibility = View.VISIBLE
                // Uses the catalogue length until the engine reports its own. Seeking stays
                // disabled while the engine's length is unknown.
                val len = if (p.length > 0f) p.length else item.seconds.toFloat()
                h.seek.isEnabled = p.length > 0f
                // Length in tenths: 95.5 s gives a max of 955; the minimum is 1.
                h.seek.max = (len * 10f).toInt().coerceAtLeast(1)
                // don't fight the finger while the user is dragging
                val id = item.id
                // Leaves the thumb and elapsed time alone while this row is being dragged.
                if (draggingId != id) {
                    h.seek.progress = (p.position * 10f).toInt()
                    h.elapsed.text = fmtClock(p.position)
                }
                h.total.text = fmtClock(len)
                // A new listener is set on every bind, so a recycled holder never seeks the item
                // it showed before.
                h.seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(sb: SeekBar, v: Int, fromUser: Boolean) {
                        if (fromUser) h.elapsed.text = fmtClock(v / 10f)
                    }
                    // Recording the id makes preview refreshes skip this row's position.
                    override fun onStartTrackingTouch(sb: SeekBar) { draggingId = id }
                    override fun onStopTrackingTouch(sb: SeekBar) {
                        draggingId = null
                        // Seeks only when the finger lifts, converting tenths back to seconds.
                        AudioEngine.seekPreview(id, sb.progress / 10f)
                    }
                })
            } else { h.seek.setOnSeekBarChangeListener(null); h.seekRow.visibility = View.GONE }
            // preview failures show inline in place of the subtitle
            if (mine && p != null && p.state == AudioEngine.PreviewState.ERROR)
                // The engine's message, or a default, replaces the subtitle.
                h.sub.text = p.error ?: "Can't play this audio"
            // Playback toggles only through needSignIn, which receives the toggle as its callback.
            h.play.setOnClickListener { needSignIn { AudioEngine.togglePreview(item.id) } }
            // Hands the bound item to the owner's insert callback.
            h.insert.setOnClickListener { onInsert(item) }
            h.row.setOnClickListener { needSignIn { AudioEngine.togglePreview(item.id) } }
            // Long press shows item details with an Insert action.
            h.row.setOnLongClickListener {
                Glass.show(Dialogs.themed(context)
                    .setTitle(item.title.ifBlank { item.name })
                    .setMessage("Artist: ${by.ifBlank { "Unknown" }}\n" +
                        "Type: ${kind.ifBlank { "Audio" }}\n" +
                        "Length: ${fmtTime(item.seconds).ifEmpty { "?" }}\n" +
                        "Creator: ${item.creator}${if (item.verified) " (verified)" else ""}\n" +
                        "Asset ID: ${item.id}")
                    .setPositiveButton("Insert") { _, _ -> onInsert(item) }
                    .setNegativeButton("Close", null))
                // Returning true consumes the long press, so the click action does not also fire.
                true
            }
        }
    }

    // id of the item whose seek bar is being dragged (null = none); refreshes skip its position
    private var draggingId: Long? = null

    /**
     * Truncates toward zero and clamps negatives to 0:00. Unlike fmtTime, it always returns text:
     * 61.9 gives "1:01".
     */
    private fun fmtClock(sec: Float): String {
        val s = sec.toInt().coerceAtLeast(0)
        return "%d:%02d".format(s / 60, s % 60)
    }

    /**
     * Holds every view that bind updates, so rows never search their children.
     */
    private class VH(
        val row: LinearLayout,
        val play: ImageView,
        val glyph: PlayGlyph,
        val title: TextView,
        val sub: TextView,
        val dur: TextView,
        val seekRow: LinearLayout,
        val seek: SeekBar,
        val elapsed: TextView,
        val total: TextView,
        val insert: TextView
    ) : RecyclerView.ViewHolder(row)
}
