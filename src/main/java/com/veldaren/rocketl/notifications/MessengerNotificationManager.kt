/*
 * Posts Android notifications for incoming SMS and MMS messages, each followed by a group summary.
 * notifySMS and notifyMMS broadcast a UI refresh, create the message channel on Android O and
 * later, look up the thread and stop if it is asleep, then pick a click intent and a notification
 * id. The SMS path runs ML Kit entity extraction on the body to find URL and phone text before
 * postSmsNotification posts after a delay. The single alertBuilder field is shared: each message
 * builder replaces it, and getSummaryNotification adds summary flags to whatever it holds, so the
 * summary must be built after the message. Tapping the code or URL button in the custom view
 * reaches a receiver registered once per instance, which copies the value and collapses the status
 * bar.
 */
package com.veldaren.rocketl.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import android.widget.RemoteViews

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.nl.entityextraction.Entity
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.MainLauncher
import com.veldaren.rocketl.customcontent.sms.boardnotification.MessageNotificationReceiver
import com.veldaren.rocketl.customcontent.sms.chat.SMSChatActivity
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl
import com.veldaren.rocketl.customcontent.sms.mlkit.MLKitEntityExtraction
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.util.Utils

import java.lang.reflect.Method
import java.util.Random

import timber.log.Timber

/**
 * Top-level and mutable: every new instance assigns it in init. Each posting path goes through
 * ?.let, so nothing is posted while it is still null.
 */
var notificationManager: NotificationManager? = null

class MessengerNotificationManager(val context: Context) {

    companion object {
        /**
         * Lives in the companion, so all instances share it. Every PendingIntent creation
         * post-increments it, so each gets its own request code. For example, the first call uses
         * 31527 and leaves 31528. This keeps FLAG_UPDATE_CURRENT from overwriting the extras of an
         * earlier notification's intent.
         */
        private var REQUEST_CODE_MESSAGE_ALERT = 31527
    }

    /**
     * getSmsNotification and getMmsNotification each replace this with a fresh builder.
     * getSummaryNotification adds to the builder that is current at the time it runs.
     */
    private var alertBuilder: NotificationCompat.Builder
    /**
     * Set at most once per instance by initClickReceiver, which checks isInitialized before
     * creating and registering it.
     */
    private lateinit var messageNotificationReceiver: MessageNotificationReceiver
    private val entityExtraction = MLKitEntityExtraction()
    /**
     * Message notifications and the summary share this key, so the system bundles them under one
     * summary.
     */
    private val GROUP_KEY_SMS = "com.veldaren.SMS"

