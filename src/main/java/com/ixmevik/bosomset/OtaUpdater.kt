/*
 * Checks a remote JSON manifest for a newer build and, if the user agrees, downloads the APK and
 * hands it to the system package installer. checkForUpdate fetches the manifest on a single
 * background thread. Then, on the UI thread, it compares the manifest's versionCode with
 * BuildConfig.VERSION_CODE and shows a prompt. Accepting the prompt runs startUpdateFlow, then
 * downloadAndInstall, which streams the file into the cache and finally calls launchApkInstaller.
 * On Android O and later without the install permission, the release is parked in
 * pendingInstallInfo and the settings screen is opened; the caller must invoke
 * resumePendingInstallIfPermitted afterwards to continue. Both network steps go through
 * openWithRedirects, which follows redirects itself and rejects non-HTTPS URLs.
 */
package com.ixmevik.bosomset

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Over-The-Air update: unduh APK terbaru lewat jaringan,
 * lalu picu FileProvider untuk memasang paket APK.
 */
object OtaUpdater {
    private const val VERSION_JSON_URL = "https://updates.example/version.json"
    /**
     * One worker thread runs both the manifest fetch and the APK download, so queued tasks run in
     * submission order and never in parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Release waiting for the install permission; set in startUpdateFlow, cleared when the user
     * cancels or when resumePendingInstallIfPermitted proceeds.
     */
    private var pendingInstallInfo: OtaReleaseInfo? = null

