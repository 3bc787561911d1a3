/*
 * Covers the overlay's pure rules. It diffs old and new line lists into entered, removed and kept
 * ids with a visible-change flag, decides from scroll geometry whether the view follows the latest
 * line, and picks a translation action for each line.
 */
package com.rendavo.mobile.overlay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OverlayRulesTest {
    private fun line(id: String, text: String = "hi", final: Boolean = true, translating: Boolean = false) =
        CaptureOverlayLine(id, text, "", final, translating, "en", null)

    @Test
    fun rowPlanSaysWhatEntersLeavesAndWhenToScroll() {
        val a = line("a")
        val b = line("b")
        val plan = overlayRowRenderPlan(listOf(a, b), listOf(b, line("c"), line("d")))
        // For a → b to b, c, d: c and d enter, a leaves, b is kept, and the entries count as
        // visible. Scrolling happens only when the view is following.
        assertEquals(CaptureOverlayRowRenderPlan(listOf("c", "d"), listOf("a"), listOf("b"), true), plan)
        assertTrue(plan.shouldScrollToLatest(true))
        assertFalse(plan.shouldScrollToLatest(false))
        // Changed text in the same rows is visible; a plain removal or no change is not.
        assertTrue(overlayRowRenderPlan(listOf(a, b), listOf(a, b.copy(original = "hello"))).hasVisibleChange)
        assertFalse(overlayRowRenderPlan(listOf(a, b), listOf(b)).hasVisibleChange)
        assertFalse(overlayRowRenderPlan(listOf(a, b), listOf(a, b)).hasVisibleChange)
    }

    @Test
    fun followsLatestOnlyNearTheBottom() {
        // Content shorter than the viewport always follows. With 800 of content and a 300 viewport
        // the bottom is at 500, so 476 (24 px away) follows and 475 (25 px away) does not.
        assertTrue(isOverlayFollowingLatest(scrollY = 0, contentHeight = 100, viewportHeight = 300))
        assertTrue(isOverlayFollowingLatest(scrollY = 476, contentHeight = 800, viewportHeight = 300))
        assertFalse(isOverlayFollowingLatest(scrollY = 475, contentHeight = 800, viewportHeight = 300))
    }

    @Test
    fun onlyFinalTextOffersTranslation() {
        // A line that is not final or is blank offers no action. A line being translated shows
        // loading, and any other final line is ready.
        assertEquals(CaptureOverlayTranslationAction.HIDDEN, translationActionFor(line("a", final = false)))
        assertEquals(CaptureOverlayTranslationAction.HIDDEN, translationActionFor(line("a", text = " ")))
        assertEquals(CaptureOverlayTranslationAction.LOADING, translationActionFor(line("a", translating = true)))
        assertEquals(CaptureOverlayTranslationAction.READY, translationActionFor(line("a")))
    }
}
