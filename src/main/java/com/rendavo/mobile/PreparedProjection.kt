/*
 * Holds a result code together with a payload of any type T.
 */
package com.rendavo.mobile

internal data class PreparedProjection<T>(
    val resultCode: Int,
    val data: T
)
