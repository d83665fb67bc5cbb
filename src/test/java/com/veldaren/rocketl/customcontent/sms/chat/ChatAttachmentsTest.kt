/*
 * Drives the SMS chat screen under Robolectric through each way of attaching content: gallery
 * photos, the camera, GIF search, contacts, emojis and stickers. It also checks how message rows
 * lay out, offer entity actions and bind again after a change. Setup installs the host stores and
 * registers a content provider for the photo store, with byte streams for its two pictures. It
 * then binds the polling service, makes the app the default SMS package, grants permissions and
 * stores one incoming SMS, so each test starts with one thread. Tests open the chat through
 * openChat, which records the controller for closeChats and drains the main looper. Helpers tap
 * attachment entries, send, and lay lists out at a fixed 1080 by 4000 so view holders exist to
 * click.
 */
package com.veldaren.rocketl.customcontent.sms.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony.Mms
import android.provider.Telephony.Sms
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.tenor.android.core.network.LocalGifServer
import com.veldaren.rocketl.HostStores
import com.veldaren.rocketl.R
import com.veldaren.rocketl.ads.waitFor
import com.veldaren.rocketl.customcontent.sms.SMSPollingService
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomThemeUtility
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl
import com.veldaren.rocketl.customcontent.sms.inbox.themeValue
import com.veldaren.rocketl.customcontent.sms.model.MmsMessage
import com.veldaren.rocketl.customcontent.sms.model.SmsMessage
import com.veldaren.rocketl.emojistore.model.Emoji
import com.veldaren.rocketl.emojistore.ui.MissingCoinsIapFragment
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.views.gallery.FullScreenGalleryActivity
import mystickers.com.stickerlibrary.picker.StickerKeyboardLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowTelephony
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ChatAttachmentsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Address of the one thread setup creates; openChat and receiveMms default to it.
     */
    private val from = "+15551234567"

    /** The phone's photo store: pictures 1 (older) and 2, each a small JPEG. */
    class Photos : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns only the _ID column: a sort ending in DESC gives ids 2 then 1, any other sort 1
         * then 2, so a newest-first query puts picture 2 at position 0.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID)).apply {
                (if (sort.orEmpty().endsWith("DESC")) listOf(2, 1) else listOf(1, 2)).forEach { addRow(arrayOf(it)) }
            }
        /**
         * Every uri reports image/jpeg, whatever its id.
         */
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * Writes change nothing: insert yields no uri, and update and delete report zero rows.
         */
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun phone() {
        HostStores.install()
        // View models get this test's app, not the one an earlier test's factory kept.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Registered under the authority media, the authority of the PHOTOS prefix, so gallery
        // queries on that uri reach Photos.query.
        Robolectric.setupContentProvider(Photos::class.java, "media")
        // One 8x8 JPEG is written once; both picture uris open a fresh stream over this same file,
        // so the two photos have identical bytes.
        val photo = jpeg(File(app.cacheDir, "photo.jpg"))
        (1..2).forEach { shadowOf(app.contentResolver).registerInputStreamSupplier(Uri.parse("$PHOTOS/$it")) { photo.inputStream() } }
        // The service is created directly and its binder handed to the shadow application, so
        // binding with this intent connects to it.
        val service = Robolectric.setupService(SMSPollingService::class.java)
        val bind = Intent(app, SMSPollingService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, service.onBind(bind))
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        // SMS_CHAT_PERMS plus storage read are granted up front; CAMERA is not, so the camera test
        // sees the permission request.
        shadowOf(app).grantPermissions(*SMSChatActivity.SMS_CHAT_PERMS, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Creates the thread that openChat finds by address.
        receive(from, "Hi there")
        // FileProvider keeps its roots across tests' data folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Stores an incoming SMS dated now; the 2 ms sleep first keeps consecutive messages on
     * distinct millisecond dates, so their newest-first order is fixed.
     */
    private fun receive(address: String, body: String) {
        Thread.sleep(2)
        app.contentResolver.insert(Sms.Inbox.CONTENT_URI, ContentValues().apply {
            put(Sms.ADDRESS, address); put(Sms.BODY, body); put(Sms.DATE, System.currentTimeMillis())
        })
    }

    /** The chats a test opened, closed after it: a load that ends late must not lay out a chat while the next test starts. */
    private val opened = mutableListOf<ActivityController<SMSChatActivity>>()

    /**
     * Closes every chat the test opened, in the order it was opened.
     */
    @After
    fun closeChats() = opened.forEach { it.pause().stop().destroy() }

    /**
     * Looks up the thread for address and passes it as the thread extra. The controller is
     * recorded before setup, so closeChats still closes it if setup throws. Setup runs create
     * through resume, then the looper is drained so the first load lands.
     */
    private fun openChat(address: String = from): SMSChatActivity {
        val intent = Intent(app, SMSChatActivity::class.java).putExtra("thread", SMSInboxDataImpl(app).getThreadByAddress(address))
        return Robolectric.buildActivity(SMSChatActivity::class.java, intent).also { opened += it }.setup().get().also { idle() }
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock; later delayed posts
     * stay queued.
     */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /**
     * The chat's reply bar fragment; first() throws if none is attached.
     */
    private fun SMSChatActivity.reply() = supportFragmentManager.fragments.filterIsInstance<SMSReplyFragment>().first()

    /** Opens the attachment panel and taps one of its entries. */
    private fun SMSChatActivity.attach(entry: Int) {
        findViewById<ImageView>(R.id.smsReplyAttachmentButton).performClick()
        findViewById<View>(entry).performClick()
        idle()
    }

    /**
     * Idling after the click lets queued send work run before the test reads SmsManager or the
     * attachment list.
     */
    private fun SMSChatActivity.send() {
        findViewById<ImageView>(R.id.smsReplySendButton).performClick()
        idle()
    }

    /**
     * Exact 1080 by 4000 specs make the list bind holders for its visible positions. It is called
     * again after clicks so the holders looked up match the current adapter state.
     */
    private fun RecyclerView.laidOut() = apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
    }

    @Test
    fun galleryPhotosNewestFirstAreSelectedDeselectedAndSentAsMms() {
        val chat = openChat()
        chat.attach(R.id.ex_gallery_view)
        // Laying out the grid creates holders for positions 0 and 1.
        val grid = chat.findViewById<RecyclerView>(R.id.gallery_rv).laidOut()
        // Position 0 holds picture 2, because the newest-first query returns ids 2 then 1.
        val photo = "$PHOTOS/2"
        assertEquals(photo, grid.findViewHolderForAdapterPosition(0)!!.itemView.let { it.performClick(); chat.reply().attachments.single().fileName })
        // A second tap on the same cell deselects it, leaving the list empty.
        grid.laidOut().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(0, chat.reply().attachments.size)
        // Picture 1 is then selected; its bytes are kept to compare with what the stored MMS
        // returns.
        grid.laidOut().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val image = chat.reply().attachments.single().file.readBytes()
        chat.send()
        // The shadow SmsManager keeps the last MMS send; the last segment of its content uri names
        // the PDU file under cacheDir.
        val pdu = shadowOf(android.telephony.SmsManager.getDefault()).lastSentMultimediaMessageParams
        // ISO-8859-1 maps each byte to one char, so the binary PDU can be searched as text.
        val bytes = String(File(app.cacheDir, pdu.contentUri.lastPathSegment!!).readBytes(), Charsets.ISO_8859_1)
        assertTrue(bytes.contains("$from/TYPE=PLMN") && bytes.contains("image/*"))
        assertEquals(0, chat.reply().attachments.size)
        // MMS dates are whole seconds, so the sent MMS may sort beside an SMS of the same second.
        val shown = openChat().adapter!!.currentList!!.filterIsInstance<MmsMessage>().single()
        // A second chat reads the stored MMS back: sent folder, one image part whose bytes match
        // the attached picture.
        assertEquals(listOf("sent", "image/*"), listOf(shown.folderName, shown.content.single().type.mime))
        assertTrue(image.contentEquals(app.contentResolver.openInputStream(shown.content.single().data as Uri)!!.readBytes()))
        // The gallery's view made again (the fragment kept) lists each photo once.
        val gallery = chat.supportFragmentManager.fragments.filterIsInstance<ChatGalleryFragment>().single()
        // Detach then attach with commitNow rebuild the fragment's view at once while the fragment
        // and its adapter survive, so a count of 2 means the photos were not added twice.
        chat.supportFragmentManager.beginTransaction().detach(gallery).commitNow()
        chat.supportFragmentManager.beginTransaction().attach(gallery).commitNow()
        assertEquals(2, gallery.galleryAdapter.itemCount)
    }

    /** Stores an MMS from [from], [ahead] seconds from now, with these parts (type to content). */
    private fun receiveMms(ahead: Int, vararg parts: Pair<String, String>) {
        // The MMS joins the SMS thread's id; the !! fails if setup's SMS is missing.
        val threadId = SMSInboxDataImpl(app).getThreadByAddress(from)!!.id
        // Mms.DATE is in whole seconds, so milliseconds are divided by 1000 before ahead is added:
        // ahead 3 sorts after ahead 2.
        val id = app.contentResolver.insert(Mms.Inbox.CONTENT_URI, ContentValues().apply { put(Mms.THREAD_ID, threadId); put(Mms.DATE, System.currentTimeMillis() / 1000 + ahead) })!!.lastPathSegment
        // One address row holding the sender's number, under the message's addr path.
        app.contentResolver.insert(Uri.parse("content://mms/$id/addr"), ContentValues().apply { put(Mms.Addr.TYPE, 137); put(Mms.Addr.ADDRESS, from) })
        for ((type, content) in parts) {
            // A text/plain part keeps its content in TEXT. For other types TEXT is null and the
            // content is written as the part's data stream, so an empty string gives a zero-byte
            // part.
            val part = app.contentResolver.insert(Uri.parse("content://mms/$id/part"), ContentValues().apply { put(Mms.Part.CONTENT_TYPE, type); put(Mms.Part.TEXT, content.takeIf { type == "text/plain" }) })!!
            if (type != "text/plain") app.contentResolver.openOutputStream(part)!!.use { it.write(content.toByteArray()) }
        }
    }

    /** Where [view] lies in [row]. */
    private fun bounds(view: View, row: View) = android.graphics.Rect().also { view.getDrawingRect(it); (row as ViewGroup).offsetDescendantRectToMyCoords(view, it) }

    @Test
    fun aConversationReadsWithBubblesOnTheirSidesDayDividersAndAttachmentRowsThatOpen() {
        // Two days old, so a day boundary separates it from the other messages.
        app.contentResolver.insert(Sms.Inbox.CONTENT_URI, ContentValues().apply { put(Sms.ADDRESS, from); put(Sms.BODY, "Old news"); put(Sms.DATE, System.currentTimeMillis() - 2 * 86_400_000) })
        // A sent reply one second ahead, so it sorts above the setup SMS.
        app.contentResolver.insert(Sms.Sent.CONTENT_URI, ContentValues().apply { put(Sms.ADDRESS, from); put(Sms.BODY, "Sure, see you there"); put(Sms.DATE, System.currentTimeMillis() + 1000) })
        // Two MMS two and three seconds ahead, an image with an empty body and a vCard, making the
        // card the newest row.
        receiveMms(2, "image/jpeg" to "")
        receiveMms(3, "text/x-vCard" to "BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nTEL:555 000 1111\nEND:VCARD\n")
        val chat = openChat()
        val list = chat.findViewById<RecyclerView>(R.id.chatRecyclerView).laidOut()
        // Newest first: card, photo, sent, received, and the two-day-old SMS at position 4, which
        // is left out of the destructuring.
        val rows = (0..4).map { list.findViewHolderForAdapterPosition(it) as ChatAdapter.SMSHolder }
        val (card, photo, sent, received) = rows
        assertEquals(1080, sent.itemView.width)
        // On the 1080-wide row the sent bubble ends past 1000 and keeps its short body on one
        // line; the received bubble ends left of the midpoint 540.
        assertTrue(bounds(sent.messageLayout, sent.itemView).right > 1000 && sent.bodyTv.lineCount == 1)
        assertTrue(bounds(received.messageLayout, received.itemView).right < 540)
        // Only row 3, the earliest message of today, shows a divider; the old message at row 4
        // shows none.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE), rows.map { it.divisorContainer.visibility })
        assertEquals("Today", received.divisorTv.text.toString())
        // The photo row's first attachment child is its image; clicking it starts the full-screen
        // gallery.
        val image = photo.itemView.findViewById<ViewGroup>(R.id.smsChatAttachmentContainer).getChildAt(0)
        assertTrue(image.isShown && image.width > 0)
        image.performClick()
        assertEquals(FullScreenGalleryActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        // The vCard row's contact card, clicked, passes the card's name as the contactName extra.
        assertTrue(card.contactCard.isShown && card.contactCard.width > 0)
        card.contactCard.performClick()
        assertEquals("Ann Lee", shadowOf(chat).nextStartedActivity.getStringExtra("contactName"))
    }

    @Test
    fun anIncomingMmsShowsItsTextAndImageAfterEarlierSms() {
        // One second ahead, this MMS is row 0: its text part fills the body and its image part
        // adds one child to the attachment container.
        receiveMms(1, "text/plain" to "Look", "image/jpeg" to "")
        val row = openChat().findViewById<RecyclerView>(R.id.chatRecyclerView).laidOut().findViewHolderForAdapterPosition(0) as ChatAdapter.SMSHolder
        assertEquals("Look", row.bodyTv.text.toString())
        assertEquals(1, row.itemView.findViewById<ViewGroup>(R.id.smsChatAttachmentContainer).childCount)
    }

    @Test
    fun theCameraOpensOnceAllowedAndItsPhotoIsAttached() {
        val chat = openChat()
        chat.attach(R.id.ex_camera_view)
        // With CAMERA not granted, the tap only requests it.
        val asked = shadowOf(chat).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The grant is fed back to the activity; 0 is PERMISSION_GRANTED for the one permission
        // asked.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        val camera = shadowOf(chat).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // A JPEG is written under the external Pictures folder with the name the output uri ends
        // in, where a camera would save it.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        jpeg(File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), output.lastPathSegment!!))
        // The result carries no data intent, so the attachment must come from the file named in
        // the output uri.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals("image/*", chat.reply().attachments.single().mediaType)
    }

    @Test
    fun gifsTrendOnOpenAreSearchedAndLargeOnesDropped() {
        val dir = Files.createTempDirectory("gifs").toFile()
        // Three names contain cat; big cat is padded by 500 KiB so its size gets it dropped, and
        // dog matches only the trending list.
        File(dir, "dancing cat.gif").writeBytes(GIF)
        File(dir, "big cat.gif").writeBytes(GIF + ByteArray(500 * 1024))
        File(dir, "dog.gif").writeBytes(GIF)
        File(dir, "broken cat.gif").mkdir() // listed, but its download fails
        // The server's base url goes into tenor_server_url before the chat opens, so the GIF panel
        // queries this folder.
        LocalGifServer(dir).use { server ->
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tenor_server_url", server.base).commit()
            val chat = openChat()
            chat.attach(R.id.ex_gifs_view)
            val grid = chat.findViewById<RecyclerView>(R.id.gifRecyclerView)
            // The trending load runs in the background; waitFor polls until the grid shows.
            waitFor { grid.visibility == View.VISIBLE }
            assertEquals(2, grid.adapter!!.itemCount)
            // Hidden again so the next waitFor passes only once the search results show the grid.
            grid.visibility = View.GONE
            chat.findViewById<EditText>(R.id.searchEditText).setText("cat")
            // The sleep gives background work time; idleFor then moves the main looper clock 800
            // ms so delayed posts run.
            Thread.sleep(300)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800))
            waitFor { grid.visibility == View.VISIBLE }
            // Of the three cat entries one remains: big cat is over the size limit and broken cat
            // fails to download.
            assertEquals(1, grid.adapter!!.itemCount)
            // The pick completes off the main looper, so the attachment is awaited, not idled for.
            grid.laidOut().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            waitFor { chat.reply().attachments.isNotEmpty() }
            assertEquals("image/gif", chat.reply().attachments.single().mediaType)
        }
    }

    @Test
    fun aContactIsAttachedAsVCardOrAsText() {
        app.contentResolver.insert(ContactsContract.Contacts.CONTENT_URI, ContentValues().apply {
            put("display_name", "Ann Lee"); put("number", "555 000 1111")
        })
        val chat = openChat()
        // The contact panel is opened once per option, vCard then text, each answered through the
        // pick intent with contact 1.
        for (option in listOf(R.id.vcfTypeContact, R.id.textTypeContact)) {
            chat.attach(R.id.ex_contact_view)
            chat.findViewById<Button>(option).performClick()
            val pick = shadowOf(chat).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")))
        }
        // Only the vCard option adds a file; the text option writes into the reply field, so one
        // attachment remains.
        val card = chat.reply().attachments.single()
        assertEquals("text/x-vCard", card.mediaType)
        // The card holds the stored number with its spaces removed and a +1 country prefix.
        assertTrue(card.file.readText().let { it.contains("FN:Ann Lee") && it.contains("+15550001111") })
        assertEquals("[Name] Ann Lee\n[Phone] 555 000 1111", chat.findViewById<EditText>(R.id.smsReplyEditText).text.toString())
    }

    @Test
    fun freeOrRecentEmojisAttachWhilePaidOnesAskForCoins() {
        val chat = openChat()
        val png = jpeg(File(app.cacheDir, "smile.png"))
        // A price of 50 opens the missing coins dialog instead of attaching.
        chat.onEmojiSelected(null, "image/png", png, Emoji(price = 50, localPath = "paid.png"))
        idle()
        val offer = chat.supportFragmentManager.findFragmentByTag("missing_coins_dialog") as MissingCoinsIapFragment
        (offer.dialog as androidx.appcompat.app.AlertDialog).getButton(-1).performClick()
        idle()
        // An emoji with no price given attaches at once.
        chat.onEmojiSelected(null, "image/png", png, Emoji(localPath = png.path))
        chat.findViewById<ImageView>(R.id.smsReplyEmojiButton).performClick()
        idle()
        (chat.supportFragmentManager.fragments.filterIsInstance<ChatEmojiContainerFragment>().single().view as ViewGroup).getChildAt(0).performClick()
        assertEquals(listOf(png.path, png.path), chat.reply().attachments.map { it.fileName })
    }

    @Test
    fun aStickerPickedFromTheEmojiPanelShowsInTheReplyBarAndIsSent() {
        val chat = openChat()
        chat.findViewById<ImageView>(R.id.smsReplyEmojiButton).performClick()
        idle()
        val panel = chat.supportFragmentManager.fragments.filterIsInstance<ChatEmojiContainerFragment>().single().view as ViewGroup
        // The panel's last child opens the sticker keyboard.
        panel.getChildAt(panel.childCount - 1).performClick()
        val keyboard = chat.findViewById<StickerKeyboardLayout>(R.id.stickerKeyboard)
        assertEquals(View.VISIBLE, keyboard.visibility)
        // The sticker is found by its content description.
        ArrayList<View>().also { keyboard.findViewsWithText(it, "sticker_green", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().performClick()
        waitFor { chat.reply().attachments.isNotEmpty() }
        assertEquals(listOf("sticker_green", "image/png"), chat.reply().attachments.single().let { listOf(it.fileName, it.mediaType) })
        val strip = chat.findViewById<RecyclerView>(R.id.smsReplyAttachments)
        // Picking closes the keyboard and shows the attachment strip with its one item.
        assertEquals(listOf(View.GONE, View.VISIBLE, 1), listOf(keyboard.visibility, strip.visibility, strip.adapter!!.itemCount))
        chat.send()
        val pdu = shadowOf(android.telephony.SmsManager.getDefault()).lastSentMultimediaMessageParams
        assertTrue(String(File(app.cacheDir, pdu.contentUri.lastPathSegment!!).readBytes(), Charsets.ISO_8859_1).contains("image/png"))
        // Sending empties the strip and hides it again.
        assertEquals(View.GONE, strip.visibility)
    }

    @Test
    fun messageEntitiesOfferTheirActions() {
        // Two messages, each with an entity the row offers an action for; the later one is row 0.
        receive(from, "Dinner on 2027-05-03?")
        receive(from, "Parcel 1Z999AA10123456784 is on its way")
        val chat = openChat()
        val rows = chat.findViewById<RecyclerView>(R.id.chatRecyclerView).laidOut()
        idle()
        // The list is laid out again before each lookup, so the holder found matches the current
        // list.
        fun action(row: Int) = rows.laidOut().findViewHolderForAdapterPosition(row)!!.itemView.findViewById<Button>(R.id.msg_action_a)
        // Row 0 is the tracking message, row 1 the date message.
        assertEquals(listOf("Copy Tracking", "Add to Calendar"), listOf(action(0).text, action(1).text))
        action(0).performClick()
        assertEquals("1Z999AA10123456784", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // Add to Calendar starts an activity on the calendar events uri.
        action(1).performClick()
        assertEquals(CalendarContract.Events.CONTENT_URI, shadowOf(chat).nextStartedActivity.data)
        // A message arriving while the rows' results are on their way moves the rows down.
        receive(from, "Thanks")
        // The new message is reported to the view model directly; layout, sleep and idle let the
        // reload and the pending action results land.
        chat.chatViewModel.onNewMessageReceived()
        rows.laidOut()
        Thread.sleep(300)
        idle()
        // After the shift the two actions sit at rows 1 and 2, still visible, so each action
        // follows its message rather than its position.
        assertEquals(listOf("Copy Tracking", View.VISIBLE, "Add to Calendar", View.VISIBLE), listOf(action(1).text, action(1).visibility, action(2).text, action(2).visibility))
    }

    @Test
    fun aChangedMessageIsBoundAgainAndOneWithoutATimeYetShows() {
        val chat = openChat()
        val rows = chat.findViewById<RecyclerView>(R.id.chatRecyclerView).laidOut()
        fun body(row: Int) = (rows.laidOut().findViewHolderForAdapterPosition(row) as ChatAdapter.SMSHolder).bodyTv.text.toString()
        // The stored message changes under its id; the rows are laid out before the new list lands.
        app.contentResolver.update(Sms.CONTENT_URI, ContentValues().apply { put(Sms.BODY, "Hi again") }, null, null)
        chat.chatViewModel.refresh()
        rows.laidOut()
        waitFor { chat.adapter!!.currentList!![0]!!.body == "Hi again" }
        assertEquals("Hi again", body(0))
        // A message being sent, with no time yet, shows above it.
        chat.chatViewModel.onSendingMessages(listOf(SmsMessage().apply { id = "sending"; body = "On my way"; folderName = "sent" }))
        waitFor { chat.adapter!!.itemCount == 2 }
        // The dateless message sorts first, above the stored one.
        assertEquals(listOf("On my way", "Hi again"), listOf(body(0), body(1)))
    }

    @Test
    fun theBuiltInThreadTakesAChosenThemeAndChatsShowTheirBackground() {
        SettingsItemPresenter.getInstance(app).chatThemeFlag = false
        val background = jpeg(File(app.cacheDir, "bg.jpg"))
        // The list background is expected to become a BitmapDrawable drawn from this file.
        app.getSharedPreferences(CustomThemeUtility.PREFS, 0).edit().putString("local_background", background.path).commit()
        // An SMS from this address creates the thread the palette is used on.
        receive("88880000", "messenger_home_thread_theme_type")
        val chat = openChat("88880000")
        chat.findViewById<Button>(R.id.chat_palette_button).performClick()
        chat.onThemeChoseClick("messenger_home_thread_theme_alpha")
        chat.findViewById<Button>(R.id.chatViewThemeSet).performClick()
        // Chooses item id 2 of the latest popup menu.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(2, 0)
        idle()
        assertEquals("messenger_home_thread_theme_alpha", themeValue)
        assertEquals(View.GONE, chat.findViewById<Button>(R.id.chatViewThemeSet).visibility)
        // The thread now holds two SMS: the one received above and one added while applying the
        // theme.
        app.contentResolver.query(Sms.CONTENT_URI, null, "address = '88880000'", null, null)!!.use { assertEquals(2, it.count) }
        waitFor { chat.findViewById<RecyclerView>(R.id.chatRecyclerView).background is android.graphics.drawable.BitmapDrawable }
        // Clearing the prefs keeps this background out of later tests.
        app.getSharedPreferences(CustomThemeUtility.PREFS, 0).edit().clear().commit()
    }

    companion object {
        /**
         * Under the media authority Photos is registered with; ids 1 and 2 are appended.
         */
        const val PHOTOS = "content://media/external/images/media"
        /**
         * Content of each small GIF file; big cat appends 500 KiB of zero bytes to it.
         */
        val GIF = "GIF89a".toByteArray() + byteArrayOf(1, 0, 1, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B)

        /**
         * Writes an 8x8 ARGB bitmap as JPEG at quality 90 and returns the same file, so callers
         * use it inline.
         */
        fun jpeg(file: File) = file.apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }
}
