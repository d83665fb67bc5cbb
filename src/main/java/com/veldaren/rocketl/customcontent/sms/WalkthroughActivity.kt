/*
 * Runs the walkthrough as one fragment container whose contents come from WalkthroughViewModel's
 * fragment LiveData. It can also jump straight to MainSmsEnableFragment when the app is the
 * default launcher or the view model's start point is 1. On creation it places the user in a
 * persisted 0/1 ad test group once. It then preloads a NativeInterstitialManager ad and, for group
 * 1, a native ad that is handed to FullscreenAdmobNativeActivity through its static fields.
 * Intents started via launchOnActivityResult report back to a launcher registered in onCreate,
 * which finishes the activity. finish() records the walkthrough as shown, shows an ad and notifies
 * MainLauncher.
 */
package com.veldaren.rocketl.customcontent.sms

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.ads.AdManager
import com.veldaren.rocketl.ads.AdMediationManager
import com.veldaren.rocketl.ads.AdUnit
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.ads.nativeAds.FullscreenAdmobNativeActivity
import com.veldaren.rocketl.ads.nativeAds.NativeInterstitialManager
import com.veldaren.rocketl.customcontent.sms.walkthrough.MainSmsEnableFragment
import com.veldaren.rocketl.customcontent.sms.walkthrough.WalkthroughViewModel
import com.veldaren.rocketl.defaultlauncher.DefaultLauncher
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.Utils
import kotlin.random.Random
import timber.log.Timber

class WalkthroughActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so calling launchOnActivityResult before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var startForResult: ActivityResultLauncher<Intent>
    private val viewModel by viewModels<WalkthroughViewModel>()
    /**
     * Built with the application context when the activity is constructed and released in
     * onDestroy.
     */
    private val admobNativeManager = AdMediationManager(LauncherApp.application, Placement.WALKTHROUGH)
    private val settingsItemPresenter: SettingsItemPresenter = SettingsItemPresenter.getInstance(LauncherApp.application)
    private var adCallback: AdManager.AdCallback? = null
    private var yahooInterstitialManager: NativeInterstitialManager? = null

    private var adShowFlag = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_walkthrough)
        MainLauncher.isLoading = false
        Timber.i("onCreate()")
        createFullScreenAdTest()

        // When this check fails, the container stays empty until the view model's fragment
        // LiveData emits.
        if (DefaultLauncher.isDefaultLauncher(application) || viewModel.startPoint == 1) {
            val beginTransaction = supportFragmentManager.beginTransaction()
            beginTransaction.replace(R.id.walkthrough_fragment_container, MainSmsEnableFragment())
            beginTransaction.commit()
        }

        // Each emission replaces the shown fragment with the pop animations. LiveData replays its
        // latest value on observe, so a recreated activity shows the last fragment again.
        viewModel.fragment.observe(this,
            Observer { fragment ->
                val beginTransaction = supportFragmentManager.beginTransaction()
                beginTransaction.setCustomAnimations(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim, R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
                beginTransaction.replace(R.id.walkthrough_fragment_container, fragment)
                beginTransaction.commit()
            })

        initAd()

        // Registered in onCreate because the Activity Result API requires registration before the
        // activity is started.
        startForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                //Yay we chose the default messenger
                Timber.i("chose sms permission")
                Utils.trackEvent("walkthrough_sms_permission_granted")
            } else if (result.resultCode == Activity.RESULT_CANCELED) {
                //User didn't choose
                Timber.i("cancel sms permission")
            }
            MainLauncher.mainLauncher?.onWalkthroughDismiss()
            finish()
        }
    }

    private fun createFullScreenAdTest() {
        // -1 means no group has been assigned yet. Random.nextInt(2) returns 0 or 1, and the value
        // is stored, so later launches reuse it. 0 is tracked under the first label and 1 as
        // "admob_native".
        if (settingsItemPresenter.walkthroughFullScreenAdTest == -1) {
            val walkthroughFullScreenAdTest = Random.nextInt(2)
            settingsItemPresenter.walkthroughFullScreenAdTest = walkthroughFullScreenAdTest
            Utils.trackEvent("walkthrough_full_screen_ad_test", if (walkthroughFullScreenAdTest == 0) "yahoo" else "admob_native")
        }
    }

    private fun initAd() {
        // The interstitial is fetched for every group because it is the fallback in showAd.
        yahooInterstitialManager = NativeInterstitialManager(this, Placement.WALKTHROUGH)
        yahooInterstitialManager!!.fetchAd()

        if (settingsItemPresenter.walkthroughFullScreenAdTest == 1) {
            // On success the callback parks the ad and both managers in
            // FullscreenAdmobNativeActivity's static fields, where showAd and that activity read
            // them.
            adCallback = object : AdManager.AdCallback {
                override fun onAdFetched(ad: AdUnit) {
                    FullscreenAdmobNativeActivity.nativeAd = ad
                    FullscreenAdmobNativeActivity.adManager = admobNativeManager
                    FullscreenAdmobNativeActivity.yahooInterstitialManager = yahooInterstitialManager
                }

                override fun onAdError(t: Throwable) {
                    Timber.e(t)
                    t.printStackTrace()
                }
            }
            admobNativeManager.getAd(adCallback!!)
        }
    }

    /**
     * Example: in group 1 with nativeAd already fetched, the fullscreen activity starts. In group
     * 0, or when no native ad has arrived yet, the interstitial is shown instead.
     */
    internal fun showAd() {
        adShowFlag = false
        if (settingsItemPresenter.walkthroughFullScreenAdTest == 1
            && FullscreenAdmobNativeActivity.nativeAd != null
        ) {
            startActivity(Intent(this, FullscreenAdmobNativeActivity::class.java))
        } else {
            yahooInterstitialManager?.show()
        }
    }

    override fun onResume() {
        super.onResume()
        Timber.i("onResume()")
        try {
            Timber.i("onResume() adShowAd: $adShowFlag")
            // Checked again on every resume, so returning from the system launcher chooser as
            // default launcher swaps in MainSmsEnableFragment. Exceptions are only printed.
            if (DefaultLauncher.isDefaultLauncher(application)) {
                val beginTransaction = supportFragmentManager.beginTransaction()
                beginTransaction.replace(R.id.walkthrough_fragment_container, MainSmsEnableFragment())
                beginTransaction.commit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the newest intent so later getIntent calls return it rather than the launching
        // one.
        setIntent(intent)
    }

    override fun onBackPressed() {
        // Back navigation is ignored during the walkthrough
    }

    override fun finish() {
        super.finish()
        Timber.i("finish()")
        try {
            // These steps run in order inside one try: an exception stops the rest, and a null
            // mainLauncher throws at !! and is caught here.
            SettingsItemPresenter.getInstance(this).setWalkThroughShown(true)
            showAd()
            MainLauncher.mainLauncher!!.onWalkthroughDismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // The ad manager and callbacks are released before super.onDestroy().
        admobNativeManager.destroy()
        adCallback = null
        yahooInterstitialManager = null
        super.onDestroy()
    }

    fun launchOnActivityResult(intent: Intent) {
        startForResult.launch(intent)
    }
}
