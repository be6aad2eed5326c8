/*
 * Runs as a periodic background job. Each run reads the selected outlet, fetches today's omset,
 * caches the snapshot, refreshes the ongoing notification, checks the alert thresholds and redraws
 * the widgets. The snapshot must be saved before updateAll, because the widget reads only the
 * cache. An exception from any step returns retry, and WorkManager then reruns the whole sequence.
 */
package com.ixmevik.bosomset

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class OmsetWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        return try {
            val outletId = OmsetPrefs.getSelectedOutletId(applicationContext)
            val outletName = OmsetPrefs.getSelectedOutletName(applicationContext)

            // The outlet ID comes from the preferences on every run, so a new selection takes
            // effect from the next run without rescheduling.
            val result = OmsetApiClient.fetchDailyOmset(outletId)
            OmsetPrefs.saveSnapshot(
                context = applicationContext,
                omset = result.omset,
                txCount = result.txCount,
                dateWib = result.dateWib,
                outlets = result.outlets
            )

            OmsetNotifier.updateMonitorNotification(applicationContext, result.omset, outletName)
            OmsetNotifier.evaluateAndNotify(applicationContext, result, outletName)

            OmsetWidgetProvider.updateAll(applicationContext)

            Result.success()
        } catch (_: Exception) {
            // A retry repeats every step. Alerts stay limited to one per day because their dates
            // are stored before they are sent.
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "bos_omset_periodic_check"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // 15 minutes is the shortest interval WorkManager allows for periodic work.
            val request = PeriodicWorkRequest.Builder(OmsetWorker::class.java, 15L, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
