/*
 * Shows a scrolling content feed under a quick search bar, and turns what the user types, speaks
 * or picks into searches, URLs or in-app screens. AdFeedPresenter owns the feed items and fills
 * the same list that FeedAdapter renders. After each change it calls back through the
 * notifyAdapterOf methods at the end of the file. The search bar reads three LiveData streams of
 * suggestions, merges them into SearchAdapter's dropdown and sends each query either to a browser
 * intent or, through SearchUtils, to a resolved search URL that is also stored in history. Setup
 * must run in order: arguments are read in onCreate, then onViewCreated wires the search bar, the
 * suggestions and the recycler view. The host activity has to forward voice and permission results
 * to the two handle methods, and touch, typing and refresh paths all set hasUserInteracted.
 */
package com.veldaren.rocketl.views.adfeed.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.veldaren.rocketl.AppInfo
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.R
import com.veldaren.rocketl.ads.BuzzWordAd
import com.veldaren.rocketl.ads.EventSource
import com.veldaren.rocketl.ads.FeaturedContent
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.customcontent.sms.chat.SMSChatActivity
import com.veldaren.rocketl.customcontent.sms.model.SMSContact
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.emojistore.ui.EmojiActivity
import com.veldaren.rocketl.keyboard.KeyboardUtils
import com.veldaren.rocketl.localsearch.SearchContract
import com.veldaren.rocketl.localsearch.base.SearchFeedItem
import com.veldaren.rocketl.localsearch.di.DaggerSearchActivityComponent
import com.veldaren.rocketl.localsearch.di.SearchModule
import com.veldaren.rocketl.localsearch.model.HistorySuggestionItem
import com.veldaren.rocketl.localsearch.model.MessengerInAppSearchOptionsItem
import com.veldaren.rocketl.localsearch.model.SmsSearchItem
import com.veldaren.rocketl.localsearch.model.SuggestionItem
import com.veldaren.rocketl.localsearch.ui.SearchViewModel
import com.veldaren.rocketl.localsearch.ui.SuggestedHistoryViewModel
import com.veldaren.rocketl.search.HistoryItem
import com.veldaren.rocketl.search.SearchActivity
import com.veldaren.rocketl.search.SearchAdapter
import com.veldaren.rocketl.search.SearchUtils
import com.veldaren.rocketl.settings.SettingsMainActivity
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.util.SearchSTT
import com.veldaren.rocketl.util.Utils
import com.veldaren.rocketl.util.setTextSizeInDp
import com.veldaren.rocketl.views.EndlessRecyclerOnScrollListener
import com.veldaren.rocketl.views.SlowerRecyclerLayoutManager
import com.veldaren.rocketl.views.adfeed.adapters.FeedAdapter
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem
import com.veldaren.rocketl.views.adfeed.presenters.AdFeedPresenter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.UUID

import timber.log.Timber

