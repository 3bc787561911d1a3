/*
 * Builds a 44dp overlay button that shows the launcher icon and brings up MainActivity when
 * tapped. The caller supplies the background, and the layout params assume a LinearLayout parent.
 */
package com.rendavo.mobile.overlay

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.rendavo.mobile.MainActivity
import com.rendavo.mobile.R
import kotlin.math.roundToInt

/** Creates the control that returns to the interpreter app. */
internal fun interpreterAppControl(context: Context, background: Drawable): ImageButton {
    val diameter = context.dp(44)
    return ImageButton(context).apply {
        setImageResource(R.mipmap.ic_launcher)
        this.background = background
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        contentDescription = context.getString(R.string.overlay_return_to_interpreter)
        // The 8dp padding on each side leaves a 28dp area, and CENTER_INSIDE shrinks the icon to
        // fit it without cropping.
        setPadding(context.dp(8), context.dp(8), context.dp(8), context.dp(8)); layoutParams = LinearLayout.LayoutParams(diameter, diameter).apply { marginEnd = context.dp(6) }
        setOnClickListener { openInterpreter(context) }
    }
}

private fun openInterpreter(context: Context) {
    val intent = Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/**
 * Rounds to the nearest pixel: 44dp at density 2.625 is 115.5, which becomes 116.
 */
internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
