/*
 * Exercises the Utils helpers under Robolectric: event tracking, the stored experiment treatment,
 * translation callbacks, and price, domain and parameter formatting. Tracking cannot be checked on
 * return, so the test polls the "RMTracking" log for the event's line. Translation results come
 * through callbacks run on the main looper, so each check drains the looper before reading them.
 * Every test starts with a cleared LauncherAppState singleton, and any change to the default
 * Locale is undone in a finally block so later tests see the original one.
 */
package com.veldaren.rocketl.util

import android.os.Looper
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.experiments.ExperimentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    /**
     * A getter, so the application is read again on every access rather than held from
     * construction.
     */
    private val app get() = RuntimeEnvironment.getApplication() as LauncherApp

    /**
     * The field is static, so set(null, null) writes it with no receiver; the next getInstance()
     * call cannot hand back an earlier test's object held in that field.
     */
    @Before
    fun freshAppState() {
        // Statics outlive the app between tests; a restarted process would not keep them.
        LauncherAppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Makes 100 tries 50 ms apart, about 5 seconds in all, and returns the first message that
     * starts with the name and a space; the space stops "search" from matching a longer name such
     * as "search_x".
     */
    private fun awaitEvent(name: String): String {
        repeat(100) {
            ShadowLog.getLogsForTag("RMTracking").map { it.msg }.firstOrNull { it.startsWith("$name ") }?.let { return it }
            Thread.sleep(50)
        }
        // Reached only after all 100 tries miss.
        throw AssertionError("$name not tracked")
    }

    @Test
    fun trackEventSendsSourceDataExperimentsAndPseudoId() {
        // The treatment is read first, so the expected default_overlay value is whatever was
        // assigned in this run.
        val treatment = LauncherAppState.getInstance().experimentManager.showDefaultOverlay()
        Utils.trackEvent("inbox_opened", "notification", mapOf("thread" to "7"))
        val line = awaitEvent("inbox_opened")
        // Each expected pair is a substring of the raw line, so key order and extra fields don't
        // matter; UserPseudoId is checked only for presence.
        listOf("\"EventSource\":\"notification\"", "\"thread\":\"7\"", "\"default_overlay\":\"$treatment\"",
            "\"UserPseudoId\"", "\"uuid\":\"${app.config.app.uuid}\"").forEach { assertTrue(line, it in line) }

        Utils.trackSearch("cats", "home", "qsb")
        val search = awaitEvent("search")
        listOf("\"query\":\"cats\"", "\"searchType\":\"qsb\"", "\"event_location\":\"home\"").forEach { assertTrue(search, it in search) }
    }

    @Test
    fun experimentTreatmentIsKeptAcrossRestart() {
        val first = LauncherAppState.getInstance().experimentManager.showDefaultOverlay()
        // Any of the three arms may be drawn, so only membership is checked.
        assertTrue(first in listOf("a", "b", "c"))
        // A second ExperimentManager on the same app acts as a restart: it has to read back the
        // stored arm, both through showDefaultOverlay and through configMap.
        val again = ExperimentManager(app)
        assertEquals(first, again.showDefaultOverlay())
        assertEquals(first, again.configMap["default_overlay"])
    }

    @Test
    fun translationHandsTextBackWhenLanguageDiffers() {
        val saved = Locale.getDefault()
        try {
            // Spanish is made current, so the English input is in a different language.
            Locale.setDefault(Locale("es"))
            var result: List<String>? = null
            Utils.translateTextToCurrentLanguage(arrayOf("the cat is on the table")) { result = it }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("the cat is on the table"), result)
            // Several strings come back once, all of them in their order, though the first repeats the last.
            val texts = arrayOf("the cat is on the table", "the dog is under it", "the cat is on the table")
            val all = mutableListOf<List<String>>()
            Utils.translateTextToCurrentLanguage(texts) { all.add(it.toList()) }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(texts.toList()), all)

            // Reset to null, so a null afterwards shows the callback never ran for text already in
            // Spanish.
            result = null
            Utils.translateTextToCurrentLanguage(arrayOf("el gato y la casa de los perros")) { result = it }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(null, result)
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun formattingHelpers() {
        val saved = Locale.getDefault()
        try {
            // A US locale fixes symbol placement and the decimal point: 4990000 micros / 1,000,000
            // = 4.99 under the sku's EUR code gives "€4.99", ignoring the "$" passed in; with a
            // null sku, 2.5 and "€" give "€2.50".
            Locale.setDefault(Locale.US)
            val sku = "{\"price_amount_micros\":4990000,\"price_currency_code\":\"EUR\"}"
            assertEquals("€4.99", Utils.formatSkuPriceByLocale(sku, 1.0, "$"))
            assertEquals("€2.50", Utils.formatSkuPriceByLocale(null, 2.5, "€"))
            assertEquals("fallback", Utils.formatSkuPriceByLocale("not json", "fallback"))
            assertEquals(4.99, Utils.convertSkuPriceToDouble(sku, 0.0), 0.0)
        } finally {
            Locale.setDefault(saved)
        }
        assertEquals("https://www.example.com", Utils.getDomainName("https://www.example.com/a/b"))
        assertEquals("example.com", Utils.getDomainName("http://www.example.com/a"))
        var query = ""
        // The query arrives through the callback; only its fixed prefix up to the uuid is checked.
        Utils.getEventParams(true, object : Utils.ParamsCallback {
            override fun onReady(params: String) { query = params }
        })
        assertTrue(query, query.startsWith("&app=emoji_messenger_home&product=messenger&uuid="))
    }
}
