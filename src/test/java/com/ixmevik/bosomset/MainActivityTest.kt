/*
 * Drives MainActivity under Robolectric against a stub HTTPS server that each test starts on its
 * own temporary folder. It checks what the screen, the saved preferences, the notification shade
 * and the started services show. Taps go through the activity's views, and the fetches they start
 * off the main thread are waited for with waitUntil, which keeps idling the main looper until the
 * expected text appears. The stub's default day sums to 1,050,000 over 3 transactions (950,000
 * over 2 for o1, 100,000 for o2) and the default target is 1,000,000, so most expected texts
 * follow from those two numbers.
 */
package com.ixmevik.bosomset

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Holds the stub's transactions.tsv and updates folder, so a test can append sales that the
     * next fetch then reads.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var stub: HttpsServer
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each test gets a fresh stub with the default sales and API key; a test that needs another
     * key stops this one and starts its own, which stopStub then stops.
     */
    @Before fun startStub() { stub = startStub(tmp.root) }
    @After fun stopStub() = stub.stop(0)

    /**
     * Reads the sync line, the text most tests wait on to see that a fetch finished or failed.
     */
    private fun MainActivity.sync() = findViewById<TextView>(R.id.tvSyncInfo).text.toString()

    @Test
    fun opensWithTheSavedSnapshotAndTicksTheClock() {
        // Target 2,000,000, near threshold 1,500,000 and a snapshot dated today, so the first
        // screen can come only from prefs.
        OmsetPrefs.setTargetOmset(app, 2_000_000)
        OmsetPrefs.setNearThreshold(app, 1_500_000)
        OmsetPrefs.saveSnapshot(app, 1_234_567, 12, OmsetPrefs.currentWibDateKey(), emptyList())

        // Only onCreate runs here, so the status and sync lines already show the cached values
        // before the activity starts or fetches anything.
        val controller = launchMain().create()
        val activity = controller.get()
        assertEquals("Target: Rp 2.000.000 • Notif aktif mulai Rp 1.500.000",
            activity.findViewById<TextView>(R.id.tvStatusDetail).text.toString())
        assertTrue(activity.sync().startsWith("12 transaksi hari ini • Terakhir sinkron: "))

        // The clock is checked after start and resume, once the main looper has run what they
        // posted.
        controller.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.findViewById<TextView>(R.id.tvWibClock).text.endsWith(" WIB"))
        assertEquals(OmsetPrefs.currentWibDateDisplay(), activity.findViewById<TextView>(R.id.tvWibDate).text.toString())
    }

    @Test
    fun refreshNowSavesNotifiesAndRedraws() {
        val activity = launchMain().create().get()
        // The click shows the syncing text at once, before the fetch on another thread answers.
        activity.findViewById<Button>(R.id.btnRefreshNow).performClick()
        assertEquals("Menyinkronkan data omset...", activity.sync())

        // The 2020-01-01 row is not counted, which leaves 3 transactions and 600,000 + 350,000 +
        // 100,000 = 1,050,000.
        waitUntil("the fetched day") { activity.sync().startsWith("3 transaksi hari ini") }
        assertEquals(1_050_000L, OmsetPrefs.getLastOmset(app))
        val shade = shadowOf(app.getSystemService(NotificationManager::class.java))
        // 1,050,000 against the default 1,000,000 target is 105%, so both the ongoing notification
        // and the target alert show; the target alert is posted under 2002 for all outlets.
        assertTrue(shade.getNotification(OmsetNotifier.MONITOR_NOTIF_ID).extras.getString("android.text")!!
            .startsWith("Rp 1.050.000 (105% dari target)"))
        assertEquals("Target Omset Tercapai! (Semua Outlet)", shade.getNotification(2002).extras.getString("android.title"))
    }

    @Test
    fun failedRefreshShowsTheErrorAndKeepsTheCache() {
        // The replaced stub rejects the app's key with HTTP 401, and the sync line shows that
        // code.
        stub.stop(0)
        stub = startStub(tmp.root, apiKey = "another key")
        OmsetPrefs.saveSnapshot(app, 500_000, 4, OmsetPrefs.currentWibDateKey(), emptyList())
        val activity = launchMain().create().get()

        activity.findViewById<Button>(R.id.btnRefreshNow).performClick()
        waitUntil("the failure") { activity.sync().startsWith("Gagal sinkron (HTTP 401: ") }
        // The cached 500,000 survives the failed fetch.
        assertEquals(500_000L, OmsetPrefs.getLastOmset(app))
    }

    @Test
    fun pollsOnResumeAndEvery15SecondsUntilPaused() {
        // setup runs the activity through resume, which starts the polling.
        val controller = launchMain().setup()
        val activity = controller.get()
        waitUntil("the first poll") { activity.sync().startsWith("3 transaksi") }

        // A fourth transaction today for o2 makes the next poll count 4.
        File(tmp.root, "transactions.tsv").appendText("o2\tOutlet Timur\tJl. Sudirman 8\ttoday\t11:00:00\t5000\n")
        // Moves the looper's clock on 15 seconds so that the next scheduled poll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitUntil("the next poll") { activity.sync().startsWith("4 transaksi") }

        // After pause, 30 looper seconds plus a second of real time for any fetch already under
        // way must leave the count at 4, so no poll ran while paused.
        controller.pause()
        File(tmp.root, "transactions.tsv").appendText("o2\tOutlet Timur\tJl. Sudirman 8\ttoday\t12:00:00\t5000\n")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.sync().startsWith("4 transaksi"))
    }

    @Test
    fun outletPickerListsFetchedOutletsSavesAndRestoresThePick() {
        val activity = launchMain().setup().get()
        val spinner = activity.findViewById<Spinner>(R.id.spinnerOutlet)
        // The first entry stands for all outlets, and the fetched outlets follow it.
        waitUntil("the outlets") { spinner.adapter.count == 3 }
        assertEquals(listOf("Semua Outlet", "Outlet Pusat", "Outlet Timur"), (0..2).map { spinner.adapter.getItem(it) })

        // Position 2 is Outlet Timur, whose day is its single 100,000 transaction; picking it
        // saves its id and name and fetches its day.
        spinner.setSelection(2)
        waitUntil("Outlet Timur's day") { activity.sync().startsWith("1 transaksi") }
        assertEquals("o2", OmsetPrefs.getSelectedOutletId(app))
        assertEquals("Outlet Timur", OmsetPrefs.getSelectedOutletName(app))

        // A fresh activity shows the saved pick again at position 2 right after onCreate.
        val restored = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(2, restored.findViewById<Spinner>(R.id.spinnerOutlet).selectedItemPosition)
        // A saved id that matches no listed outlet falls back to position 0, all outlets.
        OmsetPrefs.setSelectedOutlet(app, "closed", "Outlet Tutup")
        val fallback = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(0, fallback.findViewById<Spinner>(R.id.spinnerOutlet).selectedItemPosition)
    }

    @Test
    fun asksForNotificationsAndStartsTheMonitorOnlyWhenAllowed() {
        // The answer reaches a started activity.
        val activity = launchMain().create().start().get()
        // Starting the activity asks for POST_NOTIFICATIONS, and the monitor does not start before
        // an answer arrives.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        assertNull(shadowOf(app).nextStartedService)

        // A denial only shows a toast; the monitor service stays unstarted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Izin notifikasi ditolak, pengingat suara tidak muncul.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        // A grant starts OmsetMonitorService.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(OmsetMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun settingsDialogSavesWithDefaultsAndClampsOrCancels() {
        val activity = launchMain().create().get()
        activity.findViewById<Button>(R.id.btnOpenSettings).performClick()
        // The dialog opens with the stored values: the 1,000,000 target, the 900,000 near
        // threshold, alerts on, and the installed version.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val target = dialog.findViewById<EditText>(R.id.etTargetOmset)!!
        val near = dialog.findViewById<EditText>(R.id.etNearThreshold)!!
        val switch = dialog.findViewById<Switch>(R.id.switchNotifEnabled)!!
        assertEquals(listOf("1000000", "900000", "true", "Versi terpasang: v1.0.4 (#4)"), listOf(target.text.toString(),
            near.text.toString(), switch.isChecked.toString(), dialog.findViewById<TextView>(R.id.tvAppVersion)!!.text.toString()))

        // On save, the target that is not a number keeps 1,000,000, and the near threshold of 50
        // is raised to 1,000.
        target.setText("abc")
        near.setText("50")
        switch.isChecked = false
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs anything the click left on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1_000_000L, 1_000L, false), listOf(OmsetPrefs.getTargetOmset(app), OmsetPrefs.getNearThreshold(app), OmsetPrefs.isNotifEnabled(app)))
        assertEquals("Target: Rp 1.000.000 • Notif nonaktif", activity.findViewById<TextView>(R.id.tvStatusDetail).text.toString())
        assertEquals("Pengaturan disimpan", ShadowToast.getTextOfLatestToast())
        // The ongoing notification is still posted with alerts switched off.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(OmsetNotifier.MONITOR_NOTIF_ID))

        // The bell button opens the same dialog, and its negative button drops the typed
        // 5,000,000, so the target stays 1,000,000.
        activity.findViewById<ImageButton>(R.id.btnBellSettings).performClick()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        again.findViewById<EditText>(R.id.etTargetOmset)!!.setText("5000000")
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1_000_000L, OmsetPrefs.getTargetOmset(app))
    }

    @Test
    fun testAlertPostsWithoutTouchingTheAlertDates() {
        val activity = launchMain().create().get()
        activity.findViewById<Button>(R.id.btnOpenSettings).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<Button>(R.id.btnTestNotif)!!.performClick()
        // The test button posts under 2001, the near alert's id, with a test title for all
        // outlets; it leaves both alert dates unset, so the day's real alerts can still fire.
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2001)
        assertEquals("Tes Pengingat Omset (Semua Outlet)", alert.extras.getString("android.title"))
        assertEquals("Notifikasi tes dikirim", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("", ""), listOf(OmsetPrefs.getLastNearNotifDate(app), OmsetPrefs.getLastTargetNotifDate(app)))
    }
}
