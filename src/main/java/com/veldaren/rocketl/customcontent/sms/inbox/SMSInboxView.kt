/*
 * Shows the messenger inbox as a swipe page of the launcher. It either prompts the user to make
 * the app the default SMS app and grant SMS permissions, or shows a paged list of threads from a
 * view model shared with the host activity. Every reload goes through invalidating that view
 * model's data source, and SMS and MMS service callbacks, search, pin, sleep, delete and
 * mark-unread all end that way. Selection in SmsInboxAdapter reaches onThreadChange, which
 * switches the toolbar into an action mode. Billing LiveData decides whether an AdManager exists,
 * and fetchAds, onAdFetched and onAdError pass ads to the adapter; the services are bound only
 * from fetchThreads, once the app is the default.
 */
package com.veldaren.rocketl.customcontent.sms.inbox

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.preference.PreferenceManager
import android.provider.Settings
import android.provider.Telephony
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.veldaren.rocketl.BubbleTextView
import com.veldaren.rocketl.ItemInfo
import com.veldaren.rocketl.Launcher
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.R
import com.veldaren.rocketl.ads.AdManager
import com.veldaren.rocketl.ads.AdMobNativeManager
import com.veldaren.rocketl.ads.AdUnit
import com.veldaren.rocketl.ads.AdmobRewardedManager
import com.veldaren.rocketl.ads.AdpAdManager
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.base.BaseBoundService
import com.veldaren.rocketl.customcontent.RightSwipeContentView
import com.veldaren.rocketl.customcontent.sms.DummySmsIconActivity
import com.veldaren.rocketl.customcontent.sms.MmsObserverService
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.SmsPlacement
import com.veldaren.rocketl.customcontent.sms.Transaction
import com.veldaren.rocketl.customcontent.sms.ads.InboxChatAdMobLoader
import com.veldaren.rocketl.customcontent.sms.chat.SMSChatActivity
import com.veldaren.rocketl.customcontent.sms.chat.SMSChatDataImpl
import com.veldaren.rocketl.customcontent.sms.contactblocking.ContactBlockingActivity
import com.veldaren.rocketl.customcontent.sms.contactblocking.ContactBlockingDao
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomizeThemeActivity
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomizeThemeOrigin
import com.veldaren.rocketl.customcontent.sms.model.SMSInboxViewModel
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.customcontent.sms.settings.AppSettingsActivity
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsPermissionGuidelineActivity
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.defaultlauncher.DefaultLauncher
import com.veldaren.rocketl.emojistore.ui.EmojiActivity
import com.veldaren.rocketl.experiments.ExperimentManager
import com.veldaren.rocketl.extensions.activityViewModels
import com.veldaren.rocketl.iap.BillingViewModel
import com.veldaren.rocketl.iap.IAPOrigin
import com.veldaren.rocketl.iap.IapActivity
import com.veldaren.rocketl.iap.walkthrough.IapPremiumFragment
import com.veldaren.rocketl.ratings.RateUsDialogFragment
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.updates.CheckAppUpdates
import com.veldaren.rocketl.util.DisplayCutoutSupport
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.util.Utils

import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

/**
 * The view implements each listener itself, so the adapter, the refresh layout, the drawer, both
 * bound services, the ad manager and the rewarded-ad manager all call back into this one instance.
 * Much of its state lives in the shared view model and in SharedPreferences rather than in fields,
 * so separate instances see the same pinned, sleeping and prompt-count values.
 */
