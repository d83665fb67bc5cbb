package com.veldaren.rocketl.localsearch.di

import android.app.Activity
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.views.adfeed.fragments.AdFeedFragment
import dagger.Component
import dagger.Module
import dagger.Provides

/** What the search screen's parts are built with: its activity and ad placement. */
@Module
class SearchModule(private val activity: Activity, private val placement: Placement) {
    @Provides
    fun activity(): Activity = activity

    @Provides
    fun placement(): Placement = placement
}

@Component(modules = [SearchModule::class])
interface SearchActivityComponent {
    fun inject(fragment: AdFeedFragment)
}
