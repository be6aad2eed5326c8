/*
 * The start (README): the host's part of a phone. Starts the stub server on stubs/, then, with
 * notifications allowed and the network up, the app (WorkManager's provider, MainActivity and the
 * service it asks for), and runs the main looper in real time for -Dstart.seconds, printing
 * what the screen shows as it changes; saves the screen to target/screen.png at the end.
 * Run only on its own: mvn test -Dtest=AppStart -Dstart.seconds=60
 */
package com.ixmevik.bosomset

import android.Manifest
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.OmsetStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun run() {
        val stub = OmsetStub.start(File("stubs/transactions.tsv").toPath(), File("stubs/updates").toPath(),
            File(System.getProperty("javax.net.ssl.trustStore")).toPath(), "YOUR_API_KEY")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        connectNetwork()
        val activity = launchMain().setup().get()
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(OmsetMonitorService::class.java, it).create().startCommand(0, 1) }

        val gauge = activity.findViewById<OmsetGaugeView>(R.id.omsetGaugeView)
        fun gaugeField(name: String) = OmsetGaugeView::class.java.getDeclaredField(name).apply { isAccessible = true }.getLong(gauge)
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        val shade = app.getSystemService(NotificationManager::class.java)
        var (clockShown, restShown) = "" to ""
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("start.seconds") ?: "60").toInt()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            val spinner = activity.findViewById<Spinner>(R.id.spinnerOutlet)
            val omset = gaugeField("currentOmset")
            val clock = "${text(R.id.tvWibClock)} | ${text(R.id.tvWibDate)}"
            val rest = "  ${text(R.id.tvStatusDetail)}\n  ${text(R.id.tvSyncInfo)}\n" +
                "  outlets: ${(0 until spinner.count).map { spinner.getItemAtPosition(it) }} (selected: ${spinner.selectedItem})\n" +
                "  gauge: ${OmsetPrefs.formatRpCompact(omset)}, ${omset * 100 / gaugeField("targetOmset")}% dari target\n" +
                "  notification: ${shadowOf(shade).getNotification(OmsetNotifier.MONITOR_NOTIF_ID)?.extras?.getCharSequence("android.text")}"
            if (rest != restShown) println("$clock\n$rest") else if (clock != clockShown) println(clock)
            clockShown = clock
            restShown = rest
            Thread.sleep(250)
        }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
        stub.stop(0)
    }
}
