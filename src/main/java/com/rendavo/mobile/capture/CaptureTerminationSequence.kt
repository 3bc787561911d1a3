/*
 * Starts the archive with a callback that reports its finish, then runs lifecycle completion,
 * reporting that finish to the same completion object even when lifecycle completion throws.
 */
package com.rendavo.mobile.capture

internal fun completeTerminationAfterArchiveStarts(
    beginArchive: (onFinished: () -> Unit) -> Unit,
    completeLifecycle: () -> Unit,
    completeCleanup: () -> Unit,
) {
    val completion = CaptureTerminationCompletion(completeCleanup)
    beginArchive { completion.archiveCompleted() }
    try {
        completeLifecycle()
    } finally {
        completion.lifecycleCompleted()
    }
}
