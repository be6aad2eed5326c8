/*
 * Draws every home-screen widget instance from the cached snapshot in OmsetPrefs and does no
 * network work itself. The system calls onUpdate on its own schedule. OmsetWorker calls updateAll
 * after saving a new snapshot, so widgets show the fresh amount. Every instance gets the same
 * content and opens MainActivity when tapped.
 */
package com.ixmevik.bosomset

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

class OmsetWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { widgetId ->
            updateSingleWidget(context, appWidgetManager, widgetId)
        }
    }

    companion object {
        /**
         * Looks up all placed instances of this provider. With none placed the array is empty and
         * nothing happens.
         */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, OmsetWidgetProvider::class.java))
            ids.forEach { id -> updateSingleWidget(context, manager, id) }
        }

        private fun updateSingleWidget(context: Context, mgr: AppWidgetManager, widgetId: Int) {
            // The whole RemoteViews is rebuilt each time because updateAppWidget replaces the
            // widget's full view.
            val views = RemoteViews(context.packageName, R.layout.widget_omset)
            val outletName = OmsetPrefs.getSelectedOutletName(context)
            val omset = OmsetPrefs.getLastOmset(context)
            val lastSync = OmsetPrefs.getLastSyncWib(context)

            views.setTextViewText(R.id.widgetOutletTitle, "BOS OMSET • $outletName")
            views.setTextViewText(R.id.widgetOmsetAmount, OmsetPrefs.formatRpCompact(omset))
            views.setTextViewText(R.id.widgetMeta, "Update $lastSync")

            val openIntent = Intent(context, MainActivity::class.java)
            // This uses the same request code and intent as the monitor notification, so both
            // resolve to one shared PendingIntent.
            val pi = PendingIntent.getActivity(
                context,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widgetRoot, pi)
            mgr.updateAppWidget(widgetId, views)
        }
    }
}
