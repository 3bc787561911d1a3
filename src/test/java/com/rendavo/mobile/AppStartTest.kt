package com.rendavo.mobile

import org.robolectric.RuntimeEnvironment
import com.rendavo.mobile.capture.CaptureRuntime
import com.rendavo.start.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsWithItsModulesAndReportsVisibility() {
        val app = RuntimeEnvironment.getApplication()
        val host = AppHost(app)
        assertEquals("idle", CaptureRuntime.snapshot().phase.wireValue)
        assertEquals(true, host.await(host.call("AndroidCapture", "isAvailable")).value)
        val seen = mutableListOf<Boolean>()
        InterpreterActivityVisibility.subscribe { seen += it }
        host.activity.pause().stop()
        host.activity.start()
        assertTrue(seen.containsAll(listOf(false, true)))
    }
}
