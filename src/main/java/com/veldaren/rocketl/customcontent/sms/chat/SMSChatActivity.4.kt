package com.veldaren.rocketl.customcontent.sms.chat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.Cursor
import android.provider.ContactsContract
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.R
import com.veldaren.rocketl.ads.AdmobRewardedManager
import com.veldaren.rocketl.ads.Placement
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.Transaction
import com.veldaren.rocketl.customcontent.sms.ads.InboxChatAdMobLoader
import com.veldaren.rocketl.customcontent.sms.contactblocking.ContactBlockingDao
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomizeThemeActivity
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomizeThemeOrigin
import com.veldaren.rocketl.customcontent.sms.model.ContactView
import com.veldaren.rocketl.customcontent.sms.model.Message
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.customcontent.sms.prediction.PredictionsView
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.emojistore.ui.EmojiAdapter
import com.veldaren.rocketl.iap.IAPOrigin
import com.veldaren.rocketl.iap.walkthrough.IapPremiumFragment
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.util.Utils
import ezvcard.property.Address
import timber.log.Timber

class SMSChatActivity : AppCompatActivity(), ContactView,
        SMSReplyFragment.OnSMSReplyFragmentActionListener,
        SMSRecipientFragment.OnSMSRecipientListener,
        ChatGalleryFragment.ChatGalleryFragmentListener, SMSFavoritesFragment.OnSMSFavoritesFragmentListener,
        SMSSettingsFragment.OnSettingsFragmentListener, SMSPollingService.Callback,
        ChatAdapter.ChatAdapterListener, AdmobRewardedManager.RewardAdListener,
        EmojiAdapter.OnEmojiAdapterListener, CustomGIFFragment.CustomGIFFragmentListener, ContactAttachmentFragment.ContactAttachmentFragmentListener {

    companion object {
        /**
         * Kept in the companion object, so it is shared by every instance and outlives a single
         * activity; showComposer reads its address.
         */
        private var lastOpenedThread: SMSThread? = null
    }

    private var adapter: ChatAdapter? = null

    private var settingsItemPresenter: SettingsItemPresenter

    private lateinit var contactBlockingDao: ContactBlockingDao
    private var blocked = false

    private var admobRewardedManager: AdmobRewardedManager

    private var searchedMessageId: String? = null
    private var smsTrackingEventsHelper: SmsTrackingEventsHelper? = null

    private lateinit var toastLayout: View
    private lateinit var toastText: TextView

    private val EMOJI_CONTAINER_FRAGMENT: String
    private val REPLY_FRAGMENT: String
    private val FAVORITE_FRAGMENT: String
    private val RECIPIENT_FRAGMENT: String

    private fun onChatMenuItemSelected(state: SMSChatState.ShowChat, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_chat_black_contact -> {
                Utils.trackEvent("messenger_chat_menu_block_contact_from_3_dot")
                // Which events fire depends on the state before the toggle: blocked means this
                // click will unblock.
                if (blocked) {
                    Utils.trackEvent("sms_unblock_clicked", "chat")
                    Utils.trackEvent("sms_unblock_clicked_from_3_dots")
                } else {
                    Utils.trackEvent("sms_block_clicked")
                    Utils.trackEvent("sms_block_clicked_from_3_dots")
                    LauncherUtils.sendGoogleCampaignTrack(this, "sms_block_clicked")
                    FirebaseAnalytics.getInstance(this).logEvent("sms_block_clicked", null)
                }
                // blocking needs premium; unblocking does not
                if (!settingsItemPresenter.isIapPurchased() && !blocked) {
                    // Registered before the premium prompt is shown, so a reward earned from that
                    // prompt reaches this activity.
                    admobRewardedManager.addRewardedListener(this)
                    IapPremiumFragment.create(Placement.SMS_CHAT, IAPOrigin.CHAT,
                            IapPremiumFragment.SecondPromptType.DISCOUNT_AFTER_REWARDED)
                            .show(supportFragmentManager, "IapFragment")
                    Utils.trackEvent("iap_shown")
                } else {
                    // Also reached when blocked is already true, which lets anyone unblock without
                    // the premium check.
                    handleBlockClick(state.thread)
                }
            }
            R.id.nav_chat_customize -> {
                Utils.trackEvent("sms_open_chat_customization", CustomizeThemeOrigin.CHAT_MENU.location)
                startActivity(Intent(this, CustomizeThemeActivity::class.java))
            }
            R.id.nav_chat_delete -> {
                Utils.trackEvent("chat_menu_delete_conversation")
                val transaction = Transaction(this)
                Timber.d("Deleting conversation %s", state.thread.id)
                transaction.deleteThread(state.thread.id)
                Toast.makeText(this, getString(R.string.chat_deleted_conversation), Toast.LENGTH_SHORT).show()
                // Uses the normal back handling, so a visible emoji or attachment panel is closed
                // first instead of leaving the chat.
                onBackPressed()
            }
            else -> Toast.makeText(this, "No item selected", Toast.LENGTH_SHORT).show()
        }
        // The drawer is closed after every item, including the delete case that has already
        // started leaving.
        findViewById<DrawerLayout>(R.id.mDrawerLayout).closeDrawer(findViewById<NavigationView>(R.id.chatMenuItems))
        return true
    }

    private fun onChatMenuClick() {
        if (!findViewById<DrawerLayout>(R.id.mDrawerLayout).isDrawerOpen(findViewById<NavigationView>(R.id.chatMenuItems))) {
            findViewById<DrawerLayout>(R.id.mDrawerLayout).openDrawer(findViewById<NavigationView>(R.id.chatMenuItems))
        } else {
            findViewById<DrawerLayout>(R.id.mDrawerLayout).closeDrawer(findViewById<NavigationView>(R.id.chatMenuItems))
        }
    }

    private fun onBlockButtonClick(state: SMSChatState.ShowChat) {
        if (blocked) {
            Utils.trackEvent("sms_unblock_clicked", "chat")
            Utils.trackEvent("sms_unblock_clicked_from_big_button", "chat")
        } else {
            Utils.trackEvent("sms_block_clicked")
            Utils.trackEvent("sms_block_clicked_from_big_button")
            LauncherUtils.sendGoogleCampaignTrack(this, "sms_block_clicked")
            FirebaseAnalytics.getInstance(this).logEvent("sms_block_clicked", null)
        }
        // blocking needs premium; unblocking does not
        if (!settingsItemPresenter.isIapPurchased() && !blocked) {
            admobRewardedManager.addRewardedListener(this)
            IapPremiumFragment.create(Placement.SMS_CHAT, IAPOrigin.CHAT,
                    IapPremiumFragment.SecondPromptType.DISCOUNT_AFTER_REWARDED)
                    .show(supportFragmentManager, "IapFragment")
            Utils.trackEvent("iap_shown")
        } else {
            handleBlockClick(state.thread)
        }
    }

    private fun onAddContactClick(createNewContact: Boolean, state: SMSChatState.ShowChat) {
        // true opens the system insert-contact screen prefilled with the thread address; false
        // goes to the add-to-group flow.
        if (createNewContact) {
            navigateCreateNewContact(state.thread)
        } else {
            navigateAddContactToGroup()
        }
    }

    private fun navigateCreateNewContact(thread: SMSThread) {
        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        // An empty string is passed when the thread has no address.
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, thread.address
                ?: "")
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name, e.stackTraceToString())
        }
    }

    /**
     * Toggles the blocked flag and shows the opposite action on the button. With a null address
     * the DAO is not touched, but the flag, label and toast still change.
     */
    private fun handleBlockClick(thread: SMSThread) {
        if (blocked) {
            findViewById<TextView>(R.id.block_lbl).text = resources.getString(R.string.block_contact)
            findViewById<ImageView>(R.id.block_icon).setImageDrawable(resources.getDrawable(R.drawable.ic_blocked_contact))
            thread.address?.let {
                contactBlockingDao.removeBlockedContact(it)
            }
            toastText.text = resources.getString(R.string.contact_unblocked)
            Toast(this).apply {
                duration = Toast.LENGTH_SHORT
                view = toastLayout
            }.show()
            blocked = false
        } else {
            findViewById<TextView>(R.id.block_lbl).text = resources.getString(R.string.unblock_contact)
            findViewById<ImageView>(R.id.block_icon).setImageDrawable(resources.getDrawable(R.drawable.ic_unblocked_contact))
            thread.address?.let {
                contactBlockingDao.addBlockedContact(it)
            }
            toastText.text = resources.getString(R.string.contact_blocked)
            Toast(this).apply {
                duration = Toast.LENGTH_SHORT
                view = toastLayout
            }.show()
            blocked = true
        }
    }

    /**
     * scrolls to the first item, which is the latest message
     */
    private fun scrollToLatest() {
        // A zero delay still defers the scroll to the next message-queue pass, so it runs after
        // the pending layout and list update.
        findViewById<RecyclerView>(R.id.chatRecyclerView).postDelayed({
            val manager = findViewById<RecyclerView>(R.id.chatRecyclerView).layoutManager as? LinearLayoutManager
            manager?.scrollToPositionWithOffset(0, 0)
        }, 0)


    }

    /**
     * Puts the given adapter position at the top edge, with an offset of 0.
     */
    private fun scrollToTop(position: Int) {
        findViewById<RecyclerView>(R.id.chatRecyclerView).postDelayed({
            val manager = findViewById<RecyclerView>(R.id.chatRecyclerView).layoutManager as? LinearLayoutManager
            manager?.scrollToPositionWithOffset(position, 0)
        }, 0)
    }

    private fun updateChatFeed(list: PagedList<Message>) {
        adapter?.submitList(list)
        // Scrolls only when the searched message is the last loaded item. For example, with 10
        // loaded items and the searched id at index 9, it scrolls to position 9. Index 0 is the
        // latest message, so the last index is the oldest loaded.
        if (searchedMessageId != null && list.size > 0)
            if (list.last().id == searchedMessageId) {
                scrollToTop(list.size - 1)
            }
        adapter?.notifyDataSetChanged()
    }

    /**
     *
     * recipient preview (for new convo with no recipients added)
     */
    private fun showComposer() {
        Timber.d("showComposer")
        // hide toolbar options
        findViewById<ConstraintLayout>(R.id.chatOptionsContainer).visibility = View.GONE

        findViewById<LinearLayout>(R.id.toolbarContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.newConvoContainer).visibility = View.VISIBLE
        // Three separate transactions. commitAllowingStateLoss does not throw after state has been
        // saved, but these changes can be lost if the activity is restored.
        supportFragmentManager.beginTransaction().let {
            it.replace(R.id.chatRecipientContainer, SMSRecipientFragment(), RECIPIENT_FRAGMENT)
            it.commitAllowingStateLoss()
        }
        supportFragmentManager.beginTransaction().let {
            it.replace(R.id.favoriteContactsContainer, SMSFavoritesFragment(), FAVORITE_FRAGMENT)
            it.commitAllowingStateLoss()
        }
        supportFragmentManager.beginTransaction().let {
            // Null when no thread has been opened yet in this process.
            val replyFragment = SMSReplyFragment.newInstance(lastOpenedThread?.address)
            it.replace(R.id.chat_root, replyFragment, REPLY_FRAGMENT)
            it.commitAllowingStateLoss()

            findViewById<TextView>(R.id.chatNoRecipientEmptyState).visibility = View.VISIBLE
            // Predictions go to the reply fragment created just above, not to one found by tag.
            findViewById<PredictionsView>(R.id.chatPredictionsView).setOnPredictionClickListener { prediction ->
                replyFragment.onPredictionClick(prediction)
            }
        }

    }

    /**
     * Sets the result and resets the thread addresses before relaunching the launcher's inbox.
     * finish only runs if startActivity did not throw, so on failure this activity stays open.
     */
    private fun finishActivity() {
        setResult(Activity.RESULT_OK)
        resetCurrentThreadAddresses()

        try {
            startActivity(Intent(this, MainLauncher::class.java).apply {
                action = "action_view_inbox_from_chat"
            })

            finish()
        } catch (e: Exception) {
            e.printStackTrace()
            smsTrackingEventsHelper?.trackCrashEvent(SMSChatActivity::class.java.name, e.stackTraceToString())
        }

    }

    /**
     * Order matters: the emoji panel closes first, then the attachment panel, and only then does
     * the chat exit. The toolbar is shown and pressedBackInChat is set on every back press, even
     * when one only closes a panel.
     */
    override fun onBackPressed() {
        findViewById<Toolbar>(R.id.chatToolbar).visibility = View.VISIBLE
        InboxChatAdMobLoader.pressedBackInChat = true
        val emojiFragment = supportFragmentManager.findFragmentByTag(EMOJI_CONTAINER_FRAGMENT)

        if (emojiFragment != null && emojiFragment.isVisible) {
            closeEmojiFragment()
        } else if (findViewById<ConstraintLayout>(R.id.attachmentContainer).visibility == View.VISIBLE) {
            findViewById<ConstraintLayout>(R.id.attachmentContainer).visibility = View.GONE
            findViewById<ImageView>(R.id.smsReplyAttachmentButton).callOnClick()
        } else {
            finishActivity()
        }
    }


    /**
     * Reads the contact at the cursor's current row. Returns "" when HAS_PHONE_NUMBER is 0 or no
     * phone row exists. Only the first phone row is used.
     */
    private fun getContactNumber(cursor: Cursor): String {
        var contactNumber = ""
        if (cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
            val id = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
            // The selection is built by joining the integer id into the text.
            val phoneCursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id,
                    null,
                    null)

            if (phoneCursor != null) {
                if (phoneCursor.moveToFirst()) {
                    contactNumber = phoneCursor.getString(
                            phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    Timber.i("contact number $contactNumber")
                    // trimIndent removes the leading indentation that all lines share and drops
                    // blank first and last lines. It does not remove trailing spaces.
                    contactNumber = contactNumber.trimIndent()

                }
                phoneCursor.close()
            }

        }
        return contactNumber
    }


    /**
     * Always reads the first row, whatever the cursor's position. The cursor needs at least one
     * row, and the method returns null when DISPLAY_NAME is null.
     */
    private fun getContactName(cursor: Cursor): String? {
        cursor.moveToFirst()
        return cursor.getString(cursor.getColumnIndexOrThrow(
                ContactsContract.Contacts.DISPLAY_NAME))
    }

    /**
     * Walks only the rows after the cursor's current position. Each email found overwrites the
     * previous one, so the last email of the last contact is returned, or null if there are none.
     */
    private fun getContactEmail(cursor: Cursor): String? {
        var email: String? = null
        var emailCursor: Cursor?
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                emailCursor = contentResolver.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", arrayOf(id), null)

                while (emailCursor!!.moveToNext()) {
                    email = emailCursor.getString(
                            emailCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS))
                }
                emailCursor.close()
            }
        }
        return email
    }


    /**
     * Walks the rows after the cursor's current position. Each postal row overwrites every field,
     * so the last row read wins. The result is an empty Address when no postal rows exist.
     */
    private fun getContactAddress(cursor: Cursor): Address {
        var id: String
        var contactAddress: Cursor?
        val address = Address()
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))

                contactAddress = contentResolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                        null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=" + id,
                        null, null)
                while (contactAddress!!.moveToNext()) {
                    address.streetAddress = contactAddress.getString(contactAddress.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.STREET))
                    address.locality = contactAddress.getString(contactAddress.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.CITY))
                    address.region = contactAddress.getString(contactAddress.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.REGION))
                    address.country = contactAddress.getString(contactAddress.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY))
                    address.postalCode = contactAddress.getString(contactAddress.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE))
                }
                contactAddress.close()
            }
        }
        return address
    }

}
