package com.veldaren.rocketl.customcontent.sms.chat

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.R
import com.veldaren.rocketl.ads.AdmobRewardedManager
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.model.ChatRecipient
import com.veldaren.rocketl.customcontent.sms.model.ContactView
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.emojistore.ui.EmojiAdapter
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.util.Utils
import java.io.File
import java.util.Locale
import me.drakeet.support.toast.ToastCompat
import mystickers.com.stickerlibrary.picker.StickerKeyboardLayout
import timber.log.Timber
import com.myhomescreen.messenger.home.emoji.lite.R as AppR

class SMSChatActivity : AppCompatActivity(),
    ContactView,
    SMSReplyFragment.OnSMSReplyFragmentActionListener,
    SMSRecipientFragment.OnSMSRecipientListener,
    ChatGalleryFragment.ChatGalleryFragmentListener,
    SMSFavoritesFragment.OnSMSFavoritesFragmentListener,
    SMSSettingsFragment.OnSettingsFragmentListener,
    SMSPollingService.Callback,
    ChatAdapter.ChatAdapterListener,
    AdmobRewardedManager.RewardAdListener,
    EmojiAdapter.OnEmojiAdapterListener,
    CustomGIFFragment.CustomGIFFragmentListener,
    ContactAttachmentFragment.ContactAttachmentFragmentListener {

    private val GALLERY_FRAGMENT: String = "GALLERY_FRAGMENT"
    private val EMOJI_CONTAINER_FRAGMENT: String = "EMOJI_CONTAINER_FRAGMENT"
    private val RECIPIENT_FRAGMENT: String = "RECIPIENT_FRAGMENT"
    private val CAMERA_REQUEST = 1888

    private lateinit var adapterDataObserver: RecyclerView.AdapterDataObserver
    private lateinit var layoutChangeListener: View.OnLayoutChangeListener
    private lateinit var builder: TextDrawable.IBuilder

    private var autoCompleteTextView: AutoCompleteTextView? = null
    private var smsTrackingEventsHelper: SmsTrackingEventsHelper? = null
    private var smsPollingService: SMSPollingService? = null
    private var capturedImagePath: String? = null
    private var capturedImageUri: Uri? = null
    private var isGroupChat = false
    private var replyBarHeight = 0
    private lateinit var admobRewardedManager: AdmobRewardedManager
    private var adapter: ChatAdapter? = null
    private var chatRecipients: ArrayList<ChatRecipient>? = null

    override fun onDestroy() {
        Timber.d("onDestroy")

        // Teardown is wrapped so any failure is logged and reported instead of crashing. Steps
        // after the failing one are skipped.
        try {
            (supportFragmentManager.findFragmentByTag(RECIPIENT_FRAGMENT) as? SMSRecipientFragment)
                ?.onDetach()
            autoCompleteTextView = null

            // Callbacks, observers and listeners are removed before unbinding, so the service,
            // adapter and view no longer hold this activity.
            smsPollingService?.unregisterCallback(this)
            adapter?.unregisterAdapterDataObserver(adapterDataObserver)

            val recyclerView: RecyclerView? = findViewById<RecyclerView>(R.id.chatRecyclerView)
            recyclerView?.removeOnLayoutChangeListener(layoutChangeListener)

            admobRewardedManager.removeRewardedListener(this)
            // Unbinding goes by component name through the app-wide services manager, not through
            // this activity's context.
            val serviceName = ComponentName(this, SMSPollingService::class.java)
            LauncherApp.servicesManager.unbindService(serviceName)
            smsPollingService = null
            super.onDestroy()

            findViewById<StickerKeyboardLayout>(R.id.stickerKeyboard).hide()
        } catch (e: Exception) {
            e.printStackTrace()
            smsTrackingEventsHelper?.trackCrashEvent(this::class.java.name, e.stackTraceToString())
        }
    }

    /**
     * Fills the toolbar, recipient labels and avatar for an already chosen thread and hides the
     * recipient picker.
     */
    private fun bindOpenedChat(openedChat: SMSThread) {
        val address = openedChat.address

        findViewById<FrameLayout>(R.id.chatRecipientContainer).visibility = View.GONE

        val contactName = openedChat.contactName
        val localAddress = if (!TextUtils.isEmpty(address)) {
            // The number is formatted for the device's country. A null result falls back to the
            // raw address, and an empty address shows as "".
            PhoneNumberUtils.formatNumber(address, Locale.getDefault().country) ?: address
        } else ""

        // The recipients list's toString() with brackets removed, so [Ann, Bob] becomes "Ann,
        // Bob". This local shadows the chatRecipients field. When the thread has no recipient list
        // it stays null, and the toolbar name and gallery toolbar are left unchanged.
        var chatRecipients = openedChat.chatRecipients?.toString()
            ?.replace("[", "")
            ?.replace("]", "")
        // 88880000 is the app's own thread, shown as "Messenger Home"
        if (chatRecipients == "88880000") {
            chatRecipients = "Messenger Home"
        }

        if (chatRecipients != null) {
            adapter?.setToolbarName(chatRecipients)
        }

        findViewById<View>(AppR.id.chatInfoContainer).visibility = View.VISIBLE

        findViewById<ConstraintLayout>(R.id.chatInfoContainer).setOnClickListener {
            Utils.trackEvent("sms_chat_info_clicked")
            FirebaseAnalytics.getInstance(this).logEvent("sms_chat_info_clicked", null)
            val bundle = Bundle()
            bundle.putParcelable("thread", openedChat)
            val recipientsFragment = ChatRecipientsFragment()
            recipientsFragment.arguments = bundle
            recipientsFragment.show(supportFragmentManager, "ChatRecipientsFragment")
        }

        findViewById<ImageView>(R.id.addContactBtn).setOnClickListener {
            Utils.trackEvent("sms_chat_add_contact_to_group_clicked")
            // A new chat screen is started with the current recipients so more can be added, and
            // this one finishes.
            val intent = Intent(this, SMSChatActivity::class.java)
            intent.putParcelableArrayListExtra("recipients", openedChat.chatRecipients)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivityForResult(intent, 241)
            finishActivity()
        }

        findViewById<TextView>(R.id.chatNameTextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.chatAddressTextView).visibility = View.VISIBLE

        findViewById<TextView>(R.id.chatNoRecipientEmptyState).visibility = View.GONE
        findViewById<View>(AppR.id.favoriteContactsContainer).visibility = View.GONE

        findViewById<TextView>(R.id.chatNameTextView).text = chatRecipients

        // A fragment must already be registered under GALLERY_FRAGMENT. The non-null cast throws
        // if none is found or it has another type.
        val chatGalleryFragment = supportFragmentManager.findFragmentByTag(
            GALLERY_FRAGMENT
        ) as ChatGalleryFragment

        if (chatRecipients != null) {
            chatGalleryFragment.setupGalleryToolbar(chatRecipients)
        }

        val unknownDrawable: Drawable?
        if (isGroupChat) {
            findViewById<TextView>(R.id.chatAddressTextView).visibility = View.GONE
            findViewById<TextView>(R.id.chatNewNumberTv).visibility = View.GONE
            findViewById<ImageView>(R.id.addContactBtn).visibility = View.VISIBLE
            unknownDrawable = ContextCompat.getDrawable(this, AppR.drawable.bg_sms_group_chat)
        } else {
            unknownDrawable = ContextCompat.getDrawable(this, AppR.drawable.bg_sms_person_chat)
            if (contactName != null) {
                if (address == "88880000") {
                    findViewById<TextView>(R.id.chatAddressTextView).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.chatAddressTextView).text = localAddress
                    findViewById<TextView>(R.id.chatNewNumberTv).visibility = View.GONE
                }
            } else {
                findViewById<TextView>(R.id.chatAddressTextView).visibility = View.GONE
                findViewById<TextView>(R.id.chatNewNumberTv).text =
                    resources.getString(AppR.string.new_number)
                findViewById<TextView>(R.id.chatNewNumberTv).visibility = View.VISIBLE
                if (lastOpenedThread?.address == "88880000") {
                    findViewById<TextView>(R.id.chatNewNumberTv).visibility = View.GONE
                }
            }
        }

        val generator = ColorGenerator.MATERIAL
        var unknownDrawable2: Drawable? = unknownDrawable
        if (contactName != null) {
            // Expects a non-empty contactName, since substring(0, 1) throws on "". A name of
            // "alice" builds an "A" tile whose colour is derived from the full name, so the same
            // name always gets the same colour.
            unknownDrawable2 = builder.build(
                contactName.substring(0, 1).uppercase(Locale.ROOT),
                generator.getColor(contactName)
            )
        } else {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource. The tint colour is keyed on the address, or
            // on "" when there is none.
            unknownDrawable2 = unknownDrawable2!!.mutate()
            DrawableCompat.setTintMode(unknownDrawable2, PorterDuff.Mode.MULTIPLY)
            DrawableCompat.setTint(unknownDrawable2, generator.getColor(address ?: ""))
        }

        // The special thread shows the launcher icon and skips Glide.
        if (address == "88880000") {
            findViewById<ImageView>(R.id.chatImageView)
                .setImageURI(Uri.parse("android.resource://com.myhomescreen.sms/mipmap/ic_launcher"))
        } else {
            // fallback is shown when contactPhotoUri is null and error when loading fails. Either
            // way the tinted or initial avatar appears, cropped to a circle.
            Glide.with(this).load(openedChat.contactPhotoUri).apply(
                RequestOptions()
                    .error(unknownDrawable2)
                    .fallback(unknownDrawable2)
                    .centerCrop()
                    .transform(CircleCrop())
            )
                .into(findViewById<ImageView>(R.id.chatImageView))
        }
    }

    override fun onAttachmentButtonClick(view: View, visible: Boolean) {
        if (visible) {
            findViewById<CardView>(R.id.attachmentCategoryContainer).visibility = View.VISIBLE

            animate(
                Techniques.SlideInUp,
                findViewById<CardView>(R.id.attachmentCategoryContainer),
                300L
            )

            // setOnClickListener replaces earlier listeners, so re-running this each time the
            // panel opens does not stack handlers.
            setupAttachmentsContainerView()
        } else {
            animate(
                Techniques.SlideOutDown,
                findViewById<CardView>(R.id.attachmentCategoryContainer),
                300L
            )

            findViewById<ConstraintLayout>(R.id.attachmentContainer).visibility = View.GONE
            findViewById<CardView>(R.id.attachmentCategoryContainer).visibility = View.GONE
            // Closing the attachment panel also hides the emoji panel, passing the reply bar's
            // current height.
            onEmojiButtonClick(false, findViewById<ConstraintLayout>(R.id.reply_bar).height)
            findViewById<Toolbar>(R.id.chatToolbar).visibility = View.VISIBLE
        }
    }

    private fun setupAttachmentsContainerView() {
        findViewById<LinearLayout>(R.id.ex_camera_view).setOnClickListener {
            Utils.trackEvent("attachments_item_view_opened", ChatAttachmentsOrigin.CAMERA.location)
            requestCameraPermission(this@SMSChatActivity)
        }

        findViewById<LinearLayout>(R.id.ex_bitmoji_view).setOnClickListener {
            Utils.trackEvent(
                "attachments_item_view_opened",
                ChatAttachmentsOrigin.BITMOJI.location
            )
            // Bitmoji only shows a notice and opens no panel.
            Snackbar.make(
                findViewById<ConstraintLayout>(R.id.reply_bar),
                "bitmojis coming soon!",
                Snackbar.LENGTH_SHORT
            ).show()
        }

        findViewById<LinearLayout>(R.id.ex_gallery_view).setOnClickListener {
            Utils.trackEvent("attachments_item_view_opened", ChatAttachmentsOrigin.GALLERY.location)
            findViewById<ConstraintLayout>(R.id.attachmentContainer).visibility = View.VISIBLE
            findViewById<Toolbar>(R.id.chatToolbar).visibility = View.GONE
            findViewById<CardView>(R.id.attachmentCategoryContainer).visibility = View.GONE
            onImageButtonClick()
        }

        findViewById<LinearLayout>(R.id.ex_gifs_view).setOnClickListener {
            Utils.trackEvent("attachments_item_view_opened", ChatAttachmentsOrigin.GIF.location)
            findViewById<ConstraintLayout>(R.id.attachmentContainer).visibility = View.VISIBLE
            findViewById<Toolbar>(R.id.chatToolbar).visibility = View.GONE
            findViewById<CardView>(R.id.attachmentCategoryContainer).visibility = View.GONE
            onCustomGIFButtonClick()
        }

        // Unlike gallery and GIFs, the contact picker leaves the toolbar visible.
        findViewById<LinearLayout>(R.id.ex_contact_view).setOnClickListener {
            Utils.trackEvent("attachments_item_view_opened", ChatAttachmentsOrigin.CONTACT.location)
            findViewById<ConstraintLayout>(R.id.attachmentContainer).visibility = View.VISIBLE
            findViewById<CardView>(R.id.attachmentCategoryContainer).visibility = View.GONE
            onContactButtonClick()
        }

        findViewById<LinearLayout>(R.id.ex_location_view).setOnClickListener {
            Utils.trackEvent(
                "attachments_item_view_opened",
                ChatAttachmentsOrigin.LOCATION.location
            )
            // Location does not open the attachment container here.
            onLocationButtonClick()
        }
    }

    private fun requestCameraPermission(activity: Activity?) {
        // activity must be non-null, or the !! throws.
        val hasPermission =
            ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED

        // Without permission this call only asks for it. The camera is not launched here.
        if (!hasPermission) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.CAMERA),
                CAMERA_REQUEST
            )
        } else {
            findViewById<ImageView>(R.id.smsReplyAttachmentButton).callOnClick()
            // A null path means no capture is started and nothing is shown.
            val image_path: String? = getCapturedImagePath()
            if (image_path != null) {

                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                // The authority differs per app build and has to match the declared FileProvider.
                // getUriForFile throws if it does not or if the path is not covered, and that case
                // is caught below.
                val fileProvider = if (LauncherUtils.isMessengerHomeLauncher()) {
                    "com.myhomescreen.sms.fileprovider"

                } else {
                    "com.myhomescreen.messenger.home.emoji.lite.fileprovider"
                }

                // The path and uri are kept in fields because, with EXTRA_OUTPUT, the camera
                // writes the image to the uri rather than returning it in the result.
                capturedImagePath = image_path
                try {
                    capturedImageUri =
                        FileProvider.getUriForFile(this, fileProvider, File(image_path))
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri)
                    // CAMERA_REQUEST serves both as the permission request code and as the
                    // activity request code.
                    startActivityForResult(cameraIntent, CAMERA_REQUEST)
                } catch (e: Exception) {
                    Timber.d("Cannot capture!")
                    ToastCompat.makeText(this, "Cannot capture!", Toast.LENGTH_SHORT).show()
                    smsTrackingEventsHelper?.trackCrashEvent(
                        this::class.java.name,
                        e.stackTraceToString()
                    )
                }
            }
        }
    }

    /**
     * checked shows the emoji panel or adds it if absent, and unchecked hides it. The attachment
     * panels are always closed first.
     */
    override fun onEmojiButtonClick(checked: Boolean, replyBarHeight: Int) {
        findViewById<ConstraintLayout>(R.id.attachmentContainer).visibility = View.GONE
        findViewById<CardView>(R.id.attachmentCategoryContainer).visibility = View.GONE
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(
            AppR.anim.fragment_enter_from_bottom,
            AppR.anim.fragment_exit_to_bottom
        )
        val emojiContainerFragment: Fragment? =
            supportFragmentManager.findFragmentByTag(EMOJI_CONTAINER_FRAGMENT)

        if (checked) {
            // An existing fragment found by tag is reused so repeated clicks do not stack panels.
            // A fragment of another type under the tag is left alone and nothing is committed.
            if (emojiContainerFragment != null) {
                Timber.d("show emoji container fragment")
                if (emojiContainerFragment is ChatEmojiContainerFragment) {
                    // The raw height is stored only on this path. A newly added panel does not
                    // update the field.
                    this@SMSChatActivity.replyBarHeight = replyBarHeight
                    emojiContainerFragment.setEmojiIconClick(
                        checked, (replyBarHeight * 1.9).toInt()
                    )
                    fragmentTransaction.show(emojiContainerFragment)
                    // commitAllowingStateLoss does not throw once instance state is saved. The
                    // show, hide or add may then be lost on restore.
                    fragmentTransaction.commitAllowingStateLoss()
                }
            } else {
                Timber.d("add emoji container fragment")
                val chatEmojiContainerFragment =
                    ChatEmojiContainerFragment(supportFragmentManager, this)
                chatEmojiContainerFragment.setChecked(checked)
                chatEmojiContainerFragment.setReplyBarHeight((replyBarHeight * 1.5).toInt())
                fragmentTransaction.add(
                    AppR.id.chat_root,
                    chatEmojiContainerFragment,
                    EMOJI_CONTAINER_FRAGMENT
                )
                fragmentTransaction.commitAllowingStateLoss()
            }
        } else {
            Timber.d("hide fragment")
            if (emojiContainerFragment is ChatEmojiContainerFragment) {
                emojiContainerFragment.setEmojiIconClick(checked, replyBarHeight)
                fragmentTransaction.hide(emojiContainerFragment)
                fragmentTransaction.commitAllowingStateLoss()
            }
        }
    }

    companion object {
        /**
         * Shared by all instances for the lifetime of the process.
         */
        var lastOpenedThread: SMSThread? = null
    }
}
