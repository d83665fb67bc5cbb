/*
 * Gathers search suggestions from five sources (ad keywords, Google suggestions, saved search
 * history, favorite contacts and SMS messages) and publishes each through its own LiveData. Each
 * public get method runs one lookup and hands the result over with postValue, so it may be called
 * off the main thread while observers still receive the list on the main thread. Ad keywords
 * arrive asynchronously through a listener that removes itself after its first delivery. The SMS
 * search reads matching messages, looks up each message's conversation, and resolves that
 * conversation's recipients through canonical addresses and the contact repository. One shared
 * instance is handed out by getInstance.
 */
package com.veldaren.rocketl.localsearch.data.repositories

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Telephony
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.ads.BuzzWordAd
import com.veldaren.rocketl.ads.suggestedsearch.SuggestedSearchManager
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContact
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContactRepository
import com.veldaren.rocketl.customcontent.sms.model.ChatRecipient
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.customcontent.sms.model.SmsMessage
import com.veldaren.rocketl.localsearch.data.dao.SuggestedHistoryDao
import com.veldaren.rocketl.localsearch.data.db.SuggestedHistoryDatabase
import com.veldaren.rocketl.localsearch.managers.GoogleSuggestionsManager
import com.veldaren.rocketl.localsearch.model.HistorySuggestionItem
import com.veldaren.rocketl.localsearch.model.SmsSearchItem
import com.veldaren.rocketl.localsearch.model.SuggestionItem
import timber.log.Timber

/**
 * Holds no per-query state: every lookup replaces the whole list in its LiveData, so observers
 * only ever see the result of the most recent call for that source.
 */
class SearchRepository(private val application: Application) {
    private val suggestedHistoryDao: SuggestedHistoryDao
    private var database: SuggestedHistoryDatabase
    private var contactRepository: FavoriteContactRepository
    private val suggestedSearchManager: SuggestedSearchManager

    /**
     * Each source pairs a private mutable holder, written only inside this class, with a read-only
     * LiveData view for observers.
     */
    private val _adpSuggestions = MutableLiveData<List<BuzzWordAd>>()
    val adpSuggestions: LiveData<List<BuzzWordAd>> get() = _adpSuggestions
    private val _googleSuggestions = MutableLiveData<List<SuggestionItem>>()
    val googleSuggestions: LiveData<List<SuggestionItem>> get() = _googleSuggestions
    private val _historySuggestions = MutableLiveData<List<HistorySuggestionItem>>()
    val historySuggestions: LiveData<List<HistorySuggestionItem>> get() = _historySuggestions
    private val _messagesSuggestions = MutableLiveData<List<SmsSearchItem>>()
    val messagesSuggestions: LiveData<List<SmsSearchItem>> get() = _messagesSuggestions
    private val _contactSuggestions = MutableLiveData<List<FavoriteContact>>()
    val contactSuggestions: LiveData<List<FavoriteContact>> get() = _contactSuggestions

    init {
        database = SuggestedHistoryDatabase.getInstance(application)
        suggestedHistoryDao = database.historyDao()
        contactRepository = FavoriteContactRepository.getInstance(LauncherApp.application)
        suggestedSearchManager = SuggestedSearchManager.getInstance(application.applicationContext)
    }

    fun getKeywords(query: String) {
        // The listener is registered before getSuggestions is called, so a result delivered during
        // that call still finds a listener.
        suggestedSearchManager.register(object : SuggestedSearchManager.OnSuggestedKeywordsListener {
            override fun onLoaded(buzzWordAds: List<BuzzWordAd>) {
                Timber.d("onCompleted")
                if (isDebug) {
                    for (buzzWordAd in buzzWordAds) {
                        Timber.d("getKeywords(): ${buzzWordAd.keyword}")
                    }
                }
                _adpSuggestions.postValue(buzzWordAds)
                // Unregistering inside onLoaded means each registered listener handles exactly one
                // delivery.
                suggestedSearchManager.unregister(this)
            }
        })
        suggestedSearchManager.getSuggestions(query)
    }

    fun getGoogleSuggestions(query: String) {
        val suggestions = GoogleSuggestionsManager().fetchSuggestions(query)
        if (isDebug) {
            for (searchSuggestion in suggestions) {
                Timber.d("getGoogleSuggestions(): ${searchSuggestion.text}")
            }
        }
        _googleSuggestions.postValue(suggestions)
    }

