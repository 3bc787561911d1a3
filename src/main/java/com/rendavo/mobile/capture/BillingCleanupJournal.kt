/*
 * Persists a list of session IDs as a JSON array in private SharedPreferences. Reads drop blank
 * and duplicate entries, and return an empty list when data is missing or malformed. The methods
 * are synchronized, so the read-modify-write in add and remove is not interleaved with other calls
 * on the same instance. Each write returns the commit result.
 */
package com.rendavo.mobile.capture

import android.content.Context
import org.json.JSONArray

class BillingCleanupJournal(context: Context) {
  private val preferences =
    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  @Synchronized
  fun read(): List<String> {
    val encoded = preferences.getString(SESSION_IDS_KEY, null) ?: return emptyList()
    return try {
      val array = JSONArray(encoded)
      buildList {
        for (index in 0 until array.length()) {
          array.optString(index).takeIf(String::isNotBlank)?.let(::add)
        }
      }.distinct()
    } catch (_: Exception) {
      emptyList()
    }
  }

  @Synchronized
  fun write(sessionIds: List<String>): Boolean {
    val array = JSONArray()
    sessionIds.filter(String::isNotBlank).distinct().forEach(array::put)
    return preferences.edit().putString(SESSION_IDS_KEY, array.toString()).commit()
  }

  @Synchronized
  fun add(sessionId: String): Boolean = write(read() + sessionId)

  @Synchronized
  fun remove(sessionId: String): Boolean = write(read().filterNot { it == sessionId })

  private companion object {
    const val PREFERENCES_NAME = "interpreter_billing_cleanup"
    const val SESSION_IDS_KEY = "session_ids"
  }
}
