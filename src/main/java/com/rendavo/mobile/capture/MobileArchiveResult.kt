/*
 * Outcome of one archive attempt, also used as a combined waiter result.
 */
package com.rendavo.mobile.capture

enum class MobileArchiveResult { PERSISTED, ABORTED, FAILED, SKIPPED }
