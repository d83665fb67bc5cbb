/*
 * Shows a premium purchase screen opened from several email-related entry points. The
 * "event_source" intent extra names an IAPOrigin constant, which picks the ad Placement and origin
 * passed to an EmailIapPremiumFragment. That fragment is placed in iapLayout, and the activity
 * closes when the fragment is dismissed.
 */
package com.veldaren.rocketl.iap.walkthrough

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.iap.IAPOrigin

class EmailIapActivity : AppCompatActivity() {
    /**
     * These defaults stay in effect when the extra is absent or names no handled origin.
     */
    private var placement: Placement =
        Placement.EMAIL_NAV
    private var eventSource: IAPOrigin =
        IAPOrigin.UNKNOWN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iap_push)
        val bundle: Bundle? = intent.extras
        // A missing bundle or key becomes an empty string, which matches no branch below.
        val event: String = bundle?.getString("event_source").orEmpty()
        // Matching uses the exact enum constant name, so a value that differs only in case falls
        // back to the defaults.
        when (event) {
            IAPOrigin.EMAILNAV.name -> {
                placement = Placement.EMAIL_NAV
                eventSource = IAPOrigin.EMAILNAV
            }
            IAPOrigin.REMINDER.name -> {
                placement =
                    Placement.REMINDER_TAB
                eventSource =
                    IAPOrigin.REMINDER
            }
            IAPOrigin.EMAILSETTING.name -> {
                placement =
                    Placement.EMAIL_SETTING
                eventSource =
                    IAPOrigin.EMAILSETTING
            }
            // A right swipe maps to UNIQUE_CONTENT rather than to a placement with a matching
            // name.
            IAPOrigin.RIGHTSWIPE.name -> {
                placement =
                    Placement.UNIQUE_CONTENT
                eventSource = IAPOrigin.RIGHTSWIPE
            }
            IAPOrigin.EMAILTUTORIAL.name ->{
                placement =
                    Placement.EMAILTUTORIAL
                eventSource = IAPOrigin.EMAILTUTORIAL
            }
        }
        val fragment: EmailIapPremiumFragment =
            EmailIapPremiumFragment.create(
                placement,
                eventSource,
                IapPremiumFragment.SecondPromptType.NONE
            )
        // Without this callback, dismissing the fragment would leave an empty activity on screen.
        fragment.setOnDismiss {
            finish()
        }
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                R.anim.fragment_enter_from_left,
                R.anim.fragment_exit_to_right
            )
            replace(
                R.id.iapLayout,
                fragment,
                "EmailPremiumIapFragment"
            )
            // Commits even if state has already been saved, so the transaction may be lost on
            // restore instead of throwing.
            commitAllowingStateLoss()
        }
    }
}
