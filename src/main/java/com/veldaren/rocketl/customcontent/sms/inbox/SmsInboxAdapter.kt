/*
 * Feeds a paged list of SMS threads into a RecyclerView and inserts ad rows among them.
 * getDisplayType chooses between no ads, one ad at position 0, or an ad at every multiple of
 * adPos. getItemCount, getItemViewType and getAdAwarePosition all derive from that choice, so
 * every lookup into the paged list first subtracts the ad rows before it. Ad rows bind a
 * caller-supplied AdUnit or request one per bind through AdMediationManager and
 * SmsInboxAdCallback. Delete mode and the selection lists are shared state that row listeners
 * change, report to SMSThreadListener and redraw with notifyDataSetChanged.
 */
package com.veldaren.rocketl.customcontent.sms.inbox

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.preference.PreferenceManager
import android.telephony.PhoneNumberUtils
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.ads.AdManager
import com.veldaren.rocketl.ads.AdMediationManager
import com.veldaren.rocketl.ads.AdUnit
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.customcontent.sms.chat.SMSChatActivity
import com.veldaren.rocketl.customcontent.sms.model.ChatRecipient
import com.veldaren.rocketl.customcontent.sms.model.MmsMessage
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.experiments.ExperimentManager
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.LauncherUtils

import java.io.InputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Random

import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.Instant
import org.joda.time.Minutes
import org.joda.time.Months
import org.joda.time.Years

import timber.log.Timber

/**
 * Adapter positions count ad rows while the paged list holds only threads, so getItem is always
 * called with a position passed through getAdAwarePosition.
 */
