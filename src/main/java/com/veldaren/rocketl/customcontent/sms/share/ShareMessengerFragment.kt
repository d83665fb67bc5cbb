/*
 * Shows a dialog that previews an emoji file and lists SMS threads, so the user can send the emoji
 * to a thread through the adapter or to other apps through a system chooser. onCreateView reads
 * the shareUri, filePath and emoji arguments, and onViewCreated wires the activity-scoped thread
 * view model into the adapter and caches coin status and coin SKUs from the billing view model.
 * Each button records an action code and asks the billing view model to buy the emoji; when coins
 * later increase, an observer retries that recorded action and resets it. onResume reloads the
 * thread list, and onStop closes the dialog.
 */
package com.veldaren.rocketl.customcontent.sms.share

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.emojistore.EmojiViewModel
import com.veldaren.rocketl.emojistore.Injection
import com.veldaren.rocketl.emojistore.model.Emoji
import com.veldaren.rocketl.emojistore.model.EmojiType
import com.veldaren.rocketl.emojistore.ui.EmojiAdapter
import com.veldaren.rocketl.emojistore.ui.MissingCoinsIapFragment
import com.veldaren.rocketl.iap.BillingViewModel
import com.veldaren.rocketl.iap.lifecycle.CoinChangeEvent
import com.veldaren.rocketl.iap.lifecycle.CoinChangeLifecycleObserver
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import com.veldaren.rocketl.iap.localdb.CoinsStatus
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.Utils

import java.io.File

import timber.log.Timber

class ShareMessengerFragment : DialogFragment(), ShareMessengerAdapter.ShareMessengerListener {

    /**
     * Null until onViewCreated builds it, so onResume before that point has nothing to reload.
     */
    private var conversationsViewModel: ShareMessengerViewModel? = null
    /**
     * Both paths fall back to an empty string when the argument is missing.
     */
    private var shareUri: String = ""
    private var filePath: String = ""
    private var adapter: ShareMessengerAdapter? = null
    private var smsThreads = ArrayList<SMSThread>()
    private var rv: RecyclerView? = null
    private var title: TextView? = null
    private var progressBar: ProgressBar? = null
    private var emojiImageView: ImageView? = null
    /**
     * Pending action code read by the coin observer: 0 none, 1 new message, 2 other apps.
     */
    private var currentUserAction = 0
    /**
     * Latest values pushed by billingViewModel; both stay null until the first emission, and coins
     * is passed as-is to purchaseEmoji.
     */
    private var coins: CoinsStatus? = null
    private var iapCoinSkus: List<AugmentedSkuDetails>? = null
    private var emoji: Emoji? = null
    /**
     * Assigned in onViewCreated; reading it earlier throws.
     */
    lateinit var emojiViewModel: EmojiViewModel

    private val billingViewModel: BillingViewModel by activityViewModels()

