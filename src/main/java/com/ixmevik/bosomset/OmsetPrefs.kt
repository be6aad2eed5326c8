package com.ixmevik.bosomset

import android.content.Context
import android.content.SharedPreferences
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object OmsetPrefs {
    private const val PREFS_NAME = "bos_omset_prefs"

    private const val KEY_SELECTED_OUTLET_ID = "selected_outlet_id"
    private const val KEY_SELECTED_OUTLET_NAME = "selected_outlet_name"
    private const val KEY_TARGET_OMSET = "target_omset"
    private const val KEY_NEAR_THRESHOLD = "near_threshold"
    private const val KEY_NOTIF_ENABLED = "notif_enabled"
    private const val KEY_LAST_NEAR_NOTIF_DATE = "last_near_notif_date"
    private const val KEY_LAST_TARGET_NOTIF_DATE = "last_target_notif_date"
    private const val KEY_LAST_OMSET = "last_omset"
    private const val KEY_LAST_TX_COUNT = "last_tx_count"
    private const val KEY_LAST_DATE_WIB = "last_date_wib"
    private const val KEY_LAST_SYNC_WIB = "last_sync_wib"
    private const val KEY_OUTLETS_JSON = "outlets_json"

    const val DEFAULT_TARGET_OMSET = 1_000_000L
    const val DEFAULT_NEAR_THRESHOLD = 900_000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * "all" is returned when no outlet has been chosen yet.
     */
    fun getSelectedOutletId(context: Context): String =
        prefs(context).getString(KEY_SELECTED_OUTLET_ID, "all") ?: "all"

    fun getSelectedOutletName(context: Context): String =
        prefs(context).getString(KEY_SELECTED_OUTLET_NAME, "Semua Outlet") ?: "Semua Outlet"

    fun setSelectedOutlet(context: Context, id: String, name: String) {
        prefs(context).edit()
            .putString(KEY_SELECTED_OUTLET_ID, id)
            .putString(KEY_SELECTED_OUTLET_NAME, name)
            .apply()
    }

    /**
     * The value is clamped on read as well as on write, so the result is never below 10_000, even
     * for values stored without the setter. OmsetNotifier divides by this value.
     */
    fun getTargetOmset(context: Context): Long =
        prefs(context).getLong(KEY_TARGET_OMSET, DEFAULT_TARGET_OMSET).coerceAtLeast(10_000L)

    fun setTargetOmset(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_TARGET_OMSET, value.coerceAtLeast(10_000L)).apply()
    }

    /**
     * The floor is 1_000 and does not depend on the target. OmsetNotifier caps the threshold at
     * the target when it uses it.
     */
    fun getNearThreshold(context: Context): Long =
        prefs(context).getLong(KEY_NEAR_THRESHOLD, DEFAULT_NEAR_THRESHOLD).coerceAtLeast(1_000L)

    fun setNearThreshold(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_NEAR_THRESHOLD, value.coerceAtLeast(1_000L)).apply()
    }

    fun isNotifEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_NOTIF_ENABLED, true)

    fun setNotifEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_NOTIF_ENABLED, enabled).apply()
    }

    /**
     * An empty string means no alert has been sent yet. It never equals a date key, so the first
     * alert of any day can fire.
     */
    fun getLastNearNotifDate(context: Context): String =
        prefs(context).getString(KEY_LAST_NEAR_NOTIF_DATE, "") ?: ""

    fun setLastNearNotifDate(context: Context, dateWib: String) {
        prefs(context).edit().putString(KEY_LAST_NEAR_NOTIF_DATE, dateWib).apply()
    }

    fun getLastTargetNotifDate(context: Context): String =
        prefs(context).getString(KEY_LAST_TARGET_NOTIF_DATE, "") ?: ""

    fun setLastTargetNotifDate(context: Context, dateWib: String) {
        prefs(context).edit().putString(KEY_LAST_TARGET_NOTIF_DATE, dateWib).apply()
    }

    /**
     * All snapshot fields go into one editor, so they are written together. The sync time is
     * stamped at save time rather than taken from the fetched result.
     */
    fun saveSnapshot(
        context: Context,
        omset: Long,
        txCount: Int,
        dateWib: String,
        outlets: List<OutletOmset>
    ) {
        val jsonArray = JSONArray()
        // Each outlet is written with the same five keys that getCachedOutlets reads back.
        outlets.forEach { outlet ->
            val obj = JSONObject().apply {
                put("id", outlet.id)
                put("name", outlet.name)
                put("address", outlet.address)
                put("omset", outlet.omset)
                put("txCount", outlet.txCount)
            }
            jsonArray.put(obj)
        }

        // apply makes the new values visible to later reads in this process at once, which is what
        // the widget refresh that follows relies on.
        prefs(context).edit()
            .putLong(KEY_LAST_OMSET, omset)
            .putInt(KEY_LAST_TX_COUNT, txCount)
            .putString(KEY_LAST_DATE_WIB, dateWib)
            .putString(KEY_LAST_SYNC_WIB, currentWibTime())
            .putString(KEY_OUTLETS_JSON, jsonArray.toString())
            .apply()
    }

    fun getLastOmset(context: Context): Long = prefs(context).getLong(KEY_LAST_OMSET, 0L)

    fun getLastTxCount(context: Context): Int = prefs(context).getInt(KEY_LAST_TX_COUNT, 0)

    /**
     * The default is evaluated on each call, so before any snapshot exists this returns today's
     * WIB date key.
     */
    fun getLastDateWib(context: Context): String =
        prefs(context).getString(KEY_LAST_DATE_WIB, currentWibDateKey()) ?: currentWibDateKey()

    /**
     * "-" is returned before the first sync, so the widget then shows "Update -".
     */
    fun getLastSyncWib(context: Context): String =
        prefs(context).getString(KEY_LAST_SYNC_WIB, "-") ?: "-"

    fun getCachedOutlets(context: Context): List<OutletOmset> {
        val raw = prefs(context).getString(KEY_OUTLETS_JSON, "[]") ?: "[]"
        val result = mutableListOf<OutletOmset>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // The opt getters turn a missing field into an empty string or zero instead of
                // throwing.
                result.add(
                    OutletOmset(
                        id = obj.optString("id"),
                        name = obj.optString("name"),
                        address = obj.optString("address"),
                        omset = obj.optLong("omset", 0L),
                        txCount = obj.optInt("txCount", 0)
                    )
                )
            }
        } catch (_: Exception) {
            // Malformed cache: keep whatever was parsed so far.
        }
        return result
    }

    /**
     * Amounts are formatted with dot grouping, for example 1_234_567 gives "RP1.234.567". This
     * compact form is used in the widget and in the near-alert title.
     */
    fun formatRpCompact(amount: Long): String {
        val symbols = DecimalFormatSymbols(Locale("id", "ID")).apply { groupingSeparator = '.' }
        return "RP${DecimalFormat("#,##0", symbols).format(amount)}"
    }

    /**
     * This has the same grouping as formatRpCompact but a spaced "Rp " prefix, for example "Rp
     * 1.234.567".
     */
    fun formatRpSpaced(amount: Long): String {
        val symbols = DecimalFormatSymbols(Locale("id", "ID")).apply { groupingSeparator = '.' }
        return "Rp ${DecimalFormat("#,##0", symbols).format(amount)}"
    }

    fun currentWibTime(): String {
        // A new formatter is built on every call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between the worker and UI threads.
        val format = SimpleDateFormat("HH:mm:ss", Locale("id", "ID"))
        format.timeZone = TimeZone.getTimeZone("Asia/Jakarta")
        return "${format.format(Date())} WIB"
    }

    fun currentWibDateDisplay(): String {
        // The Indonesian locale gives Indonesian day and month names.
        val format = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID"))
        format.timeZone = TimeZone.getTimeZone("Asia/Jakarta")
        return format.format(Date())
    }

    fun currentWibDateKey(): String {
        // Locale.US keeps the digits ASCII, so keys built here match stored keys exactly when
        // compared by string equality, as OmsetNotifier does.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        format.timeZone = TimeZone.getTimeZone("Asia/Jakarta")
        return format.format(Date())
    }
}
