/*
 * Runs the app's update check against the stub's updates folder in three cases: a manual check
 * from the settings dialog, a newer version that goes through install permission, download and
 * installer, and a download that fails. The installed build is version code 4, so the stub's
 * default version.json, also 4, counts as latest, while the newer one with 5 prompts an update.
 * Dialogs are followed through ShadowDialog, and started activities through the application's
 * shadow.
 */
package com.ixmevik.bosomset

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpsServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OtaUpdaterTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var stub: HttpsServer
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Version code 5 is above the installed 4, and the file name matches the APK that the download
     * test places in the stub's updates folder.
     */
    private val newer = """{"versionCode":5,"versionName":"1.0.5","apkUrl":"https://updates.example/BosOmset-1.0.5.apk"}"""

    @After fun stopStub() = stub.stop(0)

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun AlertDialog.press(which: Int) {
        // Idling after the click runs what it posted to the main looper, such as the next dialog.
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /** The first activity started with [action] since the last look, skipping any others. */
    private fun started(action: String) = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun manualCheckSaysTheInstalledVersionIsTheLatest() {
        stub = startStub(tmp.root)
        val activity = launchMain().create().get()
        activity.findViewById<Button>(R.id.btnOpenSettings).performClick()
        latestDialog()!!.findViewById<Button>(R.id.btnCheckUpdate)!!.performClick()
        // The toast shows at once, and the answer comes later from another thread.
        assertEquals("Mengecek update terbaru...", ShadowToast.getTextOfLatestToast())
        waitUntil("the answer") { ShadowToast.getTextOfLatestToast() == "Bos Omset sudah versi terbaru (v1.0.4)" }

        // The update host fails with no body.
        stub.removeContext("/")
        stub.createContext("/") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        latestDialog()!!.findViewById<Button>(R.id.btnCheckUpdate)!!.performClick()
        waitUntil("the failure") { ShadowToast.getTextOfLatestToast() == "Gagal cek update (HTTP 404)" }
    }

    @Test
    fun newerVersionAsksForInstallPermissionThenDownloadsAndOpensTheInstaller() {
        stub = startStub(tmp.root, versionJson = newer)
        // 50,000 bytes of a repeating pattern, so the cached copy must match byte for byte.
        val apk = ByteArray(50_000) { it.toByte() }
        File(tmp.root, "updates/BosOmset-1.0.5.apk").writeBytes(apk)
        // Without install permission, the prompt's positive button leads to a permission dialog
        // instead of the download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val controller = launchMain().setup()
        waitUntil("the prompt") { latestDialog()?.title() == "Update Tersedia: v1.0.5" }

        latestDialog()!!.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Izin Install Aplikasi", latestDialog()!!.title())
        latestDialog()!!.press(AlertDialog.BUTTON_POSITIVE)
        // The settings screen is opened for this package only.
        assertEquals("package:com.ixmevik.bosomset", started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)!!.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming, as returning from settings does, makes the app check again and
        // start the download now that installs are allowed.
        controller.pause().resume()
        assertEquals("Mengunduh Update OTA", latestDialog()!!.title())
        var install: Intent? = null
        waitUntil("the installer") { started(Intent.ACTION_VIEW)?.also { install = it } != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The installer receives the cached copy through the app's file provider as a content URI,
        // not a file path.
        assertEquals("content://com.ixmevik.bosomset.fileprovider/ota/BosOmset.apk", install!!.dataString)
        assertArrayEquals(apk, File(app.cacheDir, "ota/BosOmset.apk").readBytes())
        // The download dialog is closed once the installer starts.
        assertFalse(latestDialog()!!.isShowing)
    }

    @Test
    fun failedDownloadToastsAndLeavesNoDialog() {
        // No APK is written here, so the stub answers the download with 404.
        stub = startStub(tmp.root, versionJson = newer)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launchMain().setup()
        waitUntil("the prompt") { latestDialog()?.title() == "Update Tersedia: v1.0.5" }
        latestDialog()!!.press(AlertDialog.BUTTON_POSITIVE)
        waitUntil("the failure") { ShadowToast.getTextOfLatestToast() == "Gagal unduh update: Download gagal (HTTP 404)" }
        // Afterwards, no shown dialog is still showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }
}
