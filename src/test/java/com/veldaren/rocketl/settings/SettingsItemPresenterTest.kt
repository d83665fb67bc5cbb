/*
 * Checks the settings presenter from a fresh singleton: its defaults, changes to the search engine
 * and the walkthrough flag, and that both changes are written to the app's shared-preferences XML
 * file on disk. The second test checks that the default search URL and each engine on offer use
 * https.
 */
package com.veldaren.rocketl.settings

import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.search.SearchUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsItemPresenterTest {
    @Test
    fun settingsAreReadChangedAndKeptOnDisk() {
        val app = RuntimeEnvironment.getApplication() as LauncherApp
        // Clears the cached instance, so getInstance binds to this test's application and its
        // default preferences.
        SettingsItemPresenter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val presenter = SettingsItemPresenter.getInstance(app)

        assertFalse(presenter.hasShownWalkthrough())
        assertTrue(presenter.isNewsContentEnabled)
        val labels = presenter.getItemModelList(app, false, false).map { it.text }
        // The defaults are: news on, Yahoo as the search engine, and the walkthrough not yet
        // shown.
        assertEquals(listOf("News", "Search Engine: Yahoo", "Launcher Animation"), labels)

        val bing = presenter.getSearchEngineSelections(app).first { it.text == "Bing" }
        // The engine is stored by its URL, taken from the selection's dataString; the second row's
        // label then names Bing.
        presenter.setEnabledSearchEngine(bing.dataString)
        presenter.setWalkThroughShown(true)
        assertEquals("Search Engine: Bing", presenter.getItemModelList(app, false, false)[1].text)
        assertTrue(presenter.hasShownWalkthrough())

        // Reading the XML file checks that the values reached disk and are not only held in
        // memory.
        val file = File(app.dataDir, "shared_prefs/com.myhomescreen.messenger.home.emoji.lite.prefs.xml").readText()
        assertTrue(file, "name=\"pref_walkthrough_shown\" value=\"true\"" in file)
        assertTrue(file, "https://www.bing.com/search?q=" in file)
    }

    @Test
    fun theDefaultAndEveryListedEngineSearchOverHttps() {
        val app = RuntimeEnvironment.getApplication() as LauncherApp
        SettingsItemPresenter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        var url = ""
        // getSearchUrl hands its result to a callback; the assertion reads url right after the
        // call, so it relies on the callback running before the call returns.
        SearchUtils.getSearchUrl(app, "cats", "home") { url = it }
        assertTrue(url, url.startsWith("https://"))
        SettingsItemPresenter.getInstance(app).getSearchEngineSelections(app).forEach { assertTrue(it.dataString, it.dataString.startsWith("https://")) }
    }
}
