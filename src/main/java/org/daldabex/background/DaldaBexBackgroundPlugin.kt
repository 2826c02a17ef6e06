/*
 * Exposes native background features to the Capacitor web layer: choosing a polling mode, seeding
 * server credentials, posting and clearing notifications, toggling messaging presence, handing
 * over notification routes and battery-optimization exemption. configure stores the settings, then
 * picks a mode: "standard" schedules PollWorker, "fast" starts PollService, and anything else
 * stops both. Each start path cancels the other mechanism, so only one runs at a time. Lifecycle
 * hooks forward WebView state to MessagingPresenceService and save route extras from new intents
 * in PollPrefs for consumePendingUrl to return later.
 */
package org.daldabex.background

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.TimeUnit

@CapacitorPlugin(name = "DaldaBexBackground")
class DaldaBexBackgroundPlugin : Plugin() {

    @PluginMethod
    fun configure(call: PluginCall) {
        // A missing mode becomes "off", which falls through to stopAll; a missing interval becomes
        // 5.
        val mode = call.getString("mode") ?: "off"
        val intervalMinutes = call.getInt("intervalMinutes") ?: 5
        // Settings are saved before the mechanism starts, so PollService reads the new interval
        // from PollPrefs.
        PollPrefs.configure(context, mode, intervalMinutes)

        when (mode) {
            "standard" -> startStandard(context)
            "fast" -> startFast(context)
            else -> stopAll(context)
        }
        call.resolve()
    }

    @PluginMethod
    fun seed(call: PluginCall) {
        // reject returns Unit, so return call.reject(...) both answers the call and leaves the
        // method without seeding.
        val baseUrl = call.getString("baseUrl") ?: return call.reject("baseUrl required")
        val token = call.getString("token") ?: return call.reject("token required")
        // Without a since value the cursor starts at 0, so the next poll compares against 0.
        val since = call.getLong("since") ?: 0L
        PollPrefs.seed(context, baseUrl, token, since)
        call.resolve()
    }

    @PluginMethod
    fun postNotification(call: PluginCall) {
        val title = call.getString("title") ?: "DaldaBex"
        val body = call.getString("body") ?: "You have new activity"
        val url = call.getString("url") ?: "/#/trades"
        Notifier.show(context, title, body, url)
        call.resolve()
    }

    @PluginMethod
    fun clearNotifications(call: PluginCall) {
        Notifier.clear(context)
        call.resolve()
    }

    /**
     * Start or stop the messaging presence service. When `enabled` is true, the
     * current WebView and the passed config are handed to the service.
     */
    @PluginMethod
    fun setMessagingPresence(call: PluginCall) {
        val enabled = call.getBoolean("enabled") ?: false
        if (enabled) {
            // Any failure while reading the bridge's WebView is swallowed, and the service is
            // given null instead.
            val webView: WebView? = try {
                bridge?.webView
            } catch (_: Throwable) {
                null
            }
            MessagingPresenceService.configureAndStart(
                context,
                webView,
                call.getString("configJson"),
                call.getBoolean("canHeadless") ?: false,
            )
        } else {
            MessagingPresenceService.stop(context)
        }
        call.resolve(JSObject().put("enabled", enabled))
    }

    override fun handleOnResume() {
        // Tell the presence service the main activity is back, with its WebView.
        val webView: WebView? = try {
            bridge?.webView
        } catch (_: Throwable) {
            null
        }
        MessagingPresenceService.onMainActivityResumed(webView)
        super.handleOnResume()
    }

    override fun handleOnDestroy() {
        // Tell the presence service the main WebView is going away.
        MessagingPresenceService.onMainWebViewDestroyed()
        super.handleOnDestroy()
    }

    override fun handleOnNewIntent(intent: Intent) {
        // A route delivered to the running activity is kept in PollPrefs until the web layer calls
        // consumePendingUrl.
        val url = intent.getStringExtra("daldabex_route")
        if (!url.isNullOrBlank()) {
            PollPrefs.setPendingUrl(context, url)
        }
        super.handleOnNewIntent(intent)
    }

    @PluginMethod
    fun consumePendingUrl(call: PluginCall) {
        val intent = try {
            activity?.intent
        } catch (_: Throwable) {
            null
        }
        val intentUrl = intent?.getStringExtra("daldabex_route")
        // A route on the activity's current intent wins over the stored one; the extra is removed
        // so a later call does not return it again.
        if (!intentUrl.isNullOrBlank()) {
            try {
                intent?.removeExtra("daldabex_route")
            } catch (_: Throwable) {
                // Best effort.
            }
            // Also clear any stored copy so we don't replay it.
            PollPrefs.consumePendingUrl(context)
            call.resolve(JSObject().put("url", intentUrl))
            return
        }

        // With no intent route, the stored route is consumed and returned.
        val stored = PollPrefs.consumePendingUrl(context)
        call.resolve(JSObject().put("url", stored))
    }

    @PluginMethod
    fun isBatteryExempted(call: PluginCall) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val ok = pm.isIgnoringBatteryOptimizations(context.packageName)
        call.resolve(JSObject().put("exempted", ok))
    }

    @PluginMethod
    fun requestBatteryExemption(call: PluginCall) {
        // The system dialog is opened with FLAG_ACTIVITY_NEW_TASK, and the call resolves at once,
        // without waiting for the user's choice; isBatteryExempted reports the outcome.
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${context.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        call.resolve()
    }

    private fun startStandard(ctx: Context) {
        // The period is fixed at 15 minutes, which is WorkManager's minimum; intervalMinutes only
        // affects fast mode. UPDATE replaces an existing schedule under the same unique name
        // instead of adding a second one.
        val work = PeriodicWorkRequest.Builder(PollWorker::class.java, 15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "daldabex-poll",
            ExistingPeriodicWorkPolicy.UPDATE,
            work,
        )
        // Stops any fast-mode service so the two polling paths never overlap.
        ctx.stopService(Intent(ctx, PollService::class.java))
    }

    private fun startFast(ctx: Context) {
        // Periodic work is cancelled first, so only the foreground service polls in fast mode.
        WorkManager.getInstance(ctx).cancelUniqueWork("daldabex-poll")
        ContextCompat.startForegroundService(ctx, Intent(ctx, PollService::class.java))
    }

    private fun stopAll(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork("daldabex-poll")
        ctx.stopService(Intent(ctx, PollService::class.java))
    }
}
