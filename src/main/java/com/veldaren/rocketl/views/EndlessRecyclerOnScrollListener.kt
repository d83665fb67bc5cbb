/*
 * Drives endless scrolling. On each downward scroll it checks whether the item count has grown
 * since the last load. When the last visible item is within VISIBLE_THRESHOLD of the end, it calls
 * onLoadMore with the next page number. The loading flag blocks further calls until the count
 * grows again. Call reset when the list is replaced, so counting starts again from page 1.
 */
package com.veldaren.rocketl.views

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Asks for the next page when the list is scrolled near its end, once per growth of the list. */
abstract class EndlessRecyclerOnScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
    private var previousTotal = 0
    /**
     * Starts true, so the first page arriving only records the item count and does not trigger a
     * load.
     */
    private var loading = true
    private var currentPage = 1

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Upward and purely horizontal scrolls are ignored.
        if (dy <= 0) return
        val total = layoutManager.itemCount
        // A load counts as finished only when the item count grows; a load that adds nothing
        // leaves loading true, so no further page is requested.
        if (loading && total > previousTotal) {
            loading = false
            previousTotal = total
        }
        // With 20 items and last visible index 17, 17 + 3 = 20 >= 20, so page 2 is requested.
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            currentPage++
            onLoadMore(currentPage)
            loading = true
        }
    }

    fun reset() {
        previousTotal = 0
        loading = true
        currentPage = 1
    }

    abstract fun onLoadMore(current_page: Int)

    companion object {
        private const val VISIBLE_THRESHOLD = 3
    }
}
