package com.rendavo.mobile.capture

/**
 * Lifecycle phases of a capture. [wireValue] is the phase's serialized name.
 */
enum class CapturePhase(
    val wireValue: String,
) {
    /**
     * IDLE counts as terminal, like ENDED and FAILED, so a manual pause cannot complete in it.
     */
    IDLE("idle"),
    PREPARED("prepared"),
    STARTING("starting"),
    CONNECTING("connecting"),
    RUNNING("running"),
    PAUSED("paused"),
    RECONNECTING("reconnecting"),
    STOPPING("stopping"),
    ENDED("ended"),
    FAILED("failed"),
    ;

    /** Phases in which no capture is in progress. */
    val isTerminal: Boolean
        get() = this == IDLE || this == ENDED || this == FAILED
}
