/*
 * Posts two kinds of notification: an ongoing, low-importance status line with today's omset and
 * its percent of the target, and high-importance alerts when omset reaches the near-target
 * threshold or the target itself. Every public entry point creates the channels first, directly or
 * through buildMonitorNotification, so posting on Android O and later always finds its channel.
 * Each alert kind fires at most once per WIB date key, tracked through dates stored in OmsetPrefs.
 * Tapping any of these notifications opens MainActivity.
 */
package com.ixmevik.bosomset

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat

object OmsetNotifier {
    /**
     * The status notification is always posted under this ID, so each refresh replaces the
     * previous one instead of stacking.
     */
    const val MONITOR_NOTIF_ID = 1001
    /**
     * The two alert IDs differ so that a near alert and a reached alert can be shown side by side.
     * sendTestAlert reuses the near ID, so a test replaces any near alert still on screen.
     */
    private const val NEAR_TARGET_NOTIF_ID = 2001
    private const val REACHED_TARGET_NOTIF_ID = 2002

    const val CHANNEL_MONITOR_ID = "bos_omset_monitor"
    const val CHANNEL_ALERT_ID = "bos_omset_alert"

    fun ensureChannels(context: Context) {
        // Channels exist only from Android O. On older versions NotificationCompat ignores the
        // channel ID, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val monitorChannel = NotificationChannel(
            CHANNEL_MONITOR_ID,
            "Pantau Omset Live",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Menampilkan ringkasan omset hari ini secara live di background"
            setShowBadge(false)
        }

        val alertChannel = NotificationChannel(
            CHANNEL_ALERT_ID,
            "Pengingat Target Omset",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifikasi berbunyi saat omset mendekati atau mencapai target harian"
            enableVibration(true)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                Notification.AUDIO_ATTRIBUTES_DEFAULT
            )
        }

        // Creating a channel whose ID already exists leaves its importance and sound as the user
        // has them, so changing those values here does not affect existing installs.
        manager.createNotificationChannel(monitorChannel)
        manager.createNotificationChannel(alertChannel)
    }

    fun buildMonitorNotification(context: Context, omset: Long, outletName: String): Notification {
        ensureChannels(context)
        val openIntent = Intent(context, MainActivity::class.java)
        // Request code 0 with the same intent gives the same PendingIntent that the widget uses.
        val pi = PendingIntent.getActivity(
            context,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val target = OmsetPrefs.getTargetOmset(context)
        // The target is at least 10_000 (OmsetPrefs clamps it), so this never divides by zero. For
        // example, omset 950_000 against a target of 1_000_000 gives 95. The result is clamped to
        // 0..999.
        val progressPercent = ((omset.toDouble() / target.toDouble()) * 100.0).toInt().coerceIn(0, 999)

        return NotificationCompat.Builder(context, CHANNEL_MONITOR_ID)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle("Bos Omset • $outletName")
            .setContentText(
                "${OmsetPrefs.formatRpSpaced(omset)} ($progressPercent% dari target) • ${OmsetPrefs.currentWibTime()}"
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
            .build()
    }

    fun updateMonitorNotification(context: Context, omset: Long, outletName: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(MONITOR_NOTIF_ID, buildMonitorNotification(context, omset, outletName))
    }

    fun evaluateAndNotify(context: Context, result: DailyOmsetResult, outletName: String) {
        // When the user has switched alerts off, no state changes either, so no alert is marked as
        // sent for the day.
        if (!OmsetPrefs.isNotifEnabled(context)) return
        ensureChannels(context)

        val target = OmsetPrefs.getTargetOmset(context)
        // A threshold set above the target is lowered to the target. That leaves the near range
        // empty, so only the reached alert can fire.
        val nearThreshold = OmsetPrefs.getNearThreshold(context).coerceAtMost(target)
        // A blank date from the result falls back to today's WIB key.
        val dateKey = result.dateWib.ifBlank { OmsetPrefs.currentWibDateKey() }

        if (result.omset >= target) {
            val lastTargetDate = OmsetPrefs.getLastTargetNotifDate(context)
            if (lastTargetDate != dateKey) {
                OmsetPrefs.setLastTargetNotifDate(context, dateKey)
                // The near date is also marked here. If omset later drops below the target on the
                // same day, no near alert follows a reached alert.
                OmsetPrefs.setLastNearNotifDate(context, dateKey)
                sendAlert(
                    context = context,
                    notifId = REACHED_TARGET_NOTIF_ID,
                    title = "Target Omset Tercapai! ($outletName)",
                    message = "Omset saat ini ${OmsetPrefs.formatRpSpaced(result.omset)} pada " +
                            "${OmsetPrefs.currentWibTime()} (${result.txCount} transaksi)."
                )
            }
            // Returning here means an omset at or above the target never also triggers the near
            // alert.
            return
        }

        if (result.omset >= nearThreshold && result.omset < target) {
            val lastNearDate = OmsetPrefs.getLastNearNotifDate(context)
            if (lastNearDate != dateKey) {
                OmsetPrefs.setLastNearNotifDate(context, dateKey)
                // For example, with a target of 1_000_000, a threshold of 900_000 and omset
                // 920_000, the remaining amount shown is 80_000.
                val remaining = (target - result.omset).coerceAtLeast(0L)
                sendAlert(
                    context = context,
                    notifId = NEAR_TARGET_NOTIF_ID,
                    title = "Omset Mendekati ${OmsetPrefs.formatRpCompact(target)}! ($outletName)",
                    message = "Omset saat ini ${OmsetPrefs.formatRpSpaced(result.omset)} (kurang " +
                            "${OmsetPrefs.formatRpSpaced(remaining)}) • ${OmsetPrefs.currentWibTime()}"
                )
            }
        }
    }

    /**
     * This ignores the notification switch and the stored dates, and changes neither, so tests
     * never block real alerts.
     */
    fun sendTestAlert(context: Context, omset: Long, outletName: String) {
        ensureChannels(context)
        sendAlert(
            context = context,
            notifId = NEAR_TARGET_NOTIF_ID,
            title = "Tes Pengingat Omset ($outletName)",
            message = "Omset saat ini ${OmsetPrefs.formatRpSpaced(omset)} • ${OmsetPrefs.currentWibTime()}"
        )
    }

    private fun sendAlert(context: Context, notifId: Int, title: String, message: String) {
        val openIntent = Intent(context, MainActivity::class.java)
        // Using notifId as the request code keeps separate PendingIntent records for the two alert
        // IDs.
        val pi = PendingIntent.getActivity(
            context,
            notifId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notif = NotificationCompat.Builder(context, CHANNEL_ALERT_ID)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notifId, notif)
    }
}
