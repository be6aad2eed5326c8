/*
 * Feeds OmsetNotifier.evaluateAndNotify one day's result at a time and reads back the titles of
 * the alerts it posted. It checks that each alert fires at most once per WIB day, that nothing
 * fires with alerts off, and what the ongoing notification shows.
 */
package com.ixmevik.bosomset

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OmsetNotifierTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)

    /** Evaluates [omset] on [date] and gives the titles of the alerts it posted. */
    private fun alertsFor(omset: Long, date: String = OmsetPrefs.currentWibDateKey()): List<String?> {
        // Clearing the shade leaves only this call's alerts, while the last alert dates stay in
        // prefs between calls; those dates are what stop an alert from firing twice.
        manager.cancelAll()
        OmsetNotifier.evaluateAndNotify(app, DailyOmsetResult(date, "all", omset, 7, omset, 7, emptyList()), "Outlet Pusat")
        return shadowOf(manager).allNotifications.map { it.extras.getString("android.title") }
    }

    @Test
    fun eachAlertFiresOnceAWibDayAndReachingMarksTheNearOne() {
        // With the default 1,000,000 target and 900,000 near threshold, 920,000 gives the near
        // alert, 80,000 short; 950,000 on the same day then gives nothing.
        assertEquals(listOf("Omset Mendekati RP1.000.000! (Outlet Pusat)"), alertsFor(920_000))
        assertTrue(shadowOf(manager).getNotification(2001).extras.getString("android.text")!!.contains("(kurang Rp 80.000)"))
        assertEquals(emptyList<String>(), alertsFor(950_000))
        assertEquals(listOf("Target Omset Tercapai! (Outlet Pusat)"), alertsFor(1_000_000))
        assertEquals(emptyList<String>(), alertsFor(1_200_000))

        // On a new date, reaching the target fires only the target alert and also counts the near
        // alert as sent, so 950,000 afterwards stays silent.
        assertEquals(listOf("Target Omset Tercapai! (Outlet Pusat)"), alertsFor(1_000_000, "2099-01-01"))
        assertEquals(emptyList<String>(), alertsFor(950_000, "2099-01-01"))
    }

    @Test
    fun nothingFiresOrIsMarkedWithAlertsOff() {
        OmsetPrefs.setNotifEnabled(app, false)
        assertEquals(emptyList<String>(), alertsFor(1_200_000))
        assertEquals(listOf("", ""), listOf(OmsetPrefs.getLastNearNotifDate(app), OmsetPrefs.getLastTargetNotifDate(app)))
    }

    @Test
    fun ongoingNotificationShowsOutletAmountPercentAndTime() {
        OmsetNotifier.updateMonitorNotification(app, 950_000, "Outlet Pusat")
        val ongoing = shadowOf(manager).getNotification(OmsetNotifier.MONITOR_NOTIF_ID)
        assertEquals("Bos Omset • Outlet Pusat", ongoing.extras.getString("android.title"))
        assertTrue(ongoing.extras.getString("android.text")!!.matches(Regex("Rp 950\\.000 \\(95% dari target\\) • \\d\\d:\\d\\d:\\d\\d WIB")))
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }
}
