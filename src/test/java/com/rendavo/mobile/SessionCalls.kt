package com.rendavo.mobile

import com.rendavo.start.AppHost
import com.rendavo.stubs.device.AudioInput
import com.rendavo.stubs.device.DeviceStandIns
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Bridge calls and looks shared by the session job tests. */
fun speakTones(bursts: Int, onMs: Int = 400, offMs: Int = 1_200, loop: Boolean = true) {
    DeviceStandIns.microphone = AudioInput.wav(toneBurstsWav(File.createTempFile("speech", ".wav"), bursts, onMs, offMs), loop)
}

fun AppHost.startSession(options: JSONObject) = await(call("AndroidCapture", "startSession", options), 20_000).value as Map<*, *>

fun AppHost.captureSnapshot() = await(call("AndroidCapture", "getSnapshot")).value as Map<*, *>

fun AppHost.pendingBillingIds() = await(call("AndroidCapture", "getPendingBillingSessionIds")).value as List<*>

/** Paths of the requests the backend stand-in got since the last look. */
fun AppHost.backendPaths() =
    generateSequence { backend.server.takeRequest(0, TimeUnit.MILLISECONDS) }.map { it.path!!.substringBefore('?') }.toList()
