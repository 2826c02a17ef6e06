/*
 * Performs a single HTTP check against the server stored in PollPrefs and advances the stored
 * cursor when the server reports new activity; callers read the result and ignore a null.
 */
package org.daldabex.background

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Poller {
    /**
     * GETs `/pending` on the stored base URL with the stored `token` and `since` cursor,
     * expecting `{ seq, changed }` back. Advances the cursor when something changed.
     * Returns null on any failure so callers can no-op.
     */
    fun poll(ctx: Context): Result? {
        // Without a seeded baseUrl or token the method returns before any network call.
        val baseUrl = PollPrefs.baseUrl(ctx) ?: return null
        val token = PollPrefs.token(ctx) ?: return null
        val since = PollPrefs.cursor(ctx)
        return try {
            val url =
                URL("$baseUrl/pending?token=$token&since=$since")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            try {
                // The early return still passes through finally, so the connection is
                // disconnected.
                if (conn.responseCode != 200) return null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                // A missing seq keeps the old cursor; a missing changed is derived, e.g. since 7
                // and seq 9 give true, and the cursor is stored as 9.
                val newSeq = json.optLong("seq", since)
                val changed = json.optBoolean("changed", newSeq > since)
                if (changed) {
                    PollPrefs.setCursor(ctx, newSeq)
                }
                Result(changed, newSeq)
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    data class Result(val changed: Boolean, val seq: Long)
}
