/*
 * Runs a foreground service that shows an ongoing low-priority status notification and polls the
 * server in a loop for as long as the service lives. onStartCommand either stops the service for
 * ACTION_STOP or promotes it to the foreground and then starts the loop. Each loop pass calls
 * Poller.poll, posts an activity notification when the result reports a change, and then sleeps
 * for the interval stored in PollPrefs. onDestroy cancels the loop and the scope, so stopping the
 * service is what ends polling.
 */
package org.daldabex.background

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service for Fast mode: a persistent low-priority notification and a
 * coroutine that polls on a fixed interval while the service is alive.
 */
class PollService : Service() {

    /**
     * IO dispatcher because Poller does blocking HttpURLConnection calls; with SupervisorJob, a
     * failed child does not cancel the scope itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var loop: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // START_NOT_STICKY keeps the system from recreating a service that was asked to stop.
            stopSelf()
            return START_NOT_STICKY
        }

        Notifier.ensureChannel(this)
        val status = NotificationCompat.Builder(this, "daldabex_activity")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("DaldaBex")
            .setContentText("Keeping you up to date")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // FOREGROUND_SERVICE_TYPE_DATA_SYNC exists from API 29; older releases get 0, meaning no
        // type.
        val fgsType = if (Build.VERSION.SDK_INT >= 29) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        // The fixed id 4200 means repeated start commands replace the same status notification
        // instead of stacking new ones.
        ServiceCompat.startForeground(this, 4200, status, fgsType)
        startLoop()
        return START_STICKY
    }

    private fun startLoop() {
        // Every start command reaches here, including sticky restarts, so this guard keeps a
        // second loop from running alongside a live one.
        if (loop?.isActive == true) return
        loop = scope.launch {
            while (isActive) {
                val r = Poller.poll(applicationContext)
                if (r != null && r.changed) {
                    Notifier.show(
                        applicationContext,
                        "DaldaBex",
                        "You have new activity",
                        "/#/trades",
                    )
                }
                // The interval is re-read on every pass, so a new setting applies after the
                // current sleep; 0 or negative becomes 1, e.g. 0 gives delay(60_000). The first
                // poll runs immediately, before any delay.
                val minutes = PollPrefs.intervalMinutes(applicationContext).coerceAtLeast(1)
                delay(minutes * 60_000L)
            }
        }
    }

    override fun onDestroy() {
        loop?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_STOP = "org.daldabex.background.STOP"
    }
}