    /**
     * Registered on the adapter in initRecyclerView.
     */
    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            // cap the list height once there are more than four threads, and keep it scrolled to the top
            Timber.d("There are %s conversations", itemCount)
            // The count is per insertion batch, not the list total: one insert of 5 rows sets the
            // height to 520 pixels, but two inserts of 3 rows never do.
            if (itemCount > 4) {
                rv?.layoutParams?.height = 520
            }
            // Scrolls only when rows land at the top.
            if (positionStart == 0) {
                rv?.scrollToPosition(0)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        Timber.d("onCreateDialog")
        // A window feature must be requested before the dialog's content is set, which is why this
        // happens here rather than after inflation.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        Timber.d("onStart")
        val dialog: Dialog? = getDialog()
        if (dialog != null) {
            // Wrap-content sizing plus a transparent window background lets the inflated layout
            // define the dialog's visible shape.
            dialog.window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Timber.d("onCreateView")
        val view: View? = inflater.inflate(R.layout.fragment_share_messenger, container, false)
        Utils.trackEvent("messenger_share_shown")
        shareUri = arguments?.getString("shareUri") ?: ""
        filePath = arguments?.getString("filePath") ?: ""
        // May be null here, but initRecyclerView dereferences it with !!, so the dialog needs this
        // argument to open.
        emoji = arguments?.getParcelable("emoji")
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("onViewCreated")
        title = view.findViewById(R.id.share_title_tv)
        rv = view.findViewById(R.id.share_contacts_rv)
        progressBar = view.findViewById(R.id.share_pb)
        emojiImageView = view.findViewById(R.id.emoji_iv)

        // Scoped to the host activity, so the thread list is shared with it and outlives this
        // dialog. The cast requires the host to be a FragmentActivity.
        conversationsViewModel =
            ViewModelProviders.of(
                context as FragmentActivity,
                context?.let {
                    ShareMessengerViewModelFactory(
                        it
                    )
                }
            ).get(
                ShareMessengerViewModel::class.java
            )
        val settingsItemPresenter = SettingsItemPresenter.getInstance(context)
        // Every emission hides the spinner; an empty list also hides the title and collapses the
        // list.
        conversationsViewModel?.threadList?.observe(viewLifecycleOwner, Observer {
            adapter?.submitList(it)
            progressBarVisible(false)
            if (it.isEmpty()) {
                title!!.visibility = View.INVISIBLE
                rv!!.visibility = View.GONE
            }
        })

        billingViewModel.coinsStatusLiveData.observe(viewLifecycleOwner, Observer {
            coins = it
        })

        billingViewModel.inappSkuDetailsListLiveData.observe(viewLifecycleOwner, Observer {
            iapCoinSkus = it
        })

        emojiViewModel =
            ViewModelProviders.of(
                this,
                context?.let { Injection.provideViewModelFactory(it) }
            ).get(EmojiViewModel::class.java)

        // The coin price label is hidden for seasonal emojis or once the in-app purchase is owned.
        if (emoji != null) {
            if (emoji!!.type == EmojiType.SEASONAL.toString() || settingsItemPresenter.isIapPurchased()) {
                requireView().findViewById<TextView>(R.id.coins_tv).visibility = View.INVISIBLE
            }
        }
        initRecyclerView(view)
        val coinsComponent = CoinChangeLifecycleObserver(billingViewModel)
        val lifecycle = viewLifecycleOwner
        // once coins have been added, resume the purchase the user was attempting
        coinsComponent.observe(lifecycle) { coinChangeEventWrapper ->
            val coinChangeEvent = coinChangeEventWrapper.contentIfNotHandled
            if (coinChangeEvent is CoinChangeEvent.Increase) {
                emoji?.let { _emoji ->
                    when (currentUserAction) {
                        1 -> {
                            billingViewModel.purchaseEmoji(
                                _emoji,
                                coins,
                                object : MessengerInAppBR() {
                                    override fun onOtherAppClicked() {
                                        Timber.d("onOtherAppClicked: in share fragment")
                                        Timber.d("share uri is $shareUri")
                                        shareEmoji(shareUri)
                                    }
                                }
                            )
                        }
                        // Action 2 retries with a callback that also handles dismissal by only
                        // logging it.
                        2 -> {
                            billingViewModel.purchaseEmoji(
                                _emoji,
                                coins,
                                object : InAppBR() {
                                    override fun onOtherAppClicked() {
                                        Timber.d("onOtherAppClicked()")
                                        shareEmoji(shareUri)
                                    }

                                    override fun onDismissed() {
                                        Timber.d("onDismissed ShareMessenger emoji locked")
                                    }
                                }
                            )
                        }
                    }
                }
                // Cleared after any Increase, even when emoji is null, so one coin top-up triggers
                // at most one retry.
                currentUserAction = 0
            }
        }

        requireView().findViewById<Button>(R.id.share_cancel_btn).setOnClickListener {
            Utils.trackEvent("messenger_share_cancel_clicked")
            dismissAllowingStateLoss()
        }

        // The action code is set before the purchase call so that, if the purchase stops for lack
        // of coins, the later coin increase knows which path to resume.
        requireView().findViewById<Button>(R.id.share_new_message_btn).setOnClickListener {
            Utils.trackEvent("messenger_share_new_message_clicked")
            currentUserAction = 1
            emoji?.let { _emoji ->
                billingViewModel.purchaseEmoji(
                    _emoji,
                    coins,
                    object : MessengerInAppBR() {
                        override fun onOtherAppClicked() {
                            shareEmoji(shareUri)
                        }
                    }
                )
            }
        }

        requireView().findViewById<Button>(R.id.share_other_apps_btn).setOnClickListener {
            Utils.trackEvent("messenger_share_other_app_clicked")
            currentUserAction = 2
            emoji?.let { _emoji ->
                billingViewModel.purchaseEmoji(
                    _emoji,
                    coins,
                    object : MessengerInAppBR() {
                        override fun onOtherAppClicked() {
                            shareEmoji(shareUri)
                        }
                    }

                )
            }
        }
    }

    override fun onStop() {
        Timber.d("onStop()")
        // The dialog is not kept across a stop; dismissAllowingStateLoss avoids the exception a
        // plain dismiss raises once instance state has been saved.
        EmojiAdapter.setHasOpenEmoji(false)
        super.onStop()
        dismissAllowingStateLoss()
    }

    override fun onResume() {
        super.onResume()
        Timber.d("onResume")
        progressBarVisible(true)
        // Shows the spinner and invalidates the data source behind the current list so it reloads;
        // the threadList observer hides the spinner again.
        conversationsViewModel?.threadList?.value?.dataSource?.invalidate()
    }

    override fun onDetach() {
        super.onDetach()
        Timber.d("onDetach")
    }

    private fun initRecyclerView(view: View) {
        val context: Context = view.context
        val layoutManager: LinearLayoutManager =
            LinearLayoutManager(context)

        // With no activity the adapter stays null, so the list gets no adapter and adapterObserver
        // is never registered.
        adapter =
            activity?.let {
                ShareMessengerAdapter(
                    this,
                    shareUri,
                    emoji!!,
                    it,
                    smsThreads
                )
            }
        rv?.adapter = adapter
        rv?.layoutManager = layoutManager
        adapter?.registerAdapterDataObserver(adapterObserver)

        val file = File(filePath)
        // Only an extension of exactly "gif" loads as an animated GIF; anything else loads as a
        // still image, with a half-size thumbnail shown first.
        val ext = MimeTypeMap.getFileExtensionFromUrl(filePath)
        if (ext == "gif") {
            Glide.with(this)
                .asGif()
                .load(file)
                .thumbnail(0.5f)
                .into(emojiImageView!!)
        } else {
            Glide.with(this)
                .load(file)
                .thumbnail(0.5f)
                .into(emojiImageView!!)
        }
    }

    /**
     * Called through the adapter listener; the coins argument is not used and the coin dialog
     * opens regardless.
     */
    override fun onCoinsNeeded(coins: String) {
        openCurrencyView()
    }

    fun openCurrencyView() {
        // Picks the first SKU whose title contains "850"; null titles count as no match, and a
        // null or unmatched list leads to the toast.
        val iapSku = iapCoinSkus?.firstOrNull { it.title?.contains("850") ?: false }

        if (iapSku != null) {
            val missingCoinsDialog: DialogFragment =
                MissingCoinsIapFragment.newInstance(
                    iapSku,
                    "Most Popular",
                    R.drawable.coins_850,
                    R.drawable.bg_blue_gradient
                )

            Utils.trackEvent("sms_chat_emoji_iap_dialog_clicked")
            // activity!! requires the fragment to still be attached.
            missingCoinsDialog.show(activity!!.supportFragmentManager, "missing_coins_dialog")
        } else {
            Toast.makeText(context, "There was an issue loading your deals!", Toast.LENGTH_SHORT).show()
        }
    }

    fun shareEmoji(path: String) {
        val params = mapOf(
            "event_data" to path
        )
        Utils.trackEvent("messenger_default_share_prompt_shown", null, params, false)
        var imageFile: File = File(path)
        var imageUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context!!, "com.myhomescreen.sms.fileprovider", imageFile)
        } else {
            Uri.fromFile(imageFile)
        }
        Timber.d("emojii uri: $imageUri")
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            // The MIME type is always image/gif, whatever the file's real format.
            type = "image/gif"
            putExtra(Intent.EXTRA_STREAM, imageUri)
        }
        startActivity(Intent.createChooser(shareIntent, "Share Emoji"))
        // The host activity is finished right after the chooser starts, which also ends this
        // dialog.
        activity?.finish()
    }

    /**
     * INVISIBLE keeps the bar's layout space, so hiding it does not shift the other views.
     */
    fun progressBarVisible(visible: Boolean) {
        if (visible) {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.INVISIBLE
        }
    }
}
