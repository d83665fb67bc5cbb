package com.veldaren.rocketl.ads

import android.app.Activity
import android.os.Looper
import android.util.Log
import androidx.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Runs the main looper until [done] holds (background loads post back to it). */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    } while (!done() && System.currentTimeMillis() < end)
    assertTrue(done())
}

fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Events the app logged to analytics so far. */
fun analyticsEvents(): List<String> =
    ShadowLog.getLogsForTag("FirebaseAnalytics").filter { it.type == Log.INFO }.map { it.msg.substringBefore(' ') }

/** Events the app tracked through its own tracker (Utils.trackEvent) so far; with [sync] set, each call logs at once. */
fun trackedEvents(sync: Boolean = false): List<String> {
    if (sync) PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pseudo_id", "p").commit()
    return ShadowLog.getLogsForTag("RMTracking").map { it.msg.substringBefore(' ') }
}

/** The ad server on this machine: answers /ads with [ads] and every other path with 200; records each request. */
class LocalAdServer(ads: (base: String) -> String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    init {
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            val body = (if (exchange.requestURI.path == "/ads") ads(base) else "ok").toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("adp_server_url", base).commit()
    }

    override fun close() = server.stop(0)
}
