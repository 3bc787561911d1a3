/*
 * Checks two ways a running session ends without a user stop: the screen-capture grant is revoked,
 * or the session time limit falls due. Both tests start through the start helper and finish in
 * assertEndedWith. That helper requires a sessionStopped event, the service to go away, and the
 * runtime snapshot to carry the same reason as the event.
 */
package com.rendavo.mobile

import com.rendavo.mobile.capture.CaptureRuntime
import com.rendavo.mobile.capture.CaptureService
import com.rendavo.mobile.capture.CaptureServiceResources
import com.rendavo.start.AppHost
import com.rendavo.stubs.device.DeviceStandIns
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ForcedStopTest {
    private val host = AppHost(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = host.close()

    private fun start(mode: String) {
        // Preflight must report ready before startSession is called.
        assertEquals("ready", (host.prepareAndPreflight(mode).value as Map<*, *>)["state"])
        host.await(host.call("AndroidCapture", "startSession", host.startOptions(mode)), 20_000)
        assertEquals("running", CaptureRuntime.snapshot().phase.wireValue)
    }

    private fun assertEndedWith(reason: String) {
        assertEquals(reason, host.awaitEvent("sessionStopped", 15_000)["reason"])
        assertTrue(host.await(15_000) { host.service == null })
        assertEquals(reason, CaptureRuntime.snapshot().reason)
    }

    @Test
    fun revokedScreenCaptureEndsTheSession() {
        start("system")
        assertEquals(1, DeviceStandIns.revokeScreenCapture())
        assertEndedWith("projection_stopped")
    }

    @Test
    fun sessionLimitEndsTheSession() {
        start("mic")
        val service = host.service!!.get()
        // The scheduled limit future sits in a private field of the service's resources, so it is
        // reached by reflection.
        val resources = CaptureService::class.java.getDeclaredField("resources")
            .apply { isAccessible = true }.get(service) as CaptureServiceResources
        val limit = CaptureServiceResources::class.java.getDeclaredField("sessionLimitTimeout")
            .apply { isAccessible = true }.get(resources) as ScheduledFuture<*>
        // The first limit falls about 290 minutes out, give or take one minute.
        assertEquals(290 * 60_000.0, limit.getDelay(TimeUnit.MILLISECONDS).toDouble(), 60_000.0)
        // The limit falls due now through scheduleSessionLimit's own delayMs, with the service's operation.
        val terminate = CaptureService::class.java.getDeclaredMethod("terminateForReason", String::class.java)
            .apply { isAccessible = true }
        // Rescheduling with a 100 ms delay and the service's own terminateForReason makes the
        // limit fall due now, with max_duration as the reason.
        resources.scheduleSessionLimit(100) { terminate.invoke(service, "max_duration") }
        assertEndedWith("max_duration")
    }
}
