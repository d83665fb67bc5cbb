package com.veldaren.rocketl.iap

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.iap.walkthrough.IapPremiumFragment

/** The premium offer screen the inbox's premium button and a push open (extras "event_source", "push_id"). */
open class IapActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iap_push)
        val event = intent.getStringExtra("event_source")
        // A push's event_source ("push_notification") names no origin.
        val origin = IAPOrigin.values().firstOrNull { it.name == event } ?: IAPOrigin.UNKNOWN
        val placement = if (intent.hasExtra("push_id")) Placement.PUSH_NOTIFICATION else Placement.UNIQUE_CONTENT
        val fragment = createOffer(placement, origin)
        // The activity only hosts the offer: closing the offer closes the activity.
        fragment.setOnDismiss { finish() }
        supportFragmentManager.beginTransaction().replace(R.id.iapLayout, fragment, "IapFragment").commitAllowingStateLoss()
    }

    protected open fun createOffer(placement: Placement, origin: IAPOrigin): IapPremiumFragment =
        IapPremiumFragment.create(placement, origin, IapPremiumFragment.SecondPromptType.NONE)
}
