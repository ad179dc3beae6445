/*
 * Builds the Toolbox panel: a row of tabs picks one body view, and refresh() clears the body frame
 * and rebuilds the chosen tab, except the store tab, whose view is built once and then reused.
 * Store searches run on a single-thread executor. newSearch resets the paging state and bumps a
 * generation counter, and loadMore fetches ids, details and thumbnail URLs off the UI thread, then
 * posts them back and drops any page whose generation is stale. insertAsset branches by category
 * into decal, sound, mesh, plugin or model paths, and its sign-in and purchase gates call
 * insertAsset again once the user acts. The Inventory tab lists either files under the app's files
 * directory, with each card's class kept in shared preferences, or account items cached per
 * category and paged with a cursor. Thumbnails arrive through the ImageLoader listener, which
 * rebinds the store grid or fills the image views waiting in invThumbViews.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obrirel.mobilestudiotest.audio.AudioEngine
import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.format.RbxDocument
import com.obrirel.mobilestudiotest.format.RbxFile
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.net.AssetFetcher
import com.obrirel.mobilestudiotest.net.AuthRequiredException
import com.obrirel.mobilestudiotest.net.HttpException
import com.obrirel.mobilestudiotest.net.ImageLoader
import com.obrirel.mobilestudiotest.net.RobloxApi
import com.obrirel.mobilestudiotest.render.RbxMesh
import java.io.File
import java.util.HashMap
import java.util.concurrent.Executors

/**
 * The Toolbox: Creator Store search, your inventory (files on the device and
 * items on your Roblox account), parts, sample builds and quick-insert
 * objects. The store tab has a search box, category pills and a thumbnail grid.
 */