    fun getHistory(keyword: String) {
        // Wrapping the keyword in percent signs turns it into a substring pattern for a LIKE
        // match: "cat" becomes "%cat%", which also matches "concatenate".
        val suggestion = suggestedHistoryDao.getHistoryListByKeyword("%$keyword%")
        if (isDebug) {
            for (searchSuggestion in suggestion) {
                Timber.d("getHistorySuggestions(): ${searchSuggestion.historyKeyword}")
            }
        }
        _historySuggestions.postValue(suggestion)
    }

    fun getContacts(query: String) {
        // Uses the same substring pattern as the history lookup and passes the number 4 through to
        // the contact search unchanged.
        val contacts = contactRepository.searchContacts("%$query%", 4)
        if (isDebug) {
            for (contact in contacts) {
                Timber.d("getContactsSuggestions(): ${contact.contactName}")
            }
        }
        _contactSuggestions.postValue(contacts)
    }

    fun getMessages(query: String) {
        val results = searchThread(query)
        if (isDebug) {
            for (result in results) {
                Timber.d("getMessagesSuggestions(): ${result.message}")
            }
        }
        _messagesSuggestions.postValue(results)
    }


    /**
     * Returns an empty list without READ_SMS permission. Otherwise it returns up to four items,
     * one per matching message, and only for messages whose conversation row is found. An
     * exception while reading a message's own columns is caught by the outer handler, which ends
     * the loop and keeps the items collected so far. An exception during that message's
     * conversation lookup skips only that message.
     */
    private fun searchThread(queryString: String): List<SmsSearchItem> {
        if (!hasSmsPermission()) {
            return ArrayList()
        }

        val contentResolver = application.contentResolver
        val smsSearchItems: MutableList<SmsSearchItem> = ArrayList()
        // The provider has no separate limit argument, so it is appended to the sort order
        val cursor = contentResolver.query(
            Uri.parse("content://sms"),
            null,
            "body LIKE ?",
            arrayOf("%$queryString%"),
            "body LIMIT 4"
        )
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val message = SmsMessage()
                    message.id = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
                    message.address = cursor.getString(cursor.getColumnIndexOrThrow("address"))
                    // When the sender address matches no stored contact, contactName and
                    // contactPhotoUri stay null.
                    message.address?.let {
                        val foundContact = contactRepository.getContact(it)
                        message.contactName = foundContact?.contactName
                        message.contactPhotoUri = foundContact?.contactPhotoUri
                    }
                    message.threadId = cursor.getString(cursor.getColumnIndexOrThrow("thread_id"))
                    message.body = cursor.getString(cursor.getColumnIndexOrThrow("body"))
                    message.readState = cursor.getString(cursor.getColumnIndex("read"))
                    // The date column is parsed to a Long. A non-numeric value throws here and
                    // ends the whole scan through the outer catch.
                    message.time = cursor.getString(cursor.getColumnIndexOrThrow("date")).toLong()
                    val type = cursor.getString(cursor.getColumnIndexOrThrow("type"))
                    // Only a type containing "1" is labeled inbox. Every other type value is
                    // labeled sent.
                    if (type.contains("1")) {
                        message.folderName = "inbox"
                    } else {
                        message.folderName = "sent"
                    }

                    // Fetches the conversation row whose _id equals this message's thread id, from
                    // the threads view requested with simple=true.
                    val threadCursor = contentResolver.query(
                        Telephony.Threads.CONTENT_URI.buildUpon()
                            .appendQueryParameter("simple", "true").build(),
                        null, "_id = ?", arrayOf(message.threadId),
                        "date DESC"
                    )
                    try {
                        // If no conversation row comes back, nothing is added for this message.
                        if (threadCursor != null && threadCursor.moveToFirst()) {
                            val id =
                                threadCursor.getString(threadCursor.getColumnIndexOrThrow("_id"))
                            val recipientIds = threadCursor.getString(
                                threadCursor.getColumnIndexOrThrow(
                                    "recipient_ids"
                                )
                            )
                            val snippet =
                                threadCursor.getString(threadCursor.getColumnIndexOrThrow("snippet"))
                            val readState =
                                threadCursor.getInt(threadCursor.getColumnIndex("read")) == 1
                            val date =
                                threadCursor.getString(threadCursor.getColumnIndexOrThrow("date"))
                                    .toLong()
                            // The conversation's folder name is the raw type column as a string,
                            // unlike the message's inbox/sent label.
                            val folderName =
                                threadCursor.getString(threadCursor.getColumnIndexOrThrow("type"))
                            val smsThread = SMSThread()
                            smsThread.id = id
                            val recipients = ArrayList<ChatRecipient>()
                            // recipient_ids holds space-separated canonical address ids. For
                            // example, "3 7" yields ids 3 and 7, and trailing empty pieces are
                            // dropped.
                            val splitRecipientIds = recipientIds.split(" ".toRegex())
                                .dropLastWhile { it.isEmpty() }.toTypedArray()
                            for (recipientId in splitRecipientIds) {
                                // Ids with no canonical address row are skipped, so the recipient
                                // list can be shorter than the id list.
                                val recipientAddress = getRecipientAddress(recipientId)
                                    ?: continue
                                Timber.d("recipientsAddress: $recipientAddress")
                                try {
                                    val recipientContact =
                                        contactRepository.getContact(
                                            recipientAddress
                                        )
                                    // A recipient matching a stored contact becomes a contact
                                    // entry. Otherwise it is kept as a bare address. A failure for
                                    // one recipient is swallowed, so the remaining recipients are
                                    // still processed.
                                    if (recipientContact != null) {
                                        recipients.add(
                                            ChatRecipient.RecipientContact(
                                                recipientContact
                                            )
                                        )
                                        continue
                                    } else {
                                        recipients.add(ChatRecipient.SmsRecipient(recipientAddress))
                                    }
                                } catch (ignored: Exception) {
                                }
                            }
                            smsThread.chatRecipients = recipients
                            // Address, name and photo are filled in only for one-recipient
                            // conversations. Group conversations leave them unset and rely on
                            // chatRecipients.
                            if (recipients.size == 1) {
                                val recipient = recipients[0]
                                smsThread.address = when (recipient) {
                                    is ChatRecipient.SmsRecipient -> recipient.address
                                    is ChatRecipient.RecipientContact -> recipient.contact.contactAddress
                                }
                                // The contact is looked up again by address even when the single
                                // recipient was already resolved to a contact. With no match, name
                                // and photo become null.
                                val recipientContact = smsThread.address?.let {
                                    contactRepository.getContact(
                                        it
                                    )
                                }
                                smsThread.contactName = recipientContact?.contactName
                                smsThread.contactPhotoUri = recipientContact?.contactPhotoUri
                            }
                            smsThread.msg = snippet
                            smsThread.readState = readState
                            smsThread.time = date
                            smsThread.folderName = folderName
                            smsSearchItems.add(
                                SmsSearchItem(
                                    message,
                                    smsThread
                                )
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // Each message opens its own conversation cursor, so it is closed once per
                        // iteration, whether or not that iteration failed.
                        threadCursor?.close()
                    }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closing in finally releases the message cursor even when the scan stops early on an
            // exception.
            cursor?.close()
        }

        return smsSearchItems
    }

    /**
     * Maps one canonical address id to its address string. As in the SMS query, the limit is
     * appended to the sort order. Returns null when the query yields no cursor or no row.
     */
    private fun getRecipientAddress(recipientId: String): String? {
        val contentResolver = application.contentResolver
        val projection = arrayOf("address")
        val selection = "_id = ?"
        val canonicalAddressesUri =
            Uri.parse("content://mms-sms/canonical-addresses")
        val selectionArgs = arrayOf(recipientId)
        val order = "_id ASC LIMIT 1"
        val cursor =
            contentResolver.query(canonicalAddressesUri, projection, selection, selectionArgs, order)
        var address: String? = null
        if (cursor != null) {
            if (cursor.count != 0) {
                // The cursor starts before the first row, so one moveToNext lands on the only row
                // the limit allows.
                cursor.moveToNext()
                address = cursor.getString(cursor.getColumnIndex("address"))
            }
            cursor.close()
        }
        return address
    }

    /**
     * Checks READ_SMS against the application-wide context rather than the application passed to
     * the constructor.
     */
    private fun hasSmsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            LauncherApp.application,
            Manifest.permission.READ_SMS
        ) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        /**
         * A fixed false, so every debug logging loop in the lookups is skipped.
         */
        val isDebug = false

        /**
         * Volatile makes a freshly assigned instance visible to other threads before they take the
         * lock.
         */
        @Volatile
        private var instance: SearchRepository? = null

        /**
         * Checks once without locking and again inside the lock, so concurrent first calls still
         * create only one repository. The application passed on later calls is ignored.
         */
        fun getInstance(application: Application): SearchRepository {
            return instance ?: synchronized(this) {
                instance ?: SearchRepository(application).also { instance = it }
            }
        }
    }
}
