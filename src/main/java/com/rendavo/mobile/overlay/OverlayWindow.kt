package com.rendavo.mobile.overlay

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

/** One overlay window with its caption rows and the last snapshot shown. */
data class OverlayWindow(
    val root: LinearLayout,
    val captions: LinearLayout,
    val scroll: ScrollView,
    val placeholder: View,
    val rows: LinkedHashMap<String, CaptionRow> = linkedMapOf(),
    var snapshot: CaptureOverlaySnapshot = CaptureOverlaySnapshot(emptyList()),
)
