// Stand-in for the app's backend (its own API, not in this repo), on 127.0.0.1 with a free port:
// temp keys for the speech-to-text stand-in, billing for one unpaid account (20 minutes of free
// running time), the archive's sync ticket and sync WebSocket (writes each segment's audio and
// transcript under archiveDir), and a plain translate. Written from the app's callers:
// SonioxCredentialClient, BillingSessionClient, MobileAudioSyncClient, OverlayTranslationClient.
package com.rendavo.stubs.servers

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject

class BackendServer(
    val archiveDir: File = kotlin.io.path.createTempDirectory("rendavo-archive").toFile(),
) : Closeable {
    /** Every request is recorded here too: tests read them with server.takeRequest(). */
    val server = MockWebServer()
    /** Running time used in ended or paused stretches; only test code may set it. */
    @Volatile var usedMs = 0L

    private val random = SecureRandom()
    private val keys = ConcurrentHashMap<String, Long>()
    private val tickets = ConcurrentHashMap<String, Pair<String, Int>>()
    private val sessions = HashMap<String, Session>()

    private class Session(var runningSince: Long?, var ended: Boolean = false)

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The apiBaseUrl to give the app. */
    val url: String get() = "http://127.0.0.1:${server.port}"

    /** True for a temp key this server issued that has not expired; the speech-to-text stand-in asks this. */
    fun acceptsKey(key: String): Boolean = (keys[key] ?: 0L) > System.currentTimeMillis()

    override fun close() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return reply(400, error("bad request"))
        // The sync WebSocket carries its ticket instead of the bearer token.
        if (url.encodedPath == "/api/session/sync") return sync(request)
        val token = request.getHeader("Authorization").orEmpty()
        if (!token.startsWith("Bearer ") || token.removePrefix("Bearer ").isBlank()) {
            return reply(401, error("Sign in again."))
        }
        val body = try { JSONObject(request.body.clone().readUtf8()) } catch (_: Exception) { JSONObject() }
        val sessionId = (url.queryParameter("sessionId") ?: body.optString("sessionId")).trim()
        if (sessionId.isEmpty()) return reply(400, error("sessionId is required"))
        return when (url.encodedPath) {
            "/api/temp-key" -> tempKey(sessionId)
            "/api/session/heartbeat" -> billing(sessionId) { s, now -> heartbeat(s, now) }
            "/api/session/pause" -> billing(sessionId) { s, now -> s.stop(now); state("paused") }
            "/api/session/resume" -> billing(sessionId) { s, now ->
                if (remainingMs(now) <= 0) return@billing depleted()
                s.runningSince = s.runningSince ?: now
                state("running")
            }
            "/api/session/end" -> billing(sessionId) { s, now -> s.stop(now); s.ended = true; state("ended") }
            "/api/session/sync-ticket" -> syncTicket(sessionId, body)
            "/api/translate" -> translate(body)
            else -> reply(404, error("not found"))
        }
    }

    private fun tempKey(sessionId: String): MockResponse {
        synchronized(sessions) { open(sessionId, System.currentTimeMillis()) }
        val key = "tmp_" + randomToken()
        val expiresAt = System.currentTimeMillis() + KEY_TTL_MS
        keys[key] = expiresAt
        return reply(200, JSONObject().put("apiKey", key).put("expiresAt", Instant.ofEpochMilli(expiresAt).toString()))
    }

    /** Runs a billing call on an open session; an ended one answers 404. */
    private fun billing(sessionId: String, action: (Session, Long) -> JSONObject): MockResponse = synchronized(sessions) {
        val now = System.currentTimeMillis()
        val session = open(sessionId, now)
        if (session.ended) reply(404, error("session ended")) else reply(200, action(session, now))
    }

    private fun open(sessionId: String, now: Long) = sessions.getOrPut(sessionId) { Session(runningSince = now) }

    private fun Session.stop(now: Long) {
        runningSince?.let { usedMs += now - it }
        runningSince = null
    }

    private fun remainingMs(now: Long): Long =
        FREE_ALLOWANCE_MS - usedMs - sessions.values.sumOf { s -> s.runningSince?.let { now - it } ?: 0L }

    private fun heartbeat(session: Session, now: Long): JSONObject {
        val answer = state(if (session.runningSince != null) "running" else "paused")
        val seconds = (remainingMs(now) / 1000).coerceAtLeast(0)
        if (seconds == 0L) return depleted()
        answer.put("freeSecondsRemaining", seconds)
        return if (seconds < LOW_FREE_TRIAL_SECONDS) answer.put("warning", "low_free_trial") else answer
    }

    private fun state(state: String) = JSONObject().put("success", true).put("state", state).put("shouldStop", false)

    private fun depleted() = JSONObject().put("success", false).put("shouldStop", true)
        .put("reason", "balance_depleted").put("freeSecondsRemaining", 0)

    private fun syncTicket(sessionId: String, body: JSONObject): MockResponse {
        if (body.optString("audioFormat") != AUDIO_FORMAT || !body.has("segmentIndex")) {
            return reply(400, error("audioFormat ogg-opus and segmentIndex are required"))
        }
        val ticket = randomToken()
        tickets[ticket] = sessionId to body.optInt("segmentIndex")
        return reply(200, JSONObject().put("audioFormat", AUDIO_FORMAT).put("ticket", ticket))
    }

    private fun sync(request: RecordedRequest): MockResponse {
        val protocols = request.getHeader("Sec-WebSocket-Protocol").orEmpty().split(',').map { it.trim() }
        val ticket = protocols.firstOrNull { it.startsWith(TICKET_PREFIX) }?.removePrefix(TICKET_PREFIX)
        // A ticket is used up by its first upgrade.
        val target = ticket?.let { tickets.remove(it) }
        if (SYNC_PROTOCOL !in protocols || target == null) return reply(401, error("invalid sync ticket"))
        return MockResponse().withWebSocketUpgrade(SegmentWriter(target.first, target.second))
            .setHeader("Sec-WebSocket-Protocol", SYNC_PROTOCOL)
    }

    /**
     * One segment: the start message, then Ogg pages appended to segment-N.ogg, then `complete`
     * (transcript written to segment-N.json) or `abort` (audio deleted, reason in segment-N.aborted);
     * the start and the final message are each acknowledged with an empty text message.
     */
    private inner class SegmentWriter(private val sessionId: String, private val index: Int) : WebSocketListener() {
        private val base = File(archiveDir, sessionId.replace(Regex("[^A-Za-z0-9_.-]"), "_")).resolve("segment-$index")
        private val audio = File(base.path + ".ogg")
        private var started = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            base.parentFile.mkdirs()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (!started) {
                started = message.optString("sessionId") == sessionId &&
                    message.optInt("segmentIndex", -1) == index && message.optString("audioFormat") == AUDIO_FORMAT
                if (!started) webSocket.close(1008, "start message does not match the ticket")
                else audio.writeBytes(ByteArray(0)).also { webSocket.send("") }
                return
            }
            when (message.optString("type")) {
                "complete" -> File(base.path + ".json").writeText(message.optJSONArray("transcript").toString(2))
                "abort" -> { audio.delete(); File(base.path + ".aborted").writeText(message.optString("reason")) }
                else -> {
                    webSocket.close(1008, "unknown message")
                    return
                }
            }
            webSocket.send("")
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (started) audio.appendBytes(bytes.toByteArray())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    /** Not a translation: the text with the request's terms applied, marked with the target language. */
    private fun translate(body: JSONObject): MockResponse {
        var text = body.optString("text").trim()
        val target = body.optString("targetLanguage").trim()
        if (text.isEmpty() || target.isEmpty()) return reply(400, error("text and targetLanguage are required"))
        val terms = body.optJSONArray("translationTerms")
        for (i in 0 until (terms?.length() ?: 0)) {
            val term = terms!!.optJSONObject(i) ?: continue
            val source = term.optString("source")
            if (source.isNotEmpty()) {
                text = text.replace(Regex(Regex.escape(source), RegexOption.IGNORE_CASE), Regex.escapeReplacement(term.optString("target")))
            }
        }
        return reply(200, JSONObject().put("translation", "[$target] $text")
            .put("sourceLanguage", body.optString("sourceLanguage")).put("targetLanguage", target))
    }

    /** 32 random bytes in URL-safe Base64 without padding: 43 characters of A-Z a-z 0-9 _ -. */
    private fun randomToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun error(message: String) = JSONObject().put("error", message)

    private fun reply(code: Int, json: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(json.toString())

    companion object {
        const val FREE_ALLOWANCE_MS = 20 * 60_000L
        /** Lifetime of the temp keys. */
        const val KEY_TTL_MS = 10 * 60_000L
        const val LOW_FREE_TRIAL_SECONDS = 5 * 60L
        private const val AUDIO_FORMAT = "ogg-opus"
        private const val SYNC_PROTOCOL = "rendavo-audio-sync-v1"
        private const val TICKET_PREFIX = "rendavo-audio-sync-ticket."
    }
}