    init {
        notificationManager = LauncherApp.application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        alertBuilder = NotificationCompat.Builder(context, NotificationChannels.INCOMING_MESSAGE_ID)
        PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Sends nothing when the thread is asleep or the body is blank; otherwise posting happens
     * asynchronously from the entity-extraction callbacks, or from the fallback listener.
     * fromSecondNotification only chooses the analytics event in postSmsNotification and is passed
     * on to the click intent builder.
     */
    fun notifySMS(
        msgFrom: String,
        msgBody: String,
        address: String,
        fromSecondNotification: Boolean
    ) {

        Timber.i("Initializing SMS alert notification")
        Utils.trackEvent("action_notification_pushed", "sms")

        // The refresh broadcast goes out before any check, so it fires even when the message ends
        // up not being notified.
        val intentRefreshUi = Intent()
        intentRefreshUi.action = "contact.widget.refresh.ui"

        context.sendBroadcast(intentRefreshUi)

        // Runs on every message; on API levels below O there are no channels and the builder's
        // channel id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Timber.i("Creating SMS alert channel")
            val notificationChannel = initAlertChannel()

            if (notificationChannel != null) {
                notificationManager?.createNotificationChannel(notificationChannel)
            }
        }

        // May be null. A null thread is not treated as asleep (null is never among the split
        // strings), and it gets the fallback notification id.
        val thread = SMSInboxDataImpl(context).getThreadByAddress(address)
        if (isSleeping(thread)) return

        // The click intent is created before the blank-body check, so the request-code counter
        // advances even when the method returns without notifying.
        val pendingClickIntent = getAlertNotifPendingClick(thread, fromSecondNotification)
        val notificationId = getNotificationId(thread)

        try {

            if (msgBody.isBlank()) {
                return
            }
            // Shared by both the model download task and the annotate task. It posts with empty
            // code and URL, which getSmsNotification treats as "none found" and hides both
            // buttons.
            val notifyWithoutEntities = OnFailureListener {
                postSmsNotification(notificationId, thread, msgFrom, msgBody, address, pendingClickIntent, "", "", fromSecondNotification)
            }

            // The annotate step is started only after the model is available. Both steps are
            // asynchronous, so notifySMS returns before anything is posted.
            entityExtraction.entityExtractor.downloadModelIfNeeded()
                .addOnSuccessListener {
                    // Model downloading succeeded. Okay to start annotating

                    val params = entityExtraction.getEntityExtractionParams(msgBody)
                    //extract url and phone
                    entityExtraction.entityExtractor.annotate(params)
                        .addOnSuccessListener { annotations ->


                            val foundEntities = HashMap<Int, Pair<String, Entity>>()

                            // Map each entity type to its annotated text; a later entity of the same type replaces an earlier one.

                            for (annotation in annotations) {
                                val entities = annotation.entities
                                for (entity in entities) {
                                    foundEntities[entity.type] = Pair(annotation.annotatedText, entity)
                                }

                            }
                            // get verify code and url
                            var url = ""
                            // Filled only from a phone-type entity; no other entity type feeds the
                            // verify-code button.
                            var code = ""

                            if (foundEntities.containsKey(Entity.TYPE_URL)) {
                                // containsKey was checked first, so the value is present and
                                // toString yields the annotated text itself.
                                url = foundEntities[Entity.TYPE_URL]?.first.toString()
                                Timber.i("Find url ${foundEntities[Entity.TYPE_URL]?.first}")
                            }

                            if (foundEntities.containsKey(Entity.TYPE_PHONE)) {
                                code = foundEntities[Entity.TYPE_PHONE]?.first.toString()
                                Timber.i("Find phone ${foundEntities[Entity.TYPE_PHONE]?.first}")
                            }

                            postSmsNotification(
                                notificationId,
                                thread,
                                msgFrom,
                                msgBody,
                                address,
                                pendingClickIntent,
                                code,
                                url,
                                fromSecondNotification
                            )

                        }.addOnFailureListener(notifyWithoutEntities)

                }.addOnFailureListener(notifyWithoutEntities)

        } catch (ex: Exception) {
            // Only catches exceptions raised while the tasks are being set up; failures inside the
            // tasks go to notifyWithoutEntities.
            ex.printStackTrace()
        }
    }