    /**
     * Does nothing when no release is pending; if the permission is still denied, the release
     * stays pending so a later call can retry.
     */
    fun resumePendingInstallIfPermitted(activity: Activity) {
        val info = pendingInstallInfo ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()) {
            // Cleared before downloading so a repeated call cannot start the same download twice.
            pendingInstallInfo = null
            downloadAndInstall(activity, info)
        }
    }

    fun checkForUpdate(activity: Activity, manual: Boolean) {
        if (manual) {
            Toast.makeText(activity, "Mengecek update terbaru...", Toast.LENGTH_SHORT).show()
        }

        executor.execute {
            try {
                val info = fetchVersionInfo()
                activity.runOnUiThread {
                    // The fetch can finish after the activity has gone away; the result is then
                    // dropped instead of showing UI on a finishing or destroyed activity.
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    // Only a strictly greater remote code prompts; a manifest without versionCode
                    // parses as 0 and so never prompts.
                    if (info.versionCode > BuildConfig.VERSION_CODE) {
                        showUpdatePrompt(activity, info)
                    } else if (manual) {
                        Toast.makeText(activity, "Bos Omset sudah versi terbaru (v1.0.4)", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Automatic checks fail silently; only a manual check reports the error to the
                // user.
                if (manual) {
                    activity.runOnUiThread {
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            Toast.makeText(activity, "Gagal cek update (${e.message ?: "periksa koneksi / repo visibility"})", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a GET connection and follows at most 7 redirects by hand, checking the scheme of every
     * hop. It returns the first connection whose status is outside 300..399; that connection is
     * already connected and the caller must disconnect it.
     */
    private fun openWithRedirects(startUrl: String, acceptHeader: String): HttpURLConnection {
        var currentUrl = startUrl
        repeat(7) {
            val url = URL(currentUrl)
            if (!url.protocol.equals("https", ignoreCase = true)) {
                throw IllegalStateException("URL update harus HTTPS")
            }
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // Redirects are handled by the loop so that each target passes the HTTPS check above.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", acceptHeader)
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.setRequestProperty("User-Agent", "BosOmset-Android/1.0.4")

            // Reading responseCode sends the request and waits for the status line.
            val code = conn.responseCode
            if (code !in 300..399) return conn

            val location = conn.getHeaderField("Location")
            conn.disconnect()
            if (location.isNullOrBlank()) {
                throw IllegalStateException("Redirect kosong (HTTP $code)")
            }
            // Location is resolved against the current URL, so a relative value such as
            // /files/app.apk keeps the current scheme and host.
            currentUrl = URL(URL(currentUrl), location).toString()
        }
        // Reached only when the seventh hop still answered with a redirect.
        throw IllegalStateException("Terlalu banyak redirect")
    }

    private fun fetchVersionInfo(): OtaReleaseInfo {
        val conn = openWithRedirects(VERSION_JSON_URL, "application/json")
        try {
            val code = conn.responseCode
            // On a non-2xx status the error body is still read before throwing; errorStream can be
            // null, which gives an empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = if (stream == null) "" else BufferedReader(InputStreamReader(stream)).use { it.readText() }
            if (code !in 200..299) {
                throw IllegalStateException("HTTP $code")
            }
            val json = JSONObject(body)
            // Missing fields fall back to defaults rather than failing; only malformed JSON
            // throws, from the JSONObject constructor. For example, versionCode 5 with no
            // versionName gives the name 1.0.5.
            val codeRemote = json.optInt("versionCode", 0)
            val name = json.optString("versionName", "1.0.$codeRemote")
            val apkUrl = json.optString("apkUrl", "https://updates.example/app.apk")
            val notes = json.optString("releaseNotes", "Pembaruan Bos Omset tersedia.")
            return OtaReleaseInfo(codeRemote, name, apkUrl, notes)
        } finally {
            conn.disconnect()
        }
    }

    private fun showUpdatePrompt(activity: Activity, info: OtaReleaseInfo) {
        AlertDialog.Builder(activity)
            .setTitle("Update Tersedia: v${info.versionName}")
            .setMessage(
                "Versi terpasang: v1.0.4 (#4)\n" +
                "Versi terbaru: v${info.versionName} (#${info.versionCode})\n\n" +
                info.releaseNotes
            )
            .setPositiveButton("Update Sekarang") { _, _ ->
                startUpdateFlow(activity, info)
            }
            .setNegativeButton("Nanti", null)
            .show()
    }

    private fun startUpdateFlow(activity: Activity, info: OtaReleaseInfo) {
        // Below Android O no per-app install grant exists, so the check applies only from O
        // onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()) {
            // Stored before leaving for settings, because the flow continues only through
            // resumePendingInstallIfPermitted.
            pendingInstallInfo = info
            AlertDialog.Builder(activity)
                .setTitle("Izin Install Aplikasi")
                .setMessage("Aktifkan izin \"Install unknown apps\" untuk Bos Omset agar update otomatis bisa dipasang.")
                .setPositiveButton("Buka Pengaturan") { _, _ ->
                    val intent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                    activity.startActivity(intent)
                }
                .setNegativeButton("Batal") { _, _ -> pendingInstallInfo = null }
                .show()
            return
        }
        downloadAndInstall(activity, info)
    }

    private fun downloadAndInstall(activity: Activity, info: OtaReleaseInfo) {
        // Converts 18 density-independent units to pixels; at density 2.0 this gives 36 px, and
        // the bar gets half of that as its top padding.
        val padding = (18 * activity.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        val label = TextView(activity).apply {
            text = "Mengunduh BosOmset v${info.versionName}..."
            textSize = 14f
        }
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
            progress = 0
            setPadding(0, padding / 2, 0, 0)
        }
        layout.addView(label)
        layout.addView(progressBar)

        // Not cancelable, so the dialog stays until the worker dismisses it on success or failure.
        val dialog: AlertDialog = AlertDialog.Builder(activity)
            .setTitle("Mengunduh Update OTA")
            .setView(layout)
            .setCancelable(false)
            .show()

        executor.execute {
            try {
                // Uses a fixed file in the app cache, and any earlier copy is deleted first so an
                // old or partial APK is not reused.
                val otaDir = File(activity.cacheDir, "ota").apply { mkdirs() }
                val apkFile = File(otaDir, "BosOmset.apk")
                if (apkFile.exists()) apkFile.delete()

                val conn = openWithRedirects(info.apkUrl, "application/vnd.android.package-archive")
                try {
                    val code = conn.responseCode
                    if (code !in 200..299) {
                        throw IllegalStateException("Download gagal (HTTP $code)")
                    }
                    // contentLengthLong is -1 when the server sends no length; then no progress is
                    // posted and the bar stays at 0.
                    val total = conn.contentLengthLong
                    conn.inputStream.use { input ->
                        FileOutputStream(apkFile).use { output ->
                            val buffer = ByteArray(8192)
                            var downloaded = 0L
                            var read: Int
                            while (input.read(buffer).also { read = it } != -1) {
                                output.write(buffer, 0, read)
                                downloaded += read
                                if (total > 0) {
                                    // Multiplying before dividing keeps precision: 3,000,000 of
                                    // 12,000,000 bytes gives 25. coerceIn caps the value if the
                                    // body exceeds the declared length.
                                    val pct = ((downloaded * 100) / total).toInt().coerceIn(0, 100)
                                    // Views may only be changed on the UI thread; one update is
                                    // posted per buffer read.
                                    activity.runOnUiThread {
                                        progressBar.progress = pct
                                        label.text = "Mengunduh BosOmset v${info.versionName}... $pct%"
                                    }
                                }
                            }
                            output.flush()
                        }
                    }
                } finally {
                    conn.disconnect()
                }

                // Runs only after both streams are closed, so the installer receives the finished
                // file.
                activity.runOnUiThread {
                    // Dismiss is skipped for a destroyed activity, but the installer is still
                    // launched.
                    if (!activity.isDestroyed) dialog.dismiss()
                    launchApkInstaller(activity, apkFile)
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    if (!activity.isDestroyed) dialog.dismiss()
                    Toast.makeText(activity, "Gagal unduh update: ${e.message ?: "kesalahan jaringan"}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun launchApkInstaller(activity: Activity, apkFile: File) {
        // The authority must match a FileProvider declared for a path covering cacheDir/ota,
        // otherwise getUriForFile throws.
        val apkUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apkFile
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI even though it cannot read
            // this app's cache directly.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(installIntent)
    }
}
