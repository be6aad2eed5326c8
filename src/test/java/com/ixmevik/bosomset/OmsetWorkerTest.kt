/*
 * Checks the periodic work that MainActivity schedules: a single unique 15-minute job that needs a
 * connected network, a run that saves, notifies and redraws the widget, and a retry when the fetch
 * fails. Each test starts WorkManager afresh through launchMain and reads the work's state by its
 * unique name.
 */
package com.ixmevik.bosomset

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpsServer
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OmsetWorkerTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Nullable because the scheduling test starts no stub, and stopStub then does nothing.
     */
    private var stub: HttpsServer? = null
    private val app = RuntimeEnvironment.getApplication()

    @After fun stopStub() { stub?.stop(0) }

    /**
     * get blocks on the query's future and returns the work infos filed under the unique name.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("bos_omset_periodic_check").get()

    @Test
    fun scheduledOnceAsUniquePeriodicWorkNeedingTheNetwork() {
        launchMain().create()
        val id = work().single().id
        // A second activity on the same WorkManager keeps the existing work, so the id does not
        // change.
        Robolectric.buildActivity(MainActivity::class.java).create()
        assertEquals(id, work().single().id)
        // Room refuses the main thread.
        val spec = Executors.newSingleThreadExecutor().submit(Callable {
            WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(id.toString())
        }).get()
        assertEquals(TimeUnit.MINUTES.toMillis(15), spec.intervalDuration)
        assertEquals(NetworkType.CONNECTED, spec.constraints.requiredNetworkType)
    }

    @Test
    fun runsWhenTheNetworkIsUpAndDoesTheWholeSequence() {
        // The network comes up first so the CONNECTED constraint holds and the work can run.
        connectNetwork()
        stub = startStub(tmp.root)
        val widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(OmsetWidgetProvider::class.java, R.layout.widget_omset)
        launchMain().create()

        // Periodic work is in ENQUEUED both before a run and after one, so a saved omset above 0
        // is what shows that the run got through.
        waitUntil("the run's end") { work().single().let { it.state == WorkInfo.State.ENQUEUED && OmsetPrefs.getLastOmset(app) > 0 } }
        assertEquals(1_050_000L, OmsetPrefs.getLastOmset(app))
        val shade = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(shade.getNotification(OmsetNotifier.MONITOR_NOTIF_ID).extras.getString("android.text")!!.startsWith("Rp 1.050.000"))
        assertEquals("Target Omset Tercapai! (Semua Outlet)", shade.getNotification(2002).extras.getString("android.title"))
        val views = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
        assertEquals("RP1.050.000", views.findViewById<TextView>(R.id.widgetOmsetAmount).text.toString())
    }

    @Test
    fun aFailedFetchAsksForARetry() {
        connectNetwork()
        stub = startStub(tmp.root, apiKey = "another key")
        launchMain().create()
        // The attempt is counted when the run starts; a retry puts the work back in the queue.
        waitUntil("the retry") { work().single().let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
        // The 401 leaves nothing saved.
        assertEquals(0L, OmsetPrefs.getLastOmset(app))
    }
}
