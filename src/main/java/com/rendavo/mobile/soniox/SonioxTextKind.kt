/*
 * Separates recognized source text from its translation.
 */
package com.rendavo.mobile.soniox

enum class SonioxTextKind {
    ORIGINAL,
    TRANSLATION,
}