class SMSInboxView : RightSwipeContentView, SwipeRefreshLayout.OnRefreshListener, SMSPollingService.Callback,
    MmsObserverService.Callback, AdManager.AdCallback, NavigationView.OnNavigationItemSelectedListener, AdmobRewardedManager.RewardAdListener,
    SmsInboxAdapter.SMSThreadListener {


    /**
     * contentShownOnResume is shared by all instances and is overwritten on every onContentShown
     * call with that call's fromResume argument.
     */
    companion object {
        var contentShownOnResume: Boolean = false
        /**
         * hasPermissions checks these and requestPermissions asks for them under request code 202;
         * afterPermissionRequested is tied to the same code.
         */
        private val SMS_PERMS: Array<String> = arrayOf(
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_CONTACTS
        )
        /**
         * A purchase whose sku is in this list counts as ad-free, both in the purchase observer
         * set up in init and again in onAdFetched before an ad is used.
         */
        val adFreeSkus = listOf("iap_messenger_home_lifetime", "yearly_messenger_iap_premium_plus")
    }

    /**
     * These setup views are found in init and later read with !!, so init must have reached them
     * before fetchThreads, onAttachedToWindow or the toolbar menu button use them.
     */
    private var notStartedView: FrameLayout? = null
    private var noContentView: FrameLayout? = null
    private var smsWidgetDefaultView: RelativeLayout? = null
    private var widgetDefaultButton: Button? = null

    private var refreshLayout: SwipeRefreshLayout? = null
    private var smsEnableAlt: View? = null
    /**
     * Holds the comma-separated pinned thread ids, the '#'-separated sleeping thread ids, the
     * right-swipe counter and the time of the last dismissed premium offer.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private var adapter: SmsInboxAdapter? = null
    private var smsPollingService: SMSPollingService? = null
    private var mmsObserverService: MmsObserverService? = null
    /**
     * firstHiddenFlag is set by every onContentShown. firstShownFlag is set on the first hide
     * after that and stays set, so the custom options notification is started at most once per
     * instance.
     */
    private var firstHiddenFlag: Boolean = false
    private var firstShownFlag: Boolean = false

    private var checkAppUpdates: CheckAppUpdates? = null
    /**
     * Scoped to the host activity, so threadList and its paging data source are shared with other
     * users of that activity; calling dataSource.invalidate() is how every part of this view asks
     * for a reload.
     */
    private val inboxViewModel: SMSInboxViewModel by activityViewModels()
    /**
     * onContentShown skips fetchAds while this is true and then clears it. handleActivityResult
     * fetches ads after a granted default-app request only while it is still true.
     */
    private var firstLoad = true
    private var mAdManager: AdManager? = null
    /**
     * Set by fetchAds whenever an AdManager exists and cleared again in onAdFetched and onAdError.
     */
    internal var adLoading = false
    private var mProgress: View? = null
    private val settingsItemPresenter: SettingsItemPresenter = SettingsItemPresenter.getInstance(context)
    private var nativeAdMobNativeManager: AdMobNativeManager? = null
    private var admobRewardedManager: AdmobRewardedManager = AdmobRewardedManager.get()
    /**
     * Replaced in onRefresh by the adapter's current selection list; onThreadChange works on its
     * own parameter of the same name, not on this field.
     */
    private var smsThreadsIds: ArrayList<String> = ArrayList()
    /**
     * Written only together with blockDeleteThreadFlag in onNavigationItemSelected and read only
     * while that flag is true, so the lateinit value is set whenever onRewardVideoFinished reads
     * it.
     */
    private lateinit var potentialBlockDelete: SMSThread
    private var blockDeleteThreadFlag: Boolean = false
    private var contactBlockingDao: ContactBlockingDao? = null
    private val billingViewModel: BillingViewModel by activityViewModels()

    /**
     * Lets only the first purchase-list emission trigger queryPurchases; later emissions just
     * re-evaluate the ad-free state.
     */
    private var refreshPurchases = true

    internal lateinit var smsChatDataImpl: SMSChatDataImpl
    /**
     * startTime marks when a load began and previousStartTime holds the start already reported, so
     * the layout callback in initRecyclerView sends one load-time event per start even though
     * layouts repeat.
     */
    private var startTime: Long = 0
    private var previousStartTime: Long = 0
    private var titleToolbar: Toolbar? = null

    /**
     * One-hour countdown (3,600,000 ms) ticking every 1,000 ms, so a fresh start logs 3599, 3598
     * and so on. It is started when threads are put to sleep; when it ends, the stored sleep list
     * is emptied, the list reloads and the adapter selection is reset.
     */
    val sleepTimer: CountDownTimer = object : CountDownTimer(3_600_000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            Timber.i("sleepTimer seconds remaining: ${millisUntilFinished / 1000}")
        }

        override fun onFinish() {
            Timber.i("sleepTimer done!")
            // Empties the stored sleep list, so the reload on the next line brings the slept
            // threads back.
            prefs.edit().putString("sms_inbox_sleep", "").commit()

            inboxViewModel.threadList?.value?.dataSource?.invalidate()
            adapter?.resetThreadToDelete()
        }
    }

    /**
     * Initializer blocks run after the superclass constructor and before the body of whichever
     * secondary constructor is used, so this runs before init(context); the SMSInboxDataImpl it
     * creates is not stored in this class.
     */
    init {
        SMSInboxDataImpl(context)
    }

    internal val smsTrackingEventsHelper = SmsTrackingEventsHelper()
    private val sentReceiver = SentReceiver()
    private var rateUsDialogFragment: WeakReference<RateUsDialogFragment>? = null

    private var experimentManager: ExperimentManager = LauncherAppState.getInstance().experimentManager

    /**
     * Registered on each adapter that initRecyclerView builds. When paging inserts rows at
     * position 0, for example a thread moving to the top after a reload, the list scrolls back to
     * the first row; inserts further down leave the scroll position alone.
     */
    private val adapterObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            if (positionStart == 0) {
                findViewById<RecyclerView>(R.id.rv).scrollToPosition(0)
            }
        }
    }


    /**
     * Each constructor calls init after the superclass constructor, by which point the property
     * initializers above have run, so prefs, settingsItemPresenter and the view model delegates
     * are usable inside init.
     */
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    /**
     * Returns true only when the default SMS package is non-empty and equals this app's package
     * name. Any exception is logged and reported through the tracking helper, and the method then
     * falls through to false, so callers treat a failed check as not default.
     */
    private fun isDefaultMessenger(): Boolean {
        FirebaseCrashlytics.getInstance().log("Default Messaging Check")
        try {
            val context = context.applicationContext
            context?.let {
                val defaultPackage = Telephony.Sms.getDefaultSmsPackage(it)
                if (!defaultPackage.isNullOrEmpty()) {
                    val myPackage = this.context.packageName
                    if (!myPackage.isNullOrEmpty() && myPackage == defaultPackage) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
            smsTrackingEventsHelper.trackCrashEvent(this::class.java.name, e.stackTraceToString())
        }

        return false
    }


    /**
     * Builds the view once per instance. It inflates the layout and wires the setup buttons and
     * the compose button. Only when LauncherUtils.isMessengerLauncher() is true does it also set
     * up search, the thread list, the drawer, the premium button and the billing observers.
     * Casting context to AppCompatActivity is a precondition: on any exception the rest of setup
     * is skipped and the error is reported, and fields such as notStartedView may stay null.
     */
    @SuppressLint("ClickableViewAccessibility")
    internal fun init(context: Context) {
        Timber.d("init")
        try {
            val activity = context as AppCompatActivity
            //Lets use admob for interstitial test
            generateAdMobInterstitialTest()

            //Lets use admob Native test
            generateAdmobNativeTest()

            val designStyle =
                PreferenceManager.getDefaultSharedPreferences(activity).getInt("walkthrough_design_style", 0)
            // inflate with attachToRoot set to true returns the root, so view is this SMSInboxView
            // itself and view.findViewById finds the same children as findViewById.
            val view = when (designStyle) {
                0 -> LayoutInflater.from(context).inflate(R.layout.layout_smsview, this@SMSInboxView, true)
                1 -> LayoutInflater.from(context).inflate(R.layout.layout_smsview, this@SMSInboxView, true)
                else -> LayoutInflater.from(context).inflate(R.layout.layout_smsview, this@SMSInboxView, true)
            }
            noContentView = view.findViewById(R.id.no_sms_content)
            notStartedView = view.findViewById(R.id.sms_no_started_new)
            smsEnableAlt = view.findViewById(R.id.sms_enable_alt)
            mProgress = view.findViewById(R.id.sms_progress)
            refreshLayout = findViewById(R.id.srl)
            refreshLayout?.setOnRefreshListener(this@SMSInboxView)
            smsWidgetDefaultView = view.findViewById(R.id.sms_widget_default_option)
            widgetDefaultButton = view.findViewById(R.id.widgetDefaultButton)
            // Opens the composer with request code 241; handleActivityResult uses that code on
            // return to decide whether to show the chat interstitial.
            view.findViewById<FloatingActionButton>(R.id.smsview_fab).setOnClickListener {
                Utils.trackEvent("sms_composer_opened")
                FirebaseAnalytics.getInstance(context).logEvent("sms_composer_opened", null)
                val intent = Intent(getContext(), SMSChatActivity::class.java)
                intent.putExtra("opening_source", Placement.UNIQUE_CONTENT.location)
                (context as AppCompatActivity).startActivityForResult(intent, 241)
            }
            // When the app already holds the default SMS role, only the runtime permissions are
            // requested (code 202). Otherwise the default-app request starts (code 14278), and a
            // successful result leads to the permission request in handleActivityResult.
            view.findViewById<Button>(R.id.sms_start_new).setOnClickListener {
                Utils.trackEvent("sms_setup_tapped_new_mh")
                try {
                    val defaultPackage = Telephony.Sms.getDefaultSmsPackage(getContext())
                    if (defaultPackage != null && defaultPackage == getContext().packageName) {
                        requestPermissions()
                    } else {
                        requestDefault()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    smsTrackingEventsHelper.trackCrashEvent(javaClass.name, e.stackTraceToString())
                }
            }

            // The alternative prompt sends the user to the system default-apps settings on N and
            // later, and falls back to the normal default-app request before N.
            view.findViewById<Button>(R.id.btn_sms_enable_alt).setOnClickListener {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    val intent = Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
                    view.context.startActivity(intent)
                } else {
                    requestDefault()
                }

            }
            // The title resource holds a format placeholder that is filled with the app name;
            // String.format ignores the extra argument if the text has no placeholder.
            view.findViewById<TextView>(R.id.sms_no_started_title).let {
                val rawText = it.text.toString()
                val text = String.format(rawText, context.getString(R.string.app_name))
                it.text = text
            }


            titleToolbar = view.findViewById(R.id.titleToolbar)

            // Returning false leaves the long press unconsumed.
            titleToolbar!!.setOnLongClickListener { false }

            if (LauncherUtils.isMessengerLauncher()) {

                // Above P the newer animation is shown and the older one hidden and stopped; from
                // N through P it is the reverse. At M and below neither branch runs, so both
                // animations keep their layout visibility.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
                    Utils.trackEvent("sms_permission_animation_shown")
                    findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.sms_permission_under_android_10_lottie_anim).visibility =
                        View.GONE
                    findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.sms_permission_under_android_10_lottie_anim).cancelAnimation()

                    findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.sms_permission_lottie_anim).visibility = View.VISIBLE
                    findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.sms_permission_lottie_anim).playAnimation()
                    findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.anim_sms_enable_settings).playAnimation()
                } else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                    findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.sms_permission_under_android_10_lottie_anim).visibility =
                        View.VISIBLE
                    findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.sms_permission_under_android_10_lottie_anim).playAnimation()
                    findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.sms_permission_lottie_anim).visibility = View.GONE
                    findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.sms_permission_lottie_anim).cancelAnimation()
                }
                setupSearchBarToggle()
                initRecyclerView()

                // When hasSoftwareKeys reports no software keys, adjustLayoutParams removes the
                // navigation-bar background and the container's bottom margin.
                if (!hasSoftwareKeys(getContext())) {
                    adjustLayoutParams(view)
                }

                DisplayCutoutSupport.notchSupport(view, view.findViewById(R.id.smsinbox_letterbox_v))
                findViewById<NavigationView>(R.id.messenger_nv).setNavigationItemSelectedListener(this@SMSInboxView)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    findViewById<NavigationView>(R.id.messenger_nv).menu.findItem(R.id.nav_sms_blocked).setVisible(false)
                }

                // When the app is the default, the button toggles the drawer. Otherwise it shows a
                // setup view instead: the alternative settings prompt once smsPromptCount is 2 or
                // more, else the first-time prompt. The button itself is then hidden until
                // fetchThreads or invalidate shows it again.
                findViewById<ImageButton>(R.id.toolbar_more)!!.setOnClickListener {
                    if (isDefaultMessenger()) {
                        notStartedView!!.visibility = View.GONE
                        findViewById<ImageButton>(R.id.toolbar_more).visibility = View.VISIBLE

                        if (!findViewById<DrawerLayout>(R.id.mDrawerLayout).isDrawerOpen(findViewById<NavigationView>(R.id.messenger_nv))) {
                            Utils.trackEvent("sms_inbox_menu_clicked")
                            findViewById<DrawerLayout>(R.id.mDrawerLayout).openDrawer(findViewById<NavigationView>(R.id.messenger_nv))
                        } else {
                            findViewById<DrawerLayout>(R.id.mDrawerLayout).closeDrawer(findViewById<NavigationView>(R.id.messenger_nv))
                        }
                    } else {
                        val smsRequestCount = SettingsItemPresenter.getInstance(context).smsPromptCount
                        if (smsRequestCount > 1) {
                            smsEnableAlt!!.visibility = View.VISIBLE
                        } else {
                            notStartedView!!.visibility = View.VISIBLE
                        }
                        findViewById<ImageButton>(R.id.toolbar_more).visibility = View.GONE
                    }

                }

                val ivTrash = findViewById<ImageView>(R.id.iv_sms_toolbar_trash)
                ivTrash.visibility = View.GONE

                val goPremium = findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.toolbar_go_premium)
                goPremium.setOnClickListener {
                    Utils.trackEvent("iap_inbox_button_clicked")
                    val iapIntent = Intent(getContext(), IapActivity::class.java)
                    iapIntent.putExtra("event_source", IAPOrigin.INBOX_TOOLBAR.name)
                    context.startActivity(iapIntent)
                }

                // Null status values are ignored. When mayPurchase() is false, the premium drawer
                // item and the toolbar button are hidden, and any periodic offer fragment already
                // on screen is removed with the same animations used to add it.
                billingViewModel.adFreeStatusLiveData.observe(context as LifecycleOwner, Observer {
                    if (it == null) return@Observer
                    if (!it.mayPurchase()) {
                        findViewById<NavigationView>(R.id.messenger_nv).menu.findItem(R.id.nav_sms_premium).isVisible = false
                        findViewById<NavigationView>(R.id.messenger_nv).menu.findItem(R.id.nav_sms_premium).isEnabled = false
                        findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.toolbar_go_premium).visibility = View.GONE

                        val fragment = activity.supportFragmentManager.findFragmentByTag("iap_premium_periodic_offer")
                        (fragment as? IapPremiumFragment)?.run {
                            activity.supportFragmentManager.beginTransaction().apply {
                                setCustomAnimations(R.anim.fragment_enter_from_left, R.anim.fragment_exit_to_right)
                                remove(this@run)
                                commitAllowingStateLoss()
                            }
                        }
                    } else {
                        findViewById<NavigationView>(R.id.messenger_nv).menu.findItem(R.id.nav_sms_premium).isVisible = true
                        findViewById<NavigationView>(R.id.messenger_nv).menu.findItem(R.id.nav_sms_premium).isEnabled = true
                    }
                })

                // The first emission triggers one queryPurchases call. A user counts as ad-free
                // when the stored flag is already set or any purchase sku is in adFreeSkus. In
                // that case the flag is stored, every ad manager reference is dropped and
                // initRecyclerView builds a fresh adapter with no ad manager. Otherwise an
                // AdpAdManager is created only when the configured inbox ad source matches one
                // specific value or the kill switch is on, and ads are then fetched; in every
                // other case no manager exists and fetchAds only stops the refresh indicator.
                billingViewModel.purchaseListLiveData.observe(context as LifecycleOwner,
                    {
                        if (refreshPurchases) {
                            billingViewModel.queryPurchases()
                            refreshPurchases = false
                        }

                        val allPurchases = it
                        val hasAdFreePurchase = if (settingsItemPresenter.isAdFree()) true else allPurchases.any { adFreeSkus.contains(it.sku) }
                        if (hasAdFreePurchase) {
                            settingsItemPresenter.setAdFree(true)
                            mAdManager = null
                            adapter?.setAdUnit(null)
                            nativeAdMobNativeManager = null
                            initRecyclerView()
                        } else {
                            if (SettingsItemPresenter.getInstance(context).messengerInboxAdSource == "yahoo" || experimentManager.getAdMobKillSwitchState()) {
                                val manager = AdpAdManager(context, Placement.UNIQUE_CONTENT)
                                manager.setImpressionFilter(object : AdManager.ImpressionFilter {
                                    override fun filter(placement: com.veldaren.rocketl.ads.AdPlacement?) {
                                    }
                                })
                                mAdManager = manager
                                fetchAds()
                            } else {
                                mAdManager = null
                            }
                        }
                    })

                //MH - Remove emoji store
                findViewById<NavigationView>(R.id.messenger_nv).menu.findItem(R.id.nav_sms_emojis).isVisible = false
                findViewById<NavigationView>(R.id.messenger_nv).menu.findItem(R.id.nav_sms_emojis).isEnabled = false

                // Created only in messenger mode; onContentShown calls check() on it at every
                // show, and does nothing when it stays null.
                checkAppUpdates = CheckAppUpdates(context)
            }
            // Runs in every mode, after the messenger-only setup, to prepare the rewarded ad
            // offered from the contact-blocking drawer item.
            admobRewardedManager.initializeRewardedAd(context, Placement.CONTACT_BLOCKING.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            smsTrackingEventsHelper.trackCrashEvent(this::class.java.name, e.stackTraceToString())
        }
    }

    /**
     * Runs on every init but draws only while the stored group is -1, so each install keeps its
     * first draw. (1..2).random() includes both ends, and the tracking event records the group
     * label only once, at assignment.
     */
    private fun generateAdMobInterstitialTest() {
        SettingsItemPresenter.getInstance(context).apply {
            if (inboxAdMobInterstitialTest == -1) {
                // Each test group is drawn once, as 1 or 2, and persisted. -1 means not yet
                // assigned. For the interstitial test, 1 is "outside_chat": the ad shows on return
                // to the inbox (see handleActivityResult).
                val randomValue = (1..2).random()
                inboxAdMobInterstitialTest = randomValue
                Utils.trackEvent("inbox_chat_interstitial_test", if (randomValue == 1) "outside_chat" else "inside_chat")
            }
        }
    }

    /**
     * Same one-time draw as the interstitial test, here labelling group 1 "caching" and group 2
     * "no_caching"; nothing else in this view reads the stored value.
     */
    private fun generateAdmobNativeTest() {
        SettingsItemPresenter.getInstance(context).apply {
            if (inboxAdMobNativeTest == -1) {
                val randomValue = (1..2).random()
                inboxAdMobNativeTest = randomValue
                Utils.trackEvent("mh_inbox_admob_native_test", if (randomValue == 1) "caching" else "no_caching")
            }
        }
    }

    /**
     * Runs only when icon badges are enabled. It finds the first workspace item whose target
     * component's short name ends with DummySmsIconActivity's simple name and stores the unread
     * count on that item's ItemInfo. As the default SMS app, a non-zero count updates the badge
     * and zero clears it; otherwise the icon gets a warning drawable whatever the count.
     * getLauncher must return a launcher here, because the result is read with !!.
     */
    fun notifySmsIcon(unreadMsgCount: Int) {
        Timber.d("notifySmsIcon")
        if (LauncherAppState.getInstance().experimentManager.shouldShowIconBadges()) {
            val launcher = Launcher.getLauncher(context)!!
            val item = launcher.workspace.getFirstMatch({ info, _ ->
                (info?.intent != null && info.targetComponent?.flattenToShortString()?.endsWith(DummySmsIconActivity::class.java.simpleName) == true)
            })
            item?.let {
                val info = it.tag
                if (info is ItemInfo) {
                    Timber.d("update unread msg count to %s", unreadMsgCount)
                    info.badgeCount = unreadMsgCount
                    (it as? BubbleTextView)?.let { icon ->
                        if (isDefaultMessenger()) {
                            if (unreadMsgCount != 0) {
                                icon.updateBadgeCount()
                            } else {
                                icon.resetBadgeCount()
                            }
                        } else {
                            //Apply compound drawable
                            icon.applyCompoundDrawables(true, R.drawable.ic_sms_notification_warning)
                        }
                    }
                }
            }
        }
    }

    /**
     * Same comparison as isDefaultMessenger but without exception handling or the log breadcrumb,
     * so an exception from getDefaultSmsPackage propagates to onContentShown.
     */
    private fun isSmsDefault(): Boolean {
        val defaultPackage = Telephony.Sms.getDefaultSmsPackage(context)
        return defaultPackage != null && defaultPackage == context.getPackageName()
    }

    /**
     * Dismisses a previous rating dialog that is still added before creating a new one. The
     * positive button opens the store page through a market URI, and through the web page when no
     * activity handles that URI; in both cases the dialog is dismissed in finally. The negative
     * button sends the feedback text as an event. The prompt is marked as shown as soon as it is
     * displayed, not when the user answers.
     */
    fun showMaterialRateUsPrompt() {
        val activity = context as AppCompatActivity
        try {
            // rateUsDialogFragment is a WeakReference, so get() can already return null if the
            // fragment was collected; nothing is dismissed then.
            rateUsDialogFragment?.get()?.let {
                if (it.isAdded) {
                    rateUsDialogFragment?.get()?.dismissAllowingStateLoss()
                    rateUsDialogFragment = null
                }
            }
            rateUsDialogFragment = RateUsDialogFragment.create()
            rateUsDialogFragment?.get()?.show(activity.supportFragmentManager, "ratingDialog")
            rateUsDialogFragment?.get()?.setOnRateUsDialogListener(object : RateUsDialogFragment.OnRateUsDialogListener {
                override fun onRateUsDialogPositive() {
                    try {
                        val appPackageName = activity.applicationContext.packageName
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                    } catch (anfe: ActivityNotFoundException) {
                        activity.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + activity.applicationContext.packageName)
                            )
                        )
                    } finally {
                        rateUsDialogFragment?.get()?.dismiss()
                        rateUsDialogFragment = null
                    }

                }

                override fun onRateUsDialogNegative(feedback: String) {
                    Timber.d("rateusdialog: feedback received: $feedback")
                    val map = hashMapOf<String, String>()
                    map["user_feedback"] = feedback
                    Utils.trackEvent("ratings_feedback", "feedback_received", map, false)
                    rateUsDialogFragment?.get()?.dismiss()
                    rateUsDialogFragment = null
                }
            })
            SettingsItemPresenter.getInstance(activity.applicationContext).setRatingPromptShown(true)
            Utils.trackEvent("ratings_dialog_shown")
        } catch (e: Exception) {
            Timber.e(e)
            smsTrackingEventsHelper.trackCrashEvent(this::class.java.name, e.stackTraceToString())
        }
    }

    /**
     * Called each time the page comes into view. It rebinds the ad rows, skips fetchAds on the
     * very first show and afterwards fetches only while default, may show the premium offer, and
     * counts shows for the rating prompt. Only a show from resume reloads threads and binds
     * services through fetchThreads. firstHiddenFlag is set here, so the next hide can start the
     * notification once.
     */
    override fun onContentShown(fromResume: Boolean): Boolean {
        Timber.d("onContentShown :: fromResume :: $fromResume")
        loadNewAds()
        contentShownOnResume = fromResume
        findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.anim_sms_enable_settings).playAnimation()

        val pres = SettingsItemPresenter.getInstance(getContext())!!
        if (!pres.isMessengerContentShownOnce) {
            pres.isMessengerContentShownOnce = true
        }

        findViewById<RelativeLayout>(R.id.no_results_view).visibility = View.GONE

        if (firstLoad) {
            firstLoad = false
        } else {
            if (isDefaultMessenger()) {
                fetchAds()
            }
        }

        checkPremiumStatus()
        if (LauncherUtils.isMessengerLauncher()) {
            if (isSmsDefault()) {
                // Counts shows only while the app is the default, and only up to 3. Example: a
                // stored 3 means three earlier counted shows, so this show opens the rating prompt
                // and stores 4; from then on the check fails and counting stops. Stored values 0
                // to 2 are only incremented.
                val numOfRightSwipes = pres.numberOfInboxRightSwipes
                if (numOfRightSwipes <= 3) {
                    if (numOfRightSwipes == 3L) {
                        Timber.i("showMaterialRateUsPrompt()")
                        showMaterialRateUsPrompt()
                    }
                    pres.numberOfInboxRightSwipes = numOfRightSwipes + 1
                }
            }
        }
        InboxChatAdMobLoader.fetchAd(getContext())

        if (fromResume) {
            fetchThreads()
        }
        Utils.trackEvent("app_impression", "sms_widget")

        firstHiddenFlag = true
        MainLauncher.recordInboxTabPlacementImpressionFlag = true
        checkAppUpdates?.check()

        return super.onContentShown(fromResume)
    }

    /**
     * Position 0 and experimentManager.adInsertPosition() are where the ad rows sit. If both are
     * the same position, that row is notified twice; with no adapter yet, nothing happens.
     */
    private fun loadNewAds() {
        // Rebinds the first two ad rows on every show.
        listOf(0, experimentManager.adInsertPosition()).forEach {
            adapter?.notifyItemChanged(it)
        }
    }

    /**
     * Runs when the page leaves view. It closes the drawer, closes search with its text cleared,
     * and returns the toolbar to its default state, which also drops the adapter's selection. The
     * first hide after any show starts the custom options notification, only below Android S and
     * never again for this instance.
     */
    override fun onContentHidden(): Boolean {
        Timber.d("onContentHidden")
        if (findViewById<DrawerLayout>(R.id.mDrawerLayout)?.isDrawerOpen(findViewById<NavigationView>(R.id.messenger_nv)) == true) {
            findViewById<DrawerLayout>(R.id.mDrawerLayout).closeDrawer(findViewById<NavigationView>(R.id.messenger_nv))
        }
        closeSearchView(true)
        if (firstHiddenFlag && !firstShownFlag) {
            firstShownFlag = true
            Timber.d("first home screen shown")
            LauncherApp.servicesManager.apply {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    startCustomOptionsNotification()
                }
            }
        }
        smsWidgetDefaultView?.visibility = View.GONE
        resetToolbar()

        MainLauncher.recordInboxTabPlacementImpressionFlag = false

        return super.onContentHidden()
    }

    /**
     * Puts the toolbar back to its default look and replaces the adapter's selection lists with
     * fresh empty ones rather than clearing the old lists. Every lookup uses ?. and any exception
     * is reported, so an absent view is skipped.
     */
    private fun resetToolbar() {
        try {
            val ivTrash = findViewById<ImageView>(R.id.iv_sms_toolbar_trash)
            ivTrash?.visibility = View.GONE
            val ivPin = findViewById<ImageView>(R.id.iv_sms_toolbar_pin)
            ivPin?.visibility = View.GONE
            val ivSleep = findViewById<ImageView>(R.id.iv_sms_toolbar_sleep)
            ivSleep?.visibility = View.GONE
            val ivMark = findViewById<ImageView>(R.id.iv_sms_toolbar_mark_unread)
            ivMark?.visibility = View.GONE
            val ivOptClose = findViewById<ImageView>(R.id.iv_sms_toolbar_opt_close)
            ivOptClose?.visibility = View.GONE
            val ivVertOpt = findViewById<ImageButton>(R.id.toolbar_more)
            ivVertOpt?.visibility = View.VISIBLE
            val tvTitle = findViewById<TextView>(R.id.toolbar_title)
            tvTitle?.text = context.getString(R.string.app_name)
            val ivSearch = findViewById<ImageView>(R.id.iv_sms_toolbar_search)
            ivSearch?.visibility = View.VISIBLE
            titleToolbar?.setBackgroundColor(Color.parseColor("#FFFFFF"))
            tvTitle?.setTextColor(ContextCompat.getColor(context, R.color.mh_text_dark))

            adapter?.isDeleteMode = false
            adapter?.smsThreadsToDelete = ArrayList<String>()
            adapter?.smsThreadsToDeletePosition = ArrayList()
        } catch (e: Exception) {
            e.printStackTrace()
            smsTrackingEventsHelper.trackCrashEvent(this::class.java.name, e.stackTraceToString())
        }
    }

    /**
     * Overrides View.invalidate without calling super. It hides the first-time setup view, shows
     * the drawer button and reloads threads through fetchThreads, which also re-registers with or
     * binds the services when the app is the default.
     */
    override fun invalidate() {
        Timber.d("invalidate")
        notStartedView!!.visibility = View.GONE
        findViewById<ImageButton>(R.id.toolbar_more).visibility = View.VISIBLE
        fetchThreads()
    }

    /**
     * Every branch ends by closing the drawer and returning true. For contact blocking without a
     * purchase, the view registers for the reward callback and, only when exactly one thread is
     * selected, remembers it so onRewardVideoFinished can block and delete it. With zero or
     * several threads selected, the reward just opens the blocking screen.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_sms_premium -> {
                Utils.trackEvent("sms_inbox_menu_premium_clicked")
                val iapFragment = getIapOfferFragment(Placement.UNIQUE_CONTENT, IAPOrigin.INBOX_MENU, IapPremiumFragment.SecondPromptType.DISCOUNT)
                iapFragment.show((context as MainLauncher).supportFragmentManager, "Iap")
            }
            R.id.nav_sms_blocked -> {
                Utils.trackEvent("sms_inbox_menu_block_clicked")
                if (settingsItemPresenter.isIapPurchased()) {
                    val intent = Intent(getContext(), ContactBlockingActivity::class.java)
                    context.startActivity(intent)
                } else {
                    admobRewardedManager.addRewardedListener(this)
                    adapter?.smsThreadsToDeleteData?.singleOrNull()?.let { potentialBlockDelete = it; blockDeleteThreadFlag = true }
                    getIapOfferFragment(Placement.CONTACT_BLOCKING, IAPOrigin.INBOX, IapPremiumFragment.SecondPromptType.DISCOUNT_AFTER_REWARDED).also {
                        it.show((context as MainLauncher).supportFragmentManager, "Iap")
                        Utils.trackEvent("iap_shown")
                    }
                }
            }
            R.id.nav_sms_emojis -> {
                Utils.trackEvent("sms_inbox_menu_emoji_clicked")
                val intent = Intent(getContext(), EmojiActivity::class.java).apply {
                    putExtra("event_source", SmsPlacement.INBOX_VIEW.location)
                }
                context.startActivity(intent)
            }
            R.id.nav_sms_customize -> {
                Utils.trackEvent("sms_inbox_menu_customize_clicked")
                LauncherUtils.sendGoogleCampaignTrack(context, "sms_inbox_menu_customize_clicked")
                Utils.trackEvent("sms_open_chat_customization", CustomizeThemeOrigin.INBOX_MENU.location)
                val intent = Intent(context, CustomizeThemeActivity::class.java)
                context.startActivity(intent)
            }
            R.id.nav_sms_settings -> {
                Utils.trackEvent("sms_inbox_menu_settings_item_clicked")
                val intent = Intent(getContext(), AppSettingsActivity::class.java)
                context.startActivity(intent)
            }
            else -> Toast.makeText(getContext(), "No item selected", Toast.LENGTH_SHORT).show()
        }

        findViewById<DrawerLayout>(R.id.mDrawerLayout).closeDrawer(findViewById<NavigationView>(R.id.messenger_nv))

        return true
    }

    // RewardListener
    override fun onRewardVideoFinished() {

        val layout = FrameLayout.inflate(context, R.layout.layout_reward_prompt_unlocked, null)
        val contactBlocking = DeleteThreadDialog(context, 400, 182, layout, R.style.MessengerDeleteThreadDialog)
        contactBlocking.show()
        val dismissButton = layout.findViewById<TextView>(R.id.rewarded_dismiss)

        dismissButton.setOnClickListener {
            Utils.trackEvent("messenger_reward_video_feature_unlocked")
            contactBlocking.dismiss()
        }

        context?.let { admobRewardedManager.destroyRewardedAd(it) }
        // we have shown the rewarded prompt - remove the listener
        admobRewardedManager.removeRewardedListener(this)

        if (blockDeleteThreadFlag) {
            try {
                val transaction = Transaction(context)
                transaction.deleteThread(potentialBlockDelete.id)
                handleBlockClick(potentialBlockDelete)
                Utils.trackEvent("messenger_inbox_block_delete_thread_reward_finished")
            } catch (e: Exception) {
                e.printStackTrace()
                smsTrackingEventsHelper.trackCrashEvent(this::class.java.name, e.stackTraceToString())
            }
            inboxViewModel.threadList?.value?.dataSource?.invalidate()
            adapter?.resetThreadToDelete()

            findViewById<RecyclerView>(R.id.rv)?.postDelayed({
                adapter?.notifyDataSetChanged()
                Timber.d("notifyDataSetChanged")
            }, 1500)

            blockDeleteThreadFlag = false
        } else {
            Timber.i("onRewardVideoFinished onRewardVideoFinished onRewardVideoFinished")
            val intent = Intent(context, ContactBlockingActivity::class.java)
            context?.startActivity(intent)
        }
    }

    override fun onRewardVideoLoaded() {
    }

    /**
     * A new ContactBlockingDao is created on each call; a thread with a null address is not added
     * to the block list.
     */
    private fun handleBlockClick(thread: SMSThread) {
        contactBlockingDao = ContactBlockingDao(context)
        thread.address?.let { contactBlockingDao?.addBlockedContact(it) }
    }

    /**
     * Tapping the search icon swaps the toolbar for the search field, puts the adapter in search
     * mode and raises the keyboard. Typed text is handled by the debounced watcher set up in
     * initRecyclerView, not here.
     */
    private fun setupSearchBarToggle() {
        val ivSearch = findViewById<ImageView>(R.id.iv_sms_toolbar_search)
        ivSearch.setOnClickListener {
            Utils.trackEvent("mh_search_opened")
            titleToolbar?.setBackgroundColor(Color.parseColor("#0178D4"))
            findViewById<ConstraintLayout>(R.id.toolbar_view).visibility = View.GONE
            findViewById<EditText>(R.id.inboxSearch).visibility = View.VISIBLE
            findViewById<EditText>(R.id.inboxSearch).requestFocus()
            adapter?.isSearchModeActive = true
            showKeyboard()
        }
        val searchEt = findViewById<EditText>(R.id.inboxSearch)
        // Reads the end-side compound drawable at index 2. While a search is loading, that
        // drawable is removed (see the search runnable in initRecyclerView), so
        // compoundDrawables[2] is null. The resulting exception is swallowed by the empty catch
        // and the touch is passed on. A tap on the icon clears the text if there is any, and
        // closes search if the field is already empty.
        searchEt.setOnTouchListener { _, event ->
            try {
                if (event.action == MotionEvent.ACTION_UP) {
                    // touch landed on the trailing (close) drawable
                    if (event.rawX + searchEt.paddingRight >= searchEt.right - searchEt.compoundDrawables[2].bounds.width()) {
                        if (searchEt.text.toString() == "") {
                            Utils.trackEvent("mh_search_closed")
                            closeSearchView(false)
                        } else {
                            Utils.trackEvent("mh_search_text_cleared")
                            searchEt.setText("")
                        }
                        return@setOnTouchListener true
                    }
                }
            } catch (e: Exception) {
            }

            return@setOnTouchListener false
        }

        // Any touch on the list hides the keyboard; returning false lets the list still scroll and
        // handle clicks.
        findViewById<RecyclerView>(R.id.rv).setOnTouchListener { _, _ ->
            hideKeyboard()
            return@setOnTouchListener false
        }
    }


    /**
     * clearText is true only when called from onContentHidden. Setting the text to empty fires the
     * TextWatcher from initRecyclerView, so an empty-query search is scheduled 750 ms later and
     * the full list comes back. The close-icon path passes false, and there the text is already
     * empty.
     */
    private fun closeSearchView(clearText: Boolean) {
        try {
            if (findViewById<EditText>(R.id.inboxSearch) != null) {
                if (clearText && findViewById<EditText>(R.id.inboxSearch)?.text.toString() != "") {
                    findViewById<EditText>(R.id.inboxSearch).setText("")
                }
                findViewById<EditText>(R.id.inboxSearch).visibility = View.GONE
            }
            titleToolbar?.setBackgroundColor(ContextCompat.getColor(context, R.color.cs_white))
            findViewById<ConstraintLayout>(R.id.toolbar_view)?.visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.no_results_view)?.visibility = View.GONE
            adapter?.isSearchModeActive = false
            hideKeyboard()
        } catch (e: Exception) {
            e.printStackTrace()
            smsTrackingEventsHelper.trackCrashEvent(this::class.java.name, e.stackTraceToString())
        }
    }

    /**
     * Uses the search field's window token, so the keyboard for that window is hidden whichever
     * view holds focus.
     */
    private fun hideKeyboard() {
        val imm = findViewById<EditText>(R.id.inboxSearch).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.inboxSearch).windowToken, 0)
    }

    /**
     * Called right after the search field requests focus; SHOW_IMPLICIT makes this an implicit
     * request for the soft keyboard.
     */
    private fun showKeyboard() {
        val imm = findViewById<EditText>(R.id.inboxSearch).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(findViewById<EditText>(R.id.inboxSearch), InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Acts only when the default SMS package equals one of two fixed package names. It then
     * inserts two incoming messages (type 1 is the inbox message type) from the same address into
     * the SMS provider: a customization message and a marker body. initRecyclerView runs it once,
     * guarded by messengerHomeInitFlag, and errors are reported rather than thrown.
     */
    private fun emulateMessagesForMessengerHomePush() {
        try {
            if (Telephony.Sms.getDefaultSmsPackage(context) == "com.myhomescreen.sms" || Telephony.Sms.getDefaultSmsPackage(context) == "com.myhomescreen.messenger.home.emoji.lite") {
                val values = ContentValues()
                values.put("address", "88880000")
                values.put("body", context.getString(R.string.chat_customization_message))
                values.put("type", 1)
                context.contentResolver.insert(Telephony.Sms.CONTENT_URI, values)

                val themeValues = ContentValues()
                themeValues.put("address", "88880000")
                themeValues.put("body", "messenger_home_thread_theme_type")
                themeValues.put("type", 1)
                context.contentResolver.insert(Telephony.Sms.CONTENT_URI, themeValues)

                Timber.d("Insert received msg [%s] into content provider.", "This is my test okay?")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            smsTrackingEventsHelper.trackCrashEvent(this::class.java.name, e.stackTraceToString())
        }
    }

    /**
     * Can run more than once: from init, and again when an ad-free purchase is found. Each run
     * builds a new layout manager and adapter, attaches adapterObserver, passes the current
     * mAdManager, and adds observers and listeners for the thread list, the search field and
     * scrolling. The layout callback reports load time only while the app is the default, once per
     * startTime, and only when the adapter has at least one row.
     */
    private fun initRecyclerView() {
        Timber.d("initRecyclerView")
        startTime = System.currentTimeMillis()
        val llm = NotifyingLinearLayoutManager(getContext())
        llm.mCallback = object : NotifyingLinearLayoutManager.OnLayoutCompleteCallback {
            override fun onLayoutComplete() {
                if (isDefaultMessenger() && previousStartTime != startTime && adapter?.itemCount ?: 0 > 0) {
                    // Track InboxLoadTime
                    previousStartTime = startTime
                    val isFirstLoad = SettingsItemPresenter.getInstance(context).firstInboxLoad
                    // Example: startTime 10,000 and a layout finishing at 10,350 give loadTime
                    // "350"; "search" is "true" whenever the adapter holds a non-empty query.
                    val diff = System.currentTimeMillis() - startTime
                    Timber.i("Finished loading in $diff ms")
                    val map = mutableMapOf<String, String>(
                        "loadTime" to "$diff",
                        "firstLoad" to "$isFirstLoad",
                        "search" to "${adapter?.searchQuery != ""}"
                    )
                    Utils.trackEvent("nbox_load_time", "Inbox", map)
                    SettingsItemPresenter.getInstance(context).firstInboxLoad = false
                }
            }
        }
        SettingsItemPresenter.getInstance(getContext())!!.chatThemeFlag = false

        //Emulate messages for new install messages for MH
        if (!SettingsItemPresenter.getInstance(getContext())!!.messengerHomeInitFlag) {
            emulateMessagesForMessengerHomePush()
            SettingsItemPresenter.getInstance(getContext())!!.messengerHomeInitFlag = true
        }

        // Reset after the emulated inserts, so their provider writes are not counted in the
        // reported load time.
        startTime = System.currentTimeMillis()
        adapter = SmsInboxAdapter(getContext(), this)

        findViewById<RecyclerView>(R.id.rv).layoutManager = llm
        findViewById<RecyclerView>(R.id.rv).adapter = adapter
        adapter?.registerAdapterDataObserver(adapterObserver)
        adapter?.setAdManager(mAdManager)
        smsChatDataImpl = SMSChatDataImpl(getContext())

        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            Timber.e(throwable)
        }
        // Subscription to LiveData from ViewModel
        inboxViewModel.threadList.observe(context as AppCompatActivity, Observer<PagedList<SMSThread>> {

            findViewById<ProgressBar>(R.id.inbox_pb).visibility = View.GONE
            adapter?.submitList(it)
            if (!it.isEmpty()) {
                findViewById<RecyclerView>(R.id.rv).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.no_results_view).visibility = View.VISIBLE
            }
            findViewById<EditText>(R.id.inboxSearch).setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(context, R.drawable.ic_search_24dp), null, ContextCompat.getDrawable(context, R.drawable.ic_close_black_24dp), null
            )

            Timber.i("count the total number of messages unread")
            val count = AtomicInteger()
            GlobalScope.launch(exceptionHandler) {
                countUnreadMessages(count, it, this@SMSInboxView)
            }
        })

        // Worked timing: a keystroke at t = 10,000 ms records lastTextEdit = 10,000 and posts the
        // check for about 10,750. A second keystroke at 10,400 removes that post in onTextChanged
        // and reposts it for about 11,150. When the check runs, the comparison with lastTextEdit +
        // 250 (10,650) then holds.
        val delay: Long = 750
        var lastTextEdit: Long = 0
        val handler = Handler()
        // Starts a search. The lower-cased query goes to the view model filter and to the adapter,
        // the list is hidden behind a progress bar, the close icon is removed and startTime
        // restarts load timing. submitList(null) empties the adapter before the data source is
        // invalidated, and the thread observer restores visibility when results arrive.
        val inputFinishChecker = Runnable {
            if (System.currentTimeMillis() > lastTextEdit + delay - 500) {
                Utils.trackEvent("mh_new_query_searched")
                val q = findViewById<EditText>(R.id.inboxSearch).text.toString().lowercase()
                inboxViewModel.updateFilterQuery(q)
                adapter?.searchQuery = q
                findViewById<RecyclerView>(R.id.rv).visibility = View.INVISIBLE
                findViewById<RelativeLayout>(R.id.no_results_view).visibility = View.GONE
                findViewById<ProgressBar>(R.id.inbox_pb).visibility = View.VISIBLE
                findViewById<EditText>(R.id.inboxSearch).setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(context, R.drawable.ic_search_24dp), null, null, null
                )
                startTime = System.currentTimeMillis()
                adapter?.submitList(null)
                inboxViewModel?.threadList?.value?.dataSource?.invalidate()
            }
        }

        // Debounce: run the search once typing has paused
        findViewById<EditText>(R.id.inboxSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                handler.removeCallbacks(inputFinishChecker)
            }

            override fun afterTextChanged(s: Editable?) {
                lastTextEdit = System.currentTimeMillis()
                handler.postDelayed(inputFinishChecker, delay)
            }
        })

        // Away from the top, the toolbar takes the toolbar_elevation dimension; at the top it uses
        // a fixed 10, since View.elevation is given in pixels.
        findViewById<RecyclerView>(R.id.rv)!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.canScrollVertically(-1)) {
                    titleToolbar!!.elevation = resources.getDimensionPixelSize(R.dimen.toolbar_elevation).toFloat()
                } else {
                    titleToolbar!!.elevation = 10f
                }
            }
        })

    }

    /**
     * Requires the container's parent to be a FrameLayout, since its params are cast to
     * FrameLayout.LayoutParams; the params are reassigned so that the new margin takes effect.
     */
    private fun adjustLayoutParams(view: View) {
        view.findViewById<View>(R.id.nav_bar_bg).visibility = View.GONE
        val container = view.findViewById<View>(R.id.inbox_container)
        val containerParams = container.layoutParams
        (containerParams as FrameLayout.LayoutParams).bottomMargin = 0
        container.layoutParams = containerParams
    }

    /**
     * Returns true when the result belongs to this view. A successful default-app request (14278)
     * moves on to the runtime permission request and, on the first load, fetches ads. Any composer
     * result (241) is handled whatever its resultCode. Only in interstitial group 1, and only when
     * the chat recorded a back press, is the flag cleared and the ad shown, so one back press
     * leads to at most one ad.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        Timber.d("onActivityResult")
        if (14278 == requestCode && resultCode == Activity.RESULT_OK) {
            requestPermissions()
            if (firstLoad) {
                fetchAds()
                firstLoad = false
            }
            return true
        } else if (241 == requestCode) {
            Timber.d("request code: %s", requestCode)
            if (SettingsItemPresenter.getInstance(getContext()).inboxAdMobInterstitialTest == 1) {
                if (InboxChatAdMobLoader.pressedBackInChat) {
                    InboxChatAdMobLoader.pressedBackInChat = false
                    InboxChatAdMobLoader.showAd()
                }
            }
            return true
        } else if (241 == requestCode && resultCode == 0) {
            return true
        }
        return false
    }

    /**
     * Runs on each attach. When the app has neither the permissions nor the default role, the
     * setup prompt is shown using the same prompt-count rule as the drawer button. The
     * sent-message receiver is registered here and unregistered in onDetachedFromWindow, so each
     * attach is paired with a detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Timber.d("onAttachedToWindow")
        startTime = System.currentTimeMillis()
        if (!hasPermissions() && !isDefaultMessenger()) {
            val smsRequestCount = SettingsItemPresenter.getInstance(getContext()).smsPromptCount
            if (smsRequestCount > 1) {
                smsEnableAlt!!.visibility = View.VISIBLE
            } else {
                notStartedView!!.visibility = View.VISIBLE
            }
            findViewById<ImageButton>(R.id.toolbar_more).visibility = View.GONE
        }

        val sentFilter = IntentFilter()
        // Registered as not exported, so broadcasts for these two actions from other apps do not
        // reach the receiver.
        sentFilter.addAction("com.myhomescreen.messenger.home.emoji.lite.action.MMS_SENT")
        sentFilter.addAction("com.myhomescreen.messenger.home.emoji.lite.action.SMS_SENT")
        ContextCompat.registerReceiver(context, sentReceiver, sentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

    }

    /**
     * Stops the service callbacks and destroys the ad manager, but keeps the bound service
     * references, so a later fetchThreads only re-registers instead of binding again. If the
     * receiver was never registered, unregisterReceiver throws IllegalArgumentException, which is
     * logged and reported.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Timber.d("onDetachedFromWindow")
        smsPollingService?.unregisterCallback(this)
        if (mmsObserverService != null) {
            mmsObserverService!!.setCallback(null)
        }

        mAdManager?.destroy()
        try {
            context?.unregisterReceiver(sentReceiver)
        } catch (e: IllegalArgumentException) {
            Timber.e(e.localizedMessage)
            smsTrackingEventsHelper.trackCrashEvent(this::class.java.name, e.stackTraceToString())
        }

    }

    /**
     * Binds the SMS polling service through the app's services manager. On connection, the service
     * is taken from the shared binder type, stored and given this view as its callback. A
     * disconnect leaves the stored reference in place.
     */
    private fun bindToService() {
        val serviceConnection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                if (service is BaseBoundService.NotificationServiceBinder<*>) {
                    smsPollingService = service.getService() as SMSPollingService?
                    smsPollingService!!.registerCallback(this@SMSInboxView)
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }
        LauncherApp.servicesManager.bindService(Intent(context, SMSPollingService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Both the SMS and the MMS callbacks only invalidate the paged data source; the thread
     * observer set up in initRecyclerView then receives the new list.
     */
    override fun onSmsReceived() {
        Timber.d("SMS Received")
        inboxViewModel?.threadList?.value?.dataSource?.invalidate()
    }

    override fun onSmsRejected() {
    }

    override fun onMmsReceived() {
        Timber.d("MMS Received")
        inboxViewModel?.threadList?.value?.dataSource?.invalidate()
    }


    /**
     * Called by the adapter with its current selection. A non-empty selection switches the toolbar
     * into action mode: the count becomes the title, the trash, pin, sleep, mark-unread and close
     * icons appear, the menu and search are hidden, and new click listeners are bound for that
     * selection. An empty selection restores the default toolbar. Each listener ends by leaving
     * action mode and resetting the adapter's selection.
     */
    override fun onThreadChange(smsThreadsIds: ArrayList<String>) {
        startTime = System.currentTimeMillis()

        if (smsThreadsIds.isNotEmpty()) {
            titleToolbar?.setBackgroundColor(Color.parseColor("#0178D4"))
            val tvTitle = findViewById<TextView>(R.id.toolbar_title)
            tvTitle.setTextColor(ContextCompat.getColor(context, R.color.cs_white))
            tvTitle.text = smsThreadsIds.size.toString()

            val ivTrash = findViewById<ImageView>(R.id.iv_sms_toolbar_trash)
            ivTrash.visibility = View.VISIBLE

            val ivPin = findViewById<ImageView>(R.id.iv_sms_toolbar_pin)
            ivPin.visibility = View.VISIBLE

            val ivOptClose = findViewById<ImageView>(R.id.iv_sms_toolbar_opt_close)
            ivOptClose.visibility = View.VISIBLE

            val ivMark = findViewById<ImageView>(R.id.iv_sms_toolbar_mark_unread)
            ivMark.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_sms_toolbar_sleep).visibility = View.VISIBLE

            val ivVertOpt = findViewById<ImageButton>(R.id.toolbar_more)
            ivVertOpt.visibility = View.GONE

            val ivSearch = findViewById<ImageView>(R.id.iv_sms_toolbar_search)
            ivSearch.visibility = View.GONE
            Timber.d("Show trash icon")
            // Closing action mode clears the passed list and the adapter's selection and redraws
            // every row, without reloading data.
            ivOptClose.setOnClickListener {
                tvTitle.setTextColor(ContextCompat.getColor(context, R.color.mh_text_dark))
                titleToolbar?.setBackgroundColor(Color.parseColor("#FFFFFF"))

                ivTrash.visibility = View.GONE
                ivPin.visibility = View.GONE
                findViewById<ImageView>(R.id.iv_sms_toolbar_sleep).visibility = View.GONE
                ivOptClose.visibility = View.GONE
                findViewById<ImageView>(R.id.iv_sms_toolbar_mark_unread).visibility = View.GONE
                findViewById<ImageButton>(R.id.toolbar_more).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_sms_toolbar_search).visibility = View.VISIBLE
                tvTitle.text = this.context.getString(R.string.app_name)
                Timber.d("Hide trash icon")
                Utils.trackEvent("messenger_inbox_opt_close")
                smsThreadsIds.clear()
                adapter?.resetThreadToDelete()
                adapter?.notifyDataSetChanged()
            }

            Timber.i("switch show pin icon")
            // Turns the adapter's selection into a list of ids by trimming its toString form.
            // Example: [12, 40] prints as "[12, 40]" and becomes ["12", "40"]; an empty selection
            // becomes [""].
            val pinnedArray = "${adapter?.smsThreadsToDelete}"
                .replace("[", "").replace("]", "").replace(" ", "").trim().split(",")

            // Stored pins are comma-separated ids, and an empty stored value means no pins.
            // Example: pins "7,12,40" and selection ["12", "40"] intersect to {12, 40}, which
            // contains the whole selection, so the unpin icon is shown; pins "7,12" would give
            // only {12} and the pin icon.
            val pinned = prefs.getString("sms_inbox_pinned", "") ?: ""
            var pinnedArrayTemp = listOf<String>()
            if (pinned != "") {
                pinnedArrayTemp = pinned.trim().split(",")
            }

            if (pinnedArrayTemp.intersect(pinnedArray).containsAll(pinnedArray)) {
                Timber.i("switch show unpin icon")
                ivPin.setImageResource(R.drawable.ic_inbox_unpin)
            } else {
                Timber.i("switch show pin icon")
                ivPin.setImageResource(R.drawable.ic_inbox_pin)
            }

            // Uses the pin state computed when the selection last changed. Unpin removes the
            // selection: "7,12,40" minus ["12", "40"] is stored as "7". Pin takes the union:
            // "7,12" with ["12", "40"] is stored as "7,12,40". Removing every pin stores an empty
            // string, which reads back as no pins.
            ivPin.setOnClickListener {
                findViewById<ImageView>(R.id.iv_sms_toolbar_trash).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_sms_toolbar_pin).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_sms_toolbar_sleep).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_sms_toolbar_opt_close).visibility = View.GONE
                findViewById<ImageButton>(R.id.toolbar_more).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_sms_toolbar_search).visibility = View.VISIBLE
                findViewById<TextView>(R.id.toolbar_title).text = this.context.getString(R.string.app_name)
                Timber.d("Hide trash icon")
                Timber.d("Hide pin icon")
                Timber.d("smsThreadsToDeletePosition: ${adapter?.smsThreadsToDeletePosition}")
                Timber.d("smsThreadsIds: $smsThreadsIds")
                titleToolbar?.setBackgroundColor(Color.parseColor("#FFFFFF"))
                tvTitle.setTextColor(ContextCompat.getColor(context, R.color.mh_text_dark))

                var str = ""

                if (pinnedArrayTemp.intersect(pinnedArray).containsAll(pinnedArray)) {
                    Utils.trackEvent("messenger_inbox_unpin_thread")
                    str = "${pinnedArrayTemp.subtract(pinnedArray).distinct()}"
                        .replace("[", "").replace("]", "").replace(" ", "")
                } else {
                    Utils.trackEvent("messenger_inbox_pin_thread")
                    str = "${pinnedArrayTemp.union(pinnedArray).distinct()}"
                        .replace("[", "").replace("]", "").replace(" ", "")
                }
                prefs.edit().putString("sms_inbox_pinned", str).commit()

                inboxViewModel.threadList.value?.dataSource?.invalidate()
                smsThreadsIds.clear()
                adapter?.resetThreadToDelete()
                adapter?.notifyDataSetChanged()
            }

            // Adds each selected id to unreadMarkSet and reloads the list. With nothing selected
            // the click does nothing, and the toolbar stays in action mode.
            ivMark.setOnClickListener {
                Timber.d("smsThreadsToUnreadPosition: ${adapter?.smsThreadsToDeletePosition}")

                val threadsToMark = adapter?.smsThreadsToDelete

                if (threadsToMark != null && threadsToMark.isNotEmpty()) {
                    for (s in threadsToMark) {
                        unreadMarkSet.add(s)
                    }

                    Utils.trackEvent("messenger_inbox_mark_unread_clicked")

                    inboxViewModel.threadList?.value?.dataSource?.invalidate()

                    findViewById<ImageView>(R.id.iv_sms_toolbar_trash).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_sms_toolbar_pin).visibility = View.GONE
                    ivMark.visibility = View.GONE

                    findViewById<ImageView>(R.id.iv_sms_toolbar_opt_close).visibility = View.GONE
                    findViewById<ImageButton>(R.id.toolbar_more).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_sms_toolbar_search).visibility = View.VISIBLE

                    findViewById<TextView>(R.id.toolbar_title).text = this.context.getString(R.string.app_name)

                    titleToolbar?.setBackgroundColor(Color.parseColor("#FFFFFF"))
                    tvTitle.setTextColor(ContextCompat.getColor(context, R.color.mh_text_dark))

                    smsThreadsIds.clear()
                    adapter?.resetThreadToDelete()
                    adapter?.notifyDataSetChanged()
                }
            }

            // Confirming joins the selected ids with '#' and drops the trailing one, so ["12",
            // "40"] gives "12#40", which overwrites any earlier sleep list. It then starts the
            // one-hour sleepTimer and reloads; when the timer finishes, the list is emptied.
            // Cancel, or confirm with an empty selection, only dismisses the dialog.
            findViewById<ImageView>(R.id.iv_sms_toolbar_sleep).setOnClickListener {
                Timber.d("smsThreadsToSleepPosition: ${adapter?.smsThreadsToDeletePosition}")

                val layout = FrameLayout.inflate(
                    context,
                    R.layout.dialog_sleep_sms_thread,
                    null
                )
                val deleteThreadDialog = DeleteThreadDialog(context, 343, 182, layout, R.style.MessengerDeleteThreadDialog)
                deleteThreadDialog.show()
                val cancel = layout.findViewById<TextView>(R.id.cancel_sleep_sms_thread)
                val confirm = layout.findViewById<TextView>(R.id.confirm_sleep_sms_thread)

                cancel.setOnClickListener {
                    Utils.trackEvent("messenger_inbox_cancel_sleep_thread")
                    deleteThreadDialog.dismiss()
                }
                confirm.setOnClickListener {
                    val smsThreads: ArrayList<String>? = adapter?.smsThreadsToDelete
                    if (smsThreads != null && smsThreads.isNotEmpty()) {
                        var str = ""
                        for (item in smsThreads) {
                            str += "$item#"
                        }
                        Timber.d("Sleeping thread totalStr $str")
                        prefs.edit()?.putString("sms_inbox_sleep", str.dropLast(1))?.commit()
                        Utils.trackEvent("messenger_inbox_sleep_thread")
                        sleepTimer.start()
                        inboxViewModel?.threadList?.value?.dataSource?.invalidate()

                        findViewById<ImageView>(R.id.iv_sms_toolbar_trash).visibility = View.GONE
                        findViewById<ImageView>(R.id.iv_sms_toolbar_pin).visibility = View.GONE
                        findViewById<ImageView>(R.id.iv_sms_toolbar_sleep).visibility = View.GONE
                        findViewById<ImageView>(R.id.iv_sms_toolbar_opt_close).visibility = View.GONE
                        findViewById<ImageButton>(R.id.toolbar_more).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.iv_sms_toolbar_search).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.toolbar_title).text = this.context.getString(R.string.app_name)

                        titleToolbar?.setBackgroundColor(Color.parseColor("#FFFFFF"))
                        tvTitle.setTextColor(ContextCompat.getColor(context, R.color.mh_text_dark))

                        adapter?.resetThreadToDelete()
                        adapter?.notifyDataSetChanged()
                    }
                    deleteThreadDialog.dismiss()

                }
            }

            // Confirming first tracks one delete event per selected thread, labelled spam, contact
            // or plain, and then deletes each id through Transaction. The loop sits inside a
            // single try, so an exception ends the remaining deletions and is only printed. The
            // list reloads and rows are redrawn 1.5 s later; the trash event and the dismiss run
            // even with nothing selected.
            ivTrash.setOnClickListener {
                Timber.d("smsThreadsToDeletePosition: ${adapter?.smsThreadsToDeletePosition}")

                val layout = FrameLayout.inflate(
                    context,
                    R.layout.dialog_delete_sms_thread,
                    null
                )
                val deleteThreadDialog = DeleteThreadDialog(context, 343, 182, layout, R.style.MessengerDeleteThreadDialog)
                deleteThreadDialog.show()
                val cancel = layout.findViewById<TextView>(R.id.cancel_delete_sms_thread)
                val confirm = layout.findViewById<TextView>(R.id.confirm_delete_sms_thread)

                cancel.setOnClickListener {
                    Utils.trackEvent("messenger_inbox_cancel_delete_thread")
                    deleteThreadDialog.dismiss()
                }
                confirm.setOnClickListener {
                    val data = adapter?.smsThreadsToDeleteData
                    data?.forEach {
                        when {
                            it.isSpamThread() ->
                                Utils.trackEvent("messenger_inbox_delete_thread", "spam")
                            it.contactName != null ->
                                Utils.trackEvent("messenger_inbox_delete_thread", "contact")
                            else ->
                                Utils.trackEvent("messenger_inbox_delete_thread")
                        }
                    }


                    val smsThreads: ArrayList<String>? = adapter?.smsThreadsToDelete
                    if (smsThreads != null && smsThreads.isNotEmpty()) {
                        val transaction = Transaction(context)
                        try {
                            for (thread in smsThreads) {
                                Timber.d("Deleting thread %s", thread)
                                transaction.deleteThread(thread)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        inboxViewModel?.threadList?.value?.dataSource?.invalidate()

                        findViewById<ImageView>(R.id.iv_sms_toolbar_trash).visibility = View.GONE
                        findViewById<ImageView>(R.id.iv_sms_toolbar_pin).visibility = View.GONE
                        findViewById<ImageView>(R.id.iv_sms_toolbar_sleep).visibility = View.GONE
                        findViewById<ImageView>(R.id.iv_sms_toolbar_opt_close).visibility = View.GONE
                        findViewById<ImageButton>(R.id.toolbar_more).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.iv_sms_toolbar_search).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.toolbar_title).text = this.context.getString(R.string.app_name)

                        titleToolbar?.setBackgroundColor(Color.parseColor("#FFFFFF"))
                        tvTitle.setTextColor(ContextCompat.getColor(context, R.color.mh_text_dark))

                        adapter?.resetThreadToDelete()
                        findViewById<RecyclerView>(R.id.rv)?.postDelayed({
                            adapter?.notifyDataSetChanged()
                            Timber.d("notifyDataSetChanged")
                        }, 1500)
                    }
                    Utils.trackEvent("sms_toolbar_trash_clicked")
                    deleteThreadDialog.dismiss()

                }
            }
        } else {
            findViewById<ImageView>(R.id.iv_sms_toolbar_trash).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_sms_toolbar_pin).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_sms_toolbar_sleep).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_sms_toolbar_opt_close).visibility = View.GONE
            findViewById<ImageButton>(R.id.toolbar_more).visibility = View.VISIBLE
            findViewById<TextView>(R.id.toolbar_title).text = this.context.getString(R.string.app_name)
            findViewById<ImageView>(R.id.iv_sms_toolbar_search).visibility = View.VISIBLE

            titleToolbar?.setBackgroundColor(Color.parseColor("#FFFFFF"))

            findViewById<TextView>(R.id.toolbar_title).setTextColor(ContextCompat.getColor(context, R.color.mh_text_dark))
            Timber.d("Hide trash icon")

        }
    }

    /**
     * Pull-to-refresh fetches ads only while the app is the default, then reloads threads. The
     * indicator is switched off at once rather than when the data arrives, and fetchAds,
     * onAdFetched and onAdError may switch it off again. Finally the adapter's selection list is
     * stored in smsThreadsIds and only logged.
     */
    override fun onRefresh() {
        Timber.d("onRefresh")
        refreshLayout?.isRefreshing = true

        Timber.d("Getting Ad")
        if (isDefaultMessenger()) {
            fetchAds()
        }

        inboxViewModel.threadList.value?.dataSource?.invalidate()

        refreshLayout?.isRefreshing = false

        smsThreadsIds = adapter?.smsThreadsToDelete as ArrayList<String>
        if (smsThreadsIds.isNotEmpty()) {
            Timber.d("Message to be deleted is not empty")
        } else {
            Timber.d("Message to be deleted is empty")
        }

    }

    /**
     * resultCode is the result code of the broadcast being received, set by whoever sent the
     * sent-status broadcast; both outcomes are only logged.
     */
    private inner class SentReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("onReceive")

            when (resultCode) {
                Activity.RESULT_OK -> {
                    val messageUri = intent.getStringExtra("message_uri")
                    if (messageUri != null) {
                        Timber.d("Message was sent successfully result code is: %s", resultCode)
                        Timber.d("Sent extra: %s", messageUri)
                    }
                }
                else -> {
                    Timber.e("Sending Message failed with result code %d", resultCode)
                }
            }
        }
    }


    /**
     * Always invalidates the data source first. It then shows or hides the setup views according
     * to the default-app check, and applies the alternative button style when
     * walkthrough_design_style_test is 1. Only when the app is the default does it go on to bind,
     * or re-register with, the two services. Called from invalidate, from a show after resume and
     * from the permission callback.
     */
    private fun fetchThreads() {
        FirebaseCrashlytics.getInstance().log("Fetch Threads")

        startTime = System.currentTimeMillis()
        inboxViewModel?.threadList?.value?.dataSource?.invalidate()

        // Services are bound only while this app is the default SMS app. Each one is bound only
        // while its reference is still null, and the reference is set asynchronously when the
        // connection arrives; once set, this view registers with the service again.
        val isDefault = isDefaultMessenger()
        if (isDefault) {
            smsEnableAlt!!.visibility = View.GONE
            notStartedView!!.visibility = View.GONE
            findViewById<ImageButton>(R.id.toolbar_more).visibility = View.VISIBLE
        } else {
            val smsRequestCount = SettingsItemPresenter.getInstance(getContext()).smsPromptCount
            if (smsRequestCount > 1) {
                smsEnableAlt!!.visibility = View.VISIBLE
            } else {
                notStartedView!!.visibility = View.VISIBLE
            }
            findViewById<ImageButton>(R.id.toolbar_more).visibility = View.GONE

            if (PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("walkthrough_design_style_test", 0) == 1) {
                val btnSetDefault = notStartedView!!.findViewById<Button>(R.id.sms_start_new)
                btnSetDefault.background = context?.getDrawable(R.drawable.ic_bg_messenger_btn_concept_a)
                btnSetDefault.setTextColor(Color.parseColor("#000000"))

            }
        }


        if (!isDefault) {
            return
        }

        if (smsPollingService == null) {
            bindToService()
        } else {
            // A detach unregistered this view; the bound service takes it back.
            smsPollingService!!.registerCallback(this)
        }

        // Same bind-or-re-register pattern as the polling service, here for the MMS observer;
        // onDetachedFromWindow passes null to setCallback, and this branch passes the view back
        // in.
        if (mmsObserverService == null) {
            val mmsObsIntent = Intent(getContext(), MmsObserverService::class.java)
            val serviceObsConnection: ServiceConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    if (service is BaseBoundService.NotificationServiceBinder<*>) {
                        mmsObserverService = service.getService() as MmsObserverService?
                        mmsObserverService!!.setCallback(this@SMSInboxView)
                    }
                }

                override fun onServiceDisconnected(name: ComponentName) {}

            }
            LauncherApp.servicesManager.bindService(mmsObsIntent, serviceObsConnection, Context.BIND_AUTO_CREATE)
        } else {
            mmsObserverService!!.setCallback(this)
        }
    }



    /**
     * getAd is called only under the same ad-source or kill-switch condition used when the manager
     * was created, while adLoading is set whenever a manager exists. Without a manager, the
     * refresh indicator is stopped.
     */
    private fun fetchAds() {
        if (mAdManager != null) {
            if (SettingsItemPresenter.getInstance(context).messengerInboxAdSource == "yahoo" || experimentManager.getAdMobKillSwitchState()) {
                mAdManager?.getAd(this@SMSInboxView)
            }
            adLoading = true
        } else {
            refreshLayout?.isRefreshing = false
        }
    }

    /**
     * Shows the right-swipe premium offer when shouldShowIapOffer allows it; onContentShown calls
     * this at every show.
     */
    private fun checkPremiumStatus() {
        if (shouldShowIapOffer()) {
            showIapOffer()
        }
    }

    /**
     * Returns false for buyers, for the first two counted swipes, and while an offer fragment is
     * on screen. Example: a stored count of 0 becomes 1, then 2, and from the third call on it
     * stays 2 and the time check runs. The offer shows once more than 24 hours have passed since
     * the stored dismiss time. With no stored time, the default is 0 if a prompt was shown before,
     * which passes at once, or the current time otherwise, which fails.
     */
    private fun shouldShowIapOffer(): Boolean {
        if (settingsItemPresenter.isIapPurchased()) return false
        val rightSwipeCount = prefs.getInt("messenger_rightswipe_count", 0)
        if (rightSwipeCount < 2) {   // show after second right swipe
            prefs.edit().apply {
                putInt("messenger_rightswipe_count", rightSwipeCount + 1)
                commit()
            }
            return false
        }
        val activity = context as AppCompatActivity

        val fragment = activity.supportFragmentManager.findFragmentByTag("iap_premium_periodic_offer")
        if (fragment is IapPremiumFragment) return false

        val dayInMillis = TimeUnit.HOURS.toMillis(24)
        val hasShownIapPrompt = settingsItemPresenter.hasShownIapPrompt()

        val showOfferTime = prefs.getLong("sms_iap_periodic_time", if (hasShownIapPrompt) 0L else Date().time)
        return showOfferTime < Date().time - dayInMillis
    }

    /**
     * setShowsDialog(false) makes the fragment draw as a normal view rather than in its own dialog
     * window; retainInstance = false keeps it from being retained across activity recreation.
     */
    private fun getIapOfferFragment(placement: Placement, origin: IAPOrigin, secondPromptType: IapPremiumFragment.SecondPromptType): IapPremiumFragment {
        return IapPremiumFragment.create(placement, origin, secondPromptType).apply {
            setShowsDialog(false)
            retainInstance = false
        }
    }

    /**
     * Adds the offer into sms_iap_offer_container under the tag that shouldShowIapOffer and the
     * ad-free observer look up. Dismissing it stores the current time, which starts the 24-hour
     * wait, and removes the fragment. commitAllowingStateLoss lets both transactions run even
     * after the activity has saved its state.
     */
    private fun showIapOffer() {
        val activity = context as AppCompatActivity
        val offerFragment = getIapOfferFragment(Placement.UNIQUE_CONTENT, IAPOrigin.RIGHTSWIPE, IapPremiumFragment.SecondPromptType.NONE)
        offerFragment.setOnDismiss {
            Utils.trackEvent("iap_right_swipe_closed")
            prefs.edit().putLong("sms_iap_periodic_time", Date().time).apply()
            val fragment = activity.supportFragmentManager.findFragmentByTag("iap_premium_periodic_offer")
            (fragment as? IapPremiumFragment)?.run {
                activity.supportFragmentManager.beginTransaction().apply {
                    setCustomAnimations(R.anim.fragment_enter_from_left, R.anim.fragment_exit_to_right)
                    remove(this@run)
                    commitAllowingStateLoss()
                }
            }
        }

        Utils.trackEvent("iap_right_swipe_shown")

        activity.supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.fragment_enter_from_left, R.anim.fragment_exit_to_right)
            replace(R.id.sms_iap_offer_container, offerFragment, "iap_premium_periodic_offer")
            commitAllowingStateLoss()
        }
    }

    /**
     * True only when all four SMS_PERMS are granted.
     */
    private fun hasPermissions(): Boolean = EasyPermissions.hasPermissions(context, *SMS_PERMS)

    private fun requestPermissions() {
        getContext().let {
            EasyPermissions.requestPermissions(it as Activity, "Please grant access to read SMS messages in order to continue", 202, *SMS_PERMS)
        }
    }

    private fun requestDefault() {
        // On Q and later the SMS role is requested through RoleManager. If the role is
        // unavailable, no request is started, but the count below still increases. Older versions
        // use the ACTION_CHANGE_DEFAULT intent. Both paths use code 14278, which
        // handleActivityResult handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = getContext().getSystemService(RoleManager::class.java)
            if (roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                val roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
                (getContext() as Activity).startActivityForResult(roleRequestIntent, 14278)
            }
        } else {
            val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getContext().packageName)
            (getContext() as Activity).startActivityForResult(intent, 14278)
        }

        // On P and later, the guideline screen is started right after the request. The prompt
        // count rises on every call: the first call takes it from 0 to 1 and the next from 1 to 2,
        // after which the setup screens show the alternative settings prompt, because the count is
        // then above 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getContext().startActivity(Intent(getContext(), SmsPermissionGuidelineActivity::class.java))
        }

        val smsRequestCount = SettingsItemPresenter.getInstance(getContext()).smsPromptCount
        SettingsItemPresenter.getInstance(getContext()).smsPromptCount = smsRequestCount + 1

    }

    /**
     * EasyPermissions runs methods annotated for request 202 once all of that request's
     * permissions are granted; this one reloads threads, which also binds the services when the
     * app is the default.
     */
    @AfterPermissionGranted(202)
    fun afterPermissionRequested() {
        fetchThreads()
    }


    /**
     * Rechecks ad-free status, using both the stored flag and the latest purchase list, so an ad
     * that arrives after a purchase is dropped. Otherwise each styling value from
     * experimentManager is logged and passed to the adapter along with the ad and the current
     * manager. For an ad-free user both ad fields in the adapter are cleared instead.
     */
    override fun onAdFetched(ad: AdUnit) {
        Timber.i("AdUnit Fetched inbox")
        FirebaseCrashlytics.getInstance().log("AdUnit Fetched")

        refreshLayout?.isRefreshing = false
        adLoading = false

        if (!settingsItemPresenter.isAdFree() && billingViewModel.purchaseListLiveData.value?.any { adFreeSkus.contains(it.sku) } != true) {
            val style = experimentManager.getMessengerInboxAdStyling()
            Timber.d("InitAdStyle $style")
            val buttonColor = experimentManager.getMessengerAdUnitButtonColor()
            Timber.d("InitAdStyle $buttonColor")
            val iconUrl = experimentManager.getMessengerAdUnitIconUrl()
            Timber.d("InitAdStyle $iconUrl")
            val adTextLines = experimentManager.getMessengerAdUnitTextLines()
            Timber.d("InitAdStyle $adTextLines")
            val buttonTextColor = experimentManager.getMessengerAdUnitButtonTextColor()
            Timber.d("InitAdStyle $buttonTextColor")
            val buttonRoundCorner = experimentManager.getMessengerAdUnitButtonRoundCorner()
            Timber.d("InitAdStyle $buttonRoundCorner")
            val buttonSize = experimentManager.getMessengerAdUnitButtonSize()
            Timber.d("InitAdStyle $buttonSize")

            adapter?.setAdUnitObj(ad)
            adapter?.setAdManager(mAdManager)
            adapter?.setAdStylingValue(style)
            adapter?.setAdUnitButtonColor(buttonColor)
            adapter?.setAdUnitIconUrl(iconUrl)
            adapter?.setAdTextLines(adTextLines)
            adapter?.setAdUnitButtonTextColor(buttonTextColor)
            adapter?.setAdUnitButtonSize(buttonSize)
            adapter?.setAdUnitButtonRoundCorner(buttonRoundCorner)
        } else {
            adapter?.setAdUnit(null)
            adapter?.setAdUnitObj(null)
        }
    }

    /**
     * Removes the ad manager and the ad unit from the adapter; the next onAdFetched sets the
     * manager again.
     */
    override fun onAdError(t: Throwable) {
        refreshLayout?.isRefreshing = false
        adLoading = false

        adapter?.setAdManager(null)
        adapter?.setAdUnit(null)
    }


    /**
     * Shows the default-launcher prompt only in widget mode, and only while this launcher is not
     * the default; both the panel and its button lead to widgetDefault.
     */
    fun toggleSMSWidgetDefault(isSmsWidget: Boolean, app: Application) {
        if (isSmsWidget && !DefaultLauncher.isDefaultLauncher(app)) {
            Utils.trackEvent("widget_inbox_default_shown")
            smsWidgetDefaultView?.visibility = View.VISIBLE
            smsWidgetDefaultView?.setOnClickListener { widgetDefault() }
            widgetDefaultButton?.setOnClickListener { widgetDefault() }
        } else smsWidgetDefaultView?.visibility = View.GONE
    }

    /**
     * Records where the default-launcher request came from. On Q and later it opens the home
     * settings screen as a new task; on earlier versions it clears the launcher defaults so that
     * the app chooser appears.
     */
    private fun widgetDefault() {
        Utils.trackEvent("widget_inbox_default_clicked")
        SettingsItemPresenter.getInstance(getContext()).setDefaultSource("inbox_sms_widget_option")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val intent = Intent(Settings.ACTION_HOME_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            getContext()?.startActivity(intent)
        } else {
            getContext()?.let { DefaultLauncher.clearDefaultsForNewAppChooser(it) }
        }
    }


    override fun getCustomScreenId(): Long {
        return -306L
    }

    override fun getType(): String {
        return "sms"
    }

    /**
     * Used for the reward, sleep and delete dialogs; it sets the given view as content and centers
     * the window. The view must be non-null, because it is passed to setContentView with !!.
     */
    class DeleteThreadDialog(
        context: Context,
        width: Int,
        height: Int,
        view: View?,
        themeResId: Int
    ) : Dialog(context, themeResId) {
        init {
            setContentView(view!!)
            val window = window
            val wlp = window?.attributes
            wlp?.gravity = Gravity.CENTER
            window?.attributes = wlp
        }
    }

    override fun onThreadClicked() {
    }
}
