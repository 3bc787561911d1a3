/*
 * Runs one audio capture at a time from system playback, the microphone, or both mixed, and
 * reports every outcome through the dispatch callback. A probe creates the records, startRecords
 * starts them along with a daemon reader thread, and arms a timeout. The reader pulls 960-sample
 * frames and feeds their level to the probe policy and the audio state; it sends PCM bytes only
 * while streaming is on. The first Ready from the probe policy settles the pending probe and arms
 * a lease that setStreaming(true) or stop() cancels. pendingProbeCommandId is shared by the
 * caller, reader and scheduler threads under probeLock, so only one of success, timeout or cancel
 * claims it; stop() tears everything down.
 */
package com.rendavo.mobile.capture

import android.content.Context
import android.content.Intent
import android.media.AudioRecord
import android.os.SystemClock
import com.rendavo.mobile.CaptureMode
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * dispatch is called from the caller's thread, the reader thread and the scheduler's threads, so
 * the callback must cope with calls from any of them.
 */
internal class SystemAudioCaptureController(
    context: Context,
    private val scheduler: ScheduledThreadPoolExecutor,
    private val dispatch: (SystemAudioCaptureEvent) -> Unit,
) {
    private companion object {
        /**
         * If no Ready frame settles the probe within 2,500 ms of the records starting, it fails
         * with audio-source-unavailable.
         */
        private const val PROBE_TIMEOUT_MS = 2_500L
        /**
         * Window used by hasRecentFrames, measured against the elapsedRealtime clock.
         */
        private const val RECENT_FRAME_MAX_AGE_MS = 3_000L
        private const val PREPARED_CAPTURE_LEASE_MS = 30_000L
        /**
         * haltReader waits at most this long for the reader to exit, then drops the reference
         * either way.
         */
        private const val READER_JOIN_TIMEOUT_MS = 300L
        /**
         * One frame is 960 samples, so the output buffer is 960 × 2 = 1,920 bytes.
         */
        private const val AUDIO_FRAME_SAMPLES = 960
        private const val BYTES_PER_SAMPLE = 2
    }

    private val factory = SystemAudioRecordFactory(context)
    private val microphoneFactory = MicrophoneAudioRecordFactory()
    private val audioState = CaptureAudioState()
    private val probePolicy = SystemAudioProbePolicy()
    private val probeLock = Any()

    private var systemCapture: SystemAudioCapture? = null
    private var microphoneRecord: AudioRecord? = null
    private var readerThread: Thread? = null
    private var probeTimeout: ScheduledFuture<*>? = null
    private var preparedLeaseTimeout: ScheduledFuture<*>? = null
    /**
     * Non-null while a probe awaits its result. It is cleared by whichever of success, timeout or
     * cancel takes probeLock first.
     */
    @Volatile private var pendingProbeCommandId: String? = null
    /**
     * Also the reader loop's ownership check: a reader exits once this no longer equals the
     * captureId it was started with.
     */
    @Volatile private var activeCaptureId: String? = null
    private var activeMode: CaptureMode? = null
    /**
     * Read by the reader thread on every frame to decide whether PCM is dispatched.
     */
    @Volatile private var streaming = false
    /**
     * False tells the reader loop and readFrame to stop. It also suppresses the ReadFailure that a
     * deliberate halt would otherwise cause.
     */
    @Volatile private var readerActive = false
    /**
     * Zero means no frame since the last reset; every processed frame stores the current
     * elapsedRealtime here.
     */
    @Volatile private var lastFrameAtElapsedMs = 0L

    fun startProbe(
        commandId: String,
        captureId: String,
        mode: CaptureMode,
        resultCode: Int,
        resultData: Intent?,
    ) {
        // Any capture that exists, whether probing, prepared or streaming, blocks a new probe
        // until stop() clears it. The event is dispatched directly, so the existing capture's
        // pending probe is left untouched.
        if (activeCaptureId != null) {
            dispatch(SystemAudioCaptureEvent.ProbeUnsupported(
                commandId = commandId,
                captureId = captureId,
                code = "probe-active",
                message = "An audio probe is already active.",
            ))
            return
        }

        when (mode) {
            CaptureMode.SYSTEM -> startSystemProbe(commandId, captureId, mode, resultCode, resultData)
            CaptureMode.MIC -> startMicrophoneProbe(commandId, captureId, mode)
            CaptureMode.BOTH -> startCombinedProbe(commandId, captureId, mode, resultCode, resultData)
        }
    }

    fun activeCaptureId(): String? = activeCaptureId
    fun activeCaptureMode(): CaptureMode? = activeMode
    fun isStreamingCapture(captureId: String): Boolean =
        streaming && activeCaptureId == captureId
    fun shouldHandleReadFailure(captureId: String): Boolean =
        shouldReportAudioReadFailure(readerActive, activeCaptureId, captureId)

    /**
     * Example: last frame at 10,000 ms and now 12,900 gives 2,900 ≤ 3,000, so true; at 13,001 it
     * is false. A zero timestamp after a reset always counts as no frames.
     */
    fun hasRecentFrames(): Boolean {
        val lastFrame = lastFrameAtElapsedMs
        return lastFrame > 0L &&
            SystemClock.elapsedRealtime() - lastFrame <= RECENT_FRAME_MAX_AGE_MS
    }

    /**
     * Enabling cancels the prepared lease so PreparedExpired cannot fire during streaming.
     * Disabling does not re-arm it.
     */
    fun setStreaming(enabled: Boolean) {
        streaming = enabled
        if (enabled) {
            preparedLeaseTimeout?.cancel(false)
            preparedLeaseTimeout = null
        }
    }

    fun pauseForSession() {
        streaming = false
        val mode = activeMode ?: return
        val plan = capturePausePlan(mode)
        // With the reader kept, frames and Signal events continue, but PCM stops because streaming
        // is now false.
        if (plan.keepReaderRunning) return
        // The microphone is always stopped, but it is released only when the plan reopens it on
        // resume. The system record is stopped without being released, so resume can restart the
        // same record.
        haltReader(
            stopSystemRecord = plan.restartSystemRecord,
            releaseMicrophone = plan.reopenMicrophone,
        )
        // Cleared so hasRecentFrames reports false until a resumed reader delivers a frame.
        lastFrameAtElapsedMs = 0L
        audioState.reset()
    }

    /**
     * Leaves the records and the reader running, so frames keep updating lastFrameAtElapsedMs;
     * only PCM output stops and the audio state starts over.
     */
    fun pauseForAutomaticInactivity() {
        streaming = false
        audioState.reset()
    }

    /**
     * Does not turn streaming back on; the caller still has to call setStreaming(true).
     */
    internal fun resumeAfterPause(): CaptureAudioResumeResult {
        val mode = activeMode
            ?: return resumeFailure("audio-start-failed", "No audio capture is active.")
        val plan = capturePausePlan(mode)
        // When the reader was never halted, a resume succeeds only if a frame arrived within the
        // last 3,000 ms.
        if (plan.keepReaderRunning) {
            return if (hasRecentFrames()) {
                CaptureAudioResumeResult.Ready
            } else {
                resumeFailure("audio-start-failed", "Audio capture is not active.")
            }
        }

        return restartPausedRecords(mode, plan)
    }

    /**
     * Returns the command id that was pending, or null if none. The timeout is cancelled without
     * interrupting it, and probeLock keeps this from interleaving with a success or timeout claim.
     */
    fun cancelProbe(): String? = synchronized(probeLock) {
        val commandId = pendingProbeCommandId
        pendingProbeCommandId = null
        probeTimeout?.cancel(false)
        probeTimeout = null
        commandId
    }

    /**
     * The probe and the lease are cancelled first so their scheduled callbacks do not fire for a
     * capture being torn down. The reader is halted before the system capture is released.
     */
    fun stop() {
        cancelProbe()
        preparedLeaseTimeout?.cancel(false)
        preparedLeaseTimeout = null
        streaming = false
        haltReader(stopSystemRecord = true, releaseMicrophone = true)
        systemCapture?.release()
        systemCapture = null
        // Clearing this also ends a reader that outlived the join timeout, because its loop checks
        // the id.
        activeCaptureId = null
        activeMode = null
        lastFrameAtElapsedMs = 0L
        audioState.reset()
    }

    private fun restartPausedRecords(
        mode: CaptureMode,
        plan: CapturePausePlan,
    ): CaptureAudioResumeResult {
        val captureId = activeCaptureId
            ?: return resumeFailure("audio-start-failed", "No audio capture is active.")
        // Records are collected system first, then microphone, matching the order startReader uses
        // in BOTH mode.
        val records = mutableListOf<AudioRecord>()

        if (plan.restartSystemRecord) {
            val capture = systemCapture
                ?: return resumeFailure(
                    "audio-start-failed",
                    "System audio permission expired.",
                )
            records += capture.record
        }

        if (plan.reopenMicrophone) {
            // A fresh microphone record is created because haltReader released the old one
            // whenever plan.reopenMicrophone is set.
            when (val microphone = microphoneFactory.create()) {
                is MicrophoneAudioRecordResult.Failure ->
                    return resumeFailure(microphone.code, microphone.message)
                is MicrophoneAudioRecordResult.Ready -> {
                    // Stored before starting, so the failure path in startResumedRecords can stop
                    // and release it.
                    microphoneRecord = microphone.record
                    records += microphone.record
                }
            }
        }

        return startResumedRecords(captureId, mode, plan, records)
    }

    private fun startResumedRecords(
        captureId: String,
        mode: CaptureMode,
        plan: CapturePausePlan,
        records: List<AudioRecord>,
    ): CaptureAudioResumeResult = try {
        // If one startRecording throws, earlier records may already be running; the catch blocks
        // halt them using the same plan flags.
        records.forEach { it.startRecording() }
        lastFrameAtElapsedMs = 0L
        audioState.reset()
        startReader(records, captureId, mode)
        CaptureAudioResumeResult.Ready
    } catch (_: IllegalStateException) {
        // No reader thread has started at this point, so this mainly stops records and releases
        // the microphone as the plan dictates.
        haltReader(
            stopSystemRecord = plan.restartSystemRecord,
            releaseMicrophone = plan.reopenMicrophone,
        )
        resumeFailure(
            "audio-start-failed",
            "Android could not resume the selected audio source.",
        )
    } catch (_: SecurityException) {
        haltReader(
            stopSystemRecord = plan.restartSystemRecord,
            releaseMicrophone = plan.reopenMicrophone,
        )
        resumeFailure("audio-permission-denied", "Android audio permission is required.")
    }

    private fun haltReader(
        stopSystemRecord: Boolean,
        releaseMicrophone: Boolean,
    ) {
        // Cleared before records are stopped and the thread is interrupted, so a read that returns
        // early is treated as a halt and not reported as a ReadFailure.
        readerActive = false
        microphoneRecord?.stopSafely()
        if (stopSystemRecord) {
            systemCapture?.record?.stopSafely()
        }
        readerThread?.interrupt()
        try {
            readerThread?.join(READER_JOIN_TIMEOUT_MS)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so the caller can still see that its thread was
            // interrupted.
            Thread.currentThread().interrupt()
        }
        readerThread = null
        if (releaseMicrophone) {
            microphoneRecord?.release()
            microphoneRecord = null
        }
    }

    private fun resumeFailure(
        code: String,
        message: String,
    ): CaptureAudioResumeResult.Failure = CaptureAudioResumeResult.Failure(
        code = code,
        message = message,
    )

    private fun startSystemProbe(
        commandId: String,
        captureId: String,
        mode: CaptureMode,
        resultCode: Int,
        resultData: Intent?,
    ) {
        val capture = when (val created = createSystemCapture(captureId, resultCode, resultData)) {
            is SystemAudioCaptureResult.Failure -> {
                dispatchUnsupported(commandId, captureId, created.code, created.message)
                return
            }
            is SystemAudioCaptureResult.Ready -> created.capture
        }

        // Stored only after creation succeeds; on failure the probe event goes out and no state
        // changes.
        systemCapture = capture
        startRecords(commandId, captureId, mode, listOf(capture.record))
    }

    private fun startMicrophoneProbe(
        commandId: String,
        captureId: String,
        mode: CaptureMode,
    ) {
        val record = when (val created = microphoneFactory.create()) {
            is MicrophoneAudioRecordResult.Failure -> {
                dispatchUnsupported(commandId, captureId, created.code, created.message)
                return
            }
            is MicrophoneAudioRecordResult.Ready -> created.record
        }
        microphoneRecord = record
        startRecords(commandId, captureId, mode, listOf(record))
    }

    private fun startCombinedProbe(
        commandId: String,
        captureId: String,
        mode: CaptureMode,
        resultCode: Int,
        resultData: Intent?,
    ) {
        val capture = when (val created = createSystemCapture(captureId, resultCode, resultData)) {
            is SystemAudioCaptureResult.Failure -> {
                dispatchUnsupported(commandId, captureId, created.code, created.message)
                return
            }
            is SystemAudioCaptureResult.Ready -> created.capture
        }

        // The system capture is created first and released if the microphone fails, so a failed
        // combined probe holds neither source.
        val microphone = when (val created = microphoneFactory.create()) {
            is MicrophoneAudioRecordResult.Failure -> {
                capture.release()
                dispatchUnsupported(commandId, captureId, created.code, created.message)
                return
            }
            is MicrophoneAudioRecordResult.Ready -> created.record
        }

        systemCapture = capture
        microphoneRecord = microphone
        startRecords(
            commandId = commandId,
            captureId = captureId,
            mode = mode,
            records = listOf(capture.record, microphone),
        )
    }

    /**
     * The lambda passed to the factory dispatches ProjectionRevoked for this captureId whenever
     * the factory invokes it.
     */
    private fun createSystemCapture(
        captureId: String,
        resultCode: Int,
        resultData: Intent?,
    ): SystemAudioCaptureResult = factory.create(resultCode, resultData) {
        dispatch(SystemAudioCaptureEvent.ProjectionRevoked(captureId))
    }

    private fun startRecords(
        commandId: String,
        captureId: String,
        mode: CaptureMode,
        records: List<AudioRecord>,
    ) {
        // Set before the reader starts, because the reader loop runs only while activeCaptureId
        // equals its captureId.
        activeCaptureId = captureId
        activeMode = mode
        // Published before the reader starts, so the very first Ready frame can claim it.
        synchronized(probeLock) {
            pendingProbeCommandId = commandId
        }
        lastFrameAtElapsedMs = 0L
        audioState.reset()

        try {
            records.forEach { it.startRecording() }
        } catch (_: IllegalStateException) {
            dispatchUnsupported(
                commandId = commandId,
                captureId = captureId,
                code = "audio-start-failed",
                message = "Android could not start the selected audio source.",
            )
            return
        } catch (_: SecurityException) {
            dispatchUnsupported(
                commandId = commandId,
                captureId = captureId,
                code = "audio-permission-denied",
                message = "Android audio permission is required.",
            )
            return
        }

        // The reader starts before the timeout is scheduled; the timeout clock therefore begins
        // once the records are already running.
        startReader(records, captureId, mode)
        probeTimeout = scheduler.schedule(
            {
                completeProbeTimeout(commandId, captureId)
            },
            PROBE_TIMEOUT_MS,
            TimeUnit.MILLISECONDS,
        )
    }

    private fun startReader(
        records: List<AudioRecord>,
        captureId: String,
        mode: CaptureMode,
    ) {
        readerActive = true
        // Each call spawns one thread. Its four buffers are allocated once and reused on every
        // loop pass.
        readerThread = thread(name = "rendavo-audio-capture", isDaemon = true) {
            val firstFrame = ShortArray(AUDIO_FRAME_SAMPLES)
            val secondFrame = ShortArray(AUDIO_FRAME_SAMPLES)
            val mixedFrame = ShortArray(AUDIO_FRAME_SAMPLES)
            val outputBuffer = ByteArray(AUDIO_FRAME_SAMPLES * BYTES_PER_SAMPLE)
            while (readerActive && activeCaptureId == captureId) {
                val first = records.firstOrNull() ?: break
                val firstCount = readFrame(first, firstFrame)
                // In BOTH mode the second record is read as well, and a missing one counts as -1.
                // In single-source mode secondCount copies firstCount, so the failure check
                // depends on the first read alone.
                val secondCount = if (mode == CaptureMode.BOTH) {
                    records.getOrNull(1)?.let { readFrame(it, secondFrame) } ?: -1
                } else {
                    firstCount
                }
                val readCount = if (mode == CaptureMode.BOTH) {
                    PcmMixer.mix(
                        firstFrame,
                        firstCount,
                        secondFrame,
                        secondCount,
                        mixedFrame,
                    )
                } else {
                    firstCount
                }
                // A non-positive count ends the loop; the thread never retries a failed read.
                if (readCount > 0) {
                    processFrame(
                        captureId,
                        if (mode == CaptureMode.BOTH) mixedFrame else firstFrame,
                        readCount,
                        outputBuffer,
                    )
                } else {
                    // ReadFailure goes out only when a read returned a negative code while the
                    // reader was meant to be running. A zero count, or a halt, ends the thread
                    // silently.
                    if ((firstCount < 0 || secondCount < 0) && readerActive) {
                        dispatch(SystemAudioCaptureEvent.ReadFailure(captureId))
                    }
                    break
                }
            }
        }
    }

    /**
     * Fills the whole buffer from as many reads as it takes. For example, two reads of 480 return
     * 960. An error after 480 samples returns 480, so the partial frame is still processed, while
     * an error on the first read returns the error code. If readerActive drops midway, it returns
     * whatever was read so far.
     */
    private fun readFrame(record: AudioRecord, output: ShortArray): Int {
        var completed = 0
        while (completed < output.size && readerActive) {
            val count = readAudio(record, output, completed)
            if (count <= 0) return if (completed > 0) completed else count
            completed += count
        }
        return completed
    }

    /**
     * Both exceptions become ERROR_INVALID_OPERATION, a negative code, so the reader treats them
     * like any failed read.
     */
    private fun readAudio(record: AudioRecord, output: ShortArray, offset: Int): Int = try {
        record.read(output, offset, output.size - offset, AudioRecord.READ_BLOCKING)
    } catch (_: IllegalStateException) {
        AudioRecord.ERROR_INVALID_OPERATION
    } catch (_: SecurityException) {
        AudioRecord.ERROR_INVALID_OPERATION
    }

    private fun processFrame(
        captureId: String,
        frame: ShortArray,
        sampleCount: Int,
        outputBuffer: ByteArray,
    ) {
        val level = PcmAudio.calculateLevel(frame, sampleCount)
        lastFrameAtElapsedMs = SystemClock.elapsedRealtime()
        // The policy sees every frame, even after the probe is settled; completeProbeSuccess then
        // returns without doing anything.
        val probeResult = probePolicy.observeFrame(sampleCount, level)
        if (probeResult is SystemAudioProbeResult.Ready) {
            completeProbeSuccess(captureId, probeResult.audioDetected)
        }

        // Signal events are dispatched whether or not streaming is on.
        audioState.handleLevel(level)?.let { event ->
            dispatch(SystemAudioCaptureEvent.Signal(captureId, event))
        }
        if (!streaming) return

        val byteCount = PcmAudio.writeBytes(frame, sampleCount, outputBuffer)
        // The bytes are copied because outputBuffer is overwritten by the next frame before a
        // consumer may have read it.
        dispatch(
            SystemAudioCaptureEvent.Pcm(
                captureId = captureId,
                bytes = outputBuffer.copyOf(byteCount),
                byteCount = byteCount,
            ),
        )
    }

    private fun completeProbeSuccess(captureId: String, audioDetected: Boolean) {
        // The return inside this inline block leaves the whole method, so only the first Ready
        // after a probe starts produces ProbeReady and a lease.
        val commandId = synchronized(probeLock) {
            val id = pendingProbeCommandId ?: return
            pendingProbeCommandId = null
            probeTimeout?.cancel(false)
            probeTimeout = null
            id
        }
        // The prepared capture expires 30,000 ms after the probe is ready, unless streaming starts
        // or stop() cancels it first. The lease is scheduled before ProbeReady goes out, so a
        // caller reacting to it always finds the lease to cancel.
        preparedLeaseTimeout?.cancel(false)
        preparedLeaseTimeout = scheduler.schedule({
            dispatch(SystemAudioCaptureEvent.PreparedExpired(captureId))
        }, PREPARED_CAPTURE_LEASE_MS, TimeUnit.MILLISECONDS)
        // Runs on the reader thread, because this method is called from processFrame.
        dispatch(
            SystemAudioCaptureEvent.ProbeReady(
                commandId = commandId,
                captureId = captureId,
                audioDetected = audioDetected,
            ),
        )
    }

    /**
     * Runs on a scheduler thread. The commandId check makes a stale timeout do nothing once its
     * probe has been settled or replaced.
     */
    private fun completeProbeTimeout(commandId: String, captureId: String) {
        val timedOut = synchronized(probeLock) {
            if (pendingProbeCommandId != commandId) return@synchronized false
            pendingProbeCommandId = null
            // Only the reference is cleared; this task is the timeout itself, so there is nothing
            // to cancel.
            probeTimeout = null
            true
        }
        if (!timedOut) return
        dispatchUnsupported(
            commandId = commandId,
            captureId = captureId,
            code = "audio-source-unavailable",
            message = "No readable audio frames arrived from the selected source. " +
                "Check the source and try again.",
        )
    }

    private fun dispatchUnsupported(
        commandId: String,
        captureId: String,
        code: String,
        message: String,
    ) {
        // Clears the pending probe and its timeout before the event goes out, so a later frame or
        // timeout cannot settle the same probe a second time.
        cancelProbe()
        dispatch(
            SystemAudioCaptureEvent.ProbeUnsupported(
                commandId = commandId,
                captureId = captureId,
                code = code,
                message = message,
            ),
        )
    }
}
