/*
 * Turns each recognizer result into cumulative time through the timeline and passes it to the
 * assembler. It forwards any text updates and the audio progress to the callbacks. Call start
 * before finishBoundary, which closes the current stream, flushes the assembler and reports where
 * the boundary falls.
 */
package com.rendavo.mobile.soniox

internal class SonioxRealtimeSession(
    private val assembler: SonioxTranscriptAssembler,
    private val callbacks: SonioxRealtimeCallbacks,
    private val timeline: SonioxStreamTimeline = SonioxStreamTimeline(),
) {
    var active: Boolean = false
        private set

    fun start() {
        active = true
    }

    fun accept(result: SonioxResult): Boolean {
        val cumulative = timeline.toCumulative(result)
        val updates = assembler.reduce(cumulative)
        if (updates.isNotEmpty()) callbacks.onTextUpdates(updates)
        callbacks.onAudioProgress(
            cumulative.finalAudioProcessedMs,
            cumulative.totalAudioProcessedMs,
        )
        return result.finished
    }

    fun recordSentAudio(byteCount: Int) {
        timeline.recordSentAudio(byteCount)
    }

    fun finishBoundary() {
        // Repeat calls are ignored until start runs again, so the timeline offset moves forward
        // only once per stream.
        if (!active) return
        active = false
        val progress = timeline.finishStream()
        val updates = assembler.finish(progress.finalMs, progress.totalMs)
        if (updates.isNotEmpty()) callbacks.onTextUpdates(updates)
        callbacks.onAudioProgress(progress.finalMs, progress.totalMs)
    }
}
