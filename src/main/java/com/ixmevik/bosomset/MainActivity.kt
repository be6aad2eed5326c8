/*
 * Drives the main screen of a daily sales monitor: it shows cached totals on a gauge, refreshes
 * them from OmsetApiClient on a single background thread, and lets the user pick an outlet and
 * edit target and alert thresholds. Data always flows one way: fetches write a snapshot into
 * OmsetPrefs, and renderFromCache then redraws every view from those prefs, so the UI never reads
 * a network result directly. A main-looper handler ticks a WIB clock every second and polls every
 * 15 seconds, but only between onResume and onPause. On create, it sets up notification channels,
 * the monitor service, the scheduled worker and an update check.
 */
package com.ixmevik.bosomset

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

/**
 * All view fields are lateinit and bound in onCreate, so no runnable or listener may touch them
 * before setContentView has run.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var omsetGaugeView: OmsetGaugeView
    private lateinit var spinnerOutlet: Spinner
    private lateinit var tvWibClock: TextView
    private lateinit var tvWibDate: TextView
    private lateinit var tvStatusDetail: TextView
    private lateinit var tvSyncInfo: TextView

    private lateinit var btnRefreshNow: Button
    private lateinit var btnOpenSettings: Button
    private lateinit var btnBellSettings: ImageButton

    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs fetches one after another; together with isFetching, at most one
     * request is in flight.
     */
    private val networkExecutor = Executors.newSingleThreadExecutor()
    /**
     * Pairs of outlet id and display label, in spinner order; its index matches the spinner
     * position used in onItemSelected.
     */
    private var outletOptions: List<Pair<String, String>> = mutableListOf("all" to "Semua Outlet")
    /**
     * True while the adapter and selection are being set in code; the selection listener returns
     * early while it is set.
     */
    private var suppressSpinnerCallback = false
    /**
     * Read and written only on the main thread: set before the background task starts and cleared
     * inside runOnUiThread on both success and failure.
     */
    private var isFetching = false

    /**
     * Must be registered at construction time, before the activity is started; the monitor service
     * is started here only when the user grants the permission.
     */
    private val notifPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted: Boolean ->
            if (granted) {
                OmsetMonitorService.start(this)
            } else {
                Toast.makeText(
                    this,
                    "Izin notifikasi ditolak, pengingat suara tidak muncul.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    /**
     * Re-posts itself every 1000 ms, so posting it once in onResume keeps the clock ticking until
     * onPause removes it.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            tvWibClock.text = OmsetPrefs.currentWibTime()
            tvWibDate.text = OmsetPrefs.currentWibDateDisplay()
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * The first run fetches immediately on resume, then every 15 000 ms; if a fetch is still
     * running, isFetching makes that tick a no-op.
     */
    private val autoPollRunnable = object : Runnable {
        override fun run() {
            fetchOmsetNow(showLoading = false)
            handler.postDelayed(this, 15_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        omsetGaugeView  = findViewById(R.id.omsetGaugeView)
        spinnerOutlet   = findViewById(R.id.spinnerOutlet)
        tvWibClock      = findViewById(R.id.tvWibClock)
        tvWibDate       = findViewById(R.id.tvWibDate)
        tvStatusDetail  = findViewById(R.id.tvStatusDetail)
        tvSyncInfo      = findViewById(R.id.tvSyncInfo)
        btnRefreshNow   = findViewById(R.id.btnRefreshNow)
        btnOpenSettings = findViewById(R.id.btnOpenSettings)
        btnBellSettings = findViewById(R.id.btnBellSettings)

        OmsetNotifier.ensureChannels(this)
        requestNotificationPermissionAndStartService()
        OmsetWorker.schedule(this)

        // Draws the last saved snapshot first, so the screen has numbers before any network call
        // returns.
        renderFromCache()
        setupOutletSpinner(OmsetPrefs.getCachedOutlets(this))

        btnRefreshNow.setOnClickListener { fetchOmsetNow(showLoading = true) }
        btnOpenSettings.setOnClickListener { showSettingsDialog() }
        btnBellSettings.setOnClickListener { showSettingsDialog() }

        OtaUpdater.checkForUpdate(this, manual = false)
    }

    override fun onResume() {
        super.onResume()
        handler.post(clockRunnable)
        handler.post(autoPollRunnable)
        OtaUpdater.resumePendingInstallIfPermitted(this)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(clockRunnable)
        handler.removeCallbacks(autoPollRunnable)
    }

    override fun onDestroy() {
        networkExecutor.shutdownNow()
        super.onDestroy()
    }

    private fun requestNotificationPermissionAndStartService() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions start the
        // service straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                notifPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                // Returns here so the service start is left to the permission callback.
                return
            }
        }
        OmsetMonitorService.start(this)
    }

    /**
     * Reads every value from OmsetPrefs, so it reflects whatever the last fetch or settings save
     * stored.
     */
    private fun renderFromCache() {
        val omset         = OmsetPrefs.getLastOmset(this)
        val txCount       = OmsetPrefs.getLastTxCount(this)
        val target        = OmsetPrefs.getTargetOmset(this)
        val nearThreshold = OmsetPrefs.getNearThreshold(this)
        val notifEnabled  = OmsetPrefs.isNotifEnabled(this)

        omsetGaugeView.setOmsetData(omset, target)
        val notifText = if (notifEnabled)
            "Notif aktif mulai ${OmsetPrefs.formatRpSpaced(nearThreshold)}"
        else
            "Notif nonaktif"
        tvStatusDetail.text = "Target: ${OmsetPrefs.formatRpSpaced(target)} • $notifText"
        tvSyncInfo.text = "$txCount transaksi hari ini • Terakhir sinkron: ${OmsetPrefs.getLastSyncWib(this)}"
    }

    /**
     * Rebuilds the outlet choices from the fetched list, always with "all" first.
     */
    private fun setupOutletSpinner(outlets: List<OutletOmset>) {
        val options = mutableListOf("all" to "Semua Outlet")
        // Entries with a blank id are dropped, and a blank name falls back to the id, e.g. ("o7",
        // "") becomes ("o7", "o7").
        outlets.forEach { if (it.id.isNotBlank()) options.add(it.id to it.name.ifBlank { it.id }) }

        // The pairs compare by value, so an unchanged list skips the rebuild. On the first call,
        // the options equal the initial value, but the null adapter forces the build.
        if (options == outletOptions && spinnerOutlet.adapter != null) return
        outletOptions = options

        val labels = options.map { it.second }
        // Overrides only restyle the TextViews made by the stock layouts, so the rows must stay
        // TextViews or the casts fail.
        val adapter = object : ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item, labels
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent) as TextView
                v.setTextColor(Color.parseColor("#FFF7DC"))
                v.textSize = 13f
                return v
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getDropDownView(position, convertView, parent) as TextView
                v.setTextColor(Color.WHITE)
                v.setPadding(28, 22, 28, 22)
                return v
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        suppressSpinnerCallback = true
        spinnerOutlet.adapter = adapter

        val selectedId = OmsetPrefs.getSelectedOutletId(this)
        // If the saved id is no longer in the list, the selection falls back to index 0, the "all"
        // entry.
        val idx = outletOptions.indexOfFirst { it.first == selectedId }.let { if (it >= 0) it else 0 }
        spinnerOutlet.setSelection(idx)
        suppressSpinnerCallback = false

        spinnerOutlet.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                if (suppressSpinnerCallback) return
                // getOrNull guards against a position beyond outletOptions.
                val item = outletOptions.getOrNull(pos) ?: return
                // A selection set in code is reported again later, during layout, when the flag is
                // already cleared; the saved outlet it reports then is no new pick.
                if (item.first == OmsetPrefs.getSelectedOutletId(this@MainActivity)) return
                OmsetPrefs.setSelectedOutlet(this@MainActivity, item.first, item.second)
                fetchOmsetNow(showLoading = true)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    /**
     * With showLoading false, as in auto-polling, the sync line keeps its old text until the
     * result arrives.
     */
    private fun fetchOmsetNow(showLoading: Boolean) {
        if (isFetching) return
        isFetching = true
        if (showLoading) tvSyncInfo.text = "Menyinkronkan data omset..."

        // Outlet id and name are read on the main thread before the task runs, so a selection
        // change mid-fetch does not alter this request.
        val outletId   = OmsetPrefs.getSelectedOutletId(this)
        val outletName = OmsetPrefs.getSelectedOutletName(this)

        // Saving, notifying and widget updates all run on the worker thread. Only the view updates
        // are posted back to the UI thread.
        networkExecutor.execute {
            try {
                val result = OmsetApiClient.fetchDailyOmset(outletId)
                OmsetPrefs.saveSnapshot(
                    this,
                    result.omset,
                    result.txCount,
                    result.dateWib,
                    result.outlets
                )
                OmsetNotifier.updateMonitorNotification(this, result.omset, outletName)
                OmsetNotifier.evaluateAndNotify(this, result, outletName)
                OmsetWidgetProvider.updateAll(this)

                runOnUiThread {
                    isFetching = false
                    // Refreshes the spinner with outlets from this response; the equality check in
                    // setupOutletSpinner keeps it still when nothing changed.
                    setupOutletSpinner(result.outlets)
                    renderFromCache()
                }
            } catch (e: Exception) {
                // On any exception, the cached gauge stays as it was; only the sync line shows the
                // error message, or a generic text when the message is null.
                runOnUiThread {
                    isFetching = false
                    tvSyncInfo.text = "Gagal sinkron (${e.message ?: "koneksi bermasalah"})"
                }
            }
        }
    }

    /**
     * The dialog's fields are filled from current prefs. Nothing is saved unless the positive
     * button runs saveSettingsFromDialog.
     */
    private fun showSettingsDialog() {
        val dlgView  = layoutInflater.inflate(R.layout.dialog_settings, null)
        val etTarget = dlgView.findViewById<EditText>(R.id.etTargetOmset)
        val etNear   = dlgView.findViewById<EditText>(R.id.etNearThreshold)
        val swEnable = dlgView.findViewById<Switch>(R.id.switchNotifEnabled)
        val btnTest  = dlgView.findViewById<Button>(R.id.btnTestNotif)
        val btnCheckUpdate = dlgView.findViewById<Button>(R.id.btnCheckUpdate)
        val tvVersion = dlgView.findViewById<TextView>(R.id.tvAppVersion)

        etTarget.setText(OmsetPrefs.getTargetOmset(this).toString())
        etNear.setText(OmsetPrefs.getNearThreshold(this).toString())
        swEnable.isChecked = OmsetPrefs.isNotifEnabled(this)

        // Tampilkan versi terpasang
        tvVersion.text = "Versi terpasang: v1.0.4 (#4)"

        btnTest.setOnClickListener {
            OmsetNotifier.sendTestAlert(
                this,
                OmsetPrefs.getLastOmset(this),
                OmsetPrefs.getSelectedOutletName(this)
            )
            Toast.makeText(this, "Notifikasi tes dikirim", Toast.LENGTH_SHORT).show()
        }

        // Klik manual: cek pembaruan secara eksplisit
        btnCheckUpdate.setOnClickListener {
            OtaUpdater.checkForUpdate(this, manual = true)
        }

        AlertDialog.Builder(this)
            .setTitle("Pengaturan Pengingat Omset")
            .setView(dlgView)
            .setPositiveButton("Simpan") { _, _ ->
                saveSettingsFromDialog(etTarget, etNear, swEnable)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Values are stored as parsed, with no comparison between the target and the threshold.
     */
    private fun saveSettingsFromDialog(etTarget: EditText, etNear: EditText, swEnable: Switch) {
        // Empty or non-numeric input falls back to defaults, e.g. "abc" gives a target of 1 000
        // 000 and "" gives a threshold of 900 000.
        val newTarget = etTarget.text.toString().toLongOrNull() ?: OmsetPrefs.DEFAULT_TARGET_OMSET
        val newNear   = etNear.text.toString().toLongOrNull() ?: OmsetPrefs.DEFAULT_NEAR_THRESHOLD

        OmsetPrefs.setTargetOmset(this, newTarget)
        OmsetPrefs.setNearThreshold(this, newNear)
        OmsetPrefs.setNotifEnabled(this, swEnable.isChecked)

        // Redraws the status line and refreshes the ongoing notification so the new target and
        // threshold show at once, without waiting for a fetch.
        renderFromCache()
        OmsetNotifier.updateMonitorNotification(
            this,
            OmsetPrefs.getLastOmset(this),
            OmsetPrefs.getSelectedOutletName(this)
        )

        Toast.makeText(this, "Pengaturan disimpan", Toast.LENGTH_SHORT).show()
    }
}