class SmsInboxAdapter(
    private val context: Context,
    private val smsThreadListener: SMSThreadListener
) : PagedListAdapter<SMSThread, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * View types returned by getItemViewType and matched in onCreateViewHolder and
         * onBindViewHolder.
         */
        private const val TYPE_SMS = 0
        private const val TYPE_AD = 1
        /**
         * Layout modes from getDisplayType: DEFAULT_AD puts a single ad at position 0,
         * CUSTOM_AD_LIST repeats one every adPos positions, and 0 means no ad rows.
         */
        private const val DEFAULT_AD = 2
        private const val CUSTOM_AD_LIST = 3

        /**
         * Threads are matched by id, so a paging update moves an existing row instead of replacing
         * it.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<SMSThread>() {
            override fun areItemsTheSame(oldItem: SMSThread, newItem: SMSThread): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: SMSThread, newItem: SMSThread): Boolean {
                // Returning false makes DiffUtil treat every kept thread as changed, so each
                // submitted list rebinds all of them.
                return false
            }
        }
    }

    private val mDateFormatterDay = SimpleDateFormat("MM/dd/yyyy", Locale.US)
    private val mDateFormatter = SimpleDateFormat("hh:mm aa", Locale.US)
    private val mTimeFormatter = SimpleDateFormat("HH:mm", Locale.US)

    /**
     * While true, long presses are left unconsumed and delete mode cannot start.
     */
    var isSearchModeActive = false
    /**
     * The query is compared against lowercased sender and snippet text, so only a lowercase query
     * can match. Any non-empty value also turns on truncation, highlighting and the
     * searched_message extra.
     */
    var searchQuery = ""

    private var layoutInflater: LayoutInflater? = null
    /**
     * Starts non-null, so on the default ad path the top ad slot exists before any setter runs;
     * setAdUnit(null) removes it.
     */
    private var mAdUnit: Int? = 1
    private var mAdUnitObj: AdUnit? = null
    private var mAdManager: AdManager? = null
    /**
     * Read by the ad-row code and by SmsInboxAdCallback, which drops a fetched ad once the
     * reference has been cleared.
     */
    var mContext = WeakReference<Context>(context)
    private val colorGenerator: ColorGenerator = ColorGenerator.MATERIAL
    private var options: RequestOptions? = null
    private var transformation: CircleCrop? = null

    /**
     * Set by the click and long-click listeners and read on every bind to draw rows as selected or
     * plain.
     */
    var isDeleteMode = false
    /**
     * This same list object, not a copy, is handed to SMSThreadListener.onThreadChange.
     */
    var smsThreadsToDelete = ArrayList<String>()
    var smsThreadsToDeleteData = ArrayList<SMSThread>()
        private set
    /**
     * Adapter positions of selected rows, added and removed by value alongside the ids.
     */
    var smsThreadsToDeletePosition = ArrayList<Int>()
    private val prefs: SharedPreferences

    private val settingsItemPresenter: SettingsItemPresenter

    private val experimentManager: ExperimentManager
    private var showMultipleAds = false;
    private var adPos = 0;

    private val dataSource: SMSInboxDataImpl
    private val builder: TextDrawable.IBuilder
    private val glide: RequestManager
    
    init {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val launcherApp = LauncherAppState.getInstance()
        settingsItemPresenter = SettingsItemPresenter.getInstance(context)
        experimentManager = launcherApp.experimentManager
        // adPos must exceed 1 before CUSTOM_AD_LIST is used, because getItemCount divides by adPos
        // - 1 and the position maths by adPos. Otherwise the list falls back to at most one top
        // ad.
        if (experimentManager.showMultipleAdsInList() && experimentManager.adInsertPosition() > 1) {
            showMultipleAds = true
            adPos = experimentManager.adInsertPosition()
        }

        // Round letter tiles with no border.
        builder = TextDrawable.builder().beginConfig().withBorder(0).endConfig().round()

        // Bound to the adapter's context and used for MMS image thumbnails; avatars load through
        // Glide.with on the avatar view instead.
        glide = Glide.with(context)
        dataSource = SMSInboxDataImpl(context)
        smsThreadsToDelete = ArrayList()
        smsThreadsToDeleteData = ArrayList()
    }

    /**
     * When messengerInboxAdSource holds the fixed source value or the kill switch is on, an ad
     * slot exists only once mAdUnitObj is set; otherwise it depends on mAdUnit. This is read on
     * every count, view-type and position lookup, so changing these fields changes the layout at
     * once, and the adapter must then be notified.
     */
    private fun getDisplayType(): Int {
        if (SettingsItemPresenter.getInstance(context).messengerInboxAdSource == "yahoo" || experimentManager.adMobKillSwitchState) {
            if (mAdUnitObj != null) {
                return if (showMultipleAds) {
                    CUSTOM_AD_LIST
                } else {
                    DEFAULT_AD
                }
            } else {
                return 0
            }
        } else if (mAdUnit != null) {
            return if (showMultipleAds) {
                CUSTOM_AD_LIST
            } else {
                DEFAULT_AD
            }
        } else {
            return (0)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // Created lazily from the first parent and reused for all later rows.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.context)
        }

        if (viewType == TYPE_SMS) {
            lateinit var view : View
            try {
                view = layoutInflater!!.inflate(R.layout.item_sms_message, parent, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val smsHolder = SMSHolder(view)
            holder = smsHolder

            smsHolder.checkbox.isClickable = false

            // Posted so it runs after layout, when the wrapper's height is known; the checkbox
            // column is then stretched to the full row height.
            smsHolder.inboxWrapper.post {
                val params = smsHolder.checkboxWrapper.layoutParams as RelativeLayout.LayoutParams
                params.height = smsHolder.inboxWrapper.height
                smsHolder.checkboxWrapper.layoutParams = params
            }
            // Initial click action; onBindViewHolder replaces this listener whenever the row is
            // bound in delete mode.
            holder.itemView.setOnClickListener {
                openChat(view, smsHolder)
                smsThreadListener.onThreadClicked()
            }
        } else {
            var view : View? = null

            // Must take the same branch as onBindViewHolder, which casts the holder to
            // SponsoredHolder on this path.
            if (SettingsItemPresenter.getInstance(context).messengerInboxAdSource == "yahoo" || experimentManager.adMobKillSwitchState) {
                view = layoutInflater!!.inflate(
                    R.layout.item_sms_msg_sponsored_redesigned,
                    parent, false
                )
                if (mAdUnitObj != null && mAdManager != null) {
                    // When both an ad object and a manager are present, the ad wraps the inflated
                    // layout, and the wrapper becomes the row view.
                    view = mAdUnitObj!!.wrapView(view.context, view, mAdManager!!)
                }
                holder = SponsoredHolder(view)
                // A view can have only one parent, so a wrapper already attached elsewhere is
                // detached before RecyclerView adds it.
                if (view.parent != null) {
                    (view.parent as ViewGroup).removeView(view)
                    view.visibility = View.GONE
                }
                view.visibility = View.VISIBLE
            } else {
                view = layoutInflater?.inflate(R.layout.item_inbox_native_ad_frame, parent, false)
                // The holder starts empty; onBindViewHolder fills it later through
                // SmsInboxAdCallback.
                holder = AdmobNativeAdHolder(view!!, parent)
            }
        }

        return holder
    }

    /**
     * Shows either an HTML-override ad with every native text field hidden, or the native fields.
     * Nothing changes when unit is null.
     */
    private fun bindNativeAd(holder: SponsoredHolder, position: Int, unit: AdUnit?) {
        if (unit != null) {
            if (!TextUtils.isEmpty(unit.htmlOverride)) {
                holder.iconIv.visibility = View.GONE
                holder.senderTv.visibility = View.GONE
                holder.subjectTv.visibility = View.GONE
                holder.hotspotTv.visibility = View.GONE
                holder.labelTv.visibility = View.GONE
                if (holder.ctaButton != null) {
                    holder.ctaButton.visibility = View.GONE
                }
            } else {
                // Example: with adPos 5, position 0 shows "1" and position 5 shows "2".
                holder.positionText.text = "${if (adPos > 0) position / adPos + 1 else 1}"

                holder.iconIv.visibility = View.VISIBLE
                holder.senderTv.visibility = View.VISIBLE
                holder.subjectTv.visibility = View.VISIBLE
                holder.hotspotTv.visibility = View.VISIBLE
                holder.labelTv.visibility = View.GONE
                if (holder.ctaButton != null)
                    holder.ctaButton.visibility = View.VISIBLE
                val advertiser: String? = unit.advertiser
                val headline = unit.headline
                // The initial comes from the advertiser, then the headline, then "A". Example: a
                // null advertiser and the headline "shoes" give "S".
                val text = advertiser?.substring(0, 1)?.uppercase(Locale.getDefault())
                    ?: (headline?.substring(0, 1)?.uppercase(Locale.getDefault()) ?: "A")
                builder.build(text, colorGenerator.getColor(text))
                holder.senderTv.text = headline
                holder.subjectTv.text = if (unit.subject != null) "" + unit.subject else ""
                holder.hotspotTv.text = if (unit.hotspot != null) "" + unit.hotspot else ""
                if (holder.ctaButton != null)
                    holder.ctaButton.text = unit.callToAction
                holder.labelTv.text = "Sponsored"
            }
        }

    }

    /**
     * Ad rows either bind the stored AdUnit or start a fresh request. Thread rows bind their
     * content and then attach the delete-mode click handling and the long-press toggle.
     */
    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        Timber.d("onBindViewHolder :: Sms :: $position")
        val type = getItemViewType(position)

        if (type == TYPE_AD) {
            if (SettingsItemPresenter.getInstance(context).messengerInboxAdSource == "yahoo" || experimentManager.adMobKillSwitchState) {
                bindNativeAd(vh as SponsoredHolder, position, mAdUnitObj)
            } else {
                if (vh is AdmobNativeAdHolder) {
                    // Each bind inflates a new placeholder and a new AdMediationManager, so
                    // rebinding a recycled ad row starts another request.
                    val inflater: LayoutInflater = LayoutInflater.from(mContext.get())
                    val view = inflater.inflate(R.layout.item_inbox_native_ad, null, false)
                    val loadingIndicator: ProgressBar? =
                        view?.findViewWithTag("loadingIndicator")
                    // The spinner is found by tag and stays visible until SmsInboxAdCallback hides
                    // it on success.
                    loadingIndicator?.visibility = View.VISIBLE
                    Timber.i("adMediationManager.getAd " + position)
                    val adMediationManager = AdMediationManager(
                        mContext.get()!!.applicationContext as Application,
                        Placement.ADMOB_NATIVE_INBOX
                    )

                    val callback =
                        SmsInboxAdCallback(vh, this, view, adMediationManager, loadingIndicator)

                    // A setting value of 1 uses the position-aware inbox request; any other value
                    // uses the generic getAd.
                    if (settingsItemPresenter.inboxAdMobNativeTest == 1) {
                        adMediationManager.getInboxNativeAd(callback, position)
                    } else {
                        adMediationManager.getAd(callback)
                    }

                    // The placeholder is added after the request is issued; on success the
                    // callback clears the container and puts the ad wrapper in its place.
                    val container = vh.container
                    container?.addView(view)
                    Timber.d("Adding empty view to container " + (container?.id))
                }
            }
        } else if (type == TYPE_SMS) {
            val smsHolder: SMSHolder = vh as SMSHolder
            bindSMSThread(smsHolder, position)

            // Runs on every bind, so a recycled row picks up the current selection look and a
            // click handler that toggles selection.
            if (isDeleteMode) {
                animateViewToDeleteMode(true, smsHolder, position)
                vh.itemView.setOnClickListener { v ->
                    try {
                        if (isDeleteMode) {
                            // The lambda captures the bound position, so the lookup uses the
                            // position at bind time rather than the current adapter position.
                            val item = getItem(getAdAwarePosition(position))

                            // The visible check mark serves as the row's selection state: when it
                            // is visible a click deselects, when hidden a click selects.
                            if (smsHolder.selectedView.visibility == View.VISIBLE) {
                                if (item != null && smsThreadsToDelete.contains(item.id)) {
                                    smsHolder.selectedView.visibility = View.GONE
                                    vh.itemView.setBackgroundColor(Color.parseColor("#FFFFFF"))
                                    smsThreadsToDelete.remove(item.id)
                                    smsThreadsToDeleteData.remove(item)
                                    smsThreadListener.onThreadChange(smsThreadsToDelete)
                                    Timber.d(
                                        "(isDeleteMode) Remove thread %s %s from delete list %s",
                                        item.id, item.msg, smsThreadsToDelete.toString()
                                    )
                                    Timber.d("delete thread size : " + smsThreadsToDelete.size)
                                    // On ArrayList<Int>, remove(position) removes that value, not
                                    // the element at that index.
                                    smsThreadsToDeletePosition.remove(position)
                                    // Deselecting the last thread leaves delete mode, and the full
                                    // refresh clears every row's selection look.
                                    if (smsThreadsToDelete.size == 0) {
                                        isDeleteMode = false
                                        notifyDataSetChanged()
                                    }
                                }
                            } else {
                                if (item != null && !smsThreadsToDelete.contains(item.id)) {
                                    smsHolder.selectedView.visibility = View.VISIBLE
                                    smsHolder.selectedView.bringToFront()
                                    vh.itemView.setBackgroundColor(Color.parseColor("#D7E2EF"))
                                    item.id?.let { smsThreadsToDelete.add(it) }
                                    smsThreadsToDeleteData.add(item)
                                    smsThreadListener.onThreadChange(smsThreadsToDelete)
                                    Timber.d(
                                        "(isDeleteMode) Added thread %s %s to delete list %s",
                                        item.id,
                                        item.msg,
                                        smsThreadsToDelete.toString()
                                    )
                                    smsThreadsToDeletePosition.add(position)
                                }
                            }
                        } else {
                            // Reached only when delete mode has ended while this listener is still
                            // attached; it opens the chat without calling onThreadClicked.
                            openChat(v, smsHolder)
                        }
                    } catch (exception : Exception) {
                        exception.printStackTrace()
                    }
                }
            } else {
                animateViewToDeleteMode(false, smsHolder, position)
            }

            // A long press toggles delete mode; returning true consumes the press so no click
            // follows.
            vh.itemView.setOnLongClickListener { v ->
                if (isSearchModeActive) {
                    return@setOnLongClickListener false
                }

                Timber.d("onLongClick()")
                try {
                    getItem(getAdAwarePosition(position))
                    prefs.getStringSet("sms_inbox_spamed", LinkedHashSet())
                    // Leaving clears the ids and thread data and reports the empty list. Entering
                    // selects the pressed thread as the first choice.
                    if (isDeleteMode) {
                        isDeleteMode = false
                        Timber.d("Is in delete mode: %s", isDeleteMode)
                        smsThreadsToDelete.clear()
                        smsThreadsToDeleteData.clear()

                        smsThreadListener.onThreadChange(smsThreadsToDelete)
                    } else {
                        isDeleteMode = true
                        Timber.d("Is in delete mode: %s", isDeleteMode)
                        val item = getItem(getAdAwarePosition(position))

                        if (item != null && !smsThreadsToDelete.contains(item.id)) {
                            item.id?.let { smsThreadsToDelete.add(it) }
                            smsThreadsToDeleteData.add(item)
                            smsThreadListener.onThreadChange(smsThreadsToDelete)
                            Timber.d(
                                "Added thread %s %s %s to delete list %s",
                                item.id,
                                item.msg,
                                getAdAwarePosition(position),
                                smsThreadsToDelete.toString()
                            )
                            smsThreadsToDeletePosition.add(position)
                        }
                    }
                    // A full refresh, so every visible row switches between normal and delete-mode
                    // drawing.
                    notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                true
            }
        }
    }

    /**
     * Reads the holder's adapter position at click time, so a row that has moved since binding
     * still opens the right thread.
     */
    private fun openChat(view : View, holder: SMSHolder) {
        val position = holder.adapterPosition
        // NO_POSITION is -1, returned while the holder is not placed in the adapter; such clicks
        // are ignored.
        if (position <= RecyclerView.NO_POSITION) {
            return
        }

        try {
            val item = getItem(getAdAwarePosition(position))

            // the thread is being opened, so it no longer counts as unread
            unreadMarkSet.remove(item?.id)

            // Sets the shared read flag that bindSMSThread uses for this thread on later binds.
            if (item?.address == "88880000") {
                readStateOfMessengerHome = true
            }
            if (item != null) {
                Timber.d("Selected thread %s position %s", item.id, getAdAwarePosition(position))
            }

            // The row's context must be an Activity. Otherwise the cast below throws, the catch
            // swallows the error, and nothing opens.
            val intent = Intent(
                view.context,
                SMSChatActivity::class.java
            )
            // The whole thread goes into the extra; the last message id is added only while
            // searchQuery is non-empty.
            intent.putExtra("thread", item)
            intent.putExtra("opening_source", Placement.UNIQUE_CONTENT.location)
            if (searchQuery != "") {
                intent.putExtra("searched_message", item?.lastMessage?.id)
            }
            (view.context as Activity).startActivityForResult(
                intent,
                241
            )
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Holders are recycled, so each bind redraws the selection look: in delete mode the highlight
     * follows membership in smsThreadsToDelete, and outside it the row is plain.
     */
    private fun animateViewToDeleteMode(
        isDeleteMode: Boolean,
        holder: SMSHolder,
        position: Int
    ) {
        if (isDeleteMode) {
            val item = getItem(getAdAwarePosition(position))
            // A null placeholder item in delete mode leaves the row's look as it was.
            if (item != null) {
                if (smsThreadsToDelete.contains(item.id)) {
                    holder.selectedView.visibility = View.VISIBLE
                    holder.selectedView.bringToFront()
                    holder.itemView.setBackgroundColor(Color.parseColor("#D7E2EF"))
                    Timber.d("Delete thread %s position %s", item.id, getAdAwarePosition(position))
                } else {
                    holder.selectedView.visibility = View.GONE
                    holder.itemView.setBackgroundColor(Color.parseColor("#FFFFFF"))
                }
            }
        } else {
            holder.itemView.setBackgroundColor(Color.parseColor("#FFFFFF"))
            holder.selectedView.visibility = View.GONE
        }
    }

    /**
     * Swaps in new lists rather than clearing them, so a listener still holding the list from
     * onThreadChange keeps its old contents. The adapter is not notified.
     */
    fun resetThreadToDelete() {
        isDeleteMode = false
        smsThreadsToDelete = ArrayList()
        smsThreadsToDeleteData = ArrayList()
        smsThreadsToDeletePosition = ArrayList()
    }

    /**
     * Order matters: sender and snippet are set, then truncated and highlighted for search, and
     * the snippet may then be replaced by MMS content and a reaction symbol.
     */
    private fun bindSMSThread(holder: SMSHolder, position: Int) {
        // Returns early for a paged-list placeholder.
        val item = getItem(getAdAwarePosition(position)) ?: return
        val address = item.address ?: ""
        val isPinned = item.isPinned
        val pinTagImage: ImageView = holder.itemView.findViewById(R.id.pin_tag_image)
        Timber.i("is pinned: $isPinned " + position)
        if (isPinned) {
            pinTagImage.visibility = View.VISIBLE
        } else {
            pinTagImage.visibility = View.GONE
        }
        val isSleeping = item.isSlept
        Timber.i("is isSlept: $isSleeping " + position)
        val sleepIv: ImageView = holder.itemView.findViewById(R.id.inbox_item_sleep)
        if (isSleeping) {
            sleepIv.visibility = View.VISIBLE
        } else {
            sleepIv.visibility = View.GONE
        }

        // Default avatar for threads with no recipient list or an empty photo uri.
        var personBg = ContextCompat.getDrawable(holder.itemView.context, R.drawable.bg_sms_person)
        if (personBg == null) return

        // A gradient from the address colour down to its darkened variant. ColorGenerator.getColor
        // is keyed on the address here.
        var personAvatarBg =
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    colorGenerator.getColor(address),
                    darkenColor(colorGenerator.getColor(address))
                )
            )

        var avatar = ""
        var uri: String? = ""
        var isImageInvalid = false

        // The list is cast to java.util.ArrayList, so chatRecipients must be that concrete type.
        if (item.chatRecipients != null && (item.chatRecipients as java.util.ArrayList<ChatRecipient>).size > 1) {
            // Group thread: group icon on a random colour
            personBg = ContextCompat.getDrawable(holder.itemView.context, R.drawable.bg_sms_group)
            if (personBg == null) return

            // randomColor is drawn again on each bind, so a group's colour can change as rows are
            // rebound.
            val color = colorGenerator.randomColor
            personAvatarBg = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    color,
                    darkenColor(color)
                )
            )
        } else if (item.chatRecipients != null && (item.chatRecipients as java.util.ArrayList<ChatRecipient>).size == 1) {
            // Single recipient
            val contactName = item.contactName
            val contactPhotoUri = item.contactPhotoUri
            // Only a single recipient supplies a photo uri; group and unknown threads keep "",
            // which picks the placeholder branch below.
            uri = contactPhotoUri
            if (contactName != null) {
                // Two initials for "First Last" names on the messenger launcher, one initial otherwise
                val isMatch = contactName.trim().contains(" ")
                // Example: "ab cd" gives "AC". With a double space the second word is empty and
                // its substring throws, so the catch falls back to "A".
                avatar = if (isMatch && LauncherUtils.isMessengerLauncher()) {
                    try {
                        val fullname = contactName.split(" ")
                        val from = fullname[0].substring(0, 1)
                        val avatarChar1 = from.uppercase(Locale.getDefault())
                        val last = fullname[1].substring(0, 1)
                        val avatarChar2 = last.uppercase(Locale.getDefault())
                        avatarChar1 + avatarChar2
                    } catch (e: Exception) {
                        val avatarChar = contactName.substring(0, 1)
                        avatarChar.uppercase(Locale.getDefault())
                    }
                } else {
                    val avatarChar = contactName.substring(0, 1)
                    avatarChar.uppercase(Locale.getDefault())
                }
                // Only the messenger launcher checks the photo and recolours by name; on other
                // launchers a non-empty uri always goes to Glide.
                if (LauncherUtils.isMessengerLauncher()) {
                    // The photo counts as invalid when it is missing or cannot be opened
                    isImageInvalid = if (!TextUtils.isEmpty(contactPhotoUri)) {
                        var inputStream: InputStream? = null
                        try {
                            if (contactPhotoUri != null) {
                                inputStream =
                                    context.contentResolver.openInputStream(Uri.parse(contactPhotoUri))
                            }
                        } catch (e: Exception) {
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close()
                            } catch (e: Exception) {
                            }
                            false
                        } else {
                            true
                        }
                    } else {
                        true
                    }

                    // Keyed on the contact name here, so the gradient follows the name rather than
                    // the address.
                    personAvatarBg = GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        intArrayOf(
                            colorGenerator.getColor(contactName),
                            darkenColor(colorGenerator.getColor(contactName))
                        )
                    )
                }
            }
        }

        holder.avatarBackground.setImageDrawable(personAvatarBg)

        // Three outcomes: no uri shows the placeholder drawable, a usable uri loads the photo, and
        // a photo that cannot be opened on the messenger launcher shows the initials.
        if (TextUtils.isEmpty(uri) && !isImageInvalid) {
            // Set drawable to image; a photo still loading for the holder's last thread is dropped
            Glide.with(holder.avatarImageView).clear(holder.avatarImageView)
            holder.avatarImageView.setImageDrawable(personBg)
            holder.avatarTextView.visibility = View.GONE
            holder.avatarImageView.visibility = View.VISIBLE
            holder.avatarImageView.bringToFront()
        } else if (!isImageInvalid) {
            holder.avatarTextView.visibility = View.GONE
            holder.avatarImageView.visibility = View.VISIBLE

            // One CircleCrop is created and shared by every avatar load.
            if (transformation == null) {
                transformation = CircleCrop()
            }

            // Placeholder, error and fallback all reuse the avatar drawable, and the image loads
            // at 70% of the view's size.
            options = RequestOptions().centerCrop().transform(transformation!!).placeholder(personBg).error(personBg).fallback(personBg).sizeMultiplier(0.7f);
            Glide.with(holder.avatarImageView).setDefaultRequestOptions(options!!).load(Uri.parse(uri)).into(holder.avatarImageView)
            holder.avatarImageView.bringToFront()
        } else {
            // Set character to text
            holder.avatarTextView.text = avatar
            holder.avatarImageView.visibility = View.GONE
            holder.avatarTextView.visibility = View.VISIBLE
            holder.avatarTextView.bringToFront()
        }

        // The app's own welcome thread counts as read once opened, whatever its messages say.
        val readState = if (address == "88880000") readStateOfMessengerHome else item.readState

        val robotoRegular = ResourcesCompat.getFont(context, R.font.inbox_roboto_regular)
        val robotoMedium = ResourcesCompat.getFont(context, R.font.inbox_roboto_medium)
        val robotoBlack = ResourcesCompat.getFont(context, R.font.inbox_roboto_black)
        val robotoLight = ResourcesCompat.getFont(context, R.font.inbox_roboto_light)

        val textDark = ContextCompat.getColor(context, R.color.mh_text_dark)
        val textLight = ContextCompat.getColor(context, R.color.mh_text_light)

        // A thread is drawn as unread when its read state is false or its id is in unreadMarkSet,
        // which openChat clears.
        if (!readState || unreadMarkSet.contains(item.id)) {
            holder.senderTv.typeface = robotoBlack
            holder.timeTv.typeface = robotoRegular
            holder.snippetTv.setTextColor(textDark)
            holder.timeTv.setTextColor(textDark)
            holder.notificationIv.visibility = View.VISIBLE
        } else {
            holder.senderTv.typeface = robotoMedium
            holder.timeTv.typeface = robotoLight
            holder.snippetTv.setTextColor(textLight)
            holder.timeTv.setTextColor(textLight)
            // INVISIBLE rather than GONE keeps the dot's space in the layout.
            holder.notificationIv.visibility = View.INVISIBLE
        }

        PhoneNumberUtils.formatNumber(
            address, Locale.getDefault().country
        )

        // The list's toString gives "[x, y]"; dropping the brackets leaves "x, y", built from each
        // recipient's own toString.
        holder.senderTv.text = if (item.chatRecipients != null)
            item.chatRecipients.toString().replace("[", "").replace("]", "") else ""
        // 88880000 is the app's own thread, shown as "Messenger Home", as the chat names it
        if (address == "88880000") {
            holder.senderTv.text = "Messenger Home"
        }

        if (searchQuery != "") {
            val senderText = holder.senderTv.text.toString().lowercase(Locale.getDefault())
            val senderIndex = senderText.indexOf(searchQuery)

            // A match past index 12 is brought into view by keeping the 7 characters before it.
            // Example: a match at 20 shows "... " followed by the text from index 13.
            if (senderIndex > 12) {
                holder.senderTv.text = "... " + holder.senderTv.text.toString().substring(senderIndex - 7)
            }

            // Highlighting re-reads the view's text, so it finds matches in the truncated version.
            setHighLightedText(holder.senderTv, searchQuery)
        }
        // Thread rows never show the subject line.
        holder.subjectTv.visibility = View.GONE

        // The theme marker is the chat's theme picker, not text: the welcome text stands for it.
        val snippetText = if (item.msg == "messenger_home_thread_theme_type") context.getString(R.string.chat_customization_message)
            else if (item.msg != null) item.msg else ""
        holder.snippetTv.text = snippetText

        if (searchQuery != "") {
            val senderText = holder.snippetTv.text.toString().lowercase(Locale.getDefault())
            val senderIndex = senderText.indexOf(searchQuery)

            if (senderIndex > 12) {
                holder.snippetTv.text = "... " + holder.snippetTv.text.toString().substring(senderIndex - 7)
            }

            setHighLightedText(holder.snippetTv, searchQuery)
        }
        holder.snippetIv.visibility = View.GONE

        // Only an MMS last message has parts; the first part decides the snippet and overrides the
        // text set above.
        val parts = (item.lastMessage as? MmsMessage)?.content

        parts?.let {
            if (parts.size > 0) {
                val part = parts.first()

                if (part != null && item.lastMessage is MmsMessage) {
                    when {
                        part.type.isText -> {
                            if (part.data is String) {
                                holder.snippetTv.text = part.data as String
                            }
                        }
                        // The thumbnail view was hidden above, so on a recycled row only image
                        // parts show it.
                        part.type.isImage -> {
                            holder.snippetTv.text = "\uD83D\uDCF7 Photo"
                            holder.snippetIv.visibility = View.VISIBLE

                            val options =
                                RequestOptions().transforms(CenterCrop(), RoundedCorners(12))

                            glide.load(part.data).apply(options).into(holder.snippetIv)
                        }
                        part.type.isVideo -> {
                            holder.snippetTv.text = "\uD83C\uDF9E Video"
                        }
                    }
                }
            }
        }

        // For a text such as Liked "hi", the verb is replaced by a single code point, leaving that
        // symbol followed by a space and "hi" in quotes.
        var recent = holder.snippetTv.text.toString()
        if (recent.startsWith("Laughed at \"") && recent.endsWith("\"")) {
            recent = String(Character.toChars(0x1F602)) + recent.removePrefix("Laughed at")
        } else if (recent.startsWith("Emphasized \"") && recent.endsWith("\"")) {
            recent = String(Character.toChars(0x2757)) + recent.removePrefix("Emphasized")
        } else if (recent.startsWith("Questioned \"") && recent.endsWith("\"")) {
            recent = String(Character.toChars(0x2753)) + recent.removePrefix("Questioned")
        } else if (recent.startsWith("Disliked \"") && recent.endsWith("\"")) {
            recent = String(Character.toChars(0x1F44E)) + recent.removePrefix("Disliked")
        } else if (recent.startsWith("Liked \"") && recent.endsWith("\"")) {
            recent = String(Character.toChars(0x1F44D)) + recent.removePrefix("Liked")
        } else if (recent.startsWith("Loved \"") && recent.endsWith("\"")) {
            recent = String(Character.toChars(0x2764)) + recent.removePrefix("Loved")
        }
        holder.snippetTv.text = recent

        // The time text is written by bindDate.
        bindDate(holder, item)

        holder.threadLayout.background = ResourcesCompat.getDrawable(context.resources, R.drawable.bg_button_white, null)
        holder.senderTv.text = holder.senderTv.text.toString()
    }

    /**
     * Keeps hue and saturation and scales brightness by 0.8: a value of 1.0 becomes 0.8.
     */
    private fun darkenColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= 0.8f
        return Color.HSVToColor(hsv)
    }

    /**
     * Highlights every match that starts the text or follows a space. The word must already be
     * lowercase, because only the text is lowercased. Example: "ab cab ab" with "ab" marks index 0
     * and index 7, but not index 4, which follows 'c'. Errors are swallowed.
     */
    private fun setHighLightedText(textView: TextView, word: String) {
        try {
            val text = textView.text.toString()
                .lowercase(Locale.getDefault())
            val firstIndex = text.indexOf(word)

            var matchIndex = -1

            val highlighted: Spannable =
                SpannableString(textView.text)

            var nextIndex = 0

            // Each pass resumes one character past the last match, so overlapping matches are also
            // found.
            while (nextIndex < text.length && firstIndex != -1) {
                matchIndex = text.indexOf(word, nextIndex)
                if (matchIndex != -1) {
                    // Only highlight matches at the start of a word
                    val prevCurrentIndex = matchIndex - 1
                    if (matchIndex == 0 || prevCurrentIndex >= 0 && text[matchIndex - 1] == ' ') {
                        highlighted.setSpan(
                            BackgroundColorSpan(
                                ContextCompat.getColor(
                                    context,
                                    R.color.inbox_highlight_color
                                )
                            ),
                            matchIndex,
                            matchIndex + word.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    textView.setText(
                        highlighted,
                        TextView.BufferType.SPANNABLE
                    )
                } else {
                    break
                }
                nextIndex = matchIndex + 1
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Maps an adapter position to a paged-list index by subtracting the ad rows before it. With
     * adPos 5, positions 1 to 4 map to 0 to 3 and position 6 maps to 6 - 1 - 1 = 4. With a single
     * top ad, position n maps to n - 1.
     */
    private fun getAdAwarePosition(position: Int): Int {
        val type = getDisplayType()

        if (type == CUSTOM_AD_LIST) {
            // Position 0 is always an ad row in these modes, so thread lookups never use this
            // branch.
            return if (position > 0) {
                position - (position / adPos) - 1
            } else {
                0
            }
        } else if (getDisplayType() == DEFAULT_AD) {
            return if (position > 0) {
                position - 1
            } else {
                0
            }
        }
        return position
    }

    /**
     * Shows the largest whole unit since the thread time: 90 minutes gives "1h", 40 days gives
     * "1mo", and under a minute gives "Now". A future time also gives "Now", since every count is
     * then zero or negative.
     */
    private fun bindDate(holder: SMSHolder, thread: SMSThread) {
        val time = thread.time ?: return

        var timeStr : String = ""

        try {
            val from = Instant(time)
            val to = Instant()
            val years = Years.yearsBetween(from, to)
            if (years.years > 0) timeStr = "${years.years}y"
            else {
                val months = Months.monthsBetween(from, to)
                if (months.months > 0) timeStr = "${months.months}mo"
                else {
                    val days = Days.daysBetween(from, to)
                    if (days.days > 0) timeStr = "${days.days}d"
                    else {
                        val hours = Hours.hoursBetween(from, to)
                        if (hours.hours > 0) timeStr = "${hours.hours}h"
                        else {
                            val minutes = Minutes.minutesBetween(from, to)
                            timeStr = if (minutes.minutes > 0) "${minutes.minutes}m" else "Now"
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        holder.timeTv.text = timeStr
    }

    /**
     * In CUSTOM_AD_LIST every multiple of adPos is an ad: with adPos 5, positions 0, 5 and 10 are
     * ads.
     */
    override fun getItemViewType(position: Int): Int {
        val type = getDisplayType()

        if (type == CUSTOM_AD_LIST) {
            return if (position % adPos == 0 && position < itemCount) TYPE_AD else TYPE_SMS

        } else if (getDisplayType() == DEFAULT_AD) {
            return if (position == 0) TYPE_AD else TYPE_SMS
        }
        return TYPE_SMS
    }

    /**
     * Adds one ad for every adPos - 1 threads, plus the leading ad. Example: 8 threads with adPos
     * 5 give 8 + 8 / 4 + 1 = 11 rows, with ads at 0, 5 and 10.
     */
    override fun getItemCount(): Int {
        val count = super.getItemCount()
        val type = getDisplayType()

        if (type == CUSTOM_AD_LIST) {
            return count + (count / (adPos - 1) + 1)
        } else if (getDisplayType() == DEFAULT_AD) {
            return count + 1
        }
        return count
    }

    /**
     * None of the ad setters refresh the list. A change in whether ads appear alters getItemCount,
     * so the caller notifies the adapter afterwards.
     */
    fun setAdUnit(value: Int?) {
        Timber.d("setAdUnit()")
        mAdUnit = value
    }

    /**
     * A non-null value enables the ad slot on the fixed-source path and is the ad that
     * onCreateViewHolder wraps and bindNativeAd fills.
     */
    fun setAdUnitObj(value: AdUnit?) {
        Timber.d("setAdUnitObj()")
        mAdUnitObj = value
    }

    /**
     * Needed together with mAdUnitObj before onCreateViewHolder wraps the sponsored layout.
     */
    fun setAdManager(value: AdManager?) {
        Timber.d("setAdManager()")
        mAdManager = value
    }

    fun setAdStylingValue(value: String?) {
        Timber.d("setAdStylingValue()")
        value!!
    }

    fun setAdUnitButtonColor(value: String?) {
        Timber.d("setAdUnitButtonColor()")
        value!!
    }

    fun setAdUnitIconUrl(value: String?) {
        Timber.d("setAdUnitIconUrl()")
        value!!
    }

    fun setAdTextLines(value: String?) {
        Timber.d("setAdTextLines()")
        value!!
    }

    fun setAdUnitButtonTextColor(value: String?) {
        Timber.d("setAdUnitButtonTextColor()")
        value!!
    }

    fun setAdUnitButtonSize(unitSize: String?) {
        Timber.d("setAdUnitButtonSize()")
        unitSize!!
    }

    fun setAdUnitButtonRoundCorner(corner: String?) {
        Timber.d("setAdUnitButtonRoundCorner()")
        corner!!
    }

    /**
     * Looks up each row view once when the holder is created; every later bind reuses these
     * references.
     */
    inner class SMSHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatarView : CardView = itemView.findViewById(R.id.avatar)
        val avatarTextView: TextView = itemView.findViewById(R.id.avatarText)
        val avatarImageView: ImageView = itemView.findViewById(R.id.avatarImage)
        val avatarBackground: ImageView = itemView.findViewById(R.id.avatarBg)
        val selectedView: LinearLayout = itemView.findViewById(R.id.selectedView)
        val notificationIv: ImageView = itemView.findViewById(R.id.notification)
        val subjectTv: TextView = itemView.findViewById(R.id.subject)
        val senderTv: TextView = itemView.findViewById(R.id.sender)
        val snippetTv: TextView = itemView.findViewById(R.id.snippet)
        val snippetIv: ImageView = itemView.findViewById(R.id.snippet_iv)
        val timeTv: TextView = itemView.findViewById(R.id.time)
        val inboxWrapper: RelativeLayout = itemView.findViewById(R.id.rl_adapter_sms_inbox_wrapper)
        val checkboxWrapper: FrameLayout =
            itemView.findViewById(R.id.fl_adapter_sms_inbox_checkbox_wrapper)
        val checkbox: AppCompatCheckBox = itemView.findViewById(R.id.cb_adapter_sms_inbox)
        val threadLayout: ConstraintLayout = itemView.findViewById(R.id.threadLayout)
    }

    /**
     * Views of the sponsored layout, filled by bindNativeAd.
     */
    inner class SponsoredHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val iconIv: ImageView = itemView.findViewById(R.id.imageView)
        val subjectTv: TextView = itemView.findViewById(R.id.spon_subject)
        val senderTv: TextView = itemView.findViewById(R.id.spon_sender)
        val hotspotTv: TextView = itemView.findViewById(R.id.spon_hotspot)
        val labelTv: TextView = itemView.findViewById(R.id.spon_ad_label)
        val ctaButton: Button? = null
        val positionText: TextView = itemView.findViewById(R.id.positionText)
    }

    /**
     * Holds the frame into which onBindViewHolder puts the placeholder and SmsInboxAdCallback then
     * puts the fetched ad.
     */
    inner class AdmobNativeAdHolder(view: View, parent: ViewGroup) : RecyclerView.ViewHolder(view) {
        val container: FrameLayout? = view.findViewById(R.id.frameLayout_ad_view_container)

        init {
            // Gives each container a random id, which onBindViewHolder and SmsInboxAdCallback
            // write to their logs.
            container?.id = Random().nextInt()
        }
    }

    /**
     * Receives the live list of selected ids on each selection change, and a call when the initial
     * row click opens a chat.
     */
    interface SMSThreadListener {
        fun onThreadChange(threads: ArrayList<String>)

        fun onThreadClicked()
    }
}
