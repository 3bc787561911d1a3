/*
 * Checks the app as AppHost boots it. The first test checks the idle start, availability, the
 * exported constants, and visibility changes on stop and start. The second seeds a stored running
 * capture as if a process had died, reruns onCreate, and expects the session to end as
 * process_restored and to clean up on stopSession. Each test gets a new host, closed after it.
 */
package com.rendavo.mobile

import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.rendavo.mobile.capture.CaptureRuntime
import com.rendavo.start.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val host = AppHost(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = host.close()

    /**
     * Waits for the call to settle and takes its resolved value as a map.
     */
    private fun call(method: String) = host.await(host.call("AndroidCapture", method)).value as Map<*, *>

    @Test
    fun appStartsWithItsModulesAndReportsVisibility() {
        assertEquals("idle", CaptureRuntime.snapshot().phase.wireValue)
        assertEquals(true, host.await(host.call("AndroidCapture", "isAvailable")).value)
        // Compared as a whole map, so any added or missing constant fails.
        val constants = (host.context.getNativeModule("AndroidCapture") as ReactContextBaseJavaModule).getConstants()
        assertEquals(
            mapOf(
                "apiBaseUrl" to "https://api.capture-app.example",
                "webAppBaseUrl" to "https://app.capture-app.example",
                "authCallbackUrl" to "captureapp://mobile-auth",
                "eventContractVersion" to 2,
            ),
            constants,
        )
        val seen = mutableListOf<Boolean>()
        // containsAll does not check order, only that both states were reported.
        InterpreterActivityVisibility.subscribe { seen += it }
        host.activity.pause().stop()
        host.activity.start()
        assertTrue(seen.containsAll(listOf(false, true)))
    }

    @Test
    fun captureLeftRunningByADeadProcessEndsAsProcessRestored() {
        // commit writes the stored snapshot synchronously, so onCreate below sees it.
        host.app.getSharedPreferences("rendavo_capture_runtime", 0).edit().putString(
            "snapshot",
            """{"phase":"running","mode":"mic","captureId":"c1","sessionId":"s1","sequence":7}""",
        ).commit()
        // A new process: the runtime has not read its journal yet when the application starts.
        CaptureRuntime::class.java.getDeclaredField("journal").apply { isAccessible = true }.set(CaptureRuntime, null)
        // Runs startup again, so the runtime reads the seeded journal as a fresh process would.
        host.app.onCreate()
        val snapshot = call("getSnapshot")
        assertEquals(listOf("ended", "process_restored", "s1"), listOf(snapshot["state"], snapshot["reason"], snapshot["sessionId"]))
        val state = call("getSessionState")
        assertEquals(listOf("error", "The interrupted session is being cleaned up."), listOf(state["state"], state["message"]))
        // Stopping the restored session returns the state to idle.
        host.await(host.call("AndroidCapture", "stopSession"))
        assertEquals("idle", call("getSessionState")["state"])
    }
}
