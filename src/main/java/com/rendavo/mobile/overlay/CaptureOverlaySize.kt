/*
 * Defines four overlay panel sizes. Each size cycles to the next in declaration order, and a size
 * can be restored from a stored string, falling back to MEDIUM.
 */
package com.rendavo.mobile.overlay

/** Overlay panel sizes with their persisted key and dimensions. */
enum class CaptureOverlaySize(
    val storageValue: String,
    val widthDp: Int,
    val contentHeightDp: Int
) {
    COMPACT(storageValue = "compact", widthDp = 320, contentHeightDp = 168),
    MEDIUM(storageValue = "medium", widthDp = 440, contentHeightDp = 260),
    LARGE(storageValue = "large", widthDp = 560, contentHeightDp = 360),
    EXTRA_LARGE(storageValue = "extra_large", widthDp = 560, contentHeightDp = 520);

    /**
     * Wraps around, so EXTRA_LARGE.next() returns COMPACT.
     */
    fun next(): CaptureOverlaySize = entries[(ordinal + 1) % entries.size]

    companion object {
        fun fromStorage(value: String?): CaptureOverlaySize {
            // A null or unrecognized stored value yields MEDIUM.
            return entries.firstOrNull { size -> size.storageValue == value } ?: MEDIUM
        }
    }
}
