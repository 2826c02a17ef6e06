/*
 * Keeps the app present for messaging while it is in the background: a foreground service with a
 * low-priority status notification that holds the web layer's messaging config and the main
 * WebView the plugin handed over. The WebView reference follows the activity: a resume hands in
 * the current one and a destroy drops it; without a WebView the service stays up only when the
 * web layer said it can run headless, and otherwise stops itself.
 */
package org.daldabex.background

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class MessagingPresenceService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notifier.ensureChannel(this)
        val status = NotificationCompat.Builder(this, "daldabex_activity")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("DaldaBex")
            .setContentText("Messaging is on")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        val fgsType = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, 4202, status, fgsType)
        running = true
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile var webView: WebView? = null
            private set
        @Volatile var configJson: String? = null
            private set
        @Volatile var canHeadless = false
            private set
        @Volatile var running = false
            private set
        private var appContext: Context? = null

        fun configureAndStart(ctx: Context, webView: WebView?, configJson: String?, canHeadless: Boolean) {
            appContext = ctx.applicationContext
            this.webView = webView
            this.configJson = configJson
            this.canHeadless = canHeadless
            ContextCompat.startForegroundService(ctx, Intent(ctx, MessagingPresenceService::class.java))
        }

        fun stop(ctx: Context) {
            webView = null
            configJson = null
            ctx.stopService(Intent(ctx, MessagingPresenceService::class.java))
        }

        fun onMainActivityResumed(webView: WebView?) {
            if (running) this.webView = webView
        }

        fun onMainWebViewDestroyed() {
            webView = null
            val ctx = appContext ?: return
            if (running && !canHeadless) stop(ctx)
        }
    }
}
