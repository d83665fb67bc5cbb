package com.veldaren.rocketl.customcontent.sms.chat

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.IBinder
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.R
import com.veldaren.rocketl.ads.AdmobRewardedManager
import com.veldaren.rocketl.base.BaseBoundService
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.customizetheme.FileUtils
import com.veldaren.rocketl.customcontent.sms.model.ContactView
import com.veldaren.rocketl.customcontent.sms.prediction.PredictionsView
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.emojistore.EmojiViewModel
import com.veldaren.rocketl.emojistore.model.Emoji
import com.veldaren.rocketl.emojistore.model.EmojiPurchaseResult
import com.veldaren.rocketl.emojistore.model.SelectedEmojiInfo
import com.veldaren.rocketl.emojistore.ui.EmojiAdapter
import com.veldaren.rocketl.emojistore.ui.MissingCoinsIapFragment
import com.veldaren.rocketl.emojistore.ui.SeasonalPushFragment
import com.veldaren.rocketl.iap.BillingViewModel
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import com.veldaren.rocketl.iap.localdb.CoinsStatus
import com.veldaren.rocketl.util.Utils
import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.parameter.TelephoneType
import ezvcard.property.FormattedName
import ezvcard.property.Telephone
import ezvcard.util.TelUri
import java.io.File
import mystickers.com.stickerlibrary.model.Sticker
import timber.log.Timber

/**
 * Chat screen that routes picker results, permission answers, emoji purchases and downloaded
 * stickers or GIFs into the reply fragment found by REPLY_FRAGMENT.
 */
