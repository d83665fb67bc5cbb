/*
 * Fills the search screen with an ad feed. onCreate picks the feed placement and topic from intent
 * extras and, on the coupon launcher, overrides the topic from the experiment manager. It then
 * builds the AdFeedView and signals it shown once it is attached. Permission results for request
 * 100 and activity results for request 122 are forwarded to the same view.
 */
package com.veldaren.rocketl.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.LauncherAppState;
import com.veldaren.rocketl.ads.Placement;
import com.veldaren.rocketl.base.RxActivity;
import com.veldaren.rocketl.util.LauncherUtils;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.views.adfeed.AdFeedView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends RxActivity {

    public String searchSource = null;
    public String topic = null;
    private AdFeedView adFeedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        handleDefaultLauncherPrompt();

        // Only the open source "home_btn_search" switches to HOME_BUTTON_SEARCH; any other or
        // missing source keeps SEARCH.
        Placement placement = Placement.SEARCH; // default placement
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            String notificationTag = extras.getString(getString(R.string.notification_event_tag));
            searchSource = extras.getString(getString(R.string.search_activity_open_source_extra_key));
            topic = extras.getString(getString(R.string.topic));
            if (searchSource != null && searchSource.equals("home_btn_search")) {
                placement = Placement.HOME_BUTTON_SEARCH;
            }
            // A non-empty notification tag extra is tracked as its own event name.
            if (!TextUtils.isEmpty(notificationTag)) {
                Utils.trackEvent(notificationTag);
            }
        }

        // On the coupon launcher the featured article tag replaces any topic from the extras.
        if (LauncherUtils.isCouponLauncher()) {
            topic = LauncherAppState.getInstance().getExperimentManager().getFeaturedArticleTag();
        }

        adFeedView = new AdFeedView(this, placement, loadCategories(), topic);

        FrameLayout containerFrameLayout = findViewById(R.id.frameLayout_activity_search);
        containerFrameLayout.addView(adFeedView);
        // Posting defers onAdFeedShown until the view is attached and the current main-thread work
        // has finished.
        containerFrameLayout.post(() -> adFeedView.onAdFeedShown());
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit animation with a fade-out; it must follow super.finish() to
        // apply to this close.
        overridePendingTransition(R.anim.no_anim, R.anim.fadeout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100 reaches the feed view; other codes are ignored.
        switch (requestCode) {
            case 100:
                adFeedView.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 122 is forwarded to the feed view, after the base handling.
        if (requestCode == 122) {
            adFeedView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The feed categories are a fixed single-entry list.
     */
    private List<String> loadCategories() {
        List<String> categories = new ArrayList<>();
        categories.add("Trending");
        return categories;
    }

    private void handleDefaultLauncherPrompt()
    {
    }
}
