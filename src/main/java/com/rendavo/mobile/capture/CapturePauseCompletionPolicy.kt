package com.rendavo.mobile.capture

/** A manual pause can complete only while capture is neither stopping nor terminal. */
internal fun canCompleteManualPause(phase: CapturePhase): Boolean =
    phase != CapturePhase.STOPPING && !phase.isTerminal
