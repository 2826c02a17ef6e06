/*
 * Polls once for each WorkManager run and posts the standard activity notification when the poll
 * reports a change; the plugin's Standard mode schedules it.
 */
package org.daldabex.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Periodic WorkManager job for Standard mode. Polls once per run and shows a
 * notification when the poll reports a change.
 */
class PollWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val r = Poller.poll(applicationContext)
        if (r != null && r.changed) {
            Notifier.show(applicationContext, "DaldaBex", "You have new activity", "/#/trades")
        }
        // Success is returned even when poll gave null, so a failed poll waits for the next period
        // instead of triggering a retry.
        return Result.success()
    }
}
