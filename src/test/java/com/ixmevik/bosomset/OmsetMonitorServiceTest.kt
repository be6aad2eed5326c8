/*
 * Starts OmsetMonitorService with o1 picked and a 400,000 snapshot for today. It then checks the
 * foreground notification built from the cache, the poll that follows, and that destroying the
 * service ends the polling.
 */
package com.ixmevik.bosomset

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.widget.TextView
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class OmsetMonitorServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var stub: HttpsServer
    private val app = RuntimeEnvironment.getApplication()

    @Before fun startStub() {
        stub = startStub(tmp.root)
        OmsetPrefs.setSelectedOutlet(app, "o1", "Outlet Pusat")
        // Every test starts from outlet o1 and a cached 400,000 for today, so the first foreground
        // text is known in advance.
        OmsetPrefs.saveSnapshot(app, 400_000, 2, OmsetPrefs.currentWibDateKey(), emptyList())
    }
    @After fun stopStub() = stub.stop(0)

    @Test
    fun entersTheForegroundFromTheCacheThenPolls() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(OmsetWidgetProvider::class.java, R.layout.widget_omset)
        // The foreground notification shows the cache before any fetch: 400,000 of the default
        // 1,000,000 target is 40%.
        val controller = Robolectric.buildService(OmsetMonitorService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals("Bos Omset • Outlet Pusat", foreground.extras.getString("android.title"))
        assertTrue(foreground.extras.getString("android.text")!!.startsWith("Rp 400.000 (40% dari target)"))

        // The widget is redrawn last in a poll.
        waitUntil("the first poll") { widgets.getViewFor(widget).findViewById<TextView>(R.id.widgetOmsetAmount).text == "RP950.000" }
        // o1's 950,000 is 95% of the target and reaches the default 900,000 near threshold, so the
        // near alert posts under 2001.
        assertEquals(950_000L, OmsetPrefs.getLastOmset(app))
        val shade = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(shade.getNotification(OmsetNotifier.MONITOR_NOTIF_ID).extras.getString("android.text")!!.startsWith("Rp 950.000 (95% dari target)"))
        assertEquals("Omset Mendekati RP1.000.000! (Outlet Pusat)", shade.getNotification(2001).extras.getString("android.title"))
        controller.destroy()
    }

    @Test
    fun destroyStopsThePolling() {
        // Only create and destroy run; after three seconds with the stub up, the cached 400,000
        // must remain, so no fetch saved anything after destroy.
        Robolectric.buildService(OmsetMonitorService::class.java).create().destroy()
        Thread.sleep(3000)
        assertEquals(400_000L, OmsetPrefs.getLastOmset(app))
    }
}
