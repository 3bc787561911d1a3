/*
 * Lists the translate-button states: hidden, ready, or loading.
 */
package com.rendavo.mobile.overlay

enum class CaptureOverlayTranslationAction {
    HIDDEN,
    READY,
    LOADING
}
