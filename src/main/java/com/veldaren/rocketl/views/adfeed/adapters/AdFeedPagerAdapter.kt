/*
 * Backs a view pager with one AdFeedFragment per category name. All fragments are built up front
 * with the same placement and topic. Each page's title is its category string.
 */
package com.veldaren.rocketl.views.adfeed.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.views.adfeed.fragments.AdFeedFragment

/** One AdFeedFragment a category; getItem hands back the same fragment for a page each time. */
class AdFeedPagerAdapter(fm: FragmentManager, openSource: Placement, private val categories: List<String>, topic: String?) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Built once, in category order, so fragments[i] belongs to categories[i].
     */
    private val fragments = categories.map { AdFeedFragment.newInstance(openSource, it, topic) }

    /**
     * FragmentPagerAdapter calls getItem only when it has no fragment stored for that page, so
     * returning the prebuilt instance is enough.
     */
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount() = categories.size

    override fun getPageTitle(position: Int) = categories[position]
}
