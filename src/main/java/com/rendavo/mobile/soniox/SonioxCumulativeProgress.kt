/*
 * Pairs finalized and total processed milliseconds; data class equality compares both.
 */
package com.rendavo.mobile.soniox

internal data class SonioxCumulativeProgress(
    val finalMs: Long,
    val totalMs: Long,
)
