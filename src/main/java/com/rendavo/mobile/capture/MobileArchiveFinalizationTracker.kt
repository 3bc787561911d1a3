/*
 * Counts outstanding work items and lets callers wait for a snapshot of them. retire() adds an
 * item to the pending set, and complete() removes it and passes its result to each waiter that was
 * still waiting on it. awaitCurrent() copies the pending set at call time, so items retired later
 * never delay an earlier waiter. The class has no locking of its own.
 */
package com.rendavo.mobile.capture

/** Tracks retired items and notifies each waiter once every item pending at its registration has completed. */
class MobileArchiveFinalizationTracker<T> {
    private val pending = mutableSetOf<T>()
    private val waiters = mutableListOf<Waiter<T>>()

    fun retire(item: T) {
        pending.add(item)
    }

    fun complete(item: T, result: MobileArchiveResult) {
        // Unknown or already-completed items are ignored, so a duplicate complete() call changes
        // nothing.
        if (!pending.remove(item)) return
        val completed = waiters.filter { waiter ->
            if (waiter.remaining.remove(item)) waiter.results.add(result)
            waiter.remaining.isEmpty()
        }
        waiters.removeAll(completed.toSet())
        completed.forEach { it.onComplete(combine(it.results)) }
    }

    fun awaitCurrent(onComplete: (MobileArchiveResult) -> Unit) {
        if (pending.isEmpty()) {
            onComplete(MobileArchiveResult.SKIPPED)
            return
        }
        waiters.add(
            Waiter(
                remaining = pending.toMutableSet(),
                results = mutableListOf(),
                onComplete = onComplete,
            ),
        )
    }

    /**
     * The worst result wins, in the order FAILED, ABORTED, PERSISTED; for example, [PERSISTED,
     * ABORTED] yields ABORTED.
     */
    private fun combine(results: List<MobileArchiveResult>): MobileArchiveResult = when {
        MobileArchiveResult.FAILED in results -> MobileArchiveResult.FAILED
        MobileArchiveResult.ABORTED in results -> MobileArchiveResult.ABORTED
        MobileArchiveResult.PERSISTED in results -> MobileArchiveResult.PERSISTED
        else -> MobileArchiveResult.SKIPPED
    }

    private data class Waiter<T>(
        val remaining: MutableSet<T>,
        val results: MutableList<MobileArchiveResult>,
        val onComplete: (MobileArchiveResult) -> Unit,
    )
}
