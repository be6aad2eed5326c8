/*
 * Runs a foreground service that polls the selected outlet's daily omset on a single background
 * thread, waiting 60 seconds between runs. Each run saves a snapshot, refreshes the ongoing
 * notification, evaluates alerts and updates widgets, in that order. onCreate posts the
 * notification before scheduling anything, and onDestroy cancels the task and stops the thread.
 */
package com.ixmevik.bosomset

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class OmsetMonitorService : Service() {
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var task: ScheduledFuture<*>? = null

    override fun onCreate() {
        super.onCreate()
        val outletName = OmsetPrefs.getSelectedOutletName(this)
        val lastOmset = OmsetPrefs.getLastOmset(this)
        // The notification is built from the last saved values, so the service enters the
        // foreground at once, without waiting on the network.
        startForeground(OmsetNotifier.MONITOR_NOTIF_ID, OmsetNotifier.buildMonitorNotification(this, lastOmset, outletName))

        // The first run starts 2 seconds after creation, and each later run starts 60 seconds
        // after the previous one finishes. The outlet id and name are reread on every run, so a
        // changed selection takes effect at the next poll.
        task = executor.scheduleWithFixedDelay({
            try {
                val outletId = OmsetPrefs.getSelectedOutletId(this)
                val currentOutletName = OmsetPrefs.getSelectedOutletName(this)
                val result = OmsetApiClient.fetchDailyOmset(outletId)
                OmsetPrefs.saveSnapshot(this, result.omset, result.txCount, result.dateWib, result.outlets)
                OmsetNotifier.updateMonitorNotification(this, result.omset, currentOutletName)
                OmsetNotifier.evaluateAndNotify(this, result, currentOutletName)
                OmsetWidgetProvider.updateAll(this)
            } catch (_: Exception) {
                // Failures are ignored; the next scheduled run tries again.
            }
        }, 2, 60, TimeUnit.SECONDS)
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * again and restarts polling.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        task?.cancel(true)
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, OmsetMonitorService::class.java)
            try {
                // Android 8.0 (API 26) and later require startForegroundService to start a service
                // that runs in the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (_: Exception) {
                // Failures to start the service are ignored.
            }
        }
    }
}
