/*
 * Holds one process-wide capture state machine behind a single lock and writes the snapshot from
 * each change to a journal, so capture state can be rebuilt after the process restarts. initialize
 * must run first. It reads the stored snapshot, or uses an empty one, builds the state machine
 * from it, runs restart recovery and persists the result. Until then the journal is null and
 * persist writes nothing. Every mutating call takes the lock, applies one state-machine operation
 * and persists the snapshot it returns before handing it back.
 */
package com.rendavo.mobile.capture

import android.content.Context
import com.rendavo.mobile.CaptureMode

object CaptureRuntime {
    private val lock = Any()
    private var journal: CaptureSnapshotJournal? = null
    private var stateMachine = CaptureStateMachine()

    fun initialize(context: Context) {
        synchronized(lock) {
            // Once a journal exists, later calls return at once, so only the first initialize
            // restores state.
            if (journal != null) return
            val store = CaptureSnapshotJournal(context.applicationContext)
            val restored = store.read() ?: CaptureSnapshot()
            stateMachine = CaptureStateMachine(restored)
            val recovered = stateMachine.recoverAfterProcessRestart()
            // The journal is assigned only after recovery, so the recovered snapshot on the next
            // line is the first one written.
            journal = store
            persist(recovered)
        }
    }

    fun snapshot(): CaptureSnapshot = synchronized(lock) { stateMachine.snapshot() }

    fun clearRestoredEnded(): CaptureSnapshot = synchronized(lock) {
        val previous = stateMachine.snapshot()
        val snapshot = stateMachine.clearRestoredEnded()
        // Writes only when the cleared snapshot differs from the one before, so a no-op clear
        // causes no journal write.
        if (snapshot != previous) persist(snapshot)
        snapshot
    }

    fun prepare(captureId: String, mode: CaptureMode): CaptureSnapshot =
        mutate { it.prepare(captureId, mode) }

    /**
     * The default sessionId comes from a separate locked snapshot() call, made before mutate takes
     * the lock.
     */
    fun transition(
        captureId: String,
        phase: CapturePhase,
        sessionId: String? = snapshot().sessionId,
        reason: String? = null,
        errorCode: String? = null,
        errorMessage: String? = null,
    ): CaptureSnapshot = mutate {
        it.transition(captureId, phase, sessionId, reason, errorCode, errorMessage)
    }

    fun updateAudio(
        captureId: String,
        detected: Boolean? = null,
        finalProcessedMs: Long? = null,
        totalProcessedMs: Long? = null,
        queuedMs: Long? = null,
        droppedMs: Long? = null,
    ): CaptureSnapshot = mutate {
        it.updateAudio(captureId, detected, finalProcessedMs, totalProcessedMs, queuedMs, droppedMs)
    }

    /**
     * Returns null when captureId is not the current capture. Otherwise it advances the sequence
     * and persists it before building the event context.
     */
    fun nextEvent(captureId: String): CaptureEventContext? = synchronized(lock) {
        if (stateMachine.snapshot().captureId != captureId) return@synchronized null
        val snapshot = stateMachine.nextSequence(captureId)
        persist(snapshot)
        CaptureEventContext(captureId, snapshot.sessionId, snapshot.sequence)
    }

    /**
     * The operation runs and its result is persisted under the same lock, so no other change can
     * slip in between.
     */
    private fun mutate(operation: (CaptureStateMachine) -> CaptureSnapshot): CaptureSnapshot =
        synchronized(lock) {
            val snapshot = operation(stateMachine)
            persist(snapshot)
            snapshot
        }

    private fun persist(snapshot: CaptureSnapshot) {
        journal?.write(snapshot)
    }
}
