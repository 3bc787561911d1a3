/*
 * Builds the caption window that floats over other apps and keeps its rows in step with caption
 * snapshots. attach builds the view tree once and adds it to the window manager. render compares
 * the previous snapshot with the new one to add, remove and rebind rows, and detach takes the
 * window away. One layout params object is shared by the size button, the drag listener and
 * applySize. Size and position are saved to preferences, so the next host opens where the user
 * left it, and taps on a ready row call the listener from setOnTranslateRequested.
 */
package com.rendavo.mobile.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.rendavo.mobile.R

/**
 * Preference keys for the chosen size and the last dragged position, read when the host is built
 * and written on each size tap or at the end of each drag.
 */
private const val SIZE_KEY = "captionOverlaySize"
private const val X_KEY = "captionOverlayX"
private const val Y_KEY = "captionOverlayY"
private const val PANEL_COLOR = 0xFF15181E.toInt()
private const val ACCENT_COLOR = 0xFF4FC3F7.toInt()

/**
 * The window that shows the captions over other apps; the controller calls it on the main thread.
 * Views carry tags ("overlay", "overlay-drag", "overlay-size", "overlay-captions", rows their
 * segment id) so they can be found from the window manager.
 */
class AndroidCaptureOverlayHost(private val context: Context) : CaptureOverlayHost {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val preferences = CaptureOverlayPreferences.preferences(context)
    // A getter, so each read gets the display metrics as they are at that moment, not as they were
    // when the host was built.
    private val metrics get() = context.resources.displayMetrics
    private var size = CaptureOverlaySize.fromStorage(preferences.getString(SIZE_KEY, null))
    // Starts as a no-op, so a tap on a ready row before a listener is set does nothing.
    private var onTranslateRequested: (String) -> Unit = {}
    // Non-null exactly while the root is added to the window manager; render and detach return
    // early when it is null.
    private var window: OverlayWindow? = null
    // One params object serves the host's whole life: applySize and the drag listener change it in
    // place, and updateViewLayout pushes it to the live window. FLAG_NOT_FOCUSABLE leaves key
    // input to the app underneath, and the overlay type is allowed only when canShow is true.
    private val params = WindowManager.LayoutParams(
        WRAP_CONTENT,
        WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply {
        // Top-start gravity makes x and y offsets from the screen's top-left, which the drag
        // limits below rely on; the 16 and 96 dp defaults hold only until a drag saves a position.
        gravity = Gravity.TOP or Gravity.START
        x = preferences.getInt(X_KEY, context.dp(16))
        y = preferences.getInt(Y_KEY, context.dp(96))
    }

    override fun canShow(): Boolean = Settings.canDrawOverlays(context)

    override fun setOnTranslateRequested(listener: (String) -> Unit) {
        onTranslateRequested = listener
    }

    /** Builds and adds the window once; the controller renders the snapshot right after. */
    override fun attach(snapshot: CaptureOverlaySnapshot) {
        // Calling attach again while a window exists does nothing, so the root is never added
        // twice.
        if (window != null) return
        val captions = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; tag = "overlay-captions" }
        val scroll = ScrollView(context).apply { addView(captions) }
        val placeholder = TextView(context).apply {
            setText(R.string.overlay_waiting_for_captions)
            setTextColor(opaqueCompositeColor(PANEL_COLOR, Color.WHITE, 170))
            setPadding(0, context.dp(8), 0, context.dp(8))
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = "overlay"
            background = shape(PANEL_COLOR, GradientDrawable.RECTANGLE).apply { cornerRadius = context.dp(16).toFloat() }
            setPadding(context.dp(12), context.dp(6), context.dp(12), context.dp(10))
        }
        // Built before the header so that the size button's click handler can pass it to
        // applySize.
        val window = OverlayWindow(root, captions, scroll, placeholder)
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            tag = "overlay-drag"
            // The bar is the visible handle; touches on it fall through to the header's listener.
            addView(View(context).apply { setBackgroundColor(opaqueCompositeColor(PANEL_COLOR, Color.WHITE, 96)) },
                LinearLayout.LayoutParams(0, context.dp(4), 1f).apply { marginEnd = context.dp(12) })
            addView(TextView(context).apply {
                tag = "overlay-size"
                setText(R.string.overlay_size)
                contentDescription = context.getString(R.string.overlay_change_size)
                setTextColor(Color.WHITE)
                setPadding(context.dp(10), context.dp(10), context.dp(10), context.dp(10))
                // Each tap moves to the next size, stores it, and resizes the width and the
                // caption area. The window is already added, so the changed params take effect
                // only through updateViewLayout.
                setOnClickListener {
                    size = size.next()
                    preferences.edit().putString(SIZE_KEY, size.storageValue).apply()
                    applySize(window)
                    windowManager.updateViewLayout(root, params)
                }
            })
            // Third child of the header; the start harness's overlay return command clicks header
            // child 2, so this order must hold.
            addView(interpreterAppControl(context, shape(opaqueCompositeColor(PANEL_COLOR, ACCENT_COLOR, 64), GradientDrawable.OVAL)))
        }
        // The listener moves the header's parent, which is the root added to the window manager.
        header.setOnTouchListener(OverlayDragTouchListener(
            manager = windowManager,
            params = params,
            maximumX = { width -> (metrics.widthPixels - width).coerceAtLeast(0) },
            maximumY = { (metrics.heightPixels - root.height).coerceAtLeast(0) },
            onMoved = { _, _ -> },
            onFinished = { preferences.edit().putInt(X_KEY, params.x).putInt(Y_KEY, params.y).apply() },
        ))
        // Add order sets the vertical layout: drag handle on top, then the scrolling captions,
        // then the waiting text.
        root.addView(header)
        root.addView(scroll)
        root.addView(placeholder)
        // Sized before addView so the window first appears at the stored size.
        applySize(window)
        windowManager.addView(root, params)
        // Stored only after addView returns; if addView throws, window stays null and a later
        // attach builds again.
        this.window = window
    }

    override fun render(snapshot: CaptureOverlaySnapshot) {
        val window = window ?: return
        // Measured before any row changes, so it reflects whether the user was following the old
        // list; the plan uses it to decide whether to scroll down to the new rows.
        val following = isOverlayFollowingLatest(window.scroll.scrollY, window.captions.height, window.scroll.height)
        // Compares the last rendered lines with the new ones by segment id; rows present in both
        // are kept and only rebound.
        val plan = overlayRowRenderPlan(window.snapshot.lines, snapshot.lines)
        // Removals run first so the insert indexes below match the new line order. For example,
        // when a, b, c become b, c, d, removing a leaves b, c, and d then goes in at index 2.
        plan.removedIds.forEach { id -> window.rows.remove(id)?.let { row -> window.captions.removeView(row.root) } }
        val added = plan.addedIds.toSet()
        // Lines come in display order, so inserting each added row at its index keeps the order.
        snapshot.lines.forEachIndexed { index, line ->
            if (line.segmentId in added) {
                window.rows[line.segmentId] = captionRow(line.segmentId).also { window.captions.addView(it.root, index) }
            }
            // getValue throws for a segment id that is neither kept nor added, so every line must
            // have a row by this point. Every row is rebound, because text, finality and
            // translation state also change on kept rows.
            bind(window.rows.getValue(line.segmentId), line)
        }
        // Saved so the next render compares against what is now on screen.
        window.snapshot = snapshot
        // An empty snapshot shows the waiting text in place of the caption list, and the other way
        // round.
        window.placeholder.visibility = if (snapshot.lines.isEmpty()) View.VISIBLE else View.GONE
        window.scroll.visibility = if (snapshot.lines.isEmpty()) View.GONE else View.VISIBLE
        if (plan.shouldScrollToLatest(following)) {
            // Posted so it runs after the new rows are laid out; ScrollView clamps to the bottom.
            window.scroll.post { window.scroll.scrollTo(0, window.captions.height) }
        }
    }

    override fun detach() {
        val window = window ?: return
        this.window = null
        windowManager.removeView(window.root)
    }

    private fun applySize(window: OverlayWindow) {
        // The width is the size's width in pixels, capped at the screen width: if that comes to
        // 800 px on a 720 px screen, the window is 720 px wide. The height stays WRAP_CONTENT,
        // while the caption area gets a fixed height, so long lists scroll inside it.
        params.width = minOf(context.dp(size.widthDp), metrics.widthPixels)
        window.scroll.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, context.dp(size.contentHeightDp))
    }

    private fun bind(row: CaptionRow, line: CaptureOverlayLine) {
        val action = translationActionFor(line)
        row.source.text = line.original
        // Text that is not yet final is drawn dimmer than final text.
        row.source.setTextColor(if (line.isFinal) Color.WHITE else opaqueCompositeColor(PANEL_COLOR, Color.WHITE, 170))
        row.translation.text = line.translation
        // The translation block shows only when there is translation text, and the spinner only
        // while the action is LOADING.
        row.translationBlock.visibility = if (line.translation.isBlank()) View.GONE else View.VISIBLE
        row.translationProgress.visibility =
            if (action == CaptureOverlayTranslationAction.LOADING) View.VISIBLE else View.GONE
        val ready = action == CaptureOverlayTranslationAction.READY
        // Only READY rows take taps; in every other state the listener is removed and the row is
        // made unclickable.
        row.root.setOnClickListener(if (ready) View.OnClickListener { onTranslateRequested(line.segmentId) } else null)
        row.root.isClickable = ready
    }

    // Child order is fixed: source text 0, spinner 1, translation block 2, and inside the block
    // the rail 0 and text 1. The start harness's overlay rows command reads rows by these indexes.
    private fun captionRow(segmentId: String): CaptionRow {
        val source = TextView(context).apply { textSize = 16f }
        val progress = ProgressBar(context, null, android.R.attr.progressBarStyleSmall)
        val rail = View(context).apply { setBackgroundColor(ACCENT_COLOR) }
        val translation = TextView(context).apply {
            textSize = 15f
            setTextColor(opaqueCompositeColor(PANEL_COLOR, Color.WHITE, 220))
            setPadding(context.dp(8), context.dp(2), 0, context.dp(2))
        }
        val block = LinearLayout(context).apply {
            setBackgroundColor(opaqueCompositeColor(PANEL_COLOR, ACCENT_COLOR, 40))
            addView(rail, LinearLayout.LayoutParams(context.dp(3), MATCH_PARENT))
            addView(translation)
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Tagged with its segment id, so a row can be found among the window manager's views.
            tag = segmentId
            setPadding(0, context.dp(6), 0, context.dp(6))
            addView(source)
            addView(progress)
            addView(block)
        }
        return CaptionRow(root, source, progress, rail, block, translation)
    }

    private fun shape(color: Int, kind: Int) = GradientDrawable().apply { shape = kind; setColor(color) }
}