    /**
     * Posts the message notification under notificationId, then the group summary under id 0. The
     * work is delayed 2000 ms on the main looper, so it runs on the main thread whichever thread
     * the extraction callback used.
     */
    fun postSmsNotification(
        notificationId: Int,
        thread: SMSThread?,
        msgFrom: String,
        msgBody: String,
        address: String,
        pendingClickIntent: PendingIntent,
        code: String,
        url: String,
        fromSecondNotification: Boolean
    ) {
        Timber.i("Notifying User of SMS")
        if (fromSecondNotification) {
            Timber.i("fromSecondNotification reminder 2nd")
            Utils.trackEvent("messenger_fire_reminder_message_notification")
        } else {
            Timber.i("fromSecondNotification new message 1st")
            Utils.trackEvent("messenger_fire_new_message_notification")
        }
        Handler(Looper.getMainLooper()).postDelayed({
            notificationManager?.let {
                try {
                    val notification = if (thread == null) null else getSmsNotification(
                        msgFrom = msgFrom,
                        msgBody = msgBody,
                        thread = thread,
                        address = address,
                        notificationId = notificationId,
                        pendingClickIntent = pendingClickIntent,
                        code = code,
                        url = url
                    )
                    it.notify(notificationId, notification)
                    // Must come after getSmsNotification, because getSummaryNotification builds
                    // from the alertBuilder that call just replaced. The summary therefore carries
                    // that message's title, text and actions, plus the group-summary flag.
                    val summaryNotificationPendingClickIntent = getSummaryNotificationPendingClick(thread)
                    val summaryNotification = getSummaryNotification(summaryNotificationPendingClickIntent)
                    // The fixed id 0 means there is a single summary, which each new post
                    // replaces.
                    it.notify(0, summaryNotification)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }, 2000)
    }

    /**
     * Chooses the body and icon from the message type. When a URI is given, the image is loaded
     * and shown as the large icon with msgType as the text. When the type is exactly "Text -
     * plain" and text is present, the text is shown. Otherwise the type string itself becomes the
     * body. The thread is looked up by the full address list.
     */
    fun notifyMMS(
        msgFrom: String,
        msgType: String,
        uri: Uri?,
        msgText: String?,
        addresses: List<String>
    ) {

        Timber.i("Initializing MMS alert notification")
        Utils.trackEvent("action_notification_pushed", "mms")

        val intentRefreshUi = Intent()
        intentRefreshUi.action = "contact.widget.refresh.ui"

        context.sendBroadcast(intentRefreshUi)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Timber.i("Creating MMS alert channel")
            val notificationChannel = initAlertChannel()

            if (notificationChannel != null) {
                notificationManager?.createNotificationChannel(notificationChannel)
            }
        }

        val thread = SMSInboxDataImpl(context).getThreadByAddresses(ArrayList(addresses))
        if (isSleeping(thread)) return

        // MMS notifications always pass false here, since they have no reminder variant.
        val pendingClickIntent = getAlertNotifPendingClick(thread, false)
        val notificationId = getNotificationId(thread)

        try {

            Timber.i("Notifying User of MMS")
            // The try below only covers scheduling this runnable. An exception inside it happens
            // later on the main thread, outside that try.
            Handler(Looper.getMainLooper()).postDelayed({

                if (uri != null) {
                    // Nothing is posted for this message until the bitmap is ready. Only
                    // onResourceReady posts, so if the load fails this message gets no
                    // notification.
                    Glide.with(context.applicationContext)
                        .asBitmap()
                        .load(uri)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                notificationManager?.let {
                                    // With an image, the body shown is msgType, not msgText.
                                    val notification = getMmsNotification(
                                        msgFrom = msgFrom,
                                        thread = thread,
                                        addresses = addresses,
                                        msgBody = msgType,
                                        notificationId = notificationId,
                                        pendingClickIntent = pendingClickIntent,
                                        bitmap = resource
                                    )
                                    it.notify(notificationId, notification)
                                    val summaryNotificationPendingClickIntent = getSummaryNotificationPendingClick(thread)
                                    val summaryNotification = getSummaryNotification(summaryNotificationPendingClickIntent)
                                    it.notify(0, summaryNotification)
                                }
                            }

                            // Nothing to release: this target keeps no reference to the bitmap
                            // after handing it to the builder.
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })

                } else if (msgType == "Text - plain" && msgText != null) {
                    notificationManager?.let {
                        val notification = getMmsNotification(
                            msgFrom = msgFrom,
                            thread = thread,
                            addresses = addresses,
                            msgBody = msgText,
                            notificationId = notificationId,
                            pendingClickIntent = pendingClickIntent,
                            bitmap = null
                        )
                        it.notify(notificationId, notification)
                        val summaryNotificationPendingClickIntent = getSummaryNotificationPendingClick(thread)

                        val summaryNotification = getSummaryNotification(summaryNotificationPendingClickIntent)
                        it.notify(0, summaryNotification)
                    }
                } else {
                    notificationManager?.let {
                        val notification = getMmsNotification(
                            msgFrom = msgFrom,
                            thread = thread,
                            addresses = addresses,
                            msgBody = msgType,
                            notificationId = notificationId,
                            pendingClickIntent = pendingClickIntent,
                            bitmap = null
                        )
                        it.notify(notificationId, notification)
                        val summaryNotificationPendingClickIntent = getSummaryNotificationPendingClick(thread)
                        val summaryNotification = getSummaryNotification(summaryNotificationPendingClickIntent)
                        it.notify(0, summaryNotification)
                    }
                }
            }, 2000)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Delegates to NotificationChannels. Both call sites are guarded by the same O check that this
     * annotation requires.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun initAlertChannel(): NotificationChannel? {
        return NotificationChannels.incomingMessageChannel()
    }

