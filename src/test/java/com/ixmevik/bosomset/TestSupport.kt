/*
 * What the tests share: the stub server (stubs/OmsetStub.java) on a transactions file and an
 * updates folder of the test's own, the app started as Android starts it, and a wait that runs the
 * main looper while the app's background threads work.
 */
package com.ixmevik.bosomset

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpsServer
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.OmsetStub

const val TODAY_SALES = "o1\tOutlet Pusat\tJl. Merdeka 1\ttoday\t08:00:00\t600000\n" +
    "o1\tOutlet Pusat\tJl. Merdeka 1\ttoday\t09:00:00\t350000\n" +
    "o2\tOutlet Timur\tJl. Sudirman 8\ttoday\t10:00:00\t100000\n" +
    "o2\tOutlet Timur\tJl. Sudirman 8\t2020-01-01\t10:00:00\t999000\n"

/** Starts the stub on [dir]/transactions.tsv and [dir]/updates, made from the given text. */
fun startStub(dir: File, sales: String = TODAY_SALES, versionJson: String = "{\"versionCode\":4}",
              apiKey: String = "YOUR_API_KEY"): HttpsServer {
    File(dir, "transactions.tsv").writeText(sales)
    File(dir, "updates").mkdirs()
    File(dir, "updates/version.json").writeText(versionJson)
    return OmsetStub.start(File(dir, "transactions.tsv").toPath(), File(dir, "updates").toPath(),
        File(System.getProperty("javax.net.ssl.trustStore")).toPath(), apiKey)
}

/** Starts WorkManager from the manifest's provider, as Android does, then builds MainActivity. */
fun launchMain(): ActivityController<MainActivity> {
    // Robolectric keeps static state from test to test; Android starts each process anew.
    for ((type, name) in listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
                                WorkManagerImpl::class.java to "sDefaultInstance")) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixmevik.bosomset.androidx-startup")
    return Robolectric.buildActivity(MainActivity::class.java)
}

/** Brings a validated Wi-Fi network up, as WorkManager's network constraint asks. */
fun connectNetwork() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}

fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
