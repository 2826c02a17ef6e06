/*
 * Posts the app's activity notification on the "daldabex_activity" channel (the one PollService's
 * status notification also uses). Tapping it brings MainActivity forward with the route in the
 * extra "daldabex_route", which the plugin's handleOnNewIntent and consumePendingUrl read.
 */
package org.daldabex.background

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import org.daldabex.app.MainActivity

object Notifier {
    private const val CHANNEL = "daldabex_activity"
    /**
     * A fixed id, so each show replaces the earlier notification instead of adding another, and
     * clear removes whichever is shown.
     */
    private const val ACTIVITY_ID = 4201

    private fun manager(ctx: Context) =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Creating a channel that already exists leaves it in place, so this may run before every
     * post.
     */
    fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        manager(ctx).createNotificationChannel(
            NotificationChannel(CHANNEL, "Activity", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    fun show(ctx: Context, title: String, body: String, url: String) {
        ensureChannel(ctx)
        // SINGLE_TOP with CLEAR_TOP hands the route to a running MainActivity through onNewIntent
        // instead of stacking a new one.
        val tap = Intent(ctx, MainActivity::class.java)
            .putExtra("daldabex_route", url)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT makes all taps share one PendingIntent whose
        // route is replaced by the latest url; FLAG_IMMUTABLE is required from API 31.
        val pending = PendingIntent.getActivity(
            ctx, 0, tap, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Auto-cancel removes the notification when it is tapped.
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        manager(ctx).notify(ACTIVITY_ID, notification)
    }

    fun clear(ctx: Context) {
        manager(ctx).cancel(ACTIVITY_ID)
    }
}
