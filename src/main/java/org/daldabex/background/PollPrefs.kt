/*
 * The background settings, kept in one SharedPreferences file so that the plugin, PollWorker,
 * PollService and Poller, which run at different times, read the same values: the polling mode
 * and interval, the server's base URL and token, the activity cursor, and a notification route
 * waiting for the web layer.
 */
package org.daldabex.background

import android.content.Context
import android.content.SharedPreferences

object PollPrefs {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("daldabex_background", Context.MODE_PRIVATE)

    fun configure(ctx: Context, mode: String, intervalMinutes: Int) {
        prefs(ctx).edit().putString("mode", mode).putInt("intervalMinutes", intervalMinutes).apply()
    }

    fun seed(ctx: Context, baseUrl: String, token: String, since: Long) {
        prefs(ctx).edit()
            .putString("baseUrl", baseUrl)
            .putString("token", token)
            .putLong("cursor", since)
            .apply()
    }

    fun baseUrl(ctx: Context): String? = prefs(ctx).getString("baseUrl", null)

    fun token(ctx: Context): String? = prefs(ctx).getString("token", null)

    fun cursor(ctx: Context): Long = prefs(ctx).getLong("cursor", 0L)

    fun setCursor(ctx: Context, cursor: Long) {
        prefs(ctx).edit().putLong("cursor", cursor).apply()
    }

    fun intervalMinutes(ctx: Context): Int = prefs(ctx).getInt("intervalMinutes", 5)

    fun setPendingUrl(ctx: Context, url: String) {
        prefs(ctx).edit().putString("pendingUrl", url).apply()
    }

    /** Returns the waiting route and forgets it, so it is handed over once. */
    fun consumePendingUrl(ctx: Context): String? {
        val url = prefs(ctx).getString("pendingUrl", null)
        prefs(ctx).edit().remove("pendingUrl").apply()
        return url
    }
}