class SMSChatActivity : AppCompatActivity(), ContactView,
        SMSReplyFragment.OnSMSReplyFragmentActionListener,
        SMSRecipientFragment.OnSMSRecipientListener,
        ChatGalleryFragment.ChatGalleryFragmentListener,
        SMSFavoritesFragment.OnSMSFavoritesFragmentListener,
        SMSSettingsFragment.OnSettingsFragmentListener, SMSPollingService.Callback,
        ChatAdapter.ChatAdapterListener,
        AdmobRewardedManager.RewardAdListener, EmojiAdapter.OnEmojiAdapterListener,
        CustomGIFFragment.CustomGIFFragmentListener, ContactAttachmentFragment.ContactAttachmentFragmentListener {

    private lateinit var billingViewModel: BillingViewModel
    private var capturedImagePath: String? = null
    private var coins: CoinsStatus? = null
    lateinit var emojiViewModel: EmojiViewModel
    private lateinit var fileChooserDelegate: FileChooserDelegate
    private var iapCoinSkus: List<AugmentedSkuDetails>? = null
    private var selectedContactOption: Int? = null
    private var selectedEmoji: SelectedEmojiInfo? = null
    private var smsTrackingEventsHelper: SmsTrackingEventsHelper? = null
    private var sentReceiver: SentReceiver? = null
    private var mmsReceiver: MmsReceiver? = null

    // Reply fragment tag and request codes are assigned at construction
    private val REPLY_FRAGMENT: String
    private val CONTACT_REQUEST_CODE: Int
    private val CAMERA_REQUEST: Int
    private val STO_PERMISSION_CODE: Int
    private val IMAGE_PICK_CODE: Int
    private val LOCATION_REQUEST_CODE: Int

    inner class MmsReceiver: BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            Timber.i("MMS Received")
            // Any MMS broadcast only tells the view model that something new arrived. The intent's
            // contents are not read.
            getChatViewModel().onNewMessageReceived()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            CONTACT_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                try {
                    val uri = data!!.data
                    val primaryCursor = getPrimaryCursor(uri)
                    val name = primaryCursor?.let { getContactName(it) }
                    var phoneNumber = primaryCursor?.let { getContactNumber(it) }
                    // Email and address each read from a separate query of the same URI rather
                    // than the cursor used for name and number.
                    val email = getPrimaryCursor(uri)?.let { getContactEmail(it) }
                    val address = getPrimaryCursor(uri)?.let { getContactAddress(it) }

                    var sendRawText = false
                    // Only the vCard option builds a card. A null or any other selected option
                    // goes straight to the plain-text fallback.
                    if (selectedContactOption != null && selectedContactOption == R.id.vcfTypeContact) {
                        try {
                            val vcard = VCard()
                            vcard.formattedName = FormattedName(name)
                            phoneNumber = phoneNumber?.replace(" ", "")
                            // Numbers without a leading "+" get "+1" prepended after spaces are
                            // removed, so "555 123 4567" becomes "+15551234567". A null number
                            // stays null.
                            phoneNumber = if (phoneNumber?.startsWith("+") == false) "+1$phoneNumber" else phoneNumber

                            val tel = Telephone(TelUri.Builder(phoneNumber).build())
                            tel.types.add(TelephoneType.CELL)
                            vcard.addTelephoneNumber(tel)
                            email?.let {
                                vcard.addEmail(email)
                            }
                            address?.let {
                                vcard.addAddress(address)
                            }

                            val file = getContactCardFile()

                            // When no card file is returned, nothing is attached and sendRawText
                            // stays false, so no text fallback happens either.
                            file?.let {
                                Ezvcard.write(vcard).go(it)
                                addAttachment(it.name, "text/x-vCard", it, ChatAttachmentsOrigin.VCARD_CONTACT.location)
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this, "Cannot attach contact card!", Toast.LENGTH_SHORT).show()
                            // Any failure while building or writing the card falls back to
                            // inserting the contact as plain text.
                            sendRawText = true
                            e.printStackTrace()
                            smsTrackingEventsHelper?.trackCrashEvent(javaClass.name,
                                    e.stackTraceToString())
                        }
                    } else {
                        sendRawText = true
                    }

                    // If the card fails after the number was normalized, the raw text carries the
                    // normalized form, because phoneNumber was reassigned inside the try.
                    if (sendRawText) {
                        // For example "[Name] Ann\n[Phone] +15551234567". A missing name or number
                        // prints as "null".
                        val contactInfo = "[Name] $name\n" + "[Phone] $phoneNumber"

                        Timber.i("contact info $contactInfo")

                        // This cast throws if the reply fragment is absent, and the outer catch
                        // then only logs and tracks it.
                        val smsReplyFragment = supportFragmentManager.findFragmentByTag(REPLY_FRAGMENT) as SMSReplyFragment
                        val smsReplyEditText = smsReplyFragment.view!!.findViewById<EditText>(R.id.smsReplyEditText)
                        smsReplyEditText.setText(contactInfo)
                        Utils.trackEvent("added_text_contact")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                            e.stackTraceToString())
                }
            }
            CAMERA_REQUEST -> {
                try {
                    // The result code is not checked here, so a cancelled capture still forwards
                    // whatever path was prepared before launching the camera.
                    capturedImagePath?.let { notifyGalleryItemClicked(it, ChatAttachmentsOrigin.CAMERA.location) }
                } catch (e: Exception) {
                    Timber.d("Nothing captured!")
                    Toast.makeText(this, "Nothing captured!", Toast.LENGTH_LONG).show()
                    smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                            e.stackTraceToString())
                }
            }
            else -> {
                // Image picks fall through to this branch. A URI that FileUtils cannot resolve to
                // a path is ignored.
                if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_PICK_CODE) {
                    var uri = data?.data
                    var path = FileUtils(this).getPath(uri);
                    path?.let {
                        Timber.d("System gallery image picked $it")
                        notifyGalleryItemClicked(it, ChatAttachmentsOrigin.SYSTEM_GALLERY.location)
                    }
                }
            }
        }

        // The delegate receives every result, including those already handled above.
        fileChooserDelegate.onActivityResult(requestCode, resultCode, data)
    }

    private fun getPrimaryCursor(uri: Uri?): Cursor? {
        return uri?.let {
            contentResolver.query(it, null, null, null, null)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, and a denial for any request code closes the
        // activity.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == STO_PERMISSION_CODE) pickImage()
            else if (requestCode == LOCATION_REQUEST_CODE) onLocationButtonClick()
            else getChatViewModel().onPermissionsGranted()
        } else finish()
    }

    override fun getThreadId(): Long {
        // Returns 0 when there is no current thread or it has no id.
        return getChatViewModel().getCurrentThread()?.id?.toLong() ?: 0L;
    }

    override fun onTextChanged(text: String) {
        findViewById<PredictionsView>(R.id.chatPredictionsView).onTextChanged(text)
    }

    private fun attachSticker(sticker: Sticker) {
        // The current-millis "ts" parameter makes each request URL unique, so Glide treats it as a
        // new model instead of returning a cached file.
        val uri = Uri.parse(sticker.url)
                .buildUpon()
                .appendQueryParameter("ts", System.currentTimeMillis().toString())
                .toString()
        Glide.with(this)
                .asFile()
                .load(uri)
                .into(object : SimpleTarget<File?>() {
                    override fun onResourceReady(resource: File, transition: Transition<in File?>?) {
                        addAttachment(sticker.title, sticker.format, resource, ChatAttachmentsOrigin.STICKER.location)
                    }
                })
    }

    private fun attachGif(gif: CustomGIF) {
        // The name passed on is this timestamped URL, not the GIF's plain URL.
        val uri = Uri.parse(gif.url)
                .buildUpon()
                .appendQueryParameter("ts", System.currentTimeMillis().toString())
                .toString()

        Glide.with(this)
                .asFile()
                .load(uri)
                .into(object : CustomTarget<File?>() {
                    override fun onResourceReady(resource: File, transition: Transition<in File?>?) {
                        addAttachment(uri, "image/gif", resource, ChatAttachmentsOrigin.GIF.location)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        // no op
                    }
                })
    }

    override fun onEmojiSelected(imageUrl: String?, mime: String?, file: File?, emoji: Emoji) {
        Timber.d("OnEmojiSelected")
        // Only unpurchased emojis overwrite selectedEmoji. Picking an owned emoji keeps the
        // previous value.
        if (!emoji.purchased) {
            selectedEmoji = SelectedEmojiInfo(emoji, imageUrl, mime, file)
        }
        billingViewModel.purchaseEmoji(emoji, coins) { purchased: Boolean, purchaseResult: EmojiPurchaseResult ->
            if (purchased) {
                emojiViewModel.updateEmojiUsedCount(emoji)
                addAttachment(emoji.localPath, mime, file, ChatAttachmentsOrigin.EMOJI.location)
            } else if (purchaseResult == EmojiPurchaseResult.IAPRedirect) {
                val dialog = SeasonalPushFragment.newInstance()
                dialog.show(supportFragmentManager, "seasonal_fragment")
            } else if (purchaseResult == EmojiPurchaseResult.MissingCoins) {
                openCurrencyView()
            }
        }
    }

    private fun openCurrencyView() {
        // Takes the first coin SKU whose title contains "850". A null title or an unloaded list
        // leads to the toast below.
        val sku = iapCoinSkus?.find { it.title?.contains("850") == true }

        if (sku != null) {
            val dialog = MissingCoinsIapFragment.newInstance(sku, "Most Popular",
                    R.drawable.coins_850, R.drawable.bg_blue_gradient)
            Utils.trackEvent("sms_chat_emoji_iap_dialog_clicked")
            dialog.show(supportFragmentManager, "missing_coins_dialog")
        } else {
            Toast.makeText(this, "There was an issue loading your offers!", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRecentEmojiClicked(imageUrl: String?, mime: String?, file: File?, emoji: Emoji) {
        Timber.d("onRecentEmojiClicked")
        if (!emoji.purchased) {
            selectedEmoji = SelectedEmojiInfo(emoji, imageUrl, mime, file)
        }
        billingViewModel.purchaseEmoji(emoji, coins) { purchased: Boolean, purchaseResult: EmojiPurchaseResult ->
            if (purchased) {
                emojiViewModel.updateEmojiUsedCount(emoji)
                addAttachment(emoji.localPath, mime, file, ChatAttachmentsOrigin.EMOJI.location)
            } else if (purchaseResult == EmojiPurchaseResult.IAPRedirect) {
                val dialog = SeasonalPushFragment.newInstance()
                dialog.show(supportFragmentManager, "seasonal_fragment")
            } else if (purchaseResult == EmojiPurchaseResult.MissingCoins) {
                openCurrencyView()
            }
        }
    }

    /**
     * The attachment is dropped without notice when name or file is null, or when the reply
     * fragment is missing or is not an OnAttachmentListener.
     */
    fun addAttachment(name: String?, mime: String?, file: File?, origin: String?) {
        name?.let {
            file?.let {
                val replyAttachmentListener = supportFragmentManager.findFragmentByTag(REPLY_FRAGMENT)
                if (replyAttachmentListener is OnAttachmentListener) {
                    replyAttachmentListener.onAttachmentSelected(name, mime, file, origin)
                }
            }
        }
    }

    private fun bindToService() {
        val smsServiceConnection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName,
                                            iBinder: IBinder) {
                // The callback is registered only when the binder is the expected type. Any other
                // binder leaves the service reference unchanged.
                if (iBinder is BaseBoundService.NotificationServiceBinder) {
                    smsPollingService = iBinder.service as SMSPollingService
                    smsPollingService?.registerCallback(this@SMSChatActivity)
                }
            }

            override fun onServiceDisconnected(componentName: ComponentName) {}
        }
        LauncherApp.servicesManager.bindService(Intent(this, SMSPollingService::class.java), smsServiceConnection,
                BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()

        // The sent receiver's guard catches any Throwable, while the MMS receiver below catches
        // only IllegalArgumentException.
        sentReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (th: Throwable) {
                Timber.e(th)
                smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                        th.stackTraceToString())
            }
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a stop without a prior registration is logged instead of crashing.
        mmsReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                Timber.e(e)
                smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name,
                        e.stackTraceToString())
            }
        }
    }

    companion object

}
