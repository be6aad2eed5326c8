/*
 * Builds one home screen widget for OmsetWidgetProvider and checks that it shows the cached omset
 * for the picked outlet. It also checks that the widget redraws after updateAll and opens
 * MainActivity when tapped.
 */
package com.ixmevik.bosomset

import android.appwidget.AppWidgetManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OmsetWidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun showsTheCacheOnUpdateAndAfterUpdateAllAndOpensTheApp() {
        OmsetPrefs.setSelectedOutlet(app, "o1", "Outlet Pusat")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(OmsetWidgetProvider::class.java, R.layout.widget_omset)
        fun text(id: Int) = widgets.getViewFor(widget).findViewById<TextView>(id).text.toString()
        // With no snapshot saved, the amount reads RP0 and the update time is a dash.
        assertEquals(listOf("BOS OMSET • Outlet Pusat", "RP0", "Update -"),
            listOf(text(R.id.widgetOutletTitle), text(R.id.widgetOmsetAmount), text(R.id.widgetMeta)))

        OmsetPrefs.saveSnapshot(app, 1_234_567, 3, OmsetPrefs.currentWibDateKey(), emptyList())
        // updateAll redraws from the cache; the amount is written RP1.234.567, with no space,
        // unlike the Rp amounts in notifications.
        OmsetWidgetProvider.updateAll(app)
        assertEquals("RP1.234.567", text(R.id.widgetOmsetAmount))
        assertTrue(text(R.id.widgetMeta).matches(Regex("Update \\d\\d:\\d\\d:\\d\\d WIB")))

        widgets.getViewFor(widget).findViewById<android.view.View>(R.id.widgetRoot).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
