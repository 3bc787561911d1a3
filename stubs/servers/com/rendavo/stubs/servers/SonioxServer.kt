// Stand-in for the Soniox realtime speech-to-text WebSocket service (stt-rt.soniox.com), on
// 127.0.0.1 with a free port, speaking the protocol as SonioxRealtimeClient does: a config frame,
// PCM s16le 48 kHz mono, an empty binary frame to finish. It recognises no speech: its results are
// computed from the audio's level (one word per voiced stretch), with translation tokens when the
// config asks for translation. Controls for the start and the tests: drop connections, refuse
// connections for a while.
package com.rendavo.stubs.servers

import java.io.Closeable
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sqrt
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/** acceptsKey tells a temp key the backend stand-in issued and that has not expired (BackendServer::acceptsKey). */
class SonioxServer(private val acceptsKey: (String) -> Boolean) : Closeable {
    val server = MockWebServer()
    /** Every config frame received, in order, api_key included. */
    val configs = CopyOnWriteArrayList<JSONObject>()
    @Volatile private var refuseUntilMs = 0L

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.requestUrl?.encodedPath != PATH -> MockResponse().setResponseCode(404)
                System.currentTimeMillis() < refuseUntilMs -> MockResponse().setResponseCode(503)
                else -> MockResponse().withWebSocketUpgrade(Stream())
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The value for the "rendavo.soniox.url" system property. */
    val url: String get() = "ws://127.0.0.1:${server.port}$PATH"

    /** Cuts every open connection without a close frame, as a lost network would (MockWebServer keeps them in a private set). */
    fun dropConnections() {
        val sockets = MockWebServer::class.java.getDeclaredField("openClientSockets").apply { isAccessible = true }
        (sockets.get(server) as Set<*>).toList().forEach { (it as Socket).close() }
    }

    /** Answers upgrades with 503 for the next [seconds]. */
    fun refuseConnections(seconds: Long) {
        refuseUntilMs = System.currentTimeMillis() + seconds * 1000
    }

    override fun close() = server.shutdown()

    private inner class Stream : WebSocketListener() {
        private var config: JSONObject? = null
        private var done = false
        private var language = "en"
        private var target: String? = null
        private var receivedBytes = 0L
        private var lowByte = -1
        private var samples = 0
        private var sumSquares = 0.0
        private var windows = 0L
        private var words = 0
        private var wordStartMs = -1L // -1: no voiced stretch open
        private var voicedEndMs = 0L
        private var endPending = false
        private var lastSentMs = 0L

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Only the first text frame matters; the app sends no control messages.
            if (config != null || done) return
            val cfg = try { JSONObject(text) } catch (_: Exception) {
                return fail(webSocket, 400, "invalid_request", "The configuration is not a JSON object.")
            }
            configs += cfg
            if (!acceptsKey(cfg.optString("api_key"))) {
                return fail(webSocket, 401, "unauthenticated", "The API key is unknown or has expired.")
            }
            if (cfg.optString("audio_format") != "pcm_s16le" || cfg.optInt("sample_rate") != SAMPLE_RATE || cfg.optInt("num_channels") != 1) {
                return fail(webSocket, 400, "invalid_request", "Audio must be pcm_s16le, 48000 Hz, 1 channel.")
            }
            val translation = cfg.optJSONObject("translation")
            language = cfg.optJSONArray("language_hints")?.optString(0)?.takeIf { it.isNotBlank() }
                ?: translation?.optString("language_a")?.takeIf { it.isNotBlank() } ?: "en"
            target = when (translation?.optString("type")) {
                "one_way" -> translation.optString("target_language")
                "two_way" -> mapOf(translation.optString("language_a") to translation.optString("language_b"),
                    translation.optString("language_b") to translation.optString("language_a"))[language]
                else -> null
            }?.takeIf { it.isNotBlank() && it != language }
            config = cfg
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (done) return
            if (config == null) return fail(webSocket, 400, "invalid_request", "Audio arrived before the configuration.")
            val finals = JSONArray()
            if (bytes.size == 0) {
                done = true
                if (wordStartMs >= 0) finishWord(finals)
                send(webSocket, finals)
                webSocket.close(1000, "finished")
                return
            }
            for (i in 0 until bytes.size) {
                val byte = bytes[i].toInt() and 0xff
                if (lowByte < 0) {
                    lowByte = byte
                    continue
                }
                val sample = ((byte shl 8) or lowByte).toShort().toDouble()
                lowByte = -1
                sumSquares += sample * sample
                if (++samples == WINDOW_SAMPLES) closeWindow(finals)
            }
            receivedBytes += bytes.size
            if (finals.length() > 0 || receivedBytes / BYTES_PER_MS - lastSentMs >= RESULT_EVERY_MS) send(webSocket, finals)
        }

        /** One 10 ms window: voiced when its RMS level reaches VOICE_RMS. */
        private fun closeWindow(finals: JSONArray) {
            val endMs = ++windows * WINDOW_MS
            val voiced = sqrt(sumSquares / samples) >= VOICE_RMS
            samples = 0
            sumSquares = 0.0
            if (voiced) {
                if (wordStartMs < 0) {
                    wordStartMs = endMs - WINDOW_MS
                    words++
                }
                voicedEndMs = endMs
            } else if (wordStartMs >= 0 && endMs - voicedEndMs >= WORD_GAP_MS) {
                finishWord(finals)
            } else if (wordStartMs < 0 && endPending && endMs - voicedEndMs >= END_PAUSE_MS) {
                finals.put(JSONObject().put("text", "<end>").put("is_final", true))
                endPending = false
            }
        }

        private fun finishWord(finals: JSONArray) {
            finals.put(word(true))
            target?.let {
                finals.put(JSONObject().put("text", " $it:word$words").put("is_final", true).put("language", it)
                    .put("source_language", language).put("translation_status", "translation"))
            }
            wordStartMs = -1
            endPending = true
        }

        private fun word(final: Boolean) = JSONObject().put("text", " word$words").put("is_final", final)
            .put("start_ms", wordStartMs).put("end_ms", voicedEndMs).put("language", language)
            .apply { if (target != null) put("translation_status", "original") }

        /** Final tokens are sent once; the open word goes out as non-final in every result. */
        private fun send(webSocket: WebSocket, finals: JSONArray) {
            val totalMs = receivedBytes / BYTES_PER_MS
            if (wordStartMs >= 0) finals.put(word(false))
            val result = JSONObject().put("tokens", finals)
                .put("final_audio_proc_ms", if (wordStartMs >= 0) wordStartMs else totalMs)
                .put("total_audio_proc_ms", totalMs)
            if (done) result.put("finished", true)
            webSocket.send(result.toString())
            lastSentMs = totalMs
        }

        private fun fail(webSocket: WebSocket, code: Int, type: String, message: String) {
            done = true
            webSocket.send(JSONObject().put("error_code", code).put("error_type", type).put("error_message", message).toString())
            webSocket.close(1000, type)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    companion object {
        private const val PATH = "/transcribe-websocket"
        private const val SAMPLE_RATE = 48_000
        private const val BYTES_PER_MS = 96L // 48 samples of 2 bytes
        private const val WINDOW_SAMPLES = 480
        private const val WINDOW_MS = 10L
        /** About -36 dBFS: speech is well above it, a quiet room well below. */
        const val VOICE_RMS = 500.0
        /** A voiced stretch ends after this much unvoiced sound; its word becomes final. */
        const val WORD_GAP_MS = 200L
        /** After this much silence following a word comes an "<end>" token. */
        const val END_PAUSE_MS = 1000L
        private const val RESULT_EVERY_MS = 100L
    }
}
