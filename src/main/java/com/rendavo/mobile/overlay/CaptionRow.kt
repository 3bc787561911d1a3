/*
 * Holds the views of one caption row: source text plus a translation block with its rail and
 * progress bar.
 */
package com.rendavo.mobile.overlay

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

data class CaptionRow(
    val root: LinearLayout,
    val source: TextView,
    val translationProgress: ProgressBar,
    val translationRail: View,
    val translationBlock: LinearLayout,
    val translation: TextView
)
