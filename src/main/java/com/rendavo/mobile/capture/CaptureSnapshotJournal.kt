/*
 * Keeps at most one CaptureSnapshot under a single preferences key and turns it into JSON field by
 * field on write and back on read. Each write replaces the previous snapshot. Two JSONObject
 * extensions write nullable strings as JSON null and read null, absent or empty values back as
 * Kotlin null.
 */
package com.rendavo.mobile.capture

import android.content.Context
import android.content.SharedPreferences

import com.rendavo.mobile.CaptureMode

import org.json.JSONObject

/** Persists the latest capture snapshot as JSON in shared preferences. */
internal class CaptureSnapshotJournal(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    fun read(): CaptureSnapshot? {
        // A missing key returns null before any parsing.
        val raw = preferences.getString(SNAPSHOT_KEY, null) ?: return null
        return try {
            // Malformed JSON makes the JSONObject constructor throw; the catch turns that into
            // null, so a corrupt entry reads the same as no entry.
            snapshotFromJson(JSONObject(raw))
        } catch (e: Exception) {
            null
        }
    }

    fun write(snapshot: CaptureSnapshot) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following read() already sees this snapshot.
        preferences.edit()
            .putString(SNAPSHOT_KEY, snapshotToJson(snapshot).toString())
            .apply()
    }

    private fun snapshotToJson(snapshot: CaptureSnapshot): JSONObject = JSONObject()
        .put("phase", snapshot.phase.wireValue)
        .putNullable("mode", snapshot.mode?.value)
        .putNullable("captureId", snapshot.captureId)
        .putNullable("sessionId", snapshot.sessionId)
        .put("sequence", snapshot.sequence)
        .put("audioDetected", snapshot.audioDetected)
        .put("finalAudioProcessedMs", snapshot.finalAudioProcessedMs)
        .put("totalAudioProcessedMs", snapshot.totalAudioProcessedMs)
        .put("queuedAudioMs", snapshot.queuedAudioMs)
        .put("droppedAudioMs", snapshot.droppedAudioMs)
        .putNullable("reason", snapshot.reason)
        .putNullable("errorCode", snapshot.errorCode)
        .putNullable("errorMessage", snapshot.errorMessage)
        .put("updatedAtEpochMs", snapshot.updatedAtEpochMs)

    private fun snapshotFromJson(json: JSONObject): CaptureSnapshot = CaptureSnapshot(
        phase = CapturePhase.entries.firstOrNull {
            // A missing phase, or one matching no CapturePhase wireValue, falls back to IDLE
            // instead of failing the whole decode.
            it.wireValue == json.optString("phase", CapturePhase.IDLE.wireValue)
        } ?: CapturePhase.IDLE,
        mode = CaptureMode.from(json.nullableString("mode")),
        captureId = json.nullableString("captureId"),
        sessionId = json.nullableString("sessionId"),
        sequence = json.optLong("sequence", 0L),
        audioDetected = json.optBoolean("audioDetected", false),
        finalAudioProcessedMs = json.optLong("finalAudioProcessedMs", 0L),
        totalAudioProcessedMs = json.optLong("totalAudioProcessedMs", 0L),
        queuedAudioMs = json.optLong("queuedAudioMs", 0L),
        droppedAudioMs = json.optLong("droppedAudioMs", 0L),
        reason = json.nullableString("reason"),
        errorCode = json.nullableString("errorCode"),
        errorMessage = json.nullableString("errorMessage"),
        updatedAtEpochMs = json.optLong("updatedAtEpochMs", 0L),
    )

    private companion object {
        // Renaming either constant leaves snapshots already stored under the old name unreadable.
        const val PREFERENCES_NAME = "rendavo_capture_runtime"
        const val SNAPSHOT_KEY = "snapshot"
    }
}

/**
 * Writes JSON null for a Kotlin null so the key stays present; passing null to put would remove
 * the key instead.
 */
internal fun JSONObject.putNullable(name: String, value: String?): JSONObject =
    put(name, value ?: JSONObject.NULL)

internal fun JSONObject.nullableString(name: String): String? {
    if (!has(name) || isNull(name)) return null
    // An empty stored string also reads back as null, so empty and absent values cannot be told
    // apart after a round trip.
    return optString(name).ifEmpty { null }
}