class AdFeedFragment : Fragment(), SearchContract.FeedView,
    SwipeRefreshLayout.OnRefreshListener, AdFeedPresenter.AdFeedPresenterEvent, FeedAdapter.OnFeaturedContentListener {

    /**
     * Both view models are scoped to this fragment, so they survive configuration changes but not
     * the fragment itself; searchViewModel supplies the three suggestion streams and
     * historyViewModel stores visited keywords.
     */
    private val searchViewModel: SearchViewModel by viewModels()
    private val historyViewModel: SuggestedHistoryViewModel by viewModels()

    @JvmField
    var adFeedPresenter: AdFeedPresenter? = null
    private lateinit var mSearchAdapter: SearchAdapter
    private lateinit var recyclerAdapter: FeedAdapter
    private lateinit var endlessRecyclerOnScrollListener: EndlessRecyclerOnScrollListener
    /**
     * Set only from the arguments in onCreate, so reading it on a fragment built without
     * newInstance throws UninitializedPropertyAccessException.
     */
    private lateinit var openSource: Placement
    lateinit var category: String
    /**
     * When non-null, onViewCreated hides the app bar holding the search box, and the presenter
     * receives it to narrow the feed.
     */
    private var topic: String? = null
    private lateinit var searchSTT: SearchSTT
    /**
     * The mic button switches between these two: offListener starts recognition and onListener
     * stops it, and every result path puts offListener back so the next tap starts again.
     */
    private var offListener: View.OnClickListener? = null
    private var onListener: View.OnClickListener? = null
    /**
     * Set to true by touches, typing, clicks and refresh, and never reset to false in this class.
     */
    var hasUserInteracted = false

    /**
     * Lazy so that requireContext is called only on first use, when the fragment is attached, not
     * at construction.
     */
    private val smsTrackingEventsHelper: SmsTrackingEventsHelper by lazy {
        SmsTrackingEventsHelper(FirebaseAnalytics.getInstance(requireContext()))
    }

    /**
     * The same list instance is handed to FeedAdapter and AdFeedPresenter; the presenter mutates
     * it and then reports positions, so it must never be replaced after initRecyclerView.
     */
    private var items: MutableList<FeedItem> = ArrayList()
    /**
     * Buzzword ads that have already had an impression reported from the suggestion dropdown, used
     * to avoid reporting the same set again.
     */
    private var cachedSuggestedKeywords: ArrayList<BuzzWordAd> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The keys must match the ones written in newInstance; a missing open_source or category
        // makes the casts throw, while topic may be absent.
        arguments?.let {
            openSource = it.getSerializable("open_source") as Placement
            category = it.getString("category") as String
            topic = it.getString("topic")
        }

        // Needs the fragment to be attached, because activity!! throws otherwise.
        DaggerSearchActivityComponent.builder()
            .searchModule(SearchModule(activity!!, Placement.SEARCH))
            .build()
            .inject(this)

        Timber.i("AdFeedFragment be created")
    }


    /**
     * Inflated with attachToRoot false, because the fragment manager adds the returned view to the
     * container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(com.myhomescreen.messenger.home.emoji.lite.R.layout.fragment_ad_feed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The larger 20dp text applies only when LauncherUtils reports the access launcher.
        if (LauncherUtils.isAccessLauncher()) {
            requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView)
                .setTextSizeInDp(20f)
        }
        // Each of these touch listeners returns false, so it only records interaction and the
        // event still reaches the child views and scrolling.
        requireView().findViewById<CoordinatorLayout>(R.id.activity_search_scrollv)
            .setOnTouchListener { v, event ->
                hasUserInteracted = true
                false
            }

        // The search box background comes from the experiment manager, so its look can vary
        // between users without a layout change.
        val qsbDrawable = LauncherAppState.getInstance().experimentManager.qsbDrawable
        requireView().findViewById<LinearLayout>(R.id.qsbContainer)
            .setBackgroundResource(qsbDrawable)

        requireView().findViewById<LinearLayout>(R.id.qsbContainer)
            .setOnTouchListener { v, event ->
                hasUserInteracted = true
                false
            }

        // Scrolls the feed back to the first item; the button's visibility is managed by the
        // scroll listener in initRecyclerView.
        requireView().findViewById<FloatingActionButton>(R.id.fabBackToTop).setOnClickListener {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
        }

        // Order matters: initSearch creates searchSTT and the mic listeners,
        // initializeSearchSuggestions creates mSearchAdapter used by the text watcher, and
        // initRecyclerView creates the adapter and presenter that the notify callbacks and
        // onDestroyView use.
        initSearch()
        initializeSearchSuggestions()
        initRecyclerView()
        // A topic feed hides the whole app bar, including the search box, while a general feed
        // shows it.
        if (topic != null) {
            requireView().findViewById<AppBarLayout>(R.id.app_bar_layout).visibility =
                View.GONE
        } else {
            requireView().findViewById<AppBarLayout>(R.id.app_bar_layout).visibility =
                View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        // Runs before super.onDestroyView while the view still exists, so requireView can still
        // find the list to detach the adapter from.
        recyclerAdapter.onDestroy()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
            null
        super.onDestroyView()

    }

    fun setSearchPresenter(presenter: SearchContract.Presenter?) {

    }

    /**
     * Clears and reloads featured content and buzzwords, then resets the endless scroll listener
     * so its page count starts over on the rebuilt list.
     */
    override fun onRefresh() {
        adFeedPresenter?.clearFeaturedContent()
        adFeedPresenter?.onPanelSlide = true
        adFeedPresenter?.loadFeaturedContent()
        adFeedPresenter?.refreshBuzzWords()
        endlessRecyclerOnScrollListener.reset()
        // The spinner is switched off at once rather than when data arrives;
        // notifyAdapterOfRangeInserted also switches it off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false

        hasUserInteracted = true
    }

    /**
     * Holds the text that opened the in-app options list, so the back_normal_search option can put
     * it back in the box.
     */
    private var tempQuery: String = ""

    private fun initSearch() {

        searchSTT = SearchSTT(activity)

        requireView().findViewById<Button>(R.id.qsbSearchButton).setOnClickListener {
            hasUserInteracted = true
            processQuery()
        }

        // Returns true for every editor action, so the keyboard never handles them itself, even
        // with empty text; a query runs only for the search action with non-empty text.
        requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView)
            .setOnEditorActionListener { v, actionId, event ->
                if (requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView) != null) if (!TextUtils.isEmpty(
                        requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView).text.toString()
                    )
                ) {
                    hasUserInteracted = true
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        requireView().findViewById<ImageButton>(R.id.qsbMicButton).visibility =
                            View.VISIBLE
                        processQuery()
                    }
                }
                true
            }

        // First tap: startSearch begins recognition, swaps this listener for onListener and tints
        // the icon red.
        offListener = View.OnClickListener {
            hasUserInteracted = true
            startSearch(requireView().findViewById(R.id.qsbMicButton))
        }
        // Second tap while listening: stops recognition and restores the idle state of listener,
        // full opacity and primary tint.
        onListener = View.OnClickListener {
            searchSTT.stop()
            requireView().findViewById<ImageButton>(R.id.qsbMicButton).setOnClickListener(offListener!!)
            requireView().findViewById<ImageButton>(R.id.qsbMicButton).alpha = 1f
            requireView().findViewById<ImageButton>(R.id.qsbMicButton).drawable.setTint(
                ContextCompat.getColor(
                    requireActivity().applicationContext,
                    com.myhomescreen.messenger.home.emoji.lite.R.color.primary
                )
            )
        }
        requireView().findViewById<ImageButton>(R.id.qsbMicButton).setOnClickListener(offListener!!)

        // Success puts the spoken text in the box and runs it as a query with source voice;
        // failure only restores the idle mic state.
        searchSTT.setResultListener(object : SearchSTT.OnSSTResultListener {
            override fun onSuccess(text: String) {
                requireView().findViewById<ImageButton>(R.id.qsbMicButton)
                    .setOnClickListener(offListener!!)
                requireView().findViewById<ImageButton>(R.id.qsbMicButton)
                    .alpha = 1f
                requireView().findViewById<ImageButton>(R.id.qsbMicButton).drawable.setTint(
                    ContextCompat.getColor(
                        activity!!.applicationContext,
                        com.myhomescreen.messenger.home.emoji.lite.R.color.primary
                    )
                )
                requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView)
                    .setText(text)
                processQuery("voice")
                searchSTT.stop()
            }

            override fun onFailure() {
                searchSTT.stop()
                requireView().findViewById<ImageButton>(R.id.qsbMicButton)
                    .alpha = 1f
                requireView().findViewById<ImageButton>(R.id.qsbMicButton)
                    .setOnClickListener(offListener!!)
                requireView().findViewById<ImageButton>(R.id.qsbMicButton).drawable.setTint(
                    ContextCompat.getColor(
                        activity!!.applicationContext,
                        com.myhomescreen.messenger.home.emoji.lite.R.color.primary
                    )
                )
            }

            // The mic fades with input level, for example a volume of 50 gives an alpha of 0.5.
            override fun onVolumeChanged(volume: Double) {
                requireView().findViewById<ImageButton>(R.id.qsbMicButton)
                    .alpha = (volume / 100).toFloat()

            }
        })
    }


    /**
     * Handles only request code 122, and only after initSearch has created offListener; it returns
     * true when it took the result, so the host can stop looking.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == 122 && offListener != null) {
            // The first recognition match fills the box and runs as a voice query; a cancelled or
            // empty result runs nothing.
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {
                val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                if (matches != null && matches.isEmpty())
                    return true
                requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView)?.setText(
                    matches?.get(
                        0
                    )
                )
                processQuery("voice")
                searchSTT.stop()
            }
            // Any result for this code that was not an empty match list restores the idle mic
            // state.
            requireView().findViewById<ImageButton>(R.id.qsbMicButton).apply {
                setOnClickListener(offListener!!)
                alpha = 1f
                drawable.setTint(ContextCompat.getColor(activity!!, com.myhomescreen.messenger.home.emoji.lite.R.color.primary))
            }
            return true
        }
        return false
    }

    /**
     * Forwarded as is; the presenter decides what showing the feed triggers.
     */
    fun onAdFeedViewShown() {
        adFeedPresenter?.onAdFeedViewShown()
    }


    override fun onFeaturedContentClick() {
        hasUserInteracted = true
    }

    fun handleRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                       grantResults: IntArray) {
        // Starts recognition only for request code 100 when the first permission was granted; a
        // denial or any other code does nothing.
        if (requestCode == 100 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            searchSTT.start()
    }

    private fun addItemToHistory(keyword: String, url: String) {
        historyViewModel.insertOrUpdateByKeyword(keyword, url)
    }


    /**
     * Builds the list, its scroll and touch handling, the adapter and the presenter, and finally
     * asks the presenter to load content.
     */
    private fun initRecyclerView() {
        val layoutManager = SlowerRecyclerLayoutManager(requireContext())
        // Fixed size tells RecyclerView that item changes never alter the list's own bounds, so it
        // can skip a full layout on each change.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setOnRefreshListener(this)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        // ADP ad slots are never pooled, so each one is created fresh instead of being reused
        // from the recycled pool.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).recycledViewPool.setMaxRecycledViews(
            FeedAdapter.TYPE_ADP,
            0
        )

        // Stopping the scroll on both down and up lets a tap halt a running fling; returning false
        // leaves the touch for the item views.
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    when (e.action) {
                        MotionEvent.ACTION_DOWN -> {
                            rv.stopScroll()
                        }
                        MotionEvent.ACTION_UP -> {
                            rv.stopScroll()
                        }
                    }
                    hasUserInteracted = true
                    return false
                }

                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

                }
            })

        requireView().findViewById<RecyclerView>(R.id.recyclerView).setOnTouchListener { v, event ->
            hasUserInteracted = true
            false
        }

        // Every time the listener decides more content is needed it asks the presenter for the
        // next batch; current_page is not passed on.
        endlessRecyclerOnScrollListener = object :
            EndlessRecyclerOnScrollListener(layoutManager) {
            override fun onLoadMore(current_page: Int) {
                FirebaseCrashlytics.getInstance().log("onLoadMore Called")
                Timber.d("onLoadMore Called")
                adFeedPresenter?.onLoadMore()
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(endlessRecyclerOnScrollListener)
        // canScrollVertically(-1) is true when the list is not at its top, so the back-to-top
        // button shows only after scrolling down; this is checked only when the scroll state
        // changes.
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (recyclerView.canScrollVertically(-1)) {
                        requireView().findViewById<FloatingActionButton>(R.id.fabBackToTop).show()
                    } else {
                        requireView().findViewById<FloatingActionButton>(R.id.fabBackToTop).hide()
                    }
                }
            })
        // Picks the FeedAdapter constructor by host: a SearchActivity opened from the notification
        // bar in the access or email builds, one opened from the home search button with the extra
        // false flag, and any other host with the four-argument form.
        recyclerAdapter = if (activity!! is SearchActivity && (activity!! as SearchActivity).searchSource == "search_notif_bar" && (LauncherUtils.isAccessLauncher() || LauncherUtils.isEmailLauncher())) {
            FeedAdapter(activity!!, this, items, openSource, this)
        } else if (activity!! is SearchActivity && (activity!! as SearchActivity).searchSource == "home_btn_search") {
            FeedAdapter(activity!!, this, items, openSource, this, false)
        } else {
            FeedAdapter(activity!!, items, openSource, this)
        }
        // In the access launcher build the host must be a SearchActivity, because the cast throws
        // otherwise; only the quick search bar source changes the event source.
        if (LauncherUtils.isAccessLauncher()) {
            if ((activity as SearchActivity).searchSource == "home_quick_search_bar") {
                recyclerAdapter.setEventSource(EventSource.QUICK_SEARCH_BAR.value)
            }
        }
        // The adapter is attached before the presenter exists, so the presenter's first
        // notifications always find it.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = recyclerAdapter
        // The presenter gets the same items list as the adapter, which is how the feed content
        // reaches the screen.
        adFeedPresenter = AdFeedPresenter(openSource, items, this, topic)
        adFeedPresenter?.loadApps()
    }

    override fun onFeaturedContentShown(featuredContent: FeaturedContent) {
        adFeedPresenter?.onFeaturedContentShown(featuredContent)
    }

    /* search suggestion*/
    private fun initializeSearchSuggestions() {
        // A threshold of 1 lets the dropdown open after a single character, and it is anchored to
        // the search container so it spans the whole bar.
        requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView)
            .threshold = 1
        requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView).setDropDownAnchor(
            com.myhomescreen.messenger.home.emoji.lite.R.id.qsbContainer
        )
        setTextChangeListener()
        setDropDownItemClickListener()
        requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView)
            .setSelectAllOnFocus(true)

        mSearchAdapter = SearchAdapter(requireActivity())
        mSearchAdapter.setOpenSource("qsb_suggestion")
        requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView)
            .setAdapter(mSearchAdapter)
        // The observer fires when any of the three streams changes but acts only when all three
        // hold a value, and it lists ads first, then history, then suggestions.
        searchViewModel.combineTuple(
            searchViewModel.liveDataAdp,
            searchViewModel.liveDataHistory,
            searchViewModel.liveDataGoogle
        )
            .observe(viewLifecycleOwner, Observer { triple ->
                if (triple.first != null && triple.second != null && triple.third != null) {
                    try {
                        val combinedResult = mutableListOf<SearchFeedItem>()
                        val buzzWordAds = triple.first as List<BuzzWordAd>
                        val history = triple.second as List<SearchFeedItem>
                        val googleSuggested = triple.third as List<SearchFeedItem>
                        // Impressions are sent only when the new ad list has an ad not yet cached.
                        // With a cache of [A, B], a list of [A] sends nothing, while [A, C] sends
                        // impressions for both A and C and appends both.
                        val isCached = cachedSuggestedKeywords.containsAll(buzzWordAds)
                        if (!isCached) {
                            Timber.d("combineTuple: ${buzzWordAds.size}")
                            buzzWordAds.forEach {
                                Timber.d("combineTuple: ${it.keyword}")
                                it.callImpression(
                                    "qsb_suggestion",
                                    "search_view",
                                    ""
                                )
                            }
                        }
                        if (cachedSuggestedKeywords.size == 0 || !isCached) {
                            cachedSuggestedKeywords.addAll(buzzWordAds)
                        }
                        combinedResult.addAll(buzzWordAds)
                        combinedResult.addAll(history)
                        combinedResult.addAll(googleSuggested)
                        mSearchAdapter.setItems(combinedResult)
                        requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView)
                            .showDropDown()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    // Check if query string is a URL
    private fun isUrl(query: String): Boolean {
        val pattern = Patterns.WEB_URL
        // The whole query must be an address, so "see example.com now" is a web search, not a URL.
        return pattern.matcher(query.trim()).matches()
    }

    /**
     * Search button and keyboard queries are tagged with the quick_search_bar source.
     */
    private fun processQuery() {
        processQuery("quick_search_bar")
    }

    private fun processQuery(source: String) {
        // The query is tracked before it is sorted, so URLs and searches are both counted.
        val queryText = requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView)?.text.toString()
        smsTrackingEventsHelper.trackUserQsbSearch(
            "user_performed_qsb_view_search",
            queryText,
            source,
            openSource.location
        )
        if (isUrl(queryText)) {
            requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView).setText("")
            val intent: Intent = KeyboardUtils.getBrowserActivityForBigKeyboard(requireContext())
            intent.action = "com.myhomescreen.messenger.home.emoji.lite.action.BROWSER"
            intent.data = Uri.parse(
                if (queryText.startsWith("http://") || queryText.startsWith(
                        "https://"
                    )
                ) queryText else "http://$queryText"
            )
            intent.putExtra("location", source)
            intent.putExtra("source", openSource.location)
            activity?.startActivity(intent)
        } else {
            // Anything that is not a URL goes through the search URL lookup.
            searchQuery(queryText, openSource.location, source)
        }
    }

    // Resolves the search URL for the query, records it in the history and opens it.
    private fun searchQuery(query: String, source: String, location: String) {
        // SearchUtils resolves the query to a URL in its callback. Tracking and parsing run on the
        // io scheduler, and the history write and navigation run back on the main thread.
        SearchUtils.getSearchUrl(activity?.applicationContext, query, location) { url ->
            Observable.fromCallable {
                // Utils.trackSearch is called only when the resolved URL contains that domain
                // string.
                if (url.contains("google.com"))
                    Utils.trackSearch(query, location, source)
                Uri.parse(url)
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ uri ->
                    addItemToHistory(query, uri.toString())
                    search(uri, source, location)
                }, { error ->
                    error.printStackTrace()
                })
        }
    }

    /**
     * Opens the URI in the browser activity from KeyboardUtils as a new, cleared task with the
     * source and location extras, then empties and unfocuses the search box.
     */
    private fun search(uri: Uri, source: String?, location: String) {
        Timber.d("SEARCH TRIGGERED")
        var intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        if (intent.getPackage() == null) {
            intent =
                KeyboardUtils.getBrowserActivityForBigKeyboard(requireContext())
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            if (source != null) {
                intent.putExtra("source", source)
            }
            intent.putExtra("location", location)
            intent.data = uri
        }
        activity?.startActivity(intent)
        requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView).setText("")
        requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView).clearFocus()
    }

    /**
     * Drives the dropdown content, button label and mic visibility from every edit of the search
     * box.
     */
    private fun setTextChangeListener() {
        requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView)?.addTextChangedListener(
            object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    hasUserInteracted = true
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(s: Editable) {
                    // A picked row puts its text here; the list stays as it is for the row's click.
                    if (requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView).isPerformingCompletion) return
                    // An emptied box lets the adapter report buzzword impressions again. A keyword
                    // match shows the fixed in-app options, and any other text requests
                    // suggestions, which come back through the combineTuple observer.
                    val query = s.toString()
                    if (query.isEmpty())
                        mSearchAdapter.setShouldCallBuzzImpressions(true)
                    else {
                        if (verifyLocalSearchPopupShown(query)) {
                            //Save query to show later on of options is selected
                            tempQuery = query
                            Utils.trackEvent(
                                "message_in_app_search_list_shown",
                                "local_search_bar",
                                null,
                                false
                            )
                            val localSearchList = listOf(
                                MessengerInAppSearchOptionsItem(
                                    "emojis",
                                    "emojis",
                                    0
                                ),
                                MessengerInAppSearchOptionsItem(
                                    "inbox",
                                    "inbox",
                                    0
                                ),
                                MessengerInAppSearchOptionsItem(
                                    "settings",
                                    "settings",
                                    0
                                ),
                                MessengerInAppSearchOptionsItem(
                                    "back_normal_search",
                                    "other suggestions",
                                    0
                                )
                            )
                            mSearchAdapter.setItems(localSearchList)
                        } else
                            searchViewModel.searchSuggestions(query)
                    }

                    // The search button and the mic swap places: with text the button shows,
                    // labelled go for a URL and search otherwise, and with an empty box only the
                    // mic shows.
                    val show = if (query.isNotEmpty()) View.VISIBLE else View.GONE
                    requireView().findViewById<Button>(R.id.qsbSearchButton)?.apply {
                        setText(
                            if (isUrl(query)) com.myhomescreen.messenger.home.emoji.lite.R.string.action_go
                            else com.myhomescreen.messenger.home.emoji.lite.R.string.abandoned_search
                        )
                        visibility = show
                    }
                    val mic = if (query.isEmpty()) View.VISIBLE else View.GONE
                    requireView().findViewById<ImageButton>(R.id.qsbMicButton)?.visibility = mic

                }

            }
        )
    }

    // Queries that open the in-app options list instead of web suggestions
    private fun verifyLocalSearchPopupShown(query: String): Boolean {
        // Matches the whole string and is case-sensitive. For example, messenger and Messenger h
        // open the options list, while Emoji or messenger home with a trailing space do not.
        return when (query) {
            "mess", "messe", "messen", "messeng", "messenge", "messenger", "messenger ",
            "messenger h", "messenger ho", "messenger hom", "messenger home",
            "Mess", "Messe", "Messen", "Messeng", "Messenge", "Messenger", "Messenger ",
            "Messenger h", "Messenger ho", "Messenger hom", "Messenger home",
            "emoji", "emojis", "inbox", "sms", "setting", "settings" -> true
            else -> false
        }
    }

    /**
     * Dispatches on the runtime type of the picked row, and the first matching check wins; rows of
     * any other type are ignored.
     */
    private fun setDropDownItemClickListener() {
        requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView)
            ?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            try {
                val selectedItem = mSearchAdapter.getItem(position)
                selectedItem?.let {
                    if (it is HistoryItem) handleHistoryClick(it)
                    else if (it is HistorySuggestionItem) handleHistoryClick(it)
                    else if (it is SuggestionItem) handleSuggestionClick(it)
                    else if (it is BuzzWordAd) handleBuzzClick(it)
                    else if (it is AppInfo) handleAppClick(it)
                    else if (it is SMSContact) handleContactClick(it)
                    else if (it is SmsSearchItem) handleMessageClick(it)
                    else if (it is MessengerInAppSearchOptionsItem) handleMessengerInAppSearchOptionsClick(
                        it
                    )
                }
                // Options rows keep the box text because back_normal_search has just restored
                // tempQuery, which clearing would wipe out.
                if (selectedItem !is MessengerInAppSearchOptionsItem)
                    requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView)
                        .setText("")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun handleMessengerInAppSearchOptionsClick(item: MessengerInAppSearchOptionsItem) {
        // The keys match the ones used when the options list is built in afterTextChanged. Emojis,
        // inbox and settings leave by finishing the host activity, while back_normal_search stays
        // and reloads web suggestions for tempQuery.
        when (item.url) {
            "emojis" -> {
                Utils.trackEvent(
                    "message_in_app_search_click",
                    "local_search_bar_to_emojis",
                    null,
                    false
                )
                // NEW_TASK is added because the intent is started from the context rather than the
                // activity, and the host is finished right after.
                val intent = Intent(context, EmojiActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("event_source", "local_search_bar")
                }
                context?.startActivity(intent)
                activity?.finish()
            }
            "inbox" -> {
                Utils.trackEvent(
                    "message_in_app_search_click",
                    "local_search_bar_to_inbox",
                    null,
                    false
                )
                // Switches the launcher workspace to its first page and then finishes, so the user
                // lands there.
                MainLauncher.mainLauncher.workspace.setCurrentPage(0)
                activity?.finish()
            }
            "settings" -> {
                Utils.trackEvent(
                    "message_in_app_search_click",
                    "local_search_bar_to_settings",
                    null,
                    false
                )
                val intent = Intent(context, SettingsMainActivity::class.java)
                context?.startActivity(intent)
                activity?.finish()
            }
            "back_normal_search" -> {
                Utils.trackEvent(
                    "message_in_app_search_click",
                    "local_search_bar_to_normal_search",
                    null,
                    false
                )
                requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView)
                    .setText(tempQuery)
                searchViewModel.searchSuggestions(tempQuery)
            }
        }
    }

    private fun handleMessageClick(item: SmsSearchItem) {
        Utils.trackEvent("message_search_click", "qsb", null, false)
        // The chat screen opens on the thread stored in the search result.
        val intent = Intent(activity, SMSChatActivity::class.java)
        intent.putExtra("thread", item.thread)
        startActivity(intent)
    }

    private fun handleContactClick(selectedItem: SMSContact) {
        Utils.trackEvent("contact_search_click", "qsb", null, false)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data =
            Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, selectedItem.id.toString())
        startActivity(intent)
    }

    private fun handleAppClick(selectedItem: AppInfo) {
        hasUserInteracted = true
        val props = hashMapOf("suggested_app" to selectedItem.title.toString())
        Utils.trackEvent("app_suggested_opened", "qsb", props, false)
        var intent = selectedItem.intent

        // A fresh random click id is made on each tap, so two taps on the same sponsored app are
        // tracked as separate clicks.
        if (selectedItem.sponsored) {
            Utils.trackEvent("app_sponsored_tapped", "qsb", props, false)
            val aid = LauncherApp.googleAdvertisingId ?: ""
            val clickId = UUID.randomUUID()
            val bundle = LauncherApp.application.packageName
            // Sponsored items must carry an intent, because the !! throws otherwise. The tracking
            // parameters are added as query parameters to a copy of it, so the stored intent keeps
            // its data, and aid is empty when the advertising id is unknown.
            val gpUrl = Uri.parse(selectedItem.intent!!.dataString).buildUpon().appendQueryParameter("clickid", "$clickId")
                .appendQueryParameter("aid", aid).appendQueryParameter("bundle", bundle).build()
            intent = Intent(selectedItem.intent).setData(gpUrl)
        }

        // An app without an intent does nothing, and a start failure is only logged.
        if (intent != null) {
            try {
                activity?.startActivity(intent)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    private fun handleBuzzClick(
        selectedItem: BuzzWordAd
    ) {
        // A buzzword without a click URL is ignored entirely, including its tracking.
        if (!TextUtils.isEmpty(selectedItem.clickUrl)) {
            smsTrackingEventsHelper.trackBuzzWordAd("buzz_word_click", "qsb_suggestion")
            Utils.trackEvent("buzz_word_click", "qsb_suggestion")

            // The two tracking parameters are appended to whatever query string the click URL
            // already has, so its own parameters are kept.
            val uri = Uri.parse(selectedItem.clickUrl)
                .buildUpon()
                .appendQueryParameter("eventsource", "qsb_suggestion")
                .appendQueryParameter("eventlocation", openSource.location)
                .build()
            Timber.d("suggested buzz click -> $uri")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri
            try {
                activity?.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A url starting with Search for marks a search row, so the row text is resolved to a search
     * URL; any other url is opened directly, and the keyboard is then hidden.
     */
    private fun handleSuggestionClick(selectedItem: SuggestionItem) {
        hasUserInteracted = true
        try {
            val url: String = selectedItem.url
            if (url.startsWith("Search for")) {
                searchQuery(
                    selectedItem.text ?: "",
                    "suggestion_item_" + selectedItem.text,
                    openSource.location + "_qsb_suggestion"
                )
            } else {
                val uri = Uri.parse(url)
                search(uri, "suggestion_item_url", openSource.location + "_qsb_suggestion")
            }
            (activity?.applicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView).windowToken,
                0
            )
        } catch (e: NullPointerException) {
            Timber.e("Suggestion Error: NullPointerException on item click")
        }
    }

    /**
     * Works the same as the suggestion handler, but uses the history title as the query and tags
     * the source as history.
     */
    private fun handleHistoryClick(selectedItem: HistoryItem) {
        hasUserInteracted = true
        try {
            val url: String = selectedItem.url
            if (url.startsWith("Search for")) {
                searchQuery(
                    selectedItem.title,
                    "history_item_" + selectedItem.title,
                    openSource.location + "_qsb_suggestion"
                )
            } else {
                val uri = Uri.parse(url)
                search(uri, "history_item_url", openSource.location + "_qsb_suggestion")
            }
            (activity?.applicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView).windowToken,
                0
            )
        } catch (e: NullPointerException) {
            Timber.e("Suggestion Error: NullPointerException on item click")
        }
    }

    /**
     * A history suggestion with no url does nothing; otherwise it follows the same search or open
     * split as the other history rows.
     */
    private fun handleHistoryClick(selectedItem: HistorySuggestionItem) {
        hasUserInteracted = true
        try {
            val url: String? = selectedItem.historyUrl
            url?.let {
                if (url.startsWith("Search for")) {
                    searchQuery(
                        selectedItem.historyKeyword,
                        "history_item_" + selectedItem.historyKeyword,
                        openSource.location + "_qsb_suggestion"
                    )
                } else {
                    val uri = Uri.parse(url)
                    search(
                        uri,
                        "history_item_url",
                        openSource.location + "_qsb_suggestion"
                    )
                }
                (activity?.applicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                    requireView().findViewById<AutoCompleteTextView>(R.id.qsbAutoCompleteTextView).windowToken,
                    0
                )
            }
        } catch (e: NullPointerException) {
            Timber.e("Suggestion Error: NullPointerException on item click")
        }
    }

    /* search suggestion end*/


    private fun startSearch(btnStart: ImageButton) {
        // onListener is set in initSearch, so before that a tap cannot start recognition.
        if (onListener != null) {
            searchSTT.start()
            btnStart.setOnClickListener(onListener!!)
            btnStart.drawable.setTint(Color.RED)
        }
    }

    /**
     * Positions refer to the shared items list, which the presenter has already changed when these
     * callbacks run.
     */
    override fun notifyAdapterOfChange(position: Int, items: MutableList<FeedItem>) {
        recyclerAdapter.notifyItemChangedSafe(position)
    }

    override fun notifyAdapterOfNewItem(dataSetChanged: Boolean, startPosition: Int, items: MutableList<FeedItem>) {
        // A full refresh when the presenter reports a bulk change, otherwise a single insert at
        // startPosition.
        if (dataSetChanged) recyclerAdapter.notifyDataSetChanged()
        else
            recyclerAdapter.notifyItemInserted(startPosition)
    }

    override fun notifyAdapterOfRangeInserted(
        startPosition: Int,
        itemCount: Int,
        items: MutableList<FeedItem>
    ) {
        recyclerAdapter.notifyItemRangeInserted(startPosition, itemCount)
        // A range insert means a load has finished, so it also clears a refresh spinner that may
        // still be showing.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
    }

    override fun notifyAdapterOfRemovedItem(position: Int, items: MutableList<FeedItem>) {
        recyclerAdapter.notifyItemRemoved(position)
    }

    companion object {
        /**
         * The argument keys written here must match the ones read in onCreate, and topic may be
         * null.
         */
        fun newInstance(openSource: Placement, category: String, topic: String?) =
            AdFeedFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("open_source", openSource)
                    putString("category", category)
                    putString("topic", topic)
                }
            }
    }
}
