/*
 * Deduplicates in-flight commands by their command string: the first submit creates a flight with
 * a random id and is told to dispatch, and later submits of the same command join its callback
 * list. complete or timeout removes the flight under the lock, then calls every callback outside
 * it with one shared result. A second completion of the same id finds no flight and does nothing.
 */
package com.rendavo.mobile.capture

import java.util.UUID

internal object CaptureCommandBus {
    private data class Flight(
        val id: String,
        val callbacks: MutableList<(CaptureCommandResult) -> Unit>,
    )

    private val lock = Any()
    private val flightsByCommand = mutableMapOf<String, Flight>()
    /**
     * Maps each flight id back to its command string so completion by id can find and remove the
     * flight.
     */
    private val commandById = mutableMapOf<String, String>()

    fun submit(
        command: String,
        callback: (CaptureCommandResult) -> Unit,
    ): CaptureCommandTicket {
        synchronized(lock) {
            val existing = flightsByCommand[command]
            if (existing == null) {
                val id = UUID.randomUUID().toString()
                val flight = Flight(
                    id = id,
                    callbacks = mutableListOf(callback),
                )
                flightsByCommand[command] = flight
                commandById[id] = command
                // Only the first submitter is the owner. Joiners get shouldDispatch = false.
                return CaptureCommandTicket(id = id, shouldDispatch = true)
            }

            // A joiner receives the owner's id and will get the same result when that flight
            // completes.
            existing.callbacks += callback
            return CaptureCommandTicket(id = existing.id, shouldDispatch = false)
        }
    }

    fun complete(
        id: String,
        result: CaptureCommandResult,
    ) {
        val callbacks =
            synchronized(lock) {
                removeFlight(id)?.callbacks.orEmpty()
            }
        // Callbacks run after the lock is released, in submission order.
        callbacks.forEach { callback -> callback(result) }
    }

    fun timeout(
        id: String,
        message: String,
    ) {
        // A timeout for an id that was already completed or timed out returns without building a
        // result.
        val flight =
            synchronized(lock) {
                removeFlight(id)
            } ?: return

        // Timed-out commands are reported as REJECTED with reason command-timeout and a fresh
        // runtime snapshot.
        val result =
            CaptureCommandResult(
                outcome = CaptureCommandOutcome.REJECTED,
                snapshot = CaptureRuntime.snapshot(),
                reason = "command-timeout",
                message = message,
            )
        flight.callbacks.forEach { callback -> callback(result) }
    }

    /**
     * Must be called while holding lock; returns null unless the flight registered for the command
     * still has this id.
     */
    private fun removeFlight(id: String): Flight? {
        val command = commandById.remove(id) ?: return null
        val flight = flightsByCommand[command] ?: return null
        if (flight.id != id) return null
        flightsByCommand.remove(command)
        return flight
    }
}
