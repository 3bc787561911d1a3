/*
 * Runs the caption overlay end to end under Robolectric. A mock backend, a looping tone-burst
 * microphone and AppHost's AndroidCapture calls start a session, and the overlay is found by tag
 * among the views the shadow window manager holds. Each lookup first idles the main looper so
 * posted UI work is applied. The single test covers permission, the kept preference,
 * tap-to-translate with a held request, sizing and dragging with a saved position, and the states
 * that hide the overlay.
 */
package com.rendavo.mobile.overlay

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.rendavo.mobile.MainActivity
import com.rendavo.mobile.toneBurstsWav
import com.rendavo.start.AppHost
import com.rendavo.stubs.device.AudioInput
import com.rendavo.stubs.device.DeviceStandIns
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1200dp-mdpi")
class CaptionOverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost(app)
    private val session = "overlay-session"

    @After
    fun tearDown() = host.close()

    private fun overlay(): LinearLayout? {
        shadowOf(Looper.getMainLooper()).idle()
        val manager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return Shadow.extract<ShadowWindowManagerImpl>(manager).views.firstOrNull { it.tag == "overlay" } as LinearLayout?
    }

    private fun row(id: Any?) = overlay()?.findViewWithTag<LinearLayout>(id)
    /**
     * The translation text is the second child of the group that is the row's third child. It is
     * null if any step of that structure is missing.
     */
    private fun translationOf(id: Any?) = ((row(id)?.getChildAt(2) as? ViewGroup)?.getChildAt(1) as? TextView)?.text?.toString()
    private fun call(method: String, vararg args: Any?) = host.await(host.call("AndroidCapture", method, *args), 20_000)
    private fun lastFinalId() = host.eventsOf("finalTranscript").last()["segmentId"]

    @Test
    fun overlayShowsCaptionsTranslatesOnTapAndFollowsVisibility() {
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, call("canDrawOverlays").value)
        call("openOverlaySettings")
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        // The permission screen is opened for this app's own package.
        assertEquals("package:com.rendavo.mobile", settings.dataString)
        // Turned off before the session: the service starts with the kept preference.
        call("setCaptionOverlayEnabled", false)
        assertEquals(false, call("getCaptionOverlayEnabled").value)

        // Translate requests can be held open to see the spinner.
        var holdTranslations = false
        val backend = host.backend.server.dispatcher
        host.backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (holdTranslations && request.path == "/api/translate") MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                else backend.dispatch(request)
        }
        DeviceStandIns.microphone = AudioInput.wav(toneBurstsWav(File.createTempFile("speech", ".wav")), loop = true)
        // The app is sent to the background, which the overlay needs before it shows.
        host.activity.pause().stop()
        host.prepareAndPreflight("mic")
        call("startSession", host.startOptions("mic", session))
        host.awaitEvent("finalTranscript", 15_000)
        assertNull(overlay())

        call("setCaptionOverlayEnabled", true)
        val first = lastFinalId()
        assertTrue(host.await { row(first) != null })
        assertEquals(true, call("getCaptionOverlayEnabled").value)

        // Tapping a final caption translates it through the backend.
        row(first)!!.performClick()
        val translation = host.awaitEvent("translation")
        assertEquals(first, translation["sourceSegmentId"])
        // The mock backend's translation starts with "[fr] word" and is tied to the tapped
        // segment.
        assertTrue((translation["text"] as String).startsWith("[fr] word"))
        assertTrue(host.await { translationOf(first) == translation["text"] })

        // A held request shows the spinner until JavaScript reports the failure.
        holdTranslations = true
        // Waits for a final produced after the hold was set, so tapping it sends a request that
        // gets no answer.
        assertTrue(host.await(15_000) { lastFinalId() != first })
        val second = lastFinalId()
        assertTrue(host.await { row(second)?.isClickable == true })
        row(second)!!.performClick()
        // While the request is held, the row's second child (the spinner) is visible and the row
        // is not clickable, so a second tap cannot send another request.
        assertTrue(host.await { row(second)!!.getChildAt(1).visibility == View.VISIBLE && !row(second)!!.isClickable })
        call("failOverlayTranslation", session, "request-1", second)
        assertTrue(host.await { row(second)!!.getChildAt(1).visibility == View.GONE && row(second)!!.isClickable })
        call("applyOverlayTranslation", session, null, second, "from JavaScript")
        assertTrue(host.await { translationOf(second) == "from JavaScript" })
        // An unknown request id is not acknowledged.
        assertEquals(false, call("acknowledgeOverlayTranslationRequest", session, "unknown").value)

        // Return to the app, size and drag.
        val root = overlay()!!
        val header = root.findViewWithTag<View>("overlay-drag")
        (header as ViewGroup).getChildAt(2).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val params = root.layoutParams as WindowManager.LayoutParams
        assertEquals(440, params.width)
        val widths = (1..4).map { root.findViewWithTag<View>("overlay-size").performClick(); params.width }
        // Four clicks on the size control give 560, 560, 320 and then 440, the width it started
        // at.
        assertEquals(listOf(560, 560, 320, 440), widths)
        val startX = params.x
        val startY = params.y
        fun touch(action: Int, x: Float, y: Float) =
            header.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_MOVE, 130f, 150f)
        // The window moves by the touch delta, 30 px right and 50 px down.
        assertEquals(listOf(startX + 30, startY + 50), listOf(params.x, params.y))
        // A drag far past the left edge puts x at 0, and the release saves that with y unchanged.
        touch(MotionEvent.ACTION_MOVE, -5_000f, 150f)
        touch(MotionEvent.ACTION_UP, -5_000f, 150f)
        val prefs = CaptureOverlayPreferences.preferences(app)
        assertEquals(listOf(0, startY + 50), listOf(prefs.getInt("captionOverlayX", -1), prefs.getInt("captionOverlayY", -1)))
        // The width of 440 is saved as the size "medium".
        assertEquals("medium", prefs.getString("captionOverlaySize", null))

        // Once speech ends, clearing leaves the placeholder; the app in front, a pause, the switch and a stop hide the overlay.
        DeviceStandIns.microphone = AudioInput.silence()
        // Waits 1.5 s with a condition that is never true, giving the silent input time to end
        // speech.
        host.await(1_500) { false }
        call("clearCaptionOverlay", session, JSONArray())
        // With no rows left, the root's third child (the placeholder) is shown and the second row
        // is gone.
        assertTrue(host.await { overlay()?.getChildAt(2)?.visibility == View.VISIBLE && row(second) == null })
        host.activity.restart().resume()
        // The overlay hides while the app is in front and returns once it goes to the background.
        assertTrue(host.await { overlay() == null })
        host.activity.pause().stop()
        assertTrue(host.await { overlay() != null })
        call("pauseSession")
        // Pausing the session, switching the overlay off and stopping each remove it at once.
        assertNull(overlay())
        call("resumeSession")
        assertTrue(host.await { overlay() != null })
        call("setCaptionOverlayEnabled", false)
        assertNull(overlay())
        call("setCaptionOverlayEnabled", true)
        assertTrue(host.await { overlay() != null })
        call("stopSession")
        assertNull(overlay())
    }
}