    /**
     * Opens SMSChatActivity with the thread and a notification flag as extras. A fresh request
     * code per call keeps each notification's thread extra from being replaced by a later one
     * under FLAG_UPDATE_CURRENT. On S and later, the mutability flag must be stated explicitly, so
     * FLAG_MUTABLE is added there.
     */
    private fun getAlertNotifPendingClick(thread: SMSThread?, fromSecondNotification: Boolean): PendingIntent {
        val intent = Intent (LauncherApp.application, SMSChatActivity::class.java)
        intent.putExtra("thread", thread)
        intent.putExtra("notification", true)

        return PendingIntent.getActivity(
            LauncherApp.application,
            REQUEST_CODE_MESSAGE_ALERT++,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Opens MainLauncher with the action that shows the inbox; it also takes a fresh request code
     * from the shared counter.
     */
    private fun getSummaryNotificationPendingClick(thread: SMSThread?): PendingIntent {
        val intent = Intent (LauncherApp.application, MainLauncher::class.java)
        intent.action = MainLauncher.ACTION_VIEW_INBOX_FROM_CHAT
        return PendingIntent.getActivity(
            LauncherApp.application,
            REQUEST_CODE_MESSAGE_ALERT++,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** True while the thread sleeps: the inbox's sleep keeps its ids in "sms_inbox_sleep", joined with '#'. */
    private fun isSleeping(thread: SMSThread?) =
        thread?.id in PreferenceManager.getDefaultSharedPreferences(context).getString("sms_inbox_sleep", "")!!.split("#")

    /**
     * Parses the thread id as an int so that messages in one thread share an id, and a new message
     * replaces the old one. Example: id "42" gives 42; a null thread, a null id or "abc" gives
     * 31526.
     */
    private fun getNotificationId(thread: SMSThread?): Int {
        var notificationId = 31526

        if (thread?.id != null) {
            try {
                notificationId = Integer.parseInt(thread.id!!)
            } catch (ignore: NumberFormatException) {

            }
        }
        return notificationId
    }

    /**
     * Any failure, including a missing or unreadable photo, yields null. getSmsNotification treats
     * null as "no large icon".
     */
    private fun getAvatarFromThread(thread: SMSThread): Bitmap? {
        try {
            if (Uri.parse(thread.contactPhotoUri) != null) {
                return MediaStore.Images.Media.getBitmap(context.contentResolver, Uri.parse(thread.contactPhotoUri))
            }
        }
        catch (e: Exception) {
            return null
        }

        return null
    }

    /**
     * Builds a reply action (requestCode extra 0) and a mark-as-read action (requestCode extra 1),
     * both targeting GetMessageReceiver. It also builds a custom view with sender, body and
     * optional code and URL buttons. It replaces alertBuilder and makes sure the button receiver
     * is registered before returning.
     */
    private fun getSmsNotification(
        msgFrom: String,
        msgBody: String,
        thread: SMSThread,
        address: String,
        notificationId: Int,
        pendingClickIntent: PendingIntent,
        code: String,
        url: String
    ): Notification {

        val replyLabel = "Reply"
        val markAsRead = "Mark as read"
        val quickReplyColor = R.color.notification_quick_reply_blue
        val quickReplyIcon = R.drawable.ic_sms_send
        val priority = NotificationCompat.PRIORITY_MAX
        val remoteInput = RemoteInput.Builder("key_text_reply")
            .apply {
                setLabel(replyLabel)
            }.build()

        val receiver = GetMessageReceiver::class.java
        val intent = Intent(context, receiver)
        intent.putExtra("threadId", thread.id)
        intent.putExtra("address", address)
        intent.putExtra("notificationId", notificationId)
        intent.putExtra("requestCode", 0)
        // The mark-as-read intent carries only the request code and the notification id, not the
        // thread id or address.
        val intentMarkAsRead = Intent(context, receiver)
        intentMarkAsRead.putExtra("requestCode", 1)
        intentMarkAsRead.putExtra("notificationId", notificationId)
        // FLAG_ONE_SHOT lets each action intent fire once. On S and later it must also be mutable,
        // so that the typed RemoteInput reply can be filled into it.
        val pendingReplyIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_MESSAGE_ALERT++,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_ONE_SHOT
        )
        val pendingReadIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_MESSAGE_ALERT++,
            intentMarkAsRead,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_ONE_SHOT
        )

        val replyAction = NotificationCompat.Action.Builder(
            quickReplyIcon, replyLabel,
            pendingReplyIntent
        ).addRemoteInput(remoteInput)
            .build()
        val markAsReadAction =
            NotificationCompat.Action.Builder(quickReplyIcon, markAsRead, pendingReadIntent)
                .build()

        // A fresh builder is needed because addAction appends. Reusing the old builder would pile
        // up actions from earlier notifications and keep the summary flag set by
        // getSummaryNotification.
        alertBuilder = NotificationCompat.Builder(context, NotificationChannels.INCOMING_MESSAGE_ID)
        alertBuilder.setOnlyAlertOnce(true)
            .setOngoing(false)
            .setAutoCancel(true)
            .setPriority(priority)
            .setColor(ContextCompat.getColor(context, quickReplyColor))
            .setSmallIcon(R.drawable.ic_stat_sms)
            .addAction(replyAction)
            .addAction(markAsReadAction)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setContentTitle(msgFrom)
            .setContentText(msgBody)
            .apply {
                // An avatar failure is caught here, so the notification is still built, just
                // without a large icon.
                try {
                    val avatarBitmap = getAvatarFromThread(thread)
                    val bm = LauncherUtils.getBitmapClippedCircle(avatarBitmap);
                    if (bm != null) {
                        setLargeIcon(bm)
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            .setContentIntent(pendingClickIntent)
            .setGroup(GROUP_KEY_SMS)

        val customNotificationView = RemoteViews(context.packageName, R.layout.layout_custom_message_notification)
        customNotificationView.setTextViewText(R.id.custom_message_notification_msg_from, msgFrom)
        customNotificationView.setTextViewText(R.id.custom_message_notification_msg_body, msgBody)

        // Only text colors change in dark mode; in light mode the layout's own colors stay.
        if (isDarkThemeOn()) {
            customNotificationView.setTextColor(R.id.custom_message_notification_msg_from, ContextCompat.getColor(context, R.color.cs_white))
            customNotificationView.setTextColor(R.id.custom_message_notification_msg_body, ContextCompat.getColor(context, R.color.cs_whitish))
        }

        // An empty string is the "not found" value set in notifySMS and by the fallback listener,
        // so the button is hidden.
        if (code == "") {
            customNotificationView.setViewVisibility(R.id.custom_message_notification_verify_code, View.GONE)
        } else {
            customNotificationView.setViewVisibility(R.id.custom_message_notification_verify_code, View.VISIBLE)
        }
        if (url == "") {
            customNotificationView.setViewVisibility(R.id.custom_message_notification_url, View.GONE)
        } else {
            customNotificationView.setViewVisibility(R.id.custom_message_notification_url, View.VISIBLE)
        }
        // Click intents are attached even to hidden buttons; the value travels as an extra for the
        // receiver to read.
        customNotificationView.setOnClickPendingIntent(R.id.custom_message_notification_verify_code, getChildViewClickIntent("verify_code", code))
        customNotificationView.setOnClickPendingIntent(R.id.custom_message_notification_url, getChildViewClickIntent("url", url))

        val notification = alertBuilder.setContent(customNotificationView)
        // Registering here, on the first SMS notification built, means the receiver exists before
        // any code or URL button can be tapped. MMS notifications have no such buttons.
        initClickReceiver()
        return notification.build()

    }

    /**
     * Masks out the night bits of uiMode. Example: uiMode 0x21 & 0x30 gives 0x20, which equals
     * UI_MODE_NIGHT_YES, so the result is true.
     */
    private fun isDarkThemeOn(): Boolean {
        return context.resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * A null value does nothing; otherwise it replaces the primary clip with plain text.
     */
    private fun copyToClipBoard(value: String?) {
        value?.let {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip: ClipData = ClipData.newPlainText("label", value)
            clipboard.setPrimaryClip(clip)
        }
    }

    /**
     * The receiver is not exported and listens for the action that getChildViewClickIntent uses.
     * Both callbacks copy the value to the clipboard and collapse the status bar. A URL is copied,
     * not opened, and that path collapses the panel before copying.
     */
    private fun initClickReceiver() {
        if (::messageNotificationReceiver.isInitialized) return
        messageNotificationReceiver = MessageNotificationReceiver(object : MessageNotificationReceiver.MessageNotificationEvent {
            override fun onVerifyCodeClicked(value: String) {
                try {
                    Timber.i("initClick onVerifyCodeClicked $value")
                    copyToClipBoard(value)
                    Utils.trackEvent("messenger_verify_code_copied")
                    collapseStatusBar()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onUrlClicked(value: String) {
                try {
                    Timber.i("initClick onUrlClicked $value")
                    Utils.trackEvent("messenger_notification_url_click")
                    collapseStatusBar()
                    copyToClipBoard(value)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
        val optionsFilter = IntentFilter("message_notification_filter")
        ContextCompat.registerReceiver(context, messageNotificationReceiver, optionsFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Uses reflection because the collapse call is not public API. It returns quietly if the
     * "statusbar" service is unavailable, and prints the exception if the class or method lookup
     * or the call fails.
     */
    fun collapseStatusBar() {
        var service = context.getSystemService("statusbar") ?: return
        try {
            val statusbarManager = Class.forName("android.app.StatusBarManager")
            var collapse: Method
            // API 16 and earlier expose the method as "collapse"; later levels use
            // "collapsePanels".
            if (Build.VERSION.SDK_INT <= 16) {
                collapse = statusbarManager.getMethod("collapse")
            } else {
                collapse = statusbarManager.getMethod("collapsePanels")
            }

            collapse.isAccessible = true
            collapse.invoke(service)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Intent matching ignores extras, so the code and URL buttons, which share one action, need
     * different request codes. Otherwise they would resolve to the same PendingIntent and share
     * one set of extras. The random request code gives each a distinct one. setPackage keeps the
     * broadcast inside this app.
     */
    private fun getChildViewClickIntent(eventType: String, value: String): PendingIntent? {
        val intent = Intent("message_notification_filter")
        intent.setPackage(context.packageName)
        intent.putExtra("message_notification_event_source", eventType)
        intent.putExtra("message_notification_event_source_value", value)
        return PendingIntent.getBroadcast(
            context, Random().nextInt(),
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_ONE_SHOT
        )
    }

    /**
     * Unlike the SMS version, it has only a reply action (requestCode extra 3), no custom view and
     * no mark-as-read action. The thread may be null, in which case the thread id and address
     * extras are null, and bitmap may be null, which gives no large icon.
     */
    fun getMmsNotification(
        msgFrom: String,
        msgBody: String,
        bitmap: Bitmap?,
        thread: SMSThread?,
        addresses: List<String>,
        notificationId: Int,
        pendingClickIntent: PendingIntent?
    ): Notification {

        val replyLabel = "Reply"
        val quickReplyColor = R.color.notification_quick_reply_blue
        val quickReplyIcon = R.drawable.ic_sms_send
        val priority = NotificationCompat.PRIORITY_MAX
        val remoteInput = RemoteInput.Builder("key_text_reply")
            .apply {
                setLabel(replyLabel)
            }.build()

        val receiver = GetMessageReceiver::class.java
        val intent = Intent(context, receiver)
        intent.putExtra("threadId", thread?.id)
        intent.putExtra("address", thread?.address)
        intent.putExtra("notificationId", notificationId)
        intent.putExtra("requestCode", 3)

        val pendingReplyIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_MESSAGE_ALERT++,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_ONE_SHOT
        )

        val replyAction = NotificationCompat.Action.Builder(
            quickReplyIcon, replyLabel,
            pendingReplyIntent
        ).addRemoteInput(remoteInput)
            .build()

        alertBuilder = NotificationCompat.Builder(context, NotificationChannels.INCOMING_MESSAGE_ID)
        alertBuilder.setOnlyAlertOnce(true)
            .setOngoing(false)
            .setAutoCancel(true)
            .setPriority(priority)
            .setColor(ContextCompat.getColor(context, quickReplyColor))
            .setSmallIcon(R.drawable.ic_stat_sms)
            .addAction(replyAction)
            .setLargeIcon(bitmap)
            .setContentTitle(msgFrom)
            .setContentText(msgBody)
        alertBuilder.setContentIntent(pendingClickIntent)
            .setGroup(GROUP_KEY_SMS)

        return alertBuilder.build()
    }

    /**
     * Adds summary flags to the current alertBuilder, so it must be called right after a message
     * builder has been created. Because each message path creates a new builder, the
     * setGroupSummary(true) set here does not carry into the next message notification.
     */
    private fun getSummaryNotification(summaryNotificationPendingClick: PendingIntent?): Notification {
        alertBuilder.setSmallIcon(R.drawable.ic_stat_sms)
            .setContentIntent(summaryNotificationPendingClick)
            .setGroup(GROUP_KEY_SMS)
            .setGroupSummary(true)

        return alertBuilder.build()
    }
}
