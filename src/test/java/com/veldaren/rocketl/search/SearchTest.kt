/*
 * Exercises the search screen end to end under Robolectric on SDK 35. The tests open it from
 * different sources, type into its auto-complete bar and pick rows from the drop-down. Test data
 * goes into the shadow contacts and SMS providers, the app list held on LauncherApp and the
 * history database. From these, the bar's adapter mixes app, contact, message, history and
 * suggestion items. Loading runs asynchronously, so the helpers poll with waitFor until the
 * expected kinds of items appear before asserting or clicking. Setup clears the listed cached
 * singletons, so each test reads its own application's preferences and databases.
 */
package com.veldaren.rocketl.search

import android.Manifest
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Filter
import android.widget.FrameLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.HostStores
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.R
import com.veldaren.rocketl.ads.BuzzWordAd
import com.veldaren.rocketl.ads.waitFor
import com.veldaren.rocketl.ads.suggestedsearch.SuggestedSearchManager
import com.veldaren.rocketl.customcontent.sms.chat.SMSChatActivity
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContact
import com.veldaren.rocketl.localsearch.data.db.SuggestedHistoryDatabase
import com.veldaren.rocketl.localsearch.data.repositories.SearchRepository
import com.veldaren.rocketl.localsearch.model.HistorySuggestionItem
import com.veldaren.rocketl.localsearch.model.MessengerInAppSearchOptionsItem
import com.veldaren.rocketl.localsearch.model.SmsSearchItem
import com.veldaren.rocketl.localsearch.model.SuggestionItem
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.settings.SettingsMainActivity
import com.veldaren.rocketl.views.adfeed.AdFeedView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowListPopupWindow
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SearchTest {
    private val app = RuntimeEnvironment.getApplication() as LauncherApp

    @Before
    fun setUp() {
        // Singletons an earlier test built on its own app.
        listOf(SearchRepository::class.java, SuggestedHistoryDatabase::class.java, SuggestedSearchManager::class.java,
            com.veldaren.rocketl.search.PreferenceManager::class.java, SettingsItemPresenter::class.java, LauncherAppState::class.java)
            .forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
        HostStores.install()
        // Both read permissions are granted so the contact and message searches can query their
        // providers.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)
        // No keyword server and no web suggestions: those lists come back empty.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("feed_server_url", "http://127.0.0.1:9").commit()
        app.getSharedPreferences("search_prefs", 0).edit().putBoolean("google_search_suggestions", false).commit()
    }

    /**
     * Passes the source through the open-source extra and polls until the bar view exists, because
     * it may not be there yet when setup returns.
     */
    private fun open(source: String): Pair<SearchActivity, AutoCompleteTextView> {
        val intent = Intent(app, SearchActivity::class.java).putExtra(app.getString(R.string.search_activity_open_source_extra_key), source)
        val activity = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        var bar: AutoCompleteTextView? = null
        waitFor { bar = activity.findViewById(R.id.qsbAutoCompleteTextView); bar != null }
        return activity to bar!!
    }

    /** Types [query] and waits for the suggestions to hold each kind of [kinds]. */
    private fun type(bar: AutoCompleteTextView, query: String, vararg kinds: Class<*>): List<Any> {
        bar.setText(query)
        // This is a lambda, so each poll re-reads the adapter instead of keeping a snapshot.
        val items = { (0 until bar.adapter.count).map { bar.adapter.getItem(it) } }
        // Waits until each requested class has at least one instance among the items; if no kinds
        // are given, it returns at once.
        waitFor { kinds.all { kind -> items().any { kind.isInstance(it) } } }
        return items()
    }

    /** Taps [item]'s row in the bar's drop-down once it shows. */
    private fun pick(bar: AutoCompleteTextView, items: List<Any>, item: Any) {
        waitFor { bar.isPopupShowing }
        // populateItems makes Robolectric create the list rows, so the click at the item's index
        // reaches the bar's item listener.
        shadowOf(ShadowListPopupWindow.getLatestListPopupWindow().listView).run { populateItems(); performItemClick(items.indexOf(item)) }
    }

    @Test
    fun openingSearchShowsTheFeedWithItsSearchBar() {
        val (activity, _) = open("home_btn_search")
        // The source string from the intent is kept on the activity, and the feed view fills the
        // search frame.
        assertEquals("home_btn_search", activity.searchSource)
        assertTrue(activity.findViewById<FrameLayout>(R.id.frameLayout_activity_search).getChildAt(0) is AdFeedView)
    }

    @Test
    fun typingAQueryFindsAppsContactsMessagesAndHistory() {
        // Only Notes of the two apps contains "no"; the contact Nora, an outgoing SMS (type 2) to
        // her number and the history keyword nordic all match the query "no" as well.
        app.appInfoList = listOf(AppInfo("Notes", ComponentName("com.notes", "com.notes.Main")), AppInfo("Maps", ComponentName("com.maps", "M")))
        app.contentResolver.insert(ContactsContract.Contacts.CONTENT_URI,
            ContentValues().apply { put("display_name", "Nora"); put("number", "5551234") })
        app.contentResolver.insert(android.provider.Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put("address", "5551234"); put("body", "see you at noon"); put("type", 2); put("date", 1000L)
        })
        SuggestedHistoryDatabase.getInstance(app).historyDao().insertOrUpdate("nordic", "https://x.example/nordic")
        val (_, bar) = open("search_notif_bar")

        val items = type(bar, "no", AppInfo::class.java, FavoriteContact::class.java, SmsSearchItem::class.java,
            HistorySuggestionItem::class.java, SuggestionItem::class.java)
        // Maps is filtered out, leaving Notes as the only app result.
        assertEquals(listOf("Notes"), items.filterIsInstance<AppInfo>().map { it.title })
        assertEquals("Nora", items.filterIsInstance<FavoriteContact>().single().contactName)
        val found = items.filterIsInstance<SmsSearchItem>().single()
        assertEquals("see you at noon", found.message.body)
        // The message's thread takes Nora's name because her contact number matches the SMS
        // address.
        assertEquals("Nora", found.thread.contactName)
        assertEquals("nordic", items.filterIsInstance<HistorySuggestionItem>().single().historyKeyword)
    }

    @Test
    fun aReceivedMessageIsFoundToo() {
        app.contentResolver.insert(android.provider.Telephony.Sms.CONTENT_URI, ContentValues().apply {
            // Type 1 is the inbox folder in the Telephony SMS provider, so this message counts as
            // received.
            put("address", "5551234"); put("body", "lunch at noon?"); put("type", 1); put("date", 1000L)
        })
        val (_, bar) = open("search_notif_bar")
        val found = type(bar, "noon", SmsSearchItem::class.java).filterIsInstance<SmsSearchItem>().single()
        assertEquals(listOf("lunch at noon?", "inbox"), listOf(found.message.body, found.message.folderName))
    }

    @Test
    fun recycledRowsShowTheirSubtitleAndAnEmptyQueryEmptiesTheListOnTheUiThread() {
        // The adapter is built directly, without the activity, to test row recycling and filtering
        // in isolation.
        val adapter = SearchAdapter(app)
        val parent = FrameLayout(app)
        adapter.setItems(listOf(MessengerInAppSearchOptionsItem("settings", "Settings", 0), BuzzWordAd("flights", null, null),
            AppInfo("Maps", ComponentName("com.maps", "M")).apply { sponsored = true }))
        // A row first bound to the options item, which hides its subtitle, then reused.
        val row = adapter.getView(0, null, parent)!!
        // When the options row is reused for the ad item and then for the sponsored app, the url
        // subtitle must become visible again each time.
        for (position in 1..2) {
            adapter.getView(position, row, parent)
            assertEquals(View.VISIBLE, row.findViewById<TextView>(R.id.url).visibility)
        }
        // An empty query: the filtering, on the filter's worker thread, leaves the shown list alone;
        // the results, on the UI thread, empty it.
        val perform = Filter::class.java.getDeclaredMethod("performFiltering", CharSequence::class.java).apply { isAccessible = true }
        thread { perform.invoke(adapter.filter, "") }.join()
        assertEquals(3, adapter.count)
        adapter.filter.filter("")
        assertEquals(0, adapter.count)
    }

    @Test
    fun pickingAResultOpensItAndAWebSearchIsKeptInHistory() {
        // Notes gets an explicit launch intent, so picking it starts a concrete component that can
        // be compared.
        val notes = AppInfo("Notes", ComponentName("com.notes", "com.notes.Main"))
        notes.intent = Intent(Intent.ACTION_MAIN).setComponent(notes.componentName)
        app.appInfoList = listOf(notes)
        app.contentResolver.insert(ContactsContract.Contacts.CONTENT_URI,
            ContentValues().apply { put("display_name", "Nora"); put("number", "5551234") })
        app.contentResolver.insert(android.provider.Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put("address", "5551234"); put("body", "notes for you"); put("type", 2); put("date", 1000L)
        })
        // Sets the web search URL prefix, so the URL of a picked web suggestion can be checked
        // against it.
        SettingsItemPresenter.getInstance(app).setEnabledSearchEngine("https://www.bing.com/search?q=")
        val (activity, bar) = open("search_notif_bar")
        val shadow = shadowOf(activity)

        // Each pick clears the bar, and with it the list.
        var items = type(bar, "no", AppInfo::class.java)
        pick(bar, items, notes)
        // Picking an app starts that app's own component.
        assertEquals(notes.componentName, shadow.nextStartedActivity.component)
        items = type(bar, "no", FavoriteContact::class.java)
        // Picking a contact views its URI, which is the Contacts content URI with an id appended.
        pick(bar, items, items.filterIsInstance<FavoriteContact>().single())
        val contact = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, contact.action)
        assertTrue(contact.dataString!!.startsWith(ContactsContract.Contacts.CONTENT_URI.toString() + "/"))
        items = type(bar, "no", SmsSearchItem::class.java)
        // Picking a message opens the chat screen with the thread passed as an extra.
        pick(bar, items, items.filterIsInstance<SmsSearchItem>().single())
        val chat = shadow.nextStartedActivity
        assertEquals(SMSChatActivity::class.java.name, chat.component!!.className)
        assertTrue(chat.hasExtra("thread"))

        // Waits for the suggestion item that holds the typed text itself, since remote web
        // suggestions are turned off in setup.
        bar.setText("nova")
        waitFor { (0 until bar.adapter.count).any { (bar.adapter.getItem(it) as? SuggestionItem)?.text == "nova" } }
        items = (0 until bar.adapter.count).map { bar.adapter.getItem(it) }
        pick(bar, items, items.first { (it as? SuggestionItem)?.text == "nova" })
        // The web search may be started from the activity or from the application context, so both
        // queues are polled and then read.
        waitFor { shadowOf(app).peekNextStartedActivity() != null || shadow.peekNextStartedActivity() != null }
        val web = shadow.nextStartedActivity ?: shadowOf(app).nextStartedActivity
        // The URL is the engine prefix followed by the query, and the query is saved to history,
        // where a LIKE pattern finds it.
        assertTrue(web.dataString, web.dataString!!.startsWith("https://www.bing.com/search?q=nova"))
        assertEquals(listOf("nova"), SuggestedHistoryDatabase.getInstance(app).historyDao().getHistoryListByKeyword("%nov%").map { it.historyKeyword })
    }

    @Test
    fun theSettingsOptionOpensTheAppSettingsList() {
        val (activity, bar) = open("search_notif_bar")
        // Typing "settings" brings up the in-app options item whose url is "settings".
        val items = type(bar, "settings", MessengerInAppSearchOptionsItem::class.java)
        // Android shows these rows as the bar filters; Robolectric's window never counts as visible for that.
        bar.showDropDown()
        pick(bar, items, items.filterIsInstance<MessengerInAppSearchOptionsItem>().single { it.url == "settings" })
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsMainActivity::class.java.name, started.component!!.className)
        // Opens the settings list with the started intent and drains the looper before counting,
        // because the rows are filled in after setup.
        val list = Robolectric.buildActivity(SettingsMainActivity::class.java, started).setup().get()
            .findViewById<RecyclerView>(R.id.recyclerView_settings_launcher_main)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, list.adapter!!.itemCount)
    }
}