class ToolboxPanel(
  ctx: android.content.Context,
  private val studio: Studio,
  private val actions: MainActions
) : LinearLayout(ctx) {

  /**
   * Holds exactly one tab's view at a time; refresh() empties it and adds the view for the current
   * tab.
   */
  private val body = android.widget.FrameLayout(ctx)
  /**
   * Tab labels in tabNames order; refresh() styles each one by comparing its index with tab.
   */
  private val tabViews = ArrayList<TextView>()
  // Toolbox → Inventory is split into three: models inserted from (or
  // imported to) the device, your Roblox items, and installed plugins.
  private val tabNames = listOf("Creator Store", "Inventory", "Parts", "Objects")
  /**
   * Index of the shown tab: 0 store, 1 inventory, 2 parts; any other value falls to the objects
   * branch in refresh().
   */
  private var tab = 0

  // Store browser state. The recycler is always created (one adapter, scroll
  // recycling across search/category switches); its items live in [items].
  private val adapter = MarketAdapter()
  /**
   * Backing list for MarketAdapter; it is only changed on the UI thread, either in newSearch or
   * inside the posted blocks of loadMore.
   */
  internal val items = ArrayList<RobloxApi.Item>()
  /**
   * The last submitted search text, not the live text in the box; loadMore reads it, and so does
   * showCategory when it switches to audio.
   */
  private var query = ""
  private var category = RobloxApi.Category.MODELS
  /**
   * Paging token for the next store page; null means start from the first page, and a null token
   * returned by a page also sets endReached.
   */
  private var cursor: String? = null
  /**
   * Stops page fetches from overlapping; it is cleared in both the success and the failure post,
   * and newSearch also resets it.
   */
  private var loading = false
  private var endReached = false
  /**
   * Generation of the current search, which every fetch captures. Example: a search runs with gen
   * 1, then a new one bumps it to 2 before the first returns, so the first post sees 1 != 2 and
   * discards its page.
   */
  private var searchGen = 0
  /**
   * One worker thread, so store pages, detail previews, inventory loads and downloads run one at a
   * time in the order they were submitted.
   */
  private var net = Executors.newSingleThreadExecutor()
  /**
   * Assigned only in buildMarket; loadMore touches progress and status, so it can only run once
   * the store view exists.
   */
  private lateinit var progress: android.widget.ProgressBar
  private lateinit var status: TextView
  /**
   * Filled from each page of results; onBindViewHolder looks up the URL by asset id, then asks
   * ImageLoader for the "url:"-prefixed key.
   */
  private val thumbUrls = HashMap<Long, String>() // store id → thumb URL
  /**
   * The cached store view, created on the first visit to tab 0 and re-added on every later visit,
   * so search text, results and scroll survive tab switches.
   */
  private var market: View? = null
  private var searchBox: EditText? = null
  private var priceRow: View? = null
  private var gridHost: View? = null
  /**
   * Null until buildMarket runs, which is why showCategory and runSearch reach it with ?.
   */
  private var audioBrowser: AudioBrowser? = null
  // Re-styles the category pills; set by [buildMarket].
  private var restyleCats: (() -> Unit)? = null

  // Toolbox preferences: price filter and the class of each saved card.
  private val meta by lazy { context.getSharedPreferences("toolbox_meta", 0) }
  // Price filter for the store grid; loaded from and saved to [meta].
  private var price: RobloxApi.Price = RobloxApi.Price.ANY

  /** True while an Explorer drag hovers over the toolbox (highlighted). */
  private var dropHighlight = false

  // Refresh thumbnails as they finish loading; registered while attached.
  private val thumbListener: (String) -> Unit = { key: String ->
    post {
      if (key.startsWith("url:")) adapter.notifyDataSetChanged()
      invThumbViews.remove(key)?.let { views ->
        val bm = ImageLoader.peekKey(key) ?: return@post
        views.forEach { it.setImageBitmap(bm) }
      }
    }
  }

  /**
   * Builds the header, the drop target, the tab bar, the body and the thumbnail listener, then
   * calls refresh(). refresh() must come last because it uses body and tabViews. With tab still 0,
   * it only builds the store view, so it never touches inventory properties declared further down
   * the class, which are not initialised yet at this point.
   */
  init {
    orientation = VERTICAL
    setBackgroundColor(Ui.PANEL)
    addView(Ui.header(ctx, "Toolbox", Icons.general(ctx, "Toolbox")), Ui.lp(-1, -2))

    // Accept drags of Explorer items; dropping one saves it to the inventory.
    setOnDragListener { _, e ->
      when (e.action) {
        // Returning false for anything that is not an Explorer payload makes the view ignore the
        // rest of that drag, so only Explorer items can be dropped here.
        android.view.DragEvent.ACTION_DRAG_STARTED ->
          e.localState is ExplorerPanel.DragPayload
        // Entering the panel shows a tinted, outlined foreground over the whole toolbox as the
        // drop highlight.
        android.view.DragEvent.ACTION_DRAG_ENTERED -> {
          dropHighlight = true
          foreground = android.graphics.drawable.GradientDrawable().apply {
            setColor(0x333B8BEB)
            setStroke(Ui.dp(ctx, 2f), Ui.ACCENT)
          }
          true
        }
        // Leaving without dropping removes the highlight.
        android.view.DragEvent.ACTION_DRAG_EXITED -> {
          dropHighlight = false; foreground = null; true
        }
        // The overlay is cleared first, so it goes away whether or not the save below succeeds.
        android.view.DragEvent.ACTION_DROP -> {
          foreground = null
          // A payload of any other type rejects the drop.
          val payload = e.localState as? ExplorerPanel.DragPayload
                        ?: return@setOnDragListener false
          // Release-over-toolbox = save to My Inventory.
          val bytes = studio.serializeInstances(payload.items)
          if (bytes == null) {
            studio.toast("Those objects can't be saved")
            false
          } else {
            val first = payload.items.first()
            // The card label is the first item's name plus the count of the others. Example: three
            // items, the first named Door, gives "Door (+2)".
            val label = if (payload.items.size > 1)
              "${first.name} (+${payload.items.size - 1})" else first.name
            // The first item's class becomes the card's class, which sets its icon and filter
            // kind; saveToLibrary also switches to the Inventory tab.
            saveToLibrary(label, bytes, first.className)
            studio.toast("Saved $label to your Toolbox inventory")
            true
          }
        }
        // ENDED arrives for every drag, including ones released elsewhere, so the highlight is
        // also cleared here.
        android.view.DragEvent.ACTION_DRAG_ENDED -> {
          dropHighlight = false; foreground = null; true
        }
        else -> true
      }
    }

    // Tabs on a tinted bar; the active one gets the panel background.
    val tabBar = LinearLayout(ctx).apply {
      orientation = HORIZONTAL
      setBackgroundColor(Ui.HEADER)
      tabNames.forEachIndexed { i, name ->
        val t = Ui.text(ctx, name, 12f).apply {
          gravity = Gravity.CENTER
          setPadding(Ui.dp(ctx, 10f), Ui.dp(ctx, 7f), Ui.dp(ctx, 10f), Ui.dp(ctx, 7f))
          // The click stores the tab index and rebuilds the body for it.
          setOnClickListener { tab = i; refresh() }
        }
        tabViews += t
        addView(t, Ui.lp(-2, -2))
      }
    }
    // The tab row scrolls sideways, so all four labels fit even in a narrow panel.
    addView(android.widget.HorizontalScrollView(ctx).apply {
      isHorizontalScrollBarEnabled = false
      setBackgroundColor(Ui.HEADER)
      addView(tabBar)
    }, Ui.lp(-1, -2))

    // Height 0 with weight 1 lets the body fill whatever space is left below the header and the
    // tabs.
    addView(body, Ui.lp(-1, 0, 1f))
    refresh()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (net.isShutdown) net = Executors.newSingleThreadExecutor()
    ImageLoader.listeners.add(thumbListener)
  }

  override fun onDetachedFromWindow() {
    ImageLoader.listeners.remove(thumbListener)
    net.shutdown()
    super.onDetachedFromWindow()
  }

  // ──────────────────────────────────────────────────────────────── libraries

  val libraryDir: File
    get() = File(context.filesDir, "toolbox").apply { mkdirs() }

  /**
   * Restyles the tab labels, then rebuilds the body. Inventory, parts and objects are rebuilt from
   * scratch each time, which loses their scroll position; every inventory change calls this method
   * to redraw.
   */
  fun refresh() {
    tabViews.forEachIndexed { i, t ->
      t.setTextColor(if (i == tab) Ui.TEXT else Ui.DIM)
      t.background = if (i == tab)
        android.graphics.drawable.GradientDrawable().apply { setColor(Ui.PANEL) } else null
    }
    body.removeAllViews()
    when (tab) {
      // The market tab keeps its state (search/scroll/thumbnails) alive
      // across tab switches by reusing one view.
      0 -> body.addView((market ?: buildMarket().also { market = it }))
      // Each rebuild also re-runs myModels, which may start an inventory load when its cache is
      // empty.
      1 -> body.addView(scroll { myModels(it) })
      2 -> body.addView(scroll { parts(it) })
      else -> body.addView(scroll { objects(it) })
    }
  }

  /**
   * Lets a fill function add rows to a vertical column, then wraps that column in a ScrollView for
   * the body.
   */
  private fun scroll(fill: (LinearLayout) -> Unit): View {
    val c = LinearLayout(context).apply { orientation = VERTICAL }
    fill(c)
    return android.widget.ScrollView(context).apply { addView(c) }
  }

  // ──────────────────────────────────────────────────── Creator Store market

  private fun buildMarket(): View {
    val ctx = context
    // Restores the saved price filter; a stored name that Price does not know makes valueOf throw,
    // and the filter falls back to ANY.
    price = try {
      RobloxApi.Price.valueOf(meta.getString("priceFilter", "ANY") ?: "ANY")
    } catch (e: Exception) {
      RobloxApi.Price.ANY
    }
    val root = LinearLayout(ctx).apply { orientation = VERTICAL }

    // Search row. The IME search action or Enter runs the search.
    val search = Ui.input(ctx, "", "Search the Creator Store").apply {
      // The search action lets the keyboard's action key submit, which triggers the listener
      // below.
      textSize = 13f; imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
      inputType = android.text.InputType.TYPE_CLASS_TEXT
    }
    // Kept so showCategory can change the hint when the category switches between audio and the
    // grid.
    searchBox = search
    // Copies the box text into query, then hands it to the audio browser or restarts the paged
    // grid search.
    fun runSearch() {
      query = search.text.toString()
      // Audio has its own browser; everything else uses the grid.
      if (category == RobloxApi.Category.AUDIO) audioBrowser?.search(query)
      else newSearch()
    }
    // Returns go, so only search actions are consumed; Enter is matched only on key-down, so one
    // press runs one search.
    search.setOnEditorActionListener { _, actionId, ev ->
      val go = actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH ||
               (ev?.keyCode == android.view.KeyEvent.KEYCODE_ENTER && ev.action == android.view.KeyEvent.ACTION_DOWN)
      if (go) runSearch()
      go
    }
    root.addView(LinearLayout(ctx).apply {
      orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      setPadding(Ui.dp(ctx, 6f), Ui.dp(ctx, 6f), Ui.dp(ctx, 6f), Ui.dp(ctx, 2f))
      addView(search, Ui.lp(0, -2, 1f))
      // The Go button runs the same search as the keyboard action.
      addView(Ui.iconButton(ctx, Icons.general(ctx, "FindAll", "Go"), 34f) { runSearch() })
    }, Ui.lp(-1, -2))

    // Category pills.
    val cats = LinearLayout(ctx).apply {
      orientation = HORIZONTAL
      setPadding(Ui.dp(ctx, 6f), Ui.dp(ctx, 2f), Ui.dp(ctx, 6f), Ui.dp(ctx, 4f))
    }
    // Category label overrides: "Images" reads better than the API term "Decals".
    fun catLabel(cat: RobloxApi.Category) =
      if (cat == RobloxApi.Category.DECALS) "Images" else cat.label
    // Filled in Category.values() order; styleCats relies on each index matching that order.
    val catViews = ArrayList<TextView>()
    // One pill per category, in declaration order.
    RobloxApi.Category.values().forEach { cat ->
      val pill = Ui.text(ctx, catLabel(cat), 12f).apply {
        setPadding(Ui.dp(ctx, 12f), Ui.dp(ctx, 4f), Ui.dp(ctx, 12f), Ui.dp(ctx, 4f))
        // A tap sets the category, restyles the pills, then showCategory swaps views and may start
        // a new search.
        setOnClickListener { category = cat; styleCats(catViews, ctx); showCategory() }
      }
      catViews += pill
      cats.addView(pill, Ui.lp(-2, -2).apply { rightMargin = Ui.dp(ctx, 6f) })
    }
    styleCats(catViews, ctx)
    // Saved as a closure so showMarketplace can restyle the pills after changing the category from
    // outside.
    restyleCats = { styleCats(catViews, ctx) }
    // Category pills beside the Account button.
    root.addView(LinearLayout(ctx).apply {
      orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      addView(android.widget.HorizontalScrollView(ctx).apply {
        isHorizontalScrollBarEnabled = false
        addView(cats)
      }, Ui.lp(0, -2, 1f))
      addView(Ui.iconButton(ctx, Icons.general(ctx, "Account", "Acc"), 28f) {
        // Opens the account screen; like the other Activity casts here, it assumes the panel's
        // context is an Activity.
        AccountUi.show(context as android.app.Activity, studio, actions)
      })
    }, Ui.lp(-1, -2))

    // Price filter chips. Hidden for audio; remembered in [meta].
    val priceRowV = LinearLayout(ctx).apply {
      orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      setPadding(Ui.dp(ctx, 6f), 0, Ui.dp(ctx, 6f), Ui.dp(ctx, 4f))
    }
    // Filled in Price.values() order, matching the index lookup in stylePrice.
    val priceViews = ArrayList<TextView>()
    priceRowV.addView(Ui.text(ctx, "Price:", 11f, Ui.DIM),
      Ui.lp(-2, -2).apply { rightMargin = Ui.dp(ctx, 6f) })
    // One chip per price filter, in declaration order.
    RobloxApi.Price.values().forEach { p ->
      val chip = Ui.text(ctx, p.label, 11f).apply {
        setPadding(Ui.dp(ctx, 10f), Ui.dp(ctx, 3f), Ui.dp(ctx, 10f), Ui.dp(ctx, 3f))
        setOnClickListener {
          price = p
          // Stores the enum name, which buildMarket reads back with valueOf.
          meta.edit().putString("priceFilter", p.name).apply()
          stylePrice(priceViews, ctx)
          // The audio browser ignores the price filter, so only the grid starts a new search.
          if (category != RobloxApi.Category.AUDIO) newSearch()
        }
      }
      priceViews += chip
      priceRowV.addView(chip, Ui.lp(-2, -2).apply { rightMargin = Ui.dp(ctx, 5f) })
    }
    stylePrice(priceViews, ctx)
    priceRow = priceRowV
    root.addView(priceRowV, Ui.lp(-1, -2))

    // Results grid: a RecyclerView so item views are recycled and only a
    // screenful are bound no matter how many results accumulate. Span count
    // adapts to the available width.
    val gridHost = android.widget.FrameLayout(ctx)
    // A RecyclerView with a grid layout manager that starts at 2 columns; the layout listener
    // below adjusts the count.
    val rv = androidx.recyclerview.widget.RecyclerView(ctx)
    val glm = androidx.recyclerview.widget.GridLayoutManager(ctx, 2)
    rv.layoutManager = glm
    rv.adapter = adapter
    // With no animator, the rows of newly appended pages appear at once.
    rv.itemAnimator = null // no add/remove animations while paging
    rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Fetch the next page once the last rows come into view.
        if (glm.findLastVisibleItemPosition() >= items.size - glm.spanCount * 2) loadMore()
      }
    })
    // Recomputes columns only when the width changes: one column per 112dp, kept between 1 and 6.
    // Example: a width of 3.5 × 112dp gives 3 columns.
    rv.addOnLayoutChangeListener { _, l, _, r, _, oldL, _, oldR, _ ->
      if (r - l != oldR - oldL)
        glm.spanCount = ((r - l) / Ui.dp(ctx, 112f)).coerceIn(1, 6)
    }
    gridHost.addView(rv, android.widget.FrameLayout.LayoutParams(-1, -1))
    // The spinner sits centred over the grid; loadMore shows it only while the first page loads.
    progress = android.widget.ProgressBar(ctx).apply {
      isIndeterminate = true; visibility = View.GONE
    }
    gridHost.addView(progress, android.widget.FrameLayout.LayoutParams(
      Ui.dp(ctx, 36f), Ui.dp(ctx, 36f), Gravity.CENTER))
    // Centred message for empty or failed results; loadMore clears it at the start of each fetch.
    status = Ui.text(ctx, "", 12f, Ui.DIM).apply {
      isSingleLine = false; gravity = Gravity.CENTER
      setPadding(Ui.dp(ctx, 16f), 0, Ui.dp(ctx, 16f), 0)
    }
    gridHost.addView(status, android.widget.FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))

    // Stacks the grid and the audio browser in one frame; showCategory makes exactly one of them
    // visible.
    val swap = android.widget.FrameLayout(ctx)
    swap.addView(gridHost, android.widget.FrameLayout.LayoutParams(-1, -1))
    this.gridHost = gridHost

    // The cast assumes the context is an Activity, which the sign-in calls in the callbacks below
    // need.
    val activity = ctx as android.app.Activity
    // Audio browser, shown in place of the grid for the Audio category.
    val ab = AudioBrowser(
      ctx,
      { item -> insertAudio(item) },
      { then ->
        if (RobloxApi.hasCredentials(ctx)) then() else AccountUi.signIn(activity) { then() }
      })
    ab.visibility = View.GONE
    audioBrowser = ab
    swap.addView(ab, android.widget.FrameLayout.LayoutParams(-1, -1))
    root.addView(swap, Ui.lp(-1, 0, 1f))

    // Starts the first search, or the audio view, for the saved category, so the grid is filled
    // the first time it appears.
    showCategory()
    return root
  }

  /**
   * Matches pill i with Category.values()[i]; the selected pill gets the accent background and
   * white text, and the rest get the hover colour.
   */
  private fun styleCats(catViews: List<TextView>, ctx: android.content.Context) {
    catViews.forEachIndexed { i, v ->
      val on = RobloxApi.Category.values()[i] == category
      v.background = android.graphics.drawable.GradientDrawable().apply {
        setColor(if (on) Ui.ACCENT else Ui.HOVER); cornerRadius = Ui.dp(ctx, 12f).toFloat()
      }
      v.setTextColor(if (on) 0xFFFFFFFF.toInt() else Ui.TEXT)
    }
  }

  /**
   * Same mapping for the price chips; the selected chip is filled, and the others show only a
   * border on a transparent background.
   */
  private fun stylePrice(priceViews: List<TextView>, ctx: android.content.Context) {
    priceViews.forEachIndexed { i, v ->
      val p = RobloxApi.Price.values()[i]
      val on = p == price
      v.background = android.graphics.drawable.GradientDrawable().apply {
        setColor(if (on) Ui.ACCENT else 0x00000000)
        setStroke(Ui.dp(ctx, 1f), if (on) Ui.ACCENT else Ui.BORDER)
        cornerRadius = Ui.dp(ctx, 10f).toFloat()
      }
      v.setTextColor(if (on) 0xFFFFFFFF.toInt() else Ui.DIM)
    }
  }

  /** Swap between the audio browser and the asset grid for the selected category. */
  private fun showCategory() {
    // Audio swaps in its own browser and hides both the grid and the price row, since prices are
    // not used for audio.
    val isMusic = category == RobloxApi.Category.AUDIO
    audioBrowser?.visibility = if (isMusic) View.VISIBLE else View.GONE
    gridHost?.visibility = if (isMusic) View.GONE else View.VISIBLE
    priceRow?.visibility = if (isMusic) View.GONE else View.VISIBLE
    searchBox?.setHint(if (isMusic) "Search audio" else "Search the Creator Store")
    if (isMusic) {
      // The audio browser searches only when there is a query; the grid below searches even with a
      // blank query, which lists the category's default results.
      if (query.isNotBlank()) audioBrowser?.search(query)
    } else {
      // Leaving audio: stop any preview rather than let it keep playing.
      AudioEngine.stopPreview()
      // Any category change outside audio restarts paging from the first page.
      newSearch()
    }
  }

  /** Open the Creator Store tab, switched to [cat]. */
  fun showMarketplace(cat: RobloxApi.Category) {
    // Switching to tab 0 and refreshing builds the store view if needed, which already runs
    // showCategory with the old category.
    tab = 0
    refresh()
    // A second search starts only when the category really changes; reopening the same category
    // keeps the existing results.
    if (category != cat) {
      category = cat
      restyleCats?.invoke()
      showCategory()
    }
  }

  /** Insert an audio browser [RobloxApi.AudioItem] the same way a Creator Store sound is. */
  private fun insertAudio(item: RobloxApi.AudioItem) =
    insertSound(RobloxApi.Item(item.id,
      item.title.ifBlank { item.name }, item.creator, item.verified, "", 0, 0, false, false))

  /**
   * Bumps the generation first, so a fetch still in flight is discarded. loading is cleared
   * because that discarded fetch returns before resetting it, and otherwise the loadMore below
   * would be blocked.
   */
  private fun newSearch() {
    searchGen++
    items.clear(); cursor = null; endReached = false; loading = false
    adapter.notifyDataSetChanged()
    loadMore()
  }

  /** Fetch the next page of results (called on open and near the grid's end). */
  internal fun loadMore() {
    // Only one page is in flight at a time, and none are fetched after the last page.
    if (loading || endReached) return
    loading = true
    // The search inputs are copied before the executor runs, so later UI changes cannot mix into
    // this request.
    val gen = searchGen
    val q = query
    val cat = category
    val cur = cursor
    val pr = price
    // The spinner shows only for the first page; later pages append without it.
    progress.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    status.text = ""
    net.execute {
      try {
        val page = try {
          // The priced search is tried first; the catch falls back to the plain search only when a
          // price filter is set, and otherwise rethrows to the outer handler.
          RobloxApi.searchPriced(q, cat, pr, cur)
        } catch (e: Exception) {
          // Only fall back to the plain search when a price filter is set.
          if (pr != RobloxApi.Price.ANY) RobloxApi.search(q, cat, cur) else throw e
        }
        // Details are requested in batches of 30 ids. Example: 70 ids make three calls, for 30, 30
        // and 10 ids; each item is then checked against the filter, since the plain fallback
        // search does not filter by price.
        val details = page.ids.chunked(30).flatMap { RobloxApi.details(it) }
          // Enforce the price filter on the fetched details.
          .filter {
            when (pr) {
              RobloxApi.Price.FREE -> !it.isPaid
              RobloxApi.Price.PAID -> it.isPaid
              else -> true
            }
          }
        // Thumbnail URLs come in batches of 50; if this call fails, the map is empty and the
        // results show without images.
        val thumbs = try {
          page.ids.chunked(50).flatMap { RobloxApi.thumbnailUrls(it, "150x150").entries }.associate { it.toPair() }
        } catch (e: Exception) { emptyMap() }
        post {
          // Discards the page if newSearch ran while it was loading; in that case loading is left
          // as newSearch set it.
          if (gen != searchGen) return@post // a newer search replaced this one
          // Entries with empty URLs are dropped, so those cells keep a blank image.
          thumbUrls.putAll(thumbs.filterValues { it.isNotEmpty() })
          val from = items.size
          items.addAll(details)
          // Only the newly appended range is announced, so the rows already shown keep their
          // views.
          adapter.notifyItemRangeInserted(from, details.size)
          cursor = page.nextCursor
          // A page that happens to fully filter out still has a next page.
          endReached = page.nextCursor == null || page.ids.isEmpty()
          loading = false
          progress.visibility = View.GONE
          // The empty message appears only when nothing has loaded at all; a blank query gets the
          // generic wording.
          if (items.isEmpty()) status.text =
            if (q.isBlank()) "Nothing here yet." else "No results for \"$q\"."
        }
      } catch (e: Exception) {
        // A failed page leaves endReached false and the cursor unchanged, so scrolling near the
        // end tries the same page again.
        post {
          if (gen != searchGen) return@post
          loading = false
          progress.visibility = View.GONE
          if (items.isEmpty())
            // The error text appears only when the grid is still empty; otherwise the results
            // already shown stay as they are.
            status.text = "Couldn't reach the Creator Store.\n" + (e.message ?: "") +
                          "\nCheck your internet connection."
        }
      }
    }
  }

  /**
   * Insert a store asset by category: decals onto the selected part, sounds,
   * meshes, plugins (after confirmation) and downloaded models.
   *
   * @param ownedCheck true once the user has affirmed ownership/purchase, so
   *   the paid gate doesn't prompt again for this one insert.
   */
  private fun insertAsset(item: RobloxApi.Item, cat: RobloxApi.Category = category,
                          ownedCheck: Boolean = false) {
    val ctx = context
    val activity = ctx as android.app.Activity

    // Decals, sounds and meshes are handled directly; plugins and other categories go through the
    // gates below.
    when (cat) {
      RobloxApi.Category.DECALS -> insertDecal(item)
      RobloxApi.Category.AUDIO -> insertSound(item)
      RobloxApi.Category.MESHES -> insertMesh(item)
      RobloxApi.Category.PLUGINS -> {
        // Paid plugins go through the same purchase gate as models.
        if (item.isPaid && !ownedCheck) { paidDialog(item, cat); return }
        // The confirmation adds a warning line only when the item reports scripts.
        Dialogs.confirm(ctx, "Install plugin",
          "Install “${item.name}” by ${item.creator}?" +
            if (item.hasScripts) "\n\nPlugins run code in Studio; only install ones you trust." else "",
          "Install") {
          // Installing needs a signed-in account.
          if (!RobloxApi.hasCredentials(ctx))
            // Without credentials, the install runs after sign-in; otherwise it runs at once.
            AccountUi.signIn(activity) { AccountUi.installPluginId(activity, studio, actions, item.id, item.name) }
          else
            AccountUi.installPluginId(activity, studio, actions, item.id, item.name)
        }
      }
      else -> {
        // Model downloads need a signed-in account.
        if (!RobloxApi.hasCredentials(ctx)) {
          // Retries the same insert with the same flags after a successful sign-in.
          AccountUi.signIn(activity) { insertAsset(item, cat, ownedCheck) }
          return
        }
        // Paid items have to be bought first, unless the user says they own it.
        if (item.isPaid && !ownedCheck) { paidDialog(item, cat); return }
        // The toast shows before the download, because the download runs on the net thread and may
        // take a while.
        studio.toast("Inserting ${item.name}…")
        net.execute {
          try {
            // The download, parse and place check all run off the UI thread; any exception not
            // caught by a branch below goes to the generic catch.
            val bytes = RobloxApi.downloadAsset(ctx, item.id)
            val doc = RbxFile.read(bytes)
            // A place file is refused; the thrown message reaches the user through the generic
            // catch's toast and log.
            if (RbxFile.isPlace(doc)) throw Exception("This asset is a place, not a model")
            // A warning goes to the output log only, and the insert still goes ahead.
            if (item.hasScripts) OutputLog.warn(
              "${item.name} contains scripts. Check them before playtesting, like you would in Studio.")
            // The parsed document is handed to the UI thread, so insertDownloaded does not parse
            // again.
            studio.main.post { insertDownloaded(item, bytes, doc) }
          } catch (e: AuthRequiredException) {
            // For a paid item, an auth failure means the account lacks it, so the dialog opens in
            // its no-retry form; a free item instead asks to sign in and retries without
            // ownedCheck.
            studio.main.post {
              if (item.isPaid) paidDialog(item, cat, hadSession = true)
              else {
                studio.toast(e.message ?: "Sign in needed")
                AccountUi.signIn(activity) { insertAsset(item, cat) }
              }
            }
          } catch (e: HttpException) {
            // A 403 opens the dialog with hadSession set, which replaces its retry button with
            // Close.
            if (e.code == 403) {
              // The account may not download it: paid or private.
              studio.main.post { paidDialog(item, cat, hadSession = true) }
            } else if (e.code == 401) {
              // A 401 triggers a sign-in, then retries with the same flags.
              studio.main.post { AccountUi.signIn(activity) { insertAsset(item, cat, ownedCheck) } }
            } else {
              // Any other HTTP status is logged and shown as a toast, with no retry.
              OutputLog.error("Couldn't insert ${item.name}: ${e.message}")
              studio.toast("Insert failed: ${e.message}")
            }
          } catch (e: Exception) {
            OutputLog.error("Couldn't insert ${item.name}: ${e.message}")
            studio.toast("Insert failed: ${e.message}")
          }
        }
      }
    }
  }

  /** Open an asset's store page so a paid/private item can be bought there. */
  private fun openInBrowser(url: String) {
    try {
      // An ACTION_VIEW intent for the URL hands it to whatever app handles it.
      context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
      // startActivity throws when no app can handle the intent; the catch turns that into a toast.
      studio.toast("No browser found to open $url")
    }
  }

  /**
   * Explain that Roblox refused this download (paid item, or not actually
   * owned) and send the user to buy it on Roblox, then retry.
   */
  private fun paidDialog(item: RobloxApi.Item, cat: RobloxApi.Category, hadSession: Boolean = false) {
    // The text depends on isPaid, adds a line when the refusal came from an active session, and
    // always ends with how to retry.
    val detail = buildString {
      if (item.isPaid) append("“${item.name}” costs ${item.priceText} on the Creator Store, " +
                              "so it can't be loaded until it's bought on Roblox with the account you're signed in with.")
      else append("Roblox didn't let your account download “${item.name}”. " +
                  "It may be a paid or private asset.")
      // This line is added when the server refused the download for the signed-in account.
      if (hadSession) append("\n\nRoblox refused the download for the signed-in account.")
      append("\n\nAfter buying it, tap Insert again (or find it in Inventory → My Roblox items).")
    }
    // The purchase button always opens the store page; the neutral button is either a plain Close
    // or a retry that skips this gate.
    Glass.show(Dialogs.themed(context)
        .setTitle(if (item.isPaid) "Can't load paid model" else "Can't load this asset")
      .setMessage(detail)
      .setPositiveButton(if (item.isPaid) "Buy on Roblox (${item.priceText})" else "Open on Roblox") { _, _ ->
        openInBrowser(RobloxApi.storeUrl(item.id)) }
      // If they say they own it, skip the Free/Paid gate and go straight to
      // the download.
      .setNeutralButton(if (hadSession) "Close" else "I own it, insert") { _, _ ->
        if (!hadSession) insertAsset(item, cat, ownedCheck = true) }
      .setNegativeButton("Cancel", null))
  }

  /** Insert a downloaded model; [doc] is the parse done off the UI thread. */
  private fun insertDownloaded(item: RobloxApi.Item, bytes: ByteArray, doc: RbxDocument) {
    // The document is inserted first; the library copy below is best-effort, and its failures are
    // swallowed.
    studio.insertDocument(doc)
    OutputLog.info("Inserted ${item.name} (${item.id}) from Roblox")
    // Remember it in the library with its real class, so inventory chips and
    // icons don't mislabel every download as "Model".
    try {
      // Recent downloads live in the recent subfolder under a sanitized name. A later download
      // with the same sanitized name overwrites the earlier file.
      val dir = File(libraryDir, "recent").apply { mkdirs() }
      val f = File(dir, safeName(item.name) + ".rbxm")
      // The file holds RbxFile.unwrap(bytes), not the raw download bytes.
      f.writeBytes(RbxFile.unwrap(bytes))
      (doc.roots.firstOrNull())?.let { meta.edit().putString("recent/" + f.name, it.className).apply() }
    } catch (_: Exception) {}
  }

  /**
   * Runs under the studio lock. It uses the first selected BasePart, or inserts a new anchored
   * 6×6×0.4 part when none is selected.
   */
  private fun insertDecal(item: RobloxApi.Item) {
    synchronized(studio.lock) {
      val parent = studio.selection.firstOrNull { it.isA("BasePart") }
        ?: studio.insertObject("Part").also {
          it.set("size", Vector3(6f, 6f, 0.4f)); it.set("Anchored", true)
        }
      val decal = InstanceFactory.create("Decal")
      decal.name = item.name.take(40).ifBlank { "Decal" }
      // Texture points at the asset id; Face is set to a fixed enum value.
      decal.set("Texture", "rbxassetid://${item.id}"); decal.set("Face", EnumValue(5))
      // Only the reparent sits inside the undo step; a part created above by insertObject is not
      // part of it.
      studio.undo.begin("Insert decal")
      studio.reparent(decal, parent)
      studio.undo.commit()
    }
    studio.toast("Added decal ${item.name}")
  }

  /**
   * Builds the Sound under the studio lock, parents it as the comment below describes, and selects
   * it.
   */
  private fun insertSound(item: RobloxApi.Item) {
    synchronized(studio.lock) {
      val sound = InstanceFactory.create("Sound")
      sound.name = item.name.take(40).ifBlank { "Sound" }
      sound.set("SoundId", "rbxassetid://${item.id}")
      // Parent under the selection, unless it's a service other than
      // Workspace or SoundService; otherwise under Workspace.
      val parent = studio.selection.firstOrNull()?.let { sel ->
        if (sel.isService && sel.className != "Workspace" && sel.className != "SoundService") null else sel
      } ?: studio.model.workspace
      // The reparent is wrapped in its own undo step, so one undo removes the sound.
      studio.undo.begin("Insert sound")
      studio.reparent(sound, parent)
      studio.undo.commit()
      // The selection is replaced with the new sound; listeners are told after the lock is
      // released.
      studio.selection.clear(); studio.selection.add(sound)
    }
    // Selection listeners are notified outside the synchronized block.
    studio.listeners.forEach { it.onSelectionChanged() }
    studio.toast("Added sound ${item.name}")
  }

  /**
   * Like insertAsset, this needs credentials and retries itself after sign-in.
   */
  private fun insertMesh(item: RobloxApi.Item) {
    val ctx = context
    val activity = ctx as android.app.Activity
    if (!RobloxApi.hasCredentials(ctx)) { AccountUi.signIn(activity) { insertMesh(item) }; return }
    // The toast shows before the fetch starts on the net thread.
    studio.toast("Inserting ${item.name}…")
    net.execute {
      try {
        // Fetches the bytes through AssetFetcher instead of the model download used by
        // insertAsset.
        val bytes = AssetFetcher.load(item.id)
        // The asset may be a model file; insert it as one if it has roots.
        val doc = try { RbxFile.read(bytes).takeIf { it.roots.isNotEmpty() } } catch (e: Exception) { null }
        if (doc != null) {
          studio.main.post { insertDownloaded(item, bytes, doc) }
          return@execute
        }

        // The part size comes from the mesh's extent along each axis.
        val mesh = RbxMesh.parse(bytes)
        val size0 = Vector3(mesh.size(0), mesh.size(1), mesh.size(2))
        // If any axis is 0.01 or less, a 4×4×4 part is used instead. Example: a flat mesh with a y
        // size of 0 gets 4,4,4.
        val size = if (size0.x > 0.01f && size0.y > 0.01f && size0.z > 0.01f) size0 else Vector3(4f, 4f, 4f)
        studio.main.post {
          // insertObject runs outside the lock; the changes that follow are made under it.
          val mp = studio.insertObject("MeshPart")
          synchronized(studio.lock) {
            // The default part size is captured before the resize, for the height correction
            // below.
            val old = PartData.size(mp)
            mp.name = item.name.take(40).ifBlank { "MeshPart" }
            mp.set("MeshId", "rbxassetid://${item.id}")
            // Set InitialSize too, without firing a change.
            mp.set("size", size)
            mp.set("InitialSize", size, false)
            mp.set("Anchored", true)
            // Keep the bottom where the default part's bottom was.
            mp.set("CFrame", PartData.cframe(mp).plus(Vector3(0f, (size.y - old.y) / 2f, 0f)))
          }
          OutputLog.info("Inserted mesh ${item.name} (${item.id})")
        }
      } catch (e: AuthRequiredException) {
        // Shows the auth message on the UI thread, then retries the mesh insert after sign-in.
        studio.main.post { studio.toast(e.message ?: "Sign in needed")
          AccountUi.signIn(activity) { insertMesh(item) } }
      } catch (e: Exception) {
        // Any other failure is logged with the message, or with the exception itself when there is
        // no message.
        OutputLog.error("Couldn't insert mesh ${item.name}: ${e.message ?: e}")
        studio.toast("Insert failed: ${e.message}")
      }
    }
  }

  // ───────────────────────────────────────────────────────────── my models

  private val invThumbViews = HashMap<String, MutableList<ImageView>>()

  /**
   * Sets the cached bitmap now; otherwise it parks the view under the key, and the ImageLoader
   * listener fills it when the bitmap arrives.
   */
  private fun bindImage(v: ImageView, key: String) {
    val bm = ImageLoader.getKey(key)
    if (bm != null) v.setImageBitmap(bm)
    else invThumbViews.getOrPut(key) { ArrayList() }.add(v)
  }

  /**
   * Keeps the first ten characters, which is the date part of an ISO-8601 timestamp; a blank
   * string gives a dash.
   */
  private fun fmtDate(iso: String): String = iso.take(10).ifBlank { "—" }
  /**
   * Shortens counts with one decimal, formatted in the default locale. Example: 1234 gives "1.2K",
   * 2500000 gives "2.5M", and 999 stays "999".
   */
  private fun fmtCount(n: Int): String = when {
    n >= 1_000_000 -> "%.1fM".format(n / 1_000_000f)
    n >= 1_000 -> "%.1fK".format(n / 1_000f)
    else -> n.toString()
  }

  /**
   * Builds a scrollable sheet with the preview, creator, price, ratings, description and stats,
   * plus buttons to insert or buy, or to open the store page.
   */
  private fun showDetails(item: RobloxApi.Item, cat: RobloxApi.Category = category) {
    val ctx = context
    val box = LinearLayout(ctx).apply {
      orientation = VERTICAL
      setPadding(Ui.dp(ctx, 16f), Ui.dp(ctx, 8f), Ui.dp(ctx, 16f), Ui.dp(ctx, 8f))
    }
    // Full-width preview with a strip of extra preview images underneath;
    // tapping one shows it in the large preview.
    val preview = ImageView(ctx).apply {
      scaleType = ImageView.ScaleType.FIT_CENTER
      setBackgroundColor(Ui.blend(Ui.PANEL, 0xFF000000.toInt(), 0.1f))
    }
    box.addView(preview, Ui.lp(-1, Ui.dp(ctx, 200f)))
    // The big preview starts with the item's own image under the "asset:" key.
    bindImage(preview, "asset:" + item.id)
    val mediaStrip = LinearLayout(ctx).apply { orientation = HORIZONTAL }
    box.addView(android.widget.HorizontalScrollView(ctx).apply {
      isHorizontalScrollBarEnabled = false
      addView(mediaStrip)
    }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 4f) })
    // The extra preview images are fetched on the net thread; an empty list leaves the strip
    // empty.
    net.execute {
      val shots = RobloxApi.previewImages(item.id)
      if (shots.isEmpty()) return@execute
      post {
        // At most eight extra images are shown.
        shots.take(8).forEach { aid ->
          val iv = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Tapping a small image rebinds the big preview to that image's key.
            setOnClickListener { bindImage(preview, "asset:" + aid) }
          }
          mediaStrip.addView(iv, Ui.lp(Ui.dp(ctx, 64f), Ui.dp(ctx, 64f))
            .apply { rightMargin = Ui.dp(ctx, 4f) })
          bindImage(iv, "asset:" + aid)
        }
      }
    }

    // Adds one wrapping text row to the sheet, with the given size, colour and weight.
    fun line(t: String, size: Float = 12f, c: Int = Ui.TEXT, bold: Boolean = false) {
      box.addView(Ui.text(ctx, t, size, c, bold).apply {
        isSingleLine = false; setPadding(0, Ui.dp(ctx, 3f), 0, Ui.dp(ctx, 1f)) })
    }
    line(item.name, 16f, bold = true)
    // Verified creators get a check mark and a blue line; group creators are marked "(group)".
    line("By ${item.creator}" + (if (item.verified) "  ✔ verified" else "") +
         if (item.creatorIsGroup) " (group)" else "",
      12f, if (item.verified) 0xFF6CB6FF.toInt() else Ui.DIM)
    // Paid items show their price text in orange; free items show "Free" in green.
    line(if (item.isPaid) "Price: ${item.priceText} (buy it on Roblox to use it)"
         else "Price: Free", 13f,
      if (item.isPaid) 0xFFFFB74D.toInt() else 0xFF7CD67C.toInt(), bold = true)
    // Ratings bar.
    val votes = item.upVotes + item.downVotes
    line("Ratings", 11f, Ui.DIM, bold = true)
    // The ratings bar and the counts show only when there is at least one vote.
    if (votes > 0) {
      val pct = item.likePercent
      val bar = LinearLayout(ctx).apply {
        orientation = HORIZONTAL
        // The two segments are weighted pct and 100 − pct, each kept at 0.01 or more. Example: 75
        // gives a 75:25 split, and 100 still leaves a sliver of red.
        addView(View(ctx).apply { setBackgroundColor(0xFF4CAF50.toInt()) },
          Ui.lp(0, Ui.dp(ctx, 8f), pct.toFloat().coerceAtLeast(0.01f)))
        addView(View(ctx).apply { setBackgroundColor(0xFFE05555.toInt()) },
          Ui.lp(0, Ui.dp(ctx, 8f), (100 - pct).toFloat().coerceAtLeast(0.01f)))
      }
      box.addView(bar, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 2f) })
      // Percentage, up and down votes and the total, each shortened by fmtCount.
      line("$pct% liked  ·  👍 ${fmtCount(item.upVotes)}  👎 ${fmtCount(item.downVotes)}  · " +
           " ${fmtCount(votes)} ratings")
    } else line("No ratings yet", 12f, Ui.DIM)
    if (item.endorsed) line("★ Endorsed by Roblox", 12f, 0xFFFFD54F.toInt())
    if (item.description.isNotBlank()) {
      line("Description", 11f, Ui.DIM, bold = true)
      line(item.description.take(2000))
    }
    line("Details", 11f, Ui.DIM, bold = true)
    val info = ArrayList<String>()
    // Example: a count of 1 gives "1 script", 3 gives "3 scripts", and a count of 0 with
    // hasScripts set gives the generic "scripts".
    info += if (item.hasScripts)
      "⚠ Contains " + (if (item.scriptCount > 0)
        "${item.scriptCount} script" + (if (item.scriptCount != 1) "s" else "") else "scripts")
    else "No scripts"
    if (item.meshParts > 0) info += "${item.meshParts} MeshParts"
    if (item.triangles > 0) info += "${fmtCount(item.triangles)} triangles"
    if (item.animations > 0) info += "${item.animations} animations"
    if (item.sounds > 0) info += "${item.sounds} sounds"
    line(info.joinToString("  ·  "))
    if (item.category.isNotBlank())
      // Splits the category path on double underscores, turns underscores into spaces and
      // capitalises each part. Example: "building__small_houses" becomes "Building › Small
      // houses".
      line("Category: " + item.category.split("__").joinToString(" › ") { p ->
        p.replace('_', ' ').replaceFirstChar { it.uppercase() } }, 12f, Ui.DIM)
    line("Created ${fmtDate(item.created)}  ·  Updated ${fmtDate(item.updated)}",
      12f, Ui.DIM)
    line("Asset ID ${item.id}", 12f, Ui.DIM)

    val sv = android.widget.ScrollView(ctx).apply { addView(box) }
    // Paid items show a Buy label, plugins show Install, and everything else shows Insert.
    val insertLabel = when {
      item.isPaid -> "Buy (${item.priceText})"
      cat == RobloxApi.Category.PLUGINS -> "Install"
      else -> "Insert"
    }
    // The positive button sends paid items to the purchase dialog; everything else goes to
    // insertAsset with the category of the sheet.
    Glass.show(Dialogs.themed(ctx).setView(sv)
      .setPositiveButton(insertLabel) { _, _ ->
        if (item.isPaid) paidDialog(item, cat) else insertAsset(item, cat)
      }
      .setNeutralButton("Open in browser") { _, _ -> openInBrowser(RobloxApi.storeUrl(item.id)) }
      .setNegativeButton("Close", null))
  }

  /**
   * One Roblox-inventory chip: its label, the inventory type ids queried, and the store category
   * passed on to insertAsset. The first type id is the primary one used for "Load more".
   */
  private class InvCat(val label: String, val types: List<Int>, val insertAs: RobloxApi.Category)
  /**
   * List order is both the chip order and the invRobloxCat index, which also keys invCache.
   */
  private val robloxCats = listOf(
    InvCat("Models", listOf(10), RobloxApi.Category.MODELS),
    InvCat("Meshes", listOf(40, 4), RobloxApi.Category.MESHES),
    InvCat("Plugins", listOf(38), RobloxApi.Category.PLUGINS),
    InvCat("Packages", listOf(32), RobloxApi.Category.MODELS),
    InvCat("Decals", listOf(13), RobloxApi.Category.DECALS),
    InvCat("Audio", listOf(3), RobloxApi.Category.AUDIO),
    InvCat("Animations", listOf(24), RobloxApi.Category.MODELS))
  /**
   * One of the deviceKinds labels; "All" turns the filter off, and "Plugins" shows installed
   * plugins instead of files.
   */
  private var invKind = "All"
  /**
   * Chooses between device files and account items on the Inventory tab.
   */
  private var invRoblox = false
  /**
   * Index into robloxCats for the account view.
   */
  private var invRobloxCat = 0
  private var invSortNewest = false  // false = A→Z, true = newest (modified) first
  /**
   * One flag for all categories, so only one inventory load runs at a time, whatever the category.
   */
  private var invLoading = false
  /** Loaded inventory per category: items + next cursor. */
  private val invCache = HashMap<Int, Pair<ArrayList<RobloxApi.InvItem>, String?>>()
  /** Thumbnail URL per asset id (inventory thumbnails come as a second call). */
  private val invThumbs = HashMap<Long, String>()

  /** Cards grid: icon above, label below, three per row. */
  private fun grid(into: LinearLayout, cells: List<Triple<Drawable?, String, () -> Unit>>) {
    // A three-column GridLayout of cards, each 74dp by 62dp with a 3dp margin.
    val g = android.widget.GridLayout(context).apply {
      columnCount = 3; setPadding(Ui.dp(context, 4f), Ui.dp(context, 4f), Ui.dp(context, 4f), 0)
    }
    // Fixed column width per card.
    val colW = Ui.dp(context, 74f)
    // Each cell is an icon, a label and a click action.
    cells.forEach { (d, label, fn) ->
      val v = Ui.toolButton(context, d, label) { fn() }.apply {
        background = Ui.rippleBg(context, Ui.HOVER)
        (getChildAt(1) as TextView).apply {
          textSize = 10f; ellipsize = android.text.TextUtils.TruncateAt.END
        }
      }
      g.addView(v, android.widget.GridLayout.LayoutParams().apply {
        width = colW; height = Ui.dp(context, 62f)
        setMargins(Ui.dp(context, 3f), Ui.dp(context, 3f), Ui.dp(context, 3f), Ui.dp(context, 3f))
      })
    }
    into.addView(g)
  }

  /**
   * Adds a small dim heading above a grid or list.
   */
  private fun section(into: LinearLayout, title: String) {
    into.addView(Ui.text(context, title, 11f, Ui.DIM, true).apply {
      setPadding(Ui.dp(context, 10f), Ui.dp(context, 10f), 0, Ui.dp(context, 2f))
    })
  }

  /**
   * The parts grid uses the shape codes listed below; seats and trusses are anchored under the
   * lock right after insertion.
   */
  private fun parts(into: LinearLayout) {
    val c = context
    section(into, "PARTS")
    // Part shape codes: 0 sphere, 1 block, 2 cylinder, 3 wedge, 4 corner wedge.
    grid(into, listOf(
      Triple(Icons.general(c, "Part_Block", "Block"), "Block") { studio.insertPart(1) },
      Triple(Icons.general(c, "Part_Sphere", "Sphere"), "Sphere") { studio.insertPart(0) },
      Triple(Icons.general(c, "Part_Cylinder", "Cylinder"), "Cylinder") { studio.insertPart(2) },
      Triple(Icons.general(c, "Part_Wedge", "Wedge"), "Wedge") { studio.insertPart(3) },
      Triple(Icons.general(c, "Part_CornerWedge", "Corner"), "Corner") { studio.insertPart(4) },
      Triple(Icons.instance(c, "SpawnLocation"), "Spawn") { studio.insertObject("SpawnLocation") },
      Triple(Icons.instance(c, "Seat"), "Seat") {
        // The Anchored change runs under the studio lock after insertObject returns.
        studio.insertObject("Seat").also { synchronized(studio.lock) { it.set("Anchored", true) } }
      },
      Triple(Icons.instance(c, "TrussPart"), "Truss") {
        studio.insertObject("TrussPart").also { synchronized(studio.lock) { it.set("Anchored", true) } }
      }
    ))
    // The samples section follows the parts grid.
    section(into, "SAMPLES")
    grid(into, Samples.all.map { s ->
      Triple(Icons.instance(c, s.icon), s.name) {
        // Each sample is built fresh, wrapped in a document whose only root is that build, and
        // inserted like a model file.
        studio.insertDocument(RbxDocument(listOf(s.build()), emptyMap(), emptyList()))
      }
    })
  }

  /**
   * Quick-insert cards for common classes; the button below opens a picker for any class.
   */
  private fun objects(into: LinearLayout) {
    val c = context
    val quick = listOf(
      "Script", "LocalScript", "ModuleScript",
      "Model", "Folder", "ScreenGui", "Frame", "TextLabel", "TextButton", "TextBox",
      "ImageLabel", "ScrollingFrame", "UICorner", "UIListLayout", "UIStroke", "UIGradient",
      "PointLight", "SpotLight", "Sound", "ParticleEmitter", "ClickDetector", "ProximityPrompt",
      "Tool", "RemoteEvent", "BindableEvent", "StringValue", "NumberValue", "BoolValue",
      "Attachment", "WeldConstraint", "Humanoid", "Decal", "BillboardGui"
    )
    // Each card inserts its class through insertObject.
    grid(into, quick.map { cls ->
      Triple(Icons.instance(c, cls) as Drawable?, cls) { studio.insertObject(cls) }
    })
    // Opens the class picker, then inserts whichever class is chosen.
    into.addView(Ui.iconTextButton(c, Icons.general(c, "InsertObject"), "All objects…") {
      Dialogs.pickClass(c, "Insert Object") { studio.insertObject(it) }
    }, Ui.lp(-1, -2).apply { setMargins(Ui.dp(c, 8f), Ui.dp(c, 8f), Ui.dp(c, 8f), Ui.dp(c, 8f)) })
  }

  // ─────────────────────────────────────────────────── My Models / plugins

  /** Coarse kind for the Inventory filter chips. */
  private fun kindOf(cls: String): String = when {
    // Checks run top to bottom, so the earlier rules win. Example: MeshPart matches Meshes before
    // the endsWith("Part") rule. TextLabel falls to GUI, and any unlisted class gives Models.
    cls == "Script" || cls == "LocalScript" || cls == "ModuleScript" -> "Scripts"
    cls == "MeshPart" || cls == "SpecialMesh" -> "Meshes"
    cls == "Sound" || cls == "SoundGroup" -> "Audio"
    cls == "Decal" || cls == "Texture" || cls == "SurfaceAppearance" -> "Images"
    cls.endsWith("Part") || cls.endsWith("Operation") || cls == "Seat" ||
      cls == "VehicleSeat" || cls == "SpawnLocation" || cls == "Terrain" -> "Parts"
    cls.endsWith("Gui") || cls.startsWith("UI") || cls.startsWith("Text") ||
      cls.startsWith("Image") || cls.endsWith("Frame") || cls == "VideoFrame" -> "GUI"
    else -> "Models"
  }

  /**
   * Builds a scrolling row of pill chips; the chip whose label equals selected is highlighted, and
   * a tap passes its label to onPick.
   */
  private fun chipRow(into: LinearLayout, labels: List<String>, selected: String,
                      onPick: (String) -> Unit) {
    val ctx = context
    val row = LinearLayout(ctx).apply {
      orientation = HORIZONTAL
      setPadding(Ui.dp(ctx, 6f), Ui.dp(ctx, 4f), Ui.dp(ctx, 6f), Ui.dp(ctx, 2f))
    }
    labels.forEach { l ->
      val on = l == selected
      row.addView(Ui.text(ctx, l, 11f, if (on) 0xFFFFFFFF.toInt() else Ui.TEXT).apply {
        setPadding(Ui.dp(ctx, 10f), Ui.dp(ctx, 4f), Ui.dp(ctx, 10f), Ui.dp(ctx, 4f))
        background = android.graphics.drawable.GradientDrawable().apply {
          setColor(if (on) Ui.ACCENT else Ui.HOVER); cornerRadius = Ui.dp(ctx, 12f).toFloat() }
        // Tapping a chip passes its label, and the callback usually sets state and calls
        // refresh().
        setOnClickListener { onPick(l) }
      }, Ui.lp(-2, -2).apply { rightMargin = Ui.dp(ctx, 5f) })
    }
    into.addView(android.widget.HorizontalScrollView(ctx).apply {
      isHorizontalScrollBarEnabled = false; addView(row) }, Ui.lp(-1, -2))
  }

  /**
   * The device view shows kind chips, the sort toggle, the import button and a tip, then the
   * inventory files, then recent downloads.
   */
  private fun myModels(into: LinearLayout) {
    val ctx = context
    // The device/Roblox switch comes first, above the per-section chips.
    chipRow(into, listOf("On this device", "My Roblox items"),
      if (invRoblox) "My Roblox items" else "On this device") { v ->
      invRoblox = v == "My Roblox items"; refresh()
    }
    // The account view is built instead of the device view.
    if (invRoblox) { robloxInventory(into); return }
    // Chip labels come from deviceKinds; picking one filters the files through kindOf.
    chipRow(into, deviceKinds, invKind) { invKind = it; refresh() }
    // Sort toggle: newest-first vs A→Z (applies to device files, plugins and Roblox items).
    val sort = LinearLayout(ctx).apply {
      orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      setPadding(Ui.dp(ctx, 10f), Ui.dp(ctx, 2f), Ui.dp(ctx, 6f), 0)
      addView(Ui.text(ctx, "Sort:", 11f, Ui.DIM))
      addView(Ui.text(ctx, if (invSortNewest) "Newest first ▾" else "Name A–Z ▾", 11f, 0xFF6CB6FF.toInt()).apply {
        setPadding(Ui.dp(ctx, 6f), Ui.dp(ctx, 4f), Ui.dp(ctx, 6f), Ui.dp(ctx, 4f))
        // Flips the sort and rebuilds; the choice is not saved between sessions.
        setOnClickListener { invSortNewest = !invSortNewest; refresh() }
      })
    }
    into.addView(sort)
    // The Plugins chip lists the installed plugins.
    if (invKind == "Plugins") { installedPlugins(into); return }
    // The import itself is done by actions.importToToolbox.
    into.addView(Ui.iconTextButton(ctx, Icons.general(ctx, "Open"),
      "Import .rbxm / .rbxmx…") { actions.importToToolbox() },
      Ui.lp(-1, -2).apply { setMargins(Ui.dp(ctx, 8f), Ui.dp(ctx, 4f), Ui.dp(ctx, 8f), Ui.dp(ctx, 4f)) })
    into.addView(Ui.text(ctx, "Tip: long-press anything in the Explorer (parts, models, sounds, meshes, scripts, GUIs…) and drag it here to keep it.",
      11f, Ui.DIM).apply {
      isSingleLine = false; setPadding(Ui.dp(ctx, 12f), Ui.dp(ctx, 2f), Ui.dp(ctx, 12f), Ui.dp(ctx, 4f)) })

    // Top-level files use their bare file name as the meta key, and recent files use a "recent/"
    // prefix, so same-named files in the two folders keep separate classes. A missing entry means
    // Model.
    fun clsOf(f: File, isRecent: Boolean) =
      meta.getString((if (isRecent) "recent/" else "") + f.name, null) ?: "Model"
    fun keep(f: File, isRecent: Boolean) =
      invKind == "All" || kindOf(clsOf(f, isRecent)) == invKind
    // listFiles returns null when the folder cannot be listed, which gives an empty list; the
    // recent subfolder is skipped because isFile is false for it.
    val files = libraryDir.listFiles()?.filter { it.isFile && keep(it, false) }.orEmpty().sortedFiles()
    // Recent downloads are always newest first and capped at 30, whatever the sort toggle says.
    val recent = File(libraryDir, "recent").listFiles()?.filter { it.isFile && keep(it, true) }
      ?.sortedByDescending { it.lastModified() }?.take(30).orEmpty()
    // The empty message depends on whether a kind filter is active.
    if (files.isEmpty() && recent.isEmpty()) {
      into.addView(Ui.text(ctx,
        if (invKind != "All") "Nothing of this kind in your inventory yet."
        else "Your inventory is empty.\n" +
             "Drag objects here from the Explorer, import a model file, or insert something from the Creator Store.",
        12f, Ui.DIM).apply {
        isSingleLine = false; setPadding(Ui.dp(ctx, 12f), Ui.dp(ctx, 8f), Ui.dp(ctx, 12f), 0) })
    }
    if (files.isNotEmpty()) {
      section(into, "MY INVENTORY")
      files.forEach { f -> modelRow(into, f, isRecent = false) }
    }
    if (recent.isNotEmpty()) {
      section(into, "RECENTLY INSERTED")
      recent.forEach { f -> modelRow(into, f, isRecent = true) }
    }
  }

  /**
   * One inventory row: tapping inserts the file, and a long press opens Insert, Rename and Delete.
   */
  private fun modelRow(into: LinearLayout, f: File, isRecent: Boolean) {
    val c = context
    // Uses the same meta key scheme as clsOf in myModels to pick the row's icon.
    val cls = meta.getString((if (isRecent) "recent/" else "") + f.name, null) ?: "Model"
    // A tap reads and inserts the file on a background thread.
    val row = Ui.iconTextButton(c, Icons.instance(c, cls), f.nameWithoutExtension, Ui.HOVER) {
      insertFile(f)
    }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL
      // The long-press menu maps item indexes 0, 1 and 2 to the three options.
      setOnLongClickListener {
        val options = listOf("Insert", "Rename…", "Delete")
        Glass.show(Dialogs.themed(c)
          .setTitle(f.nameWithoutExtension)
          .setItems(options.toTypedArray()) { _, i ->
            when (i) {
              0 -> insertFile(f)
              1 -> Dialogs.prompt(c, "Rename", f.nameWithoutExtension) { n ->
                val dst = File(f.parentFile, safeName(n) + "." + f.extension)
                // Renames only when the target name is free and the rename succeeds; the class
                // entry then moves to the new key.
                if (!dst.exists() && f.renameTo(dst)) {
                  val pre = if (isRecent) "recent/" else ""
                  meta.edit().putString(pre + dst.name, cls)
                    .remove(pre + f.name).apply()
                }
                // Rebuilds the list even when the rename was skipped.
                refresh()
              }
              2 -> Dialogs.confirm(c, "Remove from Toolbox",
                "Delete ${f.nameWithoutExtension} from your toolbox?", "Delete") {
                // Removes the file and rebuilds the list.
                f.delete(); refresh()
              }
            }
          })
        true
      }
    }
    into.addView(row, Ui.lp(-1, -2).apply { setMargins(Ui.dp(c, 8f), Ui.dp(c, 2f), Ui.dp(c, 8f), Ui.dp(c, 2f)) })
  }

  /**
   * Besides "All" and "Plugins", these labels match the values kindOf can return.
   */
  private val deviceKinds = listOf("All", "Models", "Parts", "Meshes", "Scripts", "GUI", "Audio", "Images", "Plugins")

  /** Apply the chosen sort (A→Z or newest) to a file list. */
  private fun List<File>.sortedFiles(): List<File> =
    if (invSortNewest) sortedByDescending { it.lastModified() }
    else sortedBy { it.name.lowercase() }

  /** Installed plugins, listed in Inventory. Tap one to turn it on/off or
   *  uninstall it. */
  private fun installedPlugins(into: LinearLayout) {
    // Lists the plugin files; tapping one offers to turn it on or off, or to uninstall it.
    val c = context
    // Newest-first sorts by modified time; otherwise the order of studio.plugins.list() is kept.
    val listed = studio.plugins.list().let { l -> if (invSortNewest) l.sortedByDescending { it.lastModified() } else l }
    if (listed.isEmpty()) {
      into.addView(Ui.text(c, "No plugins installed. Get some from the Creator Store (Plugins) or " +
        "My Roblox items → Plugins.", 12f, Ui.DIM).apply {
        isSingleLine = false; setPadding(Ui.dp(c, 12f), Ui.dp(c, 8f), Ui.dp(c, 12f), 0) })
      return
    }
    listed.forEach { f ->
      val on = studio.plugins.isEnabled(f)
      // Disabled plugins get an "(off)" suffix.
      val label = f.nameWithoutExtension + (if (on) "" else "  (off)")
      into.addView(Ui.iconTextButton(c, Icons.instance(c, "Plugin"), label, Ui.HOVER) {
        // The first option's wording depends on whether the plugin is on when the row is built.
        val opts = listOf(if (on) "Turn off" else "Turn on", "Uninstall")
        Glass.show(Dialogs.themed(c).setTitle(f.nameWithoutExtension)
          .setItems(opts.toTypedArray()) { _, i ->
            if (i == 0) { studio.plugins.setEnabled(f, !on); studio.plugins.loadAll() }
            else Dialogs.confirm(c, "Remove plugin", "Uninstall ${f.nameWithoutExtension}?", "Remove") {
              // After removal, loadAll reloads the plugin set and the list is rebuilt without it.
              studio.plugins.remove(f); studio.plugins.loadAll(); refresh()
            }
            // Rebuilds right after the choice; an uninstall rebuilds again once it is confirmed.
            refresh()
          })
      }.apply { gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL },
        Ui.lp(-1, -2).apply { setMargins(Ui.dp(c, 8f), Ui.dp(c, 2f), Ui.dp(c, 8f), Ui.dp(c, 2f)) })
    }
  }

  /**
   * Shows the category chips, then a sign-in prompt, a spinner while loading, an empty message, or
   * the item rows with an optional "Load more" button.
   */
  private fun robloxInventory(into: LinearLayout) {
    val ctx = context
    val activity = ctx as android.app.Activity
    // Picking a chip maps its label back to an index; an unknown label gives 0.
    chipRow(into, robloxCats.map { it.label },
      robloxCats[invRobloxCat].label) { l ->
      invRobloxCat = robloxCats.indexOfFirst { it.label == l }.coerceAtLeast(0); refresh()
    }
    // Guests get a sign-in button, which rebuilds the tab after a successful sign-in.
    if (RobloxApi.isGuest(ctx)) {
      into.addView(Ui.text(ctx,
        "Sign in to see the models, meshes, plugins and other items on your Roblox account.",
        12f, Ui.DIM).apply {
        isSingleLine = false; setPadding(Ui.dp(ctx, 12f), Ui.dp(ctx, 8f), Ui.dp(ctx, 12f), Ui.dp(ctx, 6f)) })
      into.addView(Ui.button(ctx, "Sign in with Roblox") { AccountUi.signIn(activity) { refresh() } },
        Ui.lp(-1, -2).apply { setMargins(Ui.dp(ctx, 8f), 0, Ui.dp(ctx, 8f), 0) })
      return
    }
    // invCache is keyed by the chip index, so each category keeps its own list and cursor.
    val cat = robloxCats[invRobloxCat]
    val key = invRobloxCat
    val cached = invCache[key]
    // Controls row (item count, Reload), shown above the list.
    into.addView(LinearLayout(ctx).apply {
      orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      setPadding(Ui.dp(ctx, 10f), 0, Ui.dp(ctx, 6f), 0)
      // The item count shows only once the category is in the cache.
      addView(Ui.text(ctx, cached?.let { "${it.first.size} item${if (it.first.size == 1) "" else "s"}" } ?: "",
        11f, Ui.DIM), Ui.lp(0, -2, 1f))
      addView(Ui.text(ctx, "Reload", 11f, 0xFF6CB6FF.toInt()).apply {
        setPadding(Ui.dp(ctx, 6f), Ui.dp(ctx, 4f), Ui.dp(ctx, 6f), Ui.dp(ctx, 4f))
        // Reload drops the cache entry; the rebuild then finds no entry and starts again from the
        // first page.
        setOnClickListener { invCache.remove(key); refresh() }
      })
    })
    // With no cache entry, a spinner shows and a load starts; its post rebuilds the tab if the
    // user is still on it.
    if (cached == null) {
      into.addView(android.widget.ProgressBar(ctx).apply { isIndeterminate = true },
        Ui.lp(Ui.dp(ctx, 32f), Ui.dp(ctx, 32f)).apply {
          gravity = Gravity.CENTER_HORIZONTAL; topMargin = Ui.dp(ctx, 12f) })
      loadInventory(key, cat, null)
      return
    }
    val (items, next) = cached
    if (items.isEmpty()) {
      into.addView(Ui.text(ctx, "No ${cat.label.lowercase()} on your account.", 12f, Ui.DIM).apply {
        setPadding(Ui.dp(ctx, 12f), Ui.dp(ctx, 8f), 0, 0) })
      return
    }
    // Newest-first keeps the server order; A→Z sorts by lowercase name.
    val sorted = if (invSortNewest) items else items.sortedBy { it.name.lowercase() }
    // Vertical list: thumbnail + name. Tap to insert, long-press to copy the
    // asset ID.
    sorted.forEach { item: RobloxApi.InvItem ->
      val row = LinearLayout(ctx).apply {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(Ui.dp(ctx, 6f), Ui.dp(ctx, 3f), Ui.dp(ctx, 6f), Ui.dp(ctx, 3f))
        background = Ui.rippleBg(ctx, Ui.HOVER, 4f)
        // Tapping inserts through insertInventoryItem with the current chip's category.
        setOnClickListener { insertInventoryItem(item, cat) }
        // A long press copies the numeric asset id as plain text.
        setOnLongClickListener {
          (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
            ClipData.newPlainText("Asset ID", item.id.toString()))
          studio.toast("Copied asset ID ${item.id}"); true
        }
      }
      row.addView(ImageView(ctx).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setBackgroundColor(Ui.blend(Ui.PANEL, 0xFF000000.toInt(), 0.08f))
        // The thumbnail is looked up by its known URL under the "url:" key.
        val bm = invThumbs[item.id]?.let { ImageLoader.getKey("url:" + it) }
        if (bm != null) setImageBitmap(bm)
        else {
          // Until a bitmap is available, the row shows a generic icon chosen by category.
          setImageDrawable(Icons.general(ctx, if (cat.insertAs == RobloxApi.Category.PLUGINS) "ManagePlugins" else "Toolbox"))
          // Parks the view under its URL key, so the ImageLoader listener can fill it later.
          invThumbs[item.id]?.let { u -> invThumbViews.getOrPut("url:$u") { ArrayList() }.add(this) }
        }
      }, Ui.lp(Ui.dp(ctx, 40f), Ui.dp(ctx, 40f)).apply { rightMargin = Ui.dp(ctx, 8f) })
      row.addView(Ui.text(ctx, item.name, 12f).apply {
        maxLines = 2; isSingleLine = false; ellipsize = android.text.TextUtils.TruncateAt.END
      }, Ui.lp(0, -2, 1f))
      into.addView(row, Ui.lp(-1, -2).apply { setMargins(Ui.dp(ctx, 4f), Ui.dp(ctx, 1f), Ui.dp(ctx, 4f), Ui.dp(ctx, 1f)) })
    }
    // Shown while a next cursor exists; the label reflects invLoading when the list was built, and
    // a tap during a load does nothing.
    if (next != null) into.addView(Ui.button(ctx, if (invLoading) "Loading…" else "Load more") {
      if (!invLoading) loadInventory(key, cat, next)
    }, Ui.lp(-1, -2).apply { setMargins(Ui.dp(ctx, 8f), Ui.dp(ctx, 6f), Ui.dp(ctx, 8f), Ui.dp(ctx, 8f)) })
  }

  /**
   * Loads one page of account items on the net thread, merges it into invCache, then rebuilds the
   * tab if the user is still on it.
   */
  private fun loadInventory(key: Int, cat: InvCat, cursor: String?) {
    // Only one inventory load runs at a time, across all categories.
    if (invLoading) return
    invLoading = true
    val ctx = context
    net.execute {
      val loaded = try {
        val uid = RobloxApi.userId(ctx)
        // Fetch the category's type(s). On the first page every type is
        // pulled and merged; "Load more" continues only the primary type.
        val pages = if (cursor != null) listOf(RobloxApi.inventory(ctx, uid, cat.types[0], cursor))
        else cat.types.map {
          // A type Roblox rejects shouldn't sink the whole category; keep
          // whatever else loaded. If the primary type fails, surface the real
          // error so the user sees what's wrong.
          try {
            RobloxApi.inventory(ctx, uid, it, null)
          } catch (e: Exception) {
            // A failing secondary type contributes nothing; a failing primary type fails the whole
            // load.
            if (it == cat.types[0]) throw e else Pair(emptyList<RobloxApi.InvItem>(), null)
          }
        }
        // Items that appear under more than one type are merged by id.
        val more = pages.flatMap { it.first }.distinctBy { it.id }
        val thumbs = try {
          // Thumbnail URLs are requested only for ids not seen before, 100 per call; if this
          // fails, the map is empty.
          more.map { it.id }.filter { it !in invThumbs }.chunked(100)
            .flatMap { RobloxApi.thumbnailUrls(it, "150x150").entries }.associate { it.toPair() }
        } catch (e: Exception) { emptyMap() }
        // The next cursor comes from the first page, the primary type, which is the only one "Load
        // more" continues.
        Result.success(Triple(more, pages.first().second, thumbs))
      } catch (e: Exception) {
        Result.failure(e)
      }
      post {
        invLoading = false
        // Success saves the new thumbnail URLs, then merges the items into the cache.
        loaded.fold({ (more, next, thumbs) ->
          thumbs.filterValues { it.isNotEmpty() }.forEach { (id, u) -> invThumbs[id] = u }
          // A continuation appends to the cached list; a first-page load starts a new list.
          val merged = (if (cursor != null) invCache[key]?.first ?: ArrayList() else ArrayList())
          // Skips ids already in the list, so pages that overlap do not duplicate rows.
          more.forEach { if (merged.none { m -> m.id == it.id }) merged.add(it) }
          invCache[key] = merged to next
          // Rebuilds only if the user is still on the Inventory tab in the account view.
          if (tab == 1 && invRoblox) refresh()
        }, { e ->
          // Cache the empty result of a first-page failure so it doesn't trigger
          // an endless retry loop; the toast explains, the Reload button retries.
          if (cursor == null) invCache[key] = ArrayList<RobloxApi.InvItem>() to null
          // The toast names the category and repeats the exception message.
          studio.toast("Couldn't load your ${cat.label.lowercase()}: ${e.message}")
          if (tab == 1 && invRoblox) refresh()
        })
      }
    }
  }

  private fun insertInventoryItem(item: RobloxApi.InvItem, cat: InvCat) {
    // Wraps the inventory item as a store item, with the signed-in user's name as creator, so
    // insertAsset can handle it.
    val asset = RobloxApi.Item(item.id, item.name, RobloxApi.userName(context), false, "", 0, 0, false, false)
    // Animations are inserted as an Animation instance pointing at the asset id, not downloaded;
    // this is matched by the chip label.
    if (cat.label == "Animations") {
      synchronized(studio.lock) {
        val anim = InstanceFactory.create("Animation")
        anim.name = item.name.take(40).ifBlank { "Animation" }
        anim.set("AnimationId", "rbxassetid://${item.id}")
        // Parent under the selection unless it's a service other than
        // Workspace; otherwise under Workspace.
        val parent = studio.selection.firstOrNull()?.let { sel ->
          if (sel.isService && sel.className != "Workspace") null else sel
        } ?: studio.model.workspace
        studio.undo.begin("Insert animation")
        studio.reparent(anim, parent)
        studio.undo.commit()
        studio.selection.clear(); studio.selection.add(anim)
      }
      studio.listeners.forEach { it.onSelectionChanged() }
      studio.toast("Added animation ${item.name}")
      return
    }
    // Every other category goes through insertAsset with the chip's target category.
    insertAsset(asset, cat.insertAs)
  }

  /**
   * Reads and parses the file on a new thread. A place file is refused with a log message, at most
   * five parse warnings are logged, and the insert runs on the UI thread.
   */
  private fun insertFile(f: File) {
    Thread {
      try {
        val doc = RbxFile.read(f.readBytes())
        if (RbxFile.isPlace(doc)) { OutputLog.error("${f.name} is a place file; open it with File → Open"); return@Thread }
        doc.warnings.take(5).forEach { OutputLog.warn(it) }
        studio.main.post { studio.insertDocument(doc) }
      } catch (e: Exception) {
        OutputLog.error("Could not insert ${f.name}: ${e.message}")
      }
    }.start()
  }

  /**
   * Replaces characters outside letters, digits, dot, underscore, space and hyphen with "_", uses
   * "Model" when blank, and cuts to 60 characters. Example: "My/Car!" gives "My_Car_".
   */
  private fun safeName(name: String) =
    name.replace(Regex("[^A-Za-z0-9._ -]"), "_").ifBlank { "Model" }.take(60)

  /**
   * Put model [bytes] into the toolbox library as
   * `<sanitized name>.rbxm`, de-duplicating by appending " (2)", " (3)", …
   * then show the Inventory tab so the new card appears. [cls] (optional)
   * sets the card's class so it gets the right icon and kind.
   */
  fun saveToLibrary(name: String, bytes: ByteArray, cls: String? = null) {
    // The sanitized name is the base of the file name.
    var base = safeName(name)
    // Strip an extension the caller may have included, then add .rbxm.
    if (base.endsWith(".rbxm") || base.endsWith(".rbxmx"))
      // Example: "Car.rbxmx" becomes "Car", so the saved file is "Car.rbxm".
      base = base.substringBeforeLast('.')
    var dest = File(libraryDir, "$base.rbxm")
    var n = 2
    // Example: if Car.rbxm exists, this tries Car (2).rbxm, then Car (3).rbxm, until a free name
    // turns up.
    while (dest.exists()) { dest = File(libraryDir, "$base ($n).rbxm"); n++ }
    dest.writeBytes(bytes)
    // The class is stored under the bare file name, which is the key myModels reads for top-level
    // files.
    if (cls != null) meta.edit().putString(dest.name, cls).apply()
    // Switches to the Inventory tab, so the new card is visible at once.
    tab = 1; refresh()
  }

  /** Adapter for the Creator Store result grid. */
  private inner class MarketAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<VH>() {
    /**
     * The count always reflects items, so every change to items must be followed by a notify call.
     */
    override fun getItemCount() = items.size
    /**
     * Builds one card: a square image with a price badge and an info button, then the name and the
     * creator line.
     */
    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): VH {
      val ctx = parent.context
      val root = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(Ui.dp(ctx, 4f), Ui.dp(ctx, 4f), Ui.dp(ctx, 4f), Ui.dp(ctx, 6f))
        background = Ui.rippleBg(ctx, Ui.CARD, 4f)
        layoutParams = androidx.recyclerview.widget.RecyclerView.LayoutParams(
          -1, -2).apply { setMargins(Ui.dp(ctx, 3f), Ui.dp(ctx, 3f),
            Ui.dp(ctx, 3f), Ui.dp(ctx, 3f)) }
      }
      // Square thumbnail: the height follows the measured width.
      val img = object : ImageView(ctx) {
        // Measuring with the width spec for both sides makes the thumbnail square.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
          super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }
      }.apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setBackgroundColor(Ui.blend(Ui.PANEL, 0xFF000000.toInt(), 0.08f))
      }
      val imgFrame = android.widget.FrameLayout(ctx)
      imgFrame.addView(img, android.widget.FrameLayout.LayoutParams(-1, -2))
      // The price badge is hidden for free items in onBindViewHolder.
      val badge = Ui.text(ctx, "", 10f, 0xFF1B1B1B.toInt(), true).apply {
        setPadding(Ui.dp(ctx, 5f), Ui.dp(ctx, 1f), Ui.dp(ctx, 5f), Ui.dp(ctx, 1f))
        background = android.graphics.drawable.GradientDrawable().apply {
          setColor(0xFFFFB74D.toInt()); cornerRadius = Ui.dp(ctx, 4f).toFloat()
        }
      }
      imgFrame.addView(badge, android.widget.FrameLayout.LayoutParams(
        -2, -2, Gravity.TOP or Gravity.START).apply {
        setMargins(Ui.dp(ctx, 3f), Ui.dp(ctx, 3f), 0, 0) })
      // Info button: opens the full detail sheet without inserting, so users
      // can read before deciding.
      val infoBtn = Ui.text(ctx, "ⓘ", 15f, 0xFFFFFFFF.toInt(), true).apply {
        gravity = Gravity.CENTER
        background = android.graphics.drawable.GradientDrawable().apply {
          shape = android.graphics.drawable.GradientDrawable.OVAL; setColor(0x99000000.toInt())
        }
        contentDescription = "Details"
      }
      imgFrame.addView(infoBtn, android.widget.FrameLayout.LayoutParams(
        Ui.dp(ctx, 26f), Ui.dp(ctx, 26f), Gravity.TOP or Gravity.END).apply {
        setMargins(0, Ui.dp(ctx, 2f), Ui.dp(ctx, 2f), 0) })
      root.addView(imgFrame, Ui.lp(-1, -2))
      val name = Ui.text(ctx, "", 12f, Ui.TEXT).apply {
        maxLines = 2; isSingleLine = false
        ellipsize = android.text.TextUtils.TruncateAt.END
        setPadding(0, Ui.dp(ctx, 4f), 0, 0)
      }
      val by = Ui.text(ctx, "", 10f, Ui.DIM).apply {
        ellipsize = android.text.TextUtils.TruncateAt.END
      }
      root.addView(name); root.addView(by)
      // The holder keeps the child views, so binding does not search for them.
      return VH(root, img, name, by, badge, infoBtn)
    }
    /**
     * Rebinds every field and listener, since recycled holders still carry the previous item's
     * values.
     */
    override fun onBindViewHolder(h: VH, position: Int) {
      val it = items[position]
      h.name.text = it.name
      val lp = it.likePercent
      // A negative like percentage means there is no rating, and the thumbs-up part is left out.
      h.by.text = it.creator + if (lp >= 0) "  ·  👍 $lp%" else ""
      h.by.setTextColor(if (it.verified) 0xFF6CB6FF.toInt() else Ui.DIM)
      h.badge.visibility = if (it.isPaid) View.VISIBLE else View.GONE
      h.badge.text = it.priceText
      // Paid items are shown slightly faded.
      h.img.alpha = if (it.isPaid) 0.75f else 1f
      val bm = thumbUrls[it.id]?.let { u -> ImageLoader.getKey("url:" + u) }
      // When the bitmap is missing, the image is cleared so a recycled card does not show another
      // item's picture; the listener rebinds it later.
      if (bm != null) h.img.setImageBitmap(bm) else h.img.setImageDrawable(null)
      // A tap uses the category selected when tapped; paid items open the purchase dialog instead
      // of inserting.
      h.root.setOnClickListener { _ -> if (it.isPaid) paidDialog(it, category) else insertAsset(it) }
      h.root.setOnLongClickListener { _ -> showDetails(it); true }
      h.info.setOnClickListener { _ -> showDetails(it) }
    }
  }
  /**
   * Holds the card's root and the child views that onBindViewHolder fills for each item.
   */
  private class VH(
    val root: LinearLayout, val img: ImageView, val name: TextView,
    val by: TextView, val badge: TextView, val info: View
  ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(root)

}
