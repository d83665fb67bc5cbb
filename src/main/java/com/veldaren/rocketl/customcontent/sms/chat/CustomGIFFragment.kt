/*
 * Shows a two-column grid of Tenor GIFs: trending ones while the search box is blank, and keyword
 * results once the user types. Each edit cancels and reposts a delayed check on a Handler, so a
 * search starts only after typing pauses. Every fetch hides the grid, shows a progress bar,
 * downloads each result's tiny GIF with Glide to measure it, keeps files under 500 KB, and shows
 * the grid once all downloads have reported back. GIF clicks and the back button go to the hosting
 * activity, which onAttach requires to implement CustomGIFFragmentListener.
 */
package com.veldaren.rocketl.customcontent.sms.chat

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.customcontent.sms.model.MmsAttachment
import com.tenor.android.core.network.ApiClient
import com.tenor.android.core.network.ApiService
import com.tenor.android.core.network.IApiClient
import com.tenor.android.core.response.impl.GifsResponse
import com.tenor.android.core.response.impl.TrendingGifResponse

import java.io.File

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import android.graphics.drawable.Drawable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * OnAttachmentListener is implemented with empty bodies, so attachment events reaching this
 * fragment have no effect.
 */
class CustomGIFFragment : Fragment(), OnAttachmentListener {

    /**
     * Set in onAttach and cleared in onDetach; outside code can read it but not replace it.
     */
    var callback: CustomGIFFragmentListener? = null
        private set
    lateinit var gifRecycler: RecyclerView
    /**
     * This list is handed to the adapter once, at creation; fetch results never go into it and are
     * passed to setGifItems as new lists instead.
     */
    private val gifList: MutableList<CustomGIF> = mutableListOf()
    lateinit var gifAdapter : CustomGIFAdapter
    lateinit var searchEditText : EditText
    lateinit var searchClearButton : ImageButton
    lateinit var progressIndicator: LinearLayout
    lateinit var errorIndicator: LinearLayout
    lateinit var trendingGifLabel: TextView
    lateinit var gifBackButton: ImageButton

    /**
     * Stamped by afterTextChanged on every edit and read by inputFinishChecker to decide whether
     * typing has paused.
     */
    var lastEditTime: Long = 0
    val delay: Long = 750L
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, and
     * inputFinishChecker runs on that thread.
     */
    val handler = Handler()

    /**
     * The hosting activity must implement this, or onAttach throws.
     */
    interface CustomGIFFragmentListener {
        fun gifBackPress()
        fun notifyGifClicked(gif: CustomGIF)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Timber.d("onCreateView")
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.fragment_custom_gif_view, container, false)
        gifRecycler = rootView.findViewById(R.id.gifRecyclerView)
        gifAdapter = CustomGIFAdapter(rootView.context, gifList)
        trendingGifLabel = rootView.findViewById(R.id.trendingGifLabel)
        searchEditText = rootView.findViewById(R.id.searchEditText)
        searchClearButton = rootView.findViewById(R.id.searchClearButton)
        progressIndicator = rootView.findViewById(R.id.progressIndicator)
        errorIndicator = rootView.findViewById(R.id.errorIndicator)
        // Registered here and removed in onDestroyView, so the watcher lives exactly as long as
        // this view.
        searchEditText.addTextChangedListener(searchWatcher)

        // Clearing the text goes through searchWatcher like any other edit, so after the delay the
        // trending list loads again.
        searchClearButton.setOnClickListener {
            searchEditText.setText("")
        }

        gifRecycler.addItemDecoration(GridSpacingItemDecoration(2, 35, false))
        gifRecycler.layoutManager = GridLayoutManager(context, 2)
        gifRecycler.adapter = gifAdapter

        val gifClickListener = object : CustomGIFAdapter.GifClickListener{
            override fun onGifClicked(gif: CustomGIF) {
                // The non-null assertion throws if a click arrives while the fragment is detached
                // and callback is null.
                callback!!.notifyGifClicked(gif)
            }
        }
        gifAdapter.setGifListener(gifClickListener)

