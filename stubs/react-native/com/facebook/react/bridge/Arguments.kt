// Stand-in for React Native's bridge maps and arrays (com.facebook.react.bridge), which no registry
// here serves: plain Kotlin collections holding the values JavaScript and the app exchange.
package com.facebook.react.bridge

/**
 * Entries are kept in insertion order in plain Kotlin collections. Only string getters exist, and
 * nested maps and arrays are held by reference until toHashMap or toArrayList copies them.
 */
open class ReadableMap internal constructor() {
    internal val values = LinkedHashMap<String, Any?>()

    fun hasKey(name: String): Boolean = values.containsKey(name)
    fun isNull(name: String): Boolean = values[name] == null
    fun getString(name: String): String? = values[name] as String?

    /** Nested maps and arrays become HashMap and ArrayList, as React Native's toHashMap does. */
    fun toHashMap(): HashMap<String, Any?> = values.mapValuesTo(HashMap()) { plain(it.value) }
}

class WritableNativeMap : ReadableMap() {
    fun putString(key: String, value: String?) { values[key] = value }
    fun putBoolean(key: String, value: Boolean) { values[key] = value }
    fun putDouble(key: String, value: Double) { values[key] = value }
    fun putNull(key: String) { values[key] = null }
    fun putMap(key: String, value: ReadableMap?) { values[key] = value }
    fun putArray(key: String, value: ReadableArray?) { values[key] = value }
}

open class ReadableArray internal constructor() {
    internal val values = ArrayList<Any?>()

    fun size(): Int = values.size
    fun getString(index: Int): String? = values[index] as String?

    fun toArrayList(): ArrayList<Any?> = values.mapTo(ArrayList()) { plain(it) }
}

class WritableNativeArray : ReadableArray() {
    fun pushString(value: String?) { values.add(value) }
    fun pushBoolean(value: Boolean) { values.add(value) }
    fun pushDouble(value: Double) { values.add(value) }
    fun pushNull() { values.add(null) }
    fun pushMap(value: ReadableMap?) { values.add(value) }
    fun pushArray(value: ReadableArray?) { values.add(value) }
}

object Arguments {
    fun createMap(): WritableNativeMap = WritableNativeMap()
    fun createArray(): WritableNativeArray = WritableNativeArray()
}

private fun plain(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
}
