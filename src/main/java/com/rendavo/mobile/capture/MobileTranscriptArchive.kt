/*
 * Builds a transcript from streamed text updates and serializes it to a JSON array. Original
 * updates create or overwrite one entry per segment id, kept in first-seen order. Translations
 * attach to their source segment's entry, or wait in a pending map until that original arrives.
 * Click translations are set separately and serialized next to live ones.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.soniox.SonioxTextKind
import com.rendavo.mobile.soniox.SonioxTextUpdate
import org.json.JSONArray
import org.json.JSONObject

class MobileTranscriptArchive {
    /**
     * Insertion-ordered, so the JSON lists segments in the order their first original update
     * arrived.
     */
    private val originals = linkedMapOf<String, TranscriptEntry>()
    /**
     * Keyed by source segment id; only the latest early translation per segment is kept.
     */
    private val pendingLiveTranslations = mutableMapOf<String, String>()

    fun reset() {
        originals.clear()
        pendingLiveTranslations.clear()
    }

    fun apply(updates: List<SonioxTextUpdate>) {
        updates.forEach { update ->
            when (update.kind) {
                SonioxTextKind.ORIGINAL -> applyOriginal(update)
                else -> applyTranslation(update)
            }
        }
    }

    fun applyClickTranslation(segmentId: String, translation: String) {
        // A segment id with no original yet is ignored and not kept for later.
        originals[segmentId]?.clickTranslation = translation
    }

    fun snapshotJson(): String =
        JSONArray().apply {
            originals.values.forEach { entry -> put(entry.toJson()) }
        }.toString()

    private fun applyOriginal(update: SonioxTextUpdate) {
        val entry = originals.getOrPut(update.segmentId) { TranscriptEntry(update.segmentId) }
        entry.text = update.text
        entry.speaker = update.speaker
        entry.language = update.language
        entry.startMs = update.startMs
        entry.endMs = update.endMs
        // a translation that arrived before its original is attached now
        pendingLiveTranslations.remove(update.segmentId)?.let { translation ->
            entry.liveTranslation = translation
        }
    }

    private fun applyTranslation(update: SonioxTextUpdate) {
        // A translation with no source segment cannot be placed and is dropped.
        val sourceSegmentId = update.sourceSegmentId ?: return
        val entry = originals[sourceSegmentId]
        if (entry == null) {
            pendingLiveTranslations[sourceSegmentId] = update.text
            return
        }
        entry.liveTranslation = update.text
    }

    private data class TranscriptEntry(
        val id: String,
        var text: String = "",
        var speaker: String? = null,
        var language: String? = null,
        var startMs: Long? = null,
        var endMs: Long? = null,
        var liveTranslation: String? = null,
        var clickTranslation: String? = null,
    ) {
        fun toJson(): JSONObject =
            JSONObject()
                .put("id", id)
                .put("text", text)
                .putNullable("speaker", speaker)
                .putNullable("lang", language)
                .putNullable("startMs", startMs)
                .putNullable("endMs", endMs)
                .putNullable("liveTranslation", liveTranslation)
                .putNullable("clickTranslation", clickTranslation)
    }
}

/**
 * Null values leave the key out entirely instead of writing a JSON null.
 */
private fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
    if (value == null) this else put(name, value)