        gifBackButton = rootView.findViewById(R.id.toolbar_back)
        gifBackButton.setOnClickListener {
            // Unlike the GIF click, a back press while detached is dropped silently.
            callback?.gifBackPress()
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("onViewCreated")
        // The first load always passes null, so the trending path runs first; that path also
        // initialises the ApiClient that keyword searches reuse.
        getGifItems(null)
    }

    // Runs the search only once typing has paused for the configured delay
    private val inputFinishChecker = Runnable {
        // Passes only when more than 250 ms (750 - 500) have gone by since the last edit; an edit
        // at 1000 ms schedules this for about 1750 ms, and 1750 > 1250 starts the search with the
        // box's current text.
        if (System.currentTimeMillis() > (lastEditTime + delay - 500)) {
            getGifItems(searchEditText.text.toString())
        }
    }

    private val searchWatcher: TextWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        // count is the number of characters just inserted, so 0 means the edit only deleted text,
        // as in clearing the box; the keyboard is hidden then.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (count == 0) {
                closeSoftKeyboard();
            }
            // Cancelling here, and reposting in afterTextChanged, restarts the 750 ms wait on each
            // keystroke, so only the last edit of a burst triggers a search.
            handler.removeCallbacks(inputFinishChecker)
        }

        override fun afterTextChanged(editable: Editable?) {
            lastEditTime = System.currentTimeMillis()
            handler.postDelayed(inputFinishChecker, delay)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Timber.d("onAttach")
        try {
            // A context that does not implement the listener fails the cast, which is rethrown
            // with a message naming the context.
            callback = context as CustomGIFFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement FragmentListener")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The null token removes every pending post, inputFinishChecker included, so no search
        // starts after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDetach() {
        super.onDetach()
        Timber.d("onDetach")
        callback = null
    }

    override fun onResume() {
        super.onResume()
        Timber.d("onResume")
    }

    private fun getGifItems(keyword: String?) {
        Timber.d("getGifItems")

        // Null, empty and whitespace-only keywords all count as blank and load trending GIFs.
        if (keyword.isNullOrBlank()) {
            trendingGifLabel.visibility = View.VISIBLE
            fetchTrendingGifItems()
        } else {
            trendingGifLabel.visibility = View.GONE
            fetchKeywordGifItems(keyword)
        }
    }

    /**
     * The returned list is still empty when this returns; the Glide callbacks fill it later, and
     * the grid shows it through showGifItems.
     */
    private fun fetchKeywordGifItems(keyword : String): List<CustomGIF>? {
        val keywordGifItems: MutableList<CustomGIF> = mutableListOf()
        try {
            // Captured by every download callback; each finished load adds one, whatever its
            // outcome.
            var countCheck = 0
            // With no context, as when detached, nothing is requested and the indicators are left
            // unchanged.
            this.context?.let { context ->

            Timber.d("fetchKeywordGifItems() searching for gif items")


                gifRecycler.visibility = View.GONE
                errorIndicator.visibility = View.GONE
                progressIndicator.visibility = View.VISIBLE


                // maxSize limits how many results are requested.
                val maxSize = 20
                // ApiClient is used here without init; this relies on fetchTrendingGifItems having
                // run it, which onViewCreated ensures.
                ApiClient.getInstance(context)
                        .search(ApiClient.getServiceIds(context), keyword, maxSize, "")
                        .enqueue(object : Callback<GifsResponse> {
                            override fun onResponse(call: Call<GifsResponse>, response: Response<GifsResponse>) {
                                try {
                                    // A null body throws here and is caught below, which shows the
                                    // error indicator.
                                    val collection: GifsResponse = response.body()!!
                                    // With no results the loop below never runs and no callback
                                    // would fire, so the empty grid is shown at once.
                                    if (collection.results.isEmpty()) showGifItems(keywordGifItems, 40)

                                    for (result in collection.results) {
                                        val itemTitle = result.title
                                        // Takes the first media entry's GIF_TINY URL; a result
                                        // without one throws, and the catch below shows the error
                                        // indicator.
                                        val imageUrl = result.medias.get(0).get("GIF_TINY").url

                                        val customGIF = CustomGIF(itemTitle, imageUrl)

                                        Timber.d("tenor keyword gif for $keyword -> ${customGIF.url}")


                                        // Downloads start only while the hosting activity is
                                        // alive, since Glide.with rejects a destroyed activity.
                                        if (!(context as Activity).isDestroyed) {
                                            // Loading as a File downloads the GIF to disk so its
                                            // byte size can be checked before it is listed.
                                            Glide.with(context)
                                                    .asFile()
                                                    .load(customGIF.url)
                                                    .into(object : CustomTarget<File>() {
                                                        override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                                                            // Integer division gives whole kilobytes: a
                                                            // 511999-byte file gives 499 and is kept, while
                                                            // 512000 bytes gives 500 and is dropped.
                                                            val fileSize: Long = resource.length() / 1024
                                                            if (fileSize < 500) {
                                                                Timber.d("gif size approved ${customGIF.title} $fileSize")
                                                                keywordGifItems.add(customGIF)
                                                            }

                                                            // countCheck counts every finished download, kept,
                                                            // dropped or failed; the grid shows once all have.
                                                            if (++countCheck == collection.results.size) showGifItems(keywordGifItems, 40)
                                                        }

                                                        override fun onLoadFailed(errorDrawable: Drawable?) {
                                                            if (++countCheck == collection.results.size) showGifItems(keywordGifItems, 40)
                                                        }

                                                        // Nothing is held from the loaded file, so there is
                                                        // nothing to release when Glide clears the target.
                                                        override fun onLoadCleared(placeholder: Drawable?) {
                                                        }
                                                    })
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Catches failures while reading the response, such as a null
                                    // body or a missing media entry.
                                    Timber.d( "error $e")
                                    progressIndicator.visibility = View.GONE
                                    errorIndicator.visibility = View.VISIBLE
                                }
                            }

                            // Called when the request itself fails, for example with no network.
                            override fun onFailure(call: Call<GifsResponse>, t: Throwable) {
                                Timber.d( "onFailure $t")
                                progressIndicator.visibility = View.GONE
                                errorIndicator.visibility = View.VISIBLE
                            }
                        })
            }
        } catch (e: Exception) {
            Timber.d("gif api error $e")
            progressIndicator.visibility = View.GONE
            errorIndicator.visibility = View.VISIBLE
        }
        return keywordGifItems
    }

    /**
     * Same flow as fetchKeywordGifItems, but it first sets up the Tenor client with the stored API
     * key, asks for 30 trending GIFs, and shows the grid with top padding 0 instead of 40.
     */
    private fun fetchTrendingGifItems(): List<CustomGIF>? {
        val trendingGifItems: MutableList<CustomGIF> = mutableListOf()
        try {
            var countCheck = 0
            this.context?.let { context ->

                Timber.d("fetchTrendingGifItems() for trending gif items")

                gifRecycler.visibility = View.GONE
                errorIndicator.visibility = View.GONE
                progressIndicator.visibility = View.VISIBLE

                val maxSize = 30
                val builder = ApiService.Builder(context, IApiClient::class.java)
                // The key comes from default shared preferences under tenor_api_key; orEmpty turns
                // a null result into an empty string.
                builder.apiKey(PreferenceManager.getDefaultSharedPreferences(context).getString("tenor_api_key", "").orEmpty())
                // Re-initialises the shared client on every trending load, so a changed stored key
                // is used from the next trending fetch on.
                ApiClient.init(context, builder)

                ApiClient.getInstance(context)
                        .getTrending(
                                ApiClient.getServiceIds(context),
                                maxSize,
                                ""
                        )
                        .enqueue(object : Callback<TrendingGifResponse?> {
                            override fun onResponse(call: Call<TrendingGifResponse?>, response: Response<TrendingGifResponse?>) {
                                try {
                                    val collection: TrendingGifResponse = response.body()!!
                                    // An empty trending answer shows the empty grid right away,
                                    // because no download callback would ever call showGifItems.
                                    if (collection.results.isEmpty()) showGifItems(trendingGifItems, 0)

                                    for (result in collection.results) {
                                        val itemTitle = result.title
                                        val imageUrl = result.medias.get(0).get("GIF_TINY").url

                                        val customGIF = CustomGIF(itemTitle, imageUrl)
                                        Timber.d("tenor trending gif ${customGIF.url}")

                                        // Reads the fragment's context again, where the search
                                        // path uses the context captured by let.
                                        if (!(this@CustomGIFFragment.context as Activity).isDestroyed) {
                                            Glide.with(context)
                                                    .asFile()
                                                    .load(customGIF.url)
                                                    .into(object : CustomTarget<File>() {
                                                        override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                                                            val fileSize: Long = resource.length() / 1024
                                                            if (fileSize < 500) {
                                                                Timber.d("gif size approved ${customGIF.title} $fileSize")
                                                                trendingGifItems.add(customGIF)
                                                            }

                                                            // Shows the grid only once the last of the results
                                                            // has finished loading, whether it was kept or
                                                            // dropped.
                                                            if (++countCheck == collection.results.size) showGifItems(trendingGifItems, 0)
                                                        }

                                                        override fun onLoadFailed(errorDrawable: Drawable?) {
                                                            if (++countCheck == collection.results.size) showGifItems(trendingGifItems, 0)
                                                        }

                                                        override fun onLoadCleared(placeholder: Drawable?) {
                                                        }
                                                    })
                                        }
                                    }
                                } catch (e: Exception) {
                                    Timber.d("error $e")
                                    progressIndicator.visibility = View.GONE
                                    errorIndicator.visibility = View.VISIBLE
                                }
                            }

                            override fun onFailure(call: Call<TrendingGifResponse?>, t: Throwable) {
                                Timber.d("tenor error $t")
                                progressIndicator.visibility = View.GONE
                                errorIndicator.visibility = View.VISIBLE
                            }
                        })
            }
        } catch (e: Exception) {
            Timber.d("gif api error $e")
            progressIndicator.visibility = View.GONE
            errorIndicator.visibility = View.VISIBLE
        }
        return trendingGifItems
    }

    /** Shows the grid once every download of an answer has finished, kept, dropped or failed. */
    private fun showGifItems(items: List<CustomGIF>, topPadding: Int) {
        // Replaces the adapter's items with this answer's list, which holds only the GIFs under
        // 500 KB.
        gifAdapter.setGifItems(items)
        progressIndicator.visibility = View.GONE
        // Only the top padding varies: 40 for search results, 0 for trending; the bottom always
        // gets 60.
        gifRecycler.setPadding(0, topPadding, 0, 60)
        (gifRecycler.layoutManager as GridLayoutManager).scrollToPositionWithOffset(0, 0)
        gifRecycler.visibility = View.VISIBLE
    }

    private fun closeSoftKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Any view in the window supplies a usable token; the clear button's is used here.
        imm.hideSoftInputFromWindow(searchClearButton.windowToken, 0)
    }

    fun resetSearchView() {
        // Because clearing fires searchWatcher, this also hides the keyboard and, after the delay,
        // loads trending GIFs.
        searchEditText.setText("")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops edits reaching the watcher once the view is gone; a check already posted is
        // removed only in onDestroy.
        searchEditText.removeTextChangedListener(searchWatcher)
    }

    override fun onAttachmentSelected(fileName: String, fileType: String?, file: File, addSource: String) {
    }

    override fun onAttachmentRemoved(mmsAttachment: MmsAttachment) {
    }

}
