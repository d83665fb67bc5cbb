/*
 * Tests the ad feed under Robolectric: presenter loading, the rows the views show, what a click
 * starts, reattaching the feed view, the top-video tag, and parsing and translation of featured
 * content. A local HttpServer on a free loopback port answers every path with fixed JSON and
 * records each request URI. Setup points the feed and ad server preferences at that server, turns
 * the native ad experiment on at frequency 4, registers one more launchable app and loads the
 * installed app list. Loads are asynchronous, so the tests wait for results, then check the item
 * list, the Recorder's running count, the started intents and the recorded requests.
 */
package com.veldaren.rocketl.views.adfeed

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.ads.FeaturedContent
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.ads.waitFor
import com.veldaren.rocketl.ads.models.featuredVideos.FeaturedVideo
import com.veldaren.rocketl.ads.videos.DailyMotionPlayerActivity
import com.veldaren.rocketl.browser.BrowserActivity
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.views.adfeed.activities.AdFeedTestActivity
import com.veldaren.rocketl.views.adfeed.adapters.FeaturedVideosAdapter
import com.veldaren.rocketl.views.adfeed.adapters.FeedAdapter
import com.veldaren.rocketl.views.adfeed.adapters.FeedAppsAdapter
import com.veldaren.rocketl.views.adfeed.feeds.FeedApps
import com.veldaren.rocketl.views.adfeed.feeds.FeedBuzz
import com.veldaren.rocketl.views.adfeed.fragments.AdFeedFragment
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem
import com.veldaren.rocketl.views.adfeed.presenters.AdFeedPresenter
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdFeedTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port, and base reads back the port actually bound; a
     * backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * Synchronized because the handler adds URIs on server threads while test code reads them.
     */
    private val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    /**
     * Click and impression URLs point back at this server, so opening or showing an article leaves
     * a request such as "/imp/1"; ImageUrl is empty.
     */
    private fun article(id: Int) = """{"ContentId":"c$id","Title":"Story $id","Description":"About $id","ClickUrl":"$base/click/$id",
        "ImpressionUrl":"$base/imp/$id","DisplayUrl":"news.example","ImageUrl":""}"""

    @Before
    fun startServer() {
        // One context on "/" serves every path; the path picks the body.
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            requests.add(uri.toString())
            // Takes the text after "page=" up to the next '&': "/featured?page=1&x=2" gives "1".
            // It is null with no query and "" when the query has no page.
            val page = uri.query?.substringAfter("page=", "")?.substringBefore('&')
            // Page 0 returns articles 1 to 5; page n returns one article numbered 10 + n, so page
            // 1 yields "c11", which the load-more check waits for.
            val body = when (uri.path) {
                "/featured" -> if (page == "0") "[${(1..5).joinToString(",") { article(it) }}]" else "[${article(10 + page!!.toInt())}]"
                "/keywords" -> """[{"Keyword":"cheap flights","ClickUrl":"$base/buzz","ImpressionUrl":"$base/buzzimp"}]"""
                "/apps" -> """[{"Title":"Sponsored Game","Package":"com.game","IconUrl":"","ClickUrl":"$base/app"}]"""
                "/videos" -> """{"list":[{"id":"x1","title":"Top clip","thumbnail_url":""},{"id":"x2","title":"Next clip"}]}"""
                "/ads" -> """[{"AdId":"7","ImpressionUrl":"$base/adimp","ClickUrl":"$base/adclick","EmailContent":{"From":"Acme","Subject":"Deal","Body":"Save","CTA":"Shop"}}]"""
                else -> "ok"
            }.toByteArray()
            // The length is the byte count of the body; use closes the stream, which ends the
            // exchange.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The experiments are read from this test's app, not one an earlier test left behind.
        LauncherAppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // commit writes synchronously, so the URLs are stored before any feed code runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("feed_server_url", base).putString("adp_server_url", base).commit()
        // Mode 0 is MODE_PRIVATE; a frequency of "4" is what puts the ADP ad fourth in the first
        // batch below.
        app.getSharedPreferences("experiments", 0).edit()
            .putString("feed_native_adp_ad", "on").putString("feed_native_adp_ad_frequency", "4").commit()
        // Another launchable app beside this launcher, which the launcher's app filter hides.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                // Only the package, class name and label are set, which is all the app list and
                // the click check read.
                activityInfo = ActivityInfo().apply { packageName = "com.other"; name = "com.other.Main"; nonLocalizedLabel = "Other" }
            })
        // The app lists the installed apps once, when it starts.
        (app as LauncherApp).appInfoList = AppInfo.loadAll(app)
    }

    /**
     * A delay of 0 stops the server at once, so each test gets a fresh port.
     */
    @After
    fun stopServer() = server.stop(0)

    /** Keeps a count the way RecyclerView does from the presenter's reports. */
    private class Recorder : AdFeedPresenter.AdFeedPresenterEvent {
        // count follows the adapter's item count from the reports alone; removed keeps the
        // position of each removal, in order.
        var count = 0
        val removed = ArrayList<Int>()
        // A change must land on a row that already exists.
        override fun notifyAdapterOfChange(position: Int, items: MutableList<FeedItem>) = assertTrue(position in 0 until count)
        override fun notifyAdapterOfRangeInserted(start: Int, itemCount: Int, items: MutableList<FeedItem>) {
            // start may equal count, which is an append.
            assertTrue(start in 0..count); count += itemCount
        }
        override fun notifyAdapterOfNewItem(buzz: Boolean, position: Int, items: MutableList<FeedItem>) {
            // A keyword update resets the count to the full list size; any other new item must go
            // in at a valid position and adds one.
            if (buzz) count = items.size else { assertTrue(position in 0..count); count++ }
        }
        override fun notifyAdapterOfRemovedItem(start: Int, items: MutableList<FeedItem>) {
            removed.add(start); count--
        }
    }

    @Test
    fun presenterLoadsTheFeedAndReportsEachChangeInPlace() {
        val items = ArrayList<FeedItem>()
        val recorder = Recorder()
        val presenter = AdFeedPresenter(Placement.NEWS_TAB, items, recorder, null)
        waitFor { items.count { it is FeaturedContent } == 5 && items.any { it is FeedBuzz } }
        // Sponsored apps arrive on their own; loadApps puts them first.
        waitFor { presenter.loadApps(); (items.firstOrNull { it is FeedApps } as FeedApps?)?.apps?.size == 3 }
        waitFor { presenter.addDailyMotionVideo(); items.any { it is FeaturedVideo } }
        // Keywords first, then the apps: sponsored first, then the installed ones by name (the row's adapter filters them).
        assertTrue(items[0] is FeedBuzz && items[1] is FeedApps)
        assertEquals(listOf("Sponsored Game", "Emoji Messenger Home", "Other"), (items[1] as FeedApps).apps.map { it.title.toString() })
        // The mediated ad, then the batch with an ADP ad as its 4th item.
        assertEquals(listOf("FeedAdMediated", "FeaturedContent", "FeaturedContent", "FeaturedContent", "FeedAdAdp"),
            items.subList(2, 7).map { it.javaClass.simpleName })
        // Equal sizes show that every change to items was reported to the recorder.
        assertEquals(items.size, recorder.count)

        presenter.onLoadMore()
        waitFor { items.any { (it as? FeaturedContent)?.contentId == "c11" } }
        assertEquals(items.size, recorder.count)

        val before = items.size
        // Only the keyword and apps rows stay; removals come from the end down to index 2, so 10
        // items report 9, 8, …, 2, and no removal shifts a position still to be reported.
        presenter.clearFeaturedContent()
        assertEquals(2, items.size)
        assertEquals((before - 1 downTo 2).toList(), recorder.removed)
        // Shows the load-more request asked for page 1.
        assertTrue(requests.any { it.startsWith("/featured?page=1") })
    }

    /**
     * Builds the test activity, waits for the feed view's pager adapter, takes page 4 (checked to
     * be "Trending") and waits until its list has at least 8 rows.
     */
    private fun showFeed(): Pair<AdFeedTestActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(AdFeedTestActivity::class.java).setup().get()
        lateinit var feed: AdFeedView
        waitFor {
            // Assigned inside the wait, so the view from the attempt that succeeded is the one
            // used afterwards.
            feed = activity.findViewById<FrameLayout>(com.veldaren.rocketl.R.id.frameLayout_activity_dummy_ad_feed).getChildAt(0) as AdFeedView
            feed.adFeedPagerAdapter != null
        }
        val fragment = feed.adFeedPagerAdapter!!.getItem(4) as AdFeedFragment
        assertEquals("Trending", fragment.category)
        val list = fragment.requireView().findViewById<RecyclerView>(com.veldaren.rocketl.R.id.recyclerView)
        waitFor { list.adapter!!.itemCount >= 8 }
        return activity to list
    }

    /**
     * Creates and binds a fresh holder for the first position of the given type, outside any
     * layout pass; first throws if no row has that type.
     */
    private fun row(list: RecyclerView, type: Int): View {
        val adapter = list.adapter as FeedAdapter
        val position = (0 until adapter.itemCount).first { adapter.getItemViewType(it) == type }
        return adapter.createViewHolder(list, type).also { adapter.bindViewHolder(it, position) }.itemView
    }

    @Test
    fun testActivityShowsTheFeedWithKeywordsAppsArticlesAndAds() {
        val (_, list) = showFeed()
        val buzz = row(list, FeedAdapter.TYPE_BUZZ) as LinearLayout
        assertEquals("cheap flights", (buzz.getChildAt(0) as TextView).text.toString())
        // The apps row: the sponsored app from /apps first, then the installed ones, each with its icon.
        lateinit var apps: RecyclerView
        // row is called again on each attempt because each call binds a new view, and the
        // sponsored app must be first once loaded.
        waitFor { apps = row(list, FeedAdapter.TYPE_APPS) as RecyclerView; (apps.adapter as FeedAppsAdapter).searchApps.firstOrNull()?.title == "Sponsored Game" }
        waitFor { (apps.adapter as FeedAppsAdapter).searchApps.any { it.title == "Other" } }
        // The launcher's own package is filtered out of the row.
        assertTrue((apps.adapter as FeedAppsAdapter).searchApps.none { it.componentName.packageName == app.packageName })
        // The inner list is measured and laid out at 2000 × 2000 so it creates holders;
        // findViewHolderForAdapterPosition finds only laid-out positions.
        val exactly = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        apps.measure(exactly, exactly)
        apps.layout(0, 0, 2000, 2000)
        val other = apps.findViewHolderForAdapterPosition((apps.adapter as FeedAppsAdapter).searchApps.indexOfFirst { it.title == "Other" })!!
        assertTrue((other.itemView.findViewById<ImageView>(com.veldaren.rocketl.R.id.search_app_iv).drawable as BitmapDrawable).bitmap != null)
        val article = row(list, FeedAdapter.TYPE_ARTICLE)
        assertEquals("Story 1", article.findViewById<TextView>(com.veldaren.rocketl.R.id.feed_article_title).text.toString())
        // Binding article 1 is expected to request its impression URL.
        waitFor { requests.contains("/imp/1") }
        val ad = row(list, FeedAdapter.TYPE_ADP) as FrameLayout
        // The ad view fills its frame later, so the test waits for its single child.
        waitFor { ad.childCount == 1 }
        assertEquals("Acme", ad.findViewWithTag<TextView>("headlineView").text.toString())
        // The mediated AdMob ad: without an advertiser its headline shows in the advertiser's place.
        val mediated = row(list, FeedAdapter.TYPE_MEDIATED) as FrameLayout
        waitFor { mediated.childCount == 1 }
        assertTrue(mediated.findViewWithTag<TextView>("advertiserView").run { visibility == View.VISIBLE && text.startsWith("Ad ") })
        // The keyword request carries the news tab placement as its location.
        assertTrue(requests.any { it.startsWith("/keywords?location=news_tab_placement") })
    }

    @Test
    fun openingAnArticleAVideoOrAnAppStartsItsScreen() {
        val (activity, list) = showFeed()
        val started = shadowOf(activity)
        // An article opens BrowserActivity with its click URL as the data.
        row(list, FeedAdapter.TYPE_ARTICLE).performClick()
        started.nextStartedActivity.let {
            assertEquals(BrowserActivity::class.java.name, it.component?.className)
            assertEquals("$base/click/1", it.dataString)
        }

        // Built directly with one video, so its click can be checked without the feed loading
        // videos.
        val videos = FeaturedVideosAdapter(activity, listOf(FeaturedVideo("x9", "Clip", null)))
        val holder = videos.createViewHolder(FrameLayout(activity), 0).also { videos.bindViewHolder(it, 0) }
        holder.card.performClick()
        started.nextStartedActivity.let {
            assertEquals(DailyMotionPlayerActivity::class.java.name, it.component?.className)
            assertEquals("x9", it.getStringExtra("id"))
        }

        val apps = row(list, FeedAdapter.TYPE_APPS) as RecyclerView
        val appsAdapter = apps.adapter as FeedAppsAdapter
        waitFor { appsAdapter.searchApps.any { it.title == "Other" } }
        val exactly = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        apps.measure(exactly, exactly)
        apps.layout(0, 0, 2000, 2000)
        apps.findViewHolderForAdapterPosition(appsAdapter.searchApps.indexOfFirst { it.title == "Other" })!!.itemView.performClick()
        // An app click starts exactly the component registered in setup.
        assertEquals(ComponentName("com.other", "com.other.Main"), started.nextStartedActivity.component)
    }

    @Test
    fun theFeedKeepsItsPagesWhenAddedAgainAndOnlyABareAddressOpensAsOne() {
        val (activity, _) = showFeed()
        val frame = activity.findViewById<FrameLayout>(com.veldaren.rocketl.R.id.frameLayout_activity_dummy_ad_feed)
        val feed = frame.getChildAt(0) as AdFeedView
        // The child count and the pager adapter are kept before detaching; assertSame needs the
        // very same adapter object after reattaching.
        val (children, pages) = feed.childCount to feed.adFeedPagerAdapter
        frame.removeView(feed)
        frame.addView(feed)
        assertEquals(children, feed.childCount)
        assertSame(pages, feed.adFeedPagerAdapter)

        val page = (pages!!.getItem(4) as AdFeedFragment).requireView()
        val bar = page.findViewById<AutoCompleteTextView>(com.veldaren.rocketl.R.id.qsbAutoCompleteTextView)
        val started = shadowOf(activity)
        bar.setText("example.com")
        page.findViewById<View>(com.veldaren.rocketl.R.id.qsbSearchButton).performClick()
        // A bare domain is opened as an http URL.
        assertEquals("http://example.com", started.nextStartedActivity.dataString)
        // A phrase that only mentions an address is searched for.
        bar.setText("flights to example.com")
        page.findViewById<View>(com.veldaren.rocketl.R.id.qsbSearchButton).performClick()
        // A search may start later, so the test waits for the next intent before reading it.
        waitFor { started.peekNextStartedActivity() != null }
        assertTrue(started.nextStartedActivity.dataString!!.startsWith(SettingsItemPresenter.getInstance(app).enabledSearchEngine))
    }

    @Test
    fun topVideoTagShowsOnlyOnTheFirstRowEvenWhenARowIsReused() {
        val activity = Robolectric.buildActivity(AdFeedTestActivity::class.java).setup().get()
        // One holder is bound to row 0 and then to row 1, so the tag has to be reset on rebind,
        // not just set on the first row.
        val adapter = FeaturedVideosAdapter(activity, listOf(FeaturedVideo("a", "A", null), FeaturedVideo("b", "B", null)))
        val holder = adapter.createViewHolder(FrameLayout(activity), 0)
        adapter.bindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.topVideoTag.visibility)
        adapter.bindViewHolder(holder, 1)
        assertEquals(View.GONE, holder.topVideoTag.visibility)
    }

    @Test
    fun featuredContentFromJsonHandsGoodFindGuruArticlesToTranslation() {
        // ImageUrl is absent here, and the asserts expect "" for it.
        val json = JSONObject("""{"ContentId":"9","Title":"El gobierno de la ciudad","Description":"Los precios de la casa",
            "ClickUrl":"u","DisplayUrl":"Good Find Guru"}""")
        val content = FeaturedContent(json)
        assertEquals(listOf("9", "El gobierno de la ciudad", "Los precios de la casa", "u", ""),
            listOf(content.contentId, content.title, content.description, content.clickUrl, content.imageUrl))
        // Cleared, so only warnings from the two calls below are counted.
        ShadowLog.clear()
        // The copy differs only in DisplayUrl and should ask for nothing; the two warnings, one
        // for the title and one for the description, come from content alone.
        FeaturedContent(JSONObject(json.toString().replace("Good Find Guru", "elsewhere"))).translateArticle()
        content.translateArticle()
        shadowOf(Looper.getMainLooper()).idle()
        val asked = ShadowLog.getLogsForTag("Translation").filter { it.type == Log.WARN }
        // Title and description of the one article, each from Spanish.
        assertEquals(2, asked.size)
        assertTrue(asked.all { it.msg.contains("es->en") })
        // The title still reads the original text after the looper drains.
        assertEquals("El gobierno de la ciudad", content.title)
    }
}
