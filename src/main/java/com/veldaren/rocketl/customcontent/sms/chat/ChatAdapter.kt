/*
 * Shows a paged list of SMS and MMS messages as chat bubbles, plus a theme-picker row for any item
 * whose body equals the theme marker string. getItemViewType picks the row kind,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder routes each row to
 * bindMessage or bindThemeEdit. bindMessage sets the bubble side, colours, avatar, timestamp and
 * day divider, passes MMS parts to bindAttachments, then calls checkMessageForOnlyReaction,
 * bindMessageEntity and bindMessageReaction in that order on the body text. bindMessageEntity runs
 * ML Kit entity extraction asynchronously and fills up to two action buttons under the bubble. A
 * theme click stores the choice in tempThemeValue and rebinds every row, so bubbles from the
 * marked address pick up the new colours.
 */
package com.veldaren.rocketl.customcontent.sms.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.CalendarContract
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.github.abdularis.civ.AvatarImageView
import com.google.gson.Gson
import com.google.mlkit.nl.entityextraction.DateTimeEntity
import com.google.mlkit.nl.entityextraction.Entity
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.R as RocketlR
import com.veldaren.rocketl.customcontent.sms.Transaction
import com.veldaren.rocketl.customcontent.sms.customizetheme.CustomThemeUtility
import com.veldaren.rocketl.customcontent.sms.inbox.themeValue
import com.veldaren.rocketl.customcontent.sms.mlkit.MLKitEntityExtraction
import com.veldaren.rocketl.customcontent.sms.model.Message
import com.veldaren.rocketl.customcontent.sms.model.MmsMessage
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.customcontent.sms.model.SmsMessage
import com.veldaren.rocketl.util.Utils
import com.veldaren.rocketl.views.RoundCornersImageView
import com.veldaren.rocketl.views.contacts.FullScreenContactView
import com.veldaren.rocketl.views.gallery.FullScreenGalleryActivity

import ezvcard.Ezvcard
import ezvcard.property.Email

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale

import timber.log.Timber

/**
 * Paged adapter over Message items, diffed by messageDifferentiator. The context does more than
 * inflate views: bindMessage casts it to ChatAdapterListener, so the hosting context must
 * implement that interface. It also starts every activity launched from a row and backs the Glide
 * request manager.
 */
class ChatAdapter(val context: Context) : PagedListAdapter<Message, RecyclerView.ViewHolder>(messageDifferentiator) {

    /**
     * When non-null, its contact name, address and photo replace the per-message values in
     * bindMessage. The private setter means only this class can change it.
     */
    var thread: SMSThread? = null
        private set
    /**
     * Filled on every bindMessage call by casting the context. Click and long-press handlers read
     * it with !!, so they rely on at least one bindMessage having run first.
     */
    private var mListener: ChatAdapterListener? = null
    /**
     * Round letter-avatar builder with no border. bindMessage uses it to draw the first letter of
     * a contact name when no photo can be shown.
     */
    private val builder: TextDrawable.IBuilder
    /**
     * Twelve-hour clock with an AM/PM marker. For example, a message sent at 14:05 prints as "2:05
     * PM".
     */
    private val datetimeSdf: SimpleDateFormat
    /**
     * Twenty-four-hour clock. The same 14:05 message prints as "14:05". bindMessage picks between
     * this and datetimeSdf based on the device's 24-hour setting.
     */
    private val datetime24: SimpleDateFormat
    /**
     * Day divider label: abbreviated month, two-digit day and four-digit year. The US locale fixes
     * the month names to English whatever the device language.
     */
    private val dateSdf: SimpleDateFormat
    /**
     * Material palette that maps a key string to a colour. The contact name, or the address when
     * there is no name, is the key, so each contact keeps the same avatar colour across rows.
     */
    private val colorGenerator: ColorGenerator?
    private val glide: RequestManager
    /**
     * Created on the first photo load and reused by every later row.
     */
    private var transformation: CircleCrop? = null
    /**
     * Built once with centre crop plus the circle crop. Each photo load then re-points its error
     * and fallback drawables at that row's letter avatar.
     */
    private var options: RequestOptions? = null
    /**
     * Performs the deletes requested through deleteMsg.
     */
    private val transaction: Transaction
    /**
     * Set to -1 in init and never changed here. bindMessage compares it with the row position to
     * set bodyTv.isSelected.
     */
    private val selectedPos: Int
    /**
     * Passed as the toolbar title when an image attachment opens in the full-screen gallery.
     */
    private var toolbarName: String? = null
    /**
     * Assigned only when a message row is created in onCreateViewHolder. bindMessageEntity reads
     * it, and that method runs only for message holders, so the field is set before it is read.
     * Each new message holder replaces it, so all rows use the latest instance.
     */
    private lateinit var entityExtraction: MLKitEntityExtraction
    /**
     * Theme string chosen in the picker row, or copied from the global themeValue the first time a
     * marked-address bubble is bound while this is still empty. The received-bubble branch of
     * bindMessage switches on it.
     */
    var tempThemeValue: String = ""
    /**
     * Maps each colour name to the slot (1 to 5) it was randomly placed in on the picker row. The
     * theme click handlers send that slot as the analytics "pos" value. Each new picker row
     * overwrites the entries.
     */
    val colorPosMap: MutableMap<String, Int> = LinkedHashMap()

    /**
     * Sets up the fixed helpers once per adapter. None of them depend on the list contents.
     */
    init {
        val b = TextDrawable.builder().beginConfig()
        b.withBorder(0)
        builder = b.endConfig().round()
        // All three date formats share this locale, so digits and AM/PM markers do not follow the
        // device language.
        val locale = Locale.US
        datetimeSdf = SimpleDateFormat("h:mm aa", locale)
        datetime24 = SimpleDateFormat("HH:mm", locale)
        dateSdf = SimpleDateFormat("MMM dd, yyyy", locale)
        colorGenerator = ColorGenerator.MATERIAL
        glide = Glide.with(context)
        transaction = Transaction(context)
        // Fixed at -1, so the isSelected comparison in bindMessage matches no real position.
        selectedPos = -1
    }

    /**
     * The id is the adapter position itself, so ids follow positions, not messages. Any insert
     * shifts the ids of every later row.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Inflates by view type: 1 is a message row, 2 is the theme picker. getItemViewType only
     * returns these two values, so vh is always assigned before the return. Any other value would
     * throw when the lateinit vh is read.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        lateinit var vh: RecyclerView.ViewHolder
        when (viewType) {
            1 -> {
                val itemView = inflater.inflate(R.layout.layout_sms_thread_message, parent, false)
                vh = SMSHolder(itemView)
                // The video overlay starts hidden. bindAttachments shows it only for video parts,
                // and bindMessage and onViewRecycled hide it again.
                itemView.findViewById<ImageView>(RocketlR.id.sms_thread_video_overlay).visibility = View.GONE
                CustomThemeUtility(context)
                // A new extractor is made for every message holder created, replacing the shared
                // field that all rows use.
                entityExtraction = MLKitEntityExtraction()
            }
            2 -> {
                val itemView = inflater.inflate(R.layout.layout_sms_thread_message_theme_edit, parent, false)
                // The five stub slots are filled before ThemeEditHolder looks up its views, so the
                // holder's lookups run on the already-inflated layouts.
                initThemeChoseLayoutRandomly(itemView)
                vh = ThemeEditHolder(itemView)
            }
        }
        return vh
    }

    /**
     * Gives the picker row a random one-to-one pairing of five colour layouts and five ViewStub
     * slots. Each pass takes a random slot and a random colour from what is left, removes both,
     * records the pair in colorPosMap, and inflates that colour's layout into that slot. For
     * example, if the first pass draws slot 3 and "green", the green layout goes into
     * chat_theme_pos_three and colorPosMap["green"] becomes 3. Both sets only hold listed values,
     * so the else branches are never taken.
     */
    private fun initThemeChoseLayoutRandomly(view: View) {
        var j = 1
        val posValSet = mutableSetOf(1,2,3,4,5)
        val colorNameSet = mutableSetOf("pink", "blue", "black", "green", "original")
        // j runs through 1 to 5 before the check fails at 6, giving exactly five passes, one for
        // each element of the sets. A sixth pass would call random() on an empty set and throw
        // NoSuchElementException.
        while (j < 6) {
            ++j
            val pos = posValSet.random()
            val layoutIdRes = when(pos){
                1->{
                    R.id.chat_theme_pos_one
                }
                2->{
                    R.id.chat_theme_pos_two
                }
                3->{
                    R.id.chat_theme_pos_three
                }
                4->{
                    R.id.chat_theme_pos_four
                }
                5->{
                    R.id.chat_theme_pos_five
                }
                else ->{0}
            }
            // Removing the drawn slot stops a later pass from filling a stub that has already been
            // inflated.
            posValSet.remove(pos)
            val colorName = colorNameSet.random()
            val colorLayoutRes = when(colorName) {
                "blue" -> {
                    R.layout.layout_sms_thread_message_theme_blue
                }
                "pink" ->{
                    R.layout.layout_sms_thread_message_theme_pink
                }
                "black" ->{
                    R.layout.layout_sms_thread_message_theme_black
                }
                "green" ->{
                    R.layout.layout_sms_thread_message_theme_green
                }
                "original" ->{
                    R.layout.layout_sms_thread_message_theme_original
                }
                else -> 0
            }
            // Removing the drawn colour places each colour exactly once.
            colorNameSet.remove(colorName)
            colorPosMap[colorName] = pos
            // layoutResource must be set before inflate(). Inflating replaces the stub in the
            // hierarchy, so each slot can be filled only once per inflated row.
            view.findViewById<ViewStub>(layoutIdRes).run {
                layoutResource = colorLayoutRes
                inflate()
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    /**
     * Discarded messages stay in the list so positions do not shift. Instead their row is hidden
     * and shrunk to 0 by 0. Holders are reused, so the visible branch must restore MATCH_PARENT by
     * WRAP_CONTENT params and VISIBLE, or a row that once held a discarded message would stay
     * collapsed.
     */
    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, i: Int) {
        when (vh) {
            is SMSHolder -> {
                val msg = getItem(i)
                if(msg?.isDiscarded == true){
                    vh.itemView.visibility = View.GONE
                    vh.itemView.layoutParams = LinearLayout.LayoutParams(0, 0)
                }else {
                    vh.itemView.visibility = View.VISIBLE
                    vh.itemView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    bindMessage(vh, i)
                }
            }
            is ThemeEditHolder -> bindThemeEdit(vh)
        }
    }

    /**
     * Only a body exactly equal to the theme marker string gives the picker type 2. Null
     * placeholder items and every other body give 1.
     */
    override fun getItemViewType(position: Int): Int {
        val msg = getItem(position)
        return if(msg?.body!="messenger_home_thread_theme_type"){
            1
        }else
            2
    }

    /**
     * Wires the five theme buttons. The pairs are alpha to pink, bet to blue, gamma to black,
     * delta to green, and original to original. Each click logs, sends an analytics event with the
     * colour and its slot from colorPosMap, moves the check mark, stores the theme string in
     * tempThemeValue, rebinds every row and tells the listener. A colour missing from colorPosMap
     * is sent as the text "null", because the nullable Int is turned into a string.
     */
    private fun bindThemeEdit(holder: ThemeEditHolder){
        holder.chatThemeEditAlpha.setOnClickListener {
            Timber.i("Theme edit alpha position: ${colorPosMap["pink"]}  pink")
            val params = mapOf("color" to "pink", "pos" to colorPosMap["pink"].toString())
            Timber.i("bindThemeEdit params $params")
            Utils.trackEvent("messenger_thread_theme_clicked", "pink", params)
            setCheckStatusForThemeItem(holder, "messenger_home_thread_theme_alpha")
            tempThemeValue = "messenger_home_thread_theme_alpha"
            // A full refresh is needed because every received bubble from the marked address reads
            // tempThemeValue when bound, so all visible rows must bind again to show the new
            // colours.
            notifyDataSetChanged()
            mListener?.onThemeChoseClick("messenger_home_thread_theme_alpha")
        }
        holder.chatThemeEditBet.setOnClickListener {
            Timber.i("Theme edit bet position: ${colorPosMap["blue"]}  blue")
            val params = mapOf("color" to "blue", "pos" to colorPosMap["blue"].toString())
            Timber.i("bindThemeEdit params $params")
            Utils.trackEvent("messenger_thread_theme_clicked", "blue", params)
            setCheckStatusForThemeItem(holder, "messenger_home_thread_theme_bet")
            tempThemeValue = "messenger_home_thread_theme_bet"
            notifyDataSetChanged()
            mListener?.onThemeChoseClick("messenger_home_thread_theme_bet")
        }
        holder.chatThemeEditGamma.setOnClickListener {
            Timber.i("Theme edit gamma position: ${colorPosMap["black"]}  black")
            val params = mapOf("color" to "black", "pos" to colorPosMap["black"].toString())
            Timber.i("bindThemeEdit params $params")
            Utils.trackEvent("messenger_thread_theme_clicked", "black", params)
            setCheckStatusForThemeItem(holder, "messenger_home_thread_theme_gamma")
            tempThemeValue = "messenger_home_thread_theme_gamma"
            notifyDataSetChanged()
            mListener?.onThemeChoseClick("messenger_home_thread_theme_gamma")
        }
        holder.chatThemeEditDelta.setOnClickListener {
            Timber.i("Theme edit delta position: ${colorPosMap["green"]}  green")
            val params = mapOf("color" to "green", "pos" to colorPosMap["green"].toString())
            Timber.i("bindThemeEdit params $params")
            Utils.trackEvent("messenger_thread_theme_clicked", "green", params)
            setCheckStatusForThemeItem(holder, "messenger_home_thread_theme_delta")
            tempThemeValue = "messenger_home_thread_theme_delta"
            notifyDataSetChanged()
            mListener?.onThemeChoseClick("messenger_home_thread_theme_delta")
        }
        holder.chatThemeEditOriginal.setOnClickListener {
            Timber.i("Theme edit original position: ${colorPosMap["original"]}  original")
            val params = mapOf("color" to "original", "pos" to colorPosMap["original"].toString())
            Timber.i("bindThemeEdit params $params")
            Utils.trackEvent("messenger_thread_theme_clicked", "original", params)
            setCheckStatusForThemeItem(holder, "messenger_home_thread_theme_original")
            tempThemeValue = "messenger_home_thread_theme_original"
            notifyDataSetChanged()
            mListener?.onThemeChoseClick("messenger_home_thread_theme_original")
        }
    }

    /**
     * Shows exactly one check mark, for the matching theme string, and hides the others with
     * INVISIBLE so the picker keeps its layout size. An unknown string matches no branch and
     * leaves all five marks as they were.
     */
    private fun setCheckStatusForThemeItem(holder: ThemeEditHolder, themeType: String){
        try {
            when(themeType) {
                "messenger_home_thread_theme_alpha" -> {
                    holder.chatThemeEditCheckAlpha.visibility = View.VISIBLE
                    holder.chatThemeEditCheckBet.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckGamma.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckDelta.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckOriginal.visibility = View.INVISIBLE
                }
                "messenger_home_thread_theme_bet" -> {
                    holder.chatThemeEditCheckAlpha.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckBet.visibility = View.VISIBLE
                    holder.chatThemeEditCheckGamma.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckDelta.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckOriginal.visibility = View.INVISIBLE
                }
                "messenger_home_thread_theme_gamma" -> {
                    holder.chatThemeEditCheckAlpha.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckBet.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckGamma.visibility = View.VISIBLE
                    holder.chatThemeEditCheckDelta.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckOriginal.visibility = View.INVISIBLE
                }
                "messenger_home_thread_theme_delta" -> {
                    holder.chatThemeEditCheckAlpha.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckBet.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckGamma.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckDelta.visibility = View.VISIBLE
                    holder.chatThemeEditCheckOriginal.visibility = View.INVISIBLE
                }
                "messenger_home_thread_theme_original" -> {
                    holder.chatThemeEditCheckAlpha.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckBet.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckGamma.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckDelta.visibility = View.INVISIBLE
                    holder.chatThemeEditCheckOriginal.visibility = View.VISIBLE
                }
            }
        }catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Binds one message row. It clears state left by a recycled holder, picks the contact source,
     * binds MMS parts, decorates the body, sets the timestamp, lays out the sent or received side,
     * and decides whether to show a day divider above the row. Every view it touches is set in
     * each path, or reset first, because holders carry state from earlier messages.
     */
    private fun bindMessage(vh: SMSHolder, i: Int) {
        // Cleared on every bind. bindAttachments turns it back on only when this message has a
        // video part.
        vh.mediaPlay.visibility = View.GONE
        // Throws ClassCastException if the context does not implement ChatAdapterListener.
        this.mListener = context as ChatAdapterListener
        val bindingItem = getItem(i)
        // Null items are paging placeholders. For them nothing is rebound, and the row keeps
        // whatever the holder last showed.
        if (bindingItem != null) {
            var contactName: String?
            var contactAddress: String?
            var contactPhotoUri: String?

            if (thread != null) {
                // A set thread takes precedence over the message's own contact fields for the
                // name, the avatar colour key and the photo.
                contactName = thread?.contactName
                contactAddress = thread?.address
                contactPhotoUri = thread?.contactPhotoUri
            }  else if(bindingItem.address== "88880000") {
                contactName = bindingItem.contactName
                contactAddress = bindingItem.address
                // Messages from this literal address get a resource URI for the launcher icon as
                // their avatar instead of a contact photo.
                contactPhotoUri = Uri.parse("android.resource://com.myhomescreen.sms/mipmap/ic_launcher").toString()
            }else {
                contactName = bindingItem.contactName
                contactAddress = bindingItem.address
                contactPhotoUri = bindingItem.contactPhotoUri
            }

            // Attachments suppress entity actions and reaction badges. bindMessageEntity and
            // bindMessageReaction both return early when this is true.
            var attachmentsFound = false
            if (bindingItem is MmsMessage) {
                // Any exception, for example from a contact part with no vCard or no phone number,
                // is printed and leaves attachmentsFound false for this row.
                try {
                    attachmentsFound = bindAttachments(bindingItem, vh)
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }else {
                // Plain SMS never has a contact card, so a card left by a recycled MMS row must be
                // hidden here.
                vh.contactCard.visibility = View.GONE
            }

            // A non-null body replaces any text that an MMS text part set in bindAttachments. A
            // null body keeps that text, or the empty string set in onViewRecycled.
            if(bindingItem.body !=null) {
                vh.bodyTv.text = bindingItem.body
            }
            // Actions and reaction badges start hidden on every bind. The entity and reaction
            // helpers below reveal them only when they find something to show.
            vh.chatActionsView.visibility = View.GONE
            vh.chatActionA.visibility = View.GONE
            vh.chatActionB.visibility = View.GONE
            vh.chatEmojiImageReactionLeft.visibility = View.GONE
            vh.chatEmojiImageReactionRight.visibility = View.GONE
            // The order matters here. checkMessageForOnlyReaction may rewrite the body first, so
            // bindMessageEntity extracts from the rewritten text and its staleness check later
            // compares against that same text.
            vh.messageLayout.visibility = if (vh.bodyTv.text != null && vh.bodyTv.text.isNotEmpty()) {
                checkMessageForOnlyReaction(vh, bindingItem.threadId)
                bindMessageEntity(vh, contactName, attachmentsFound, i, bindingItem.folderName == "sent", bindingItem.threadId)
                bindingItem.reaction?.let {
                    bindMessageReaction(vh, it, attachmentsFound, bindingItem.folderName == "sent", bindingItem.threadId)
                }
                vh.bodyTv.visibility = View.VISIBLE
                View.VISIBLE
            } else {
                vh.bodyTv.visibility = View.GONE
                View.GONE
            }
            // Tapping the body toggles the timestamp, fading it in or out with the matching
            // animation.
            vh.bodyTv.setOnClickListener { v1: View? ->
                if (vh.tsTv.visibility == View.GONE) {
                    vh.tsTv.visibility = View.VISIBLE
                    val animation = AnimationUtils.loadAnimation(context, R.anim.fadein)
                    vh.tsTv.startAnimation(animation)
                } else {
                    vh.tsTv.visibility = View.GONE
                    val animation = AnimationUtils.loadAnimation(context, R.anim.fadeout)
                    vh.tsTv.startAnimation(animation)
                }
            }
            vh.bodyTv.isSelected = selectedPos == i
            // The long press hands the whole message to the listener and returns true, so the
            // press is consumed.
            vh.bodyTv.setOnLongClickListener { view: View? ->
                mListener!!.onLongPressedMsg(bindingItem)
                notifyItemChanged(selectedPos)
                true
            }
            // This sets the starting timestamp visibility from the shared companion flag. The
            // sent-state block below can still override it, forcing the timestamp visible for
            // "now" or hiding it while sending.
            if (isTimeShowFlag) {
                vh.tsTv.visibility = View.VISIBLE
            } else {
                vh.tsTv.visibility = View.GONE
            }

            // A message in sent state shows its time and hides the spinner. Otherwise the
            // timestamp is hidden and the progress bar shows.
            if (bindingItem.isSentState) {
                val now = Calendar.getInstance()
                val currentTs = now.timeInMillis
                val currentDay = now.get(Calendar.DAY_OF_YEAR)
                val currentYear = now.get(Calendar.YEAR)
                var ts = bindingItem.time
                ts?.let {
                    val date = Date(ts)
                    now.time = date
                    // Up to one minute old shows the "now" string and forces the timestamp
                    // visible. For example, a message 30 000 ms old shows "now", while one 90 000
                    // ms old shows a clock time. A time in the future gives a negative difference,
                    // so it also shows "now".
                    if (currentTs - ts <= 60000L) {
                        vh.tsTv.setText(R.string.now)
                        vh.tsTv.visibility = View.VISIBLE
                    }
                    else {
                        // This follows the device's 24-hour setting on every bind, so changing the
                        // setting takes effect on the next rebind.
                        if (DateFormat.is24HourFormat(context)) {
                            vh.tsTv.text = datetime24.format(date)
                        }
                        else {
                            vh.tsTv.text = datetimeSdf.format(date)
                        }
                    }
                    // The spinner is hidden only inside this block, so a sent-state message with a
                    // null time keeps the spinner visibility the holder already had.
                    vh.progressBar.visibility = View.GONE
                }
            } else {
                vh.tsTv.visibility = View.GONE
                vh.progressBar.visibility = View.VISIBLE
            }

            // Sent messages align to the end and use the sent bubble with the current theme font,
            // size and sent text colour, with no avatar and no name.
            if (bindingItem.folderName == "sent") {
                // One LayoutParams object is shared by the container, body, timestamp, message
                // layout and actions view. Changing its gravity or margins changes all of them.
                val layoutParams = vh.container.layoutParams as LinearLayout.LayoutParams
                layoutParams.gravity = Gravity.END
                vh.container.layoutParams = layoutParams
                vh.bodyTv.setBackgroundResource(R.drawable.sms_msg_sent)
                val typeface = ResourcesCompat.getFont(context, CustomThemeUtility.currentFont.fontId)
                val textColor = CustomThemeUtility.currentSentTextColor
                val textSize = CustomThemeUtility.currentSize.fontSize
                val colorList = ColorStateList.valueOf(ContextCompat.getColor(context, textColor.colorId))
                vh.bodyTv.setTextColor(colorList)
                vh.bodyTv.setLinkTextColor(colorList)
                vh.bodyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
                vh.bodyTv.typeface = typeface
                vh.bodyTv.layoutParams = layoutParams
                vh.tsTv.setTextColor(Color.BLACK)
                vh.tsTv.layoutParams = layoutParams
                vh.avatarIv.visibility = View.GONE
                vh.nameTv.visibility = View.GONE
                vh.messageLayout.layoutParams = layoutParams
                // Because the params object is shared, this 20-pixel top margin applies to every
                // view given it above as well, not only the actions view.
                layoutParams.topMargin = 20
                vh.chatActionsView.layoutParams = layoutParams
            } else {
                // Received messages align to the start and show the name label and avatar. Bubbles
                // from the marked address follow the chosen theme, and all others use the default
                // received bubble.
                var color = 0
                val layoutParams = vh.container.layoutParams as LinearLayout.LayoutParams
                layoutParams.gravity = Gravity.START
                vh.container.layoutParams = layoutParams
                if(bindingItem.address == "88880000"){
                    // An empty tempThemeValue is filled once from the global themeValue, so later
                    // binds keep using the adapter's own value.
                    if(tempThemeValue==""){
                        tempThemeValue = themeValue
                    }
                    // The default received text colour stays for "original" and the empty string.
                    // The blue, black and pink themes switch to white text, and the green theme to
                    // black. Any unlisted theme string sets no background, so the bubble keeps
                    // whatever background the holder had.
                    val textColor = CustomThemeUtility.currentReceivedTextColor
                    color = ContextCompat.getColor(context, textColor.colorId)
                    when(tempThemeValue){
                        "messenger_home_thread_theme_bet"->{
                            vh.bodyTv.setBackgroundResource(R.drawable.sms_msg_received_blue)
                            color = ContextCompat.getColor(context, CustomThemeUtility.Companion.Color.WHITE.colorId)
                        }
                        "messenger_home_thread_theme_gamma"->{
                            vh.bodyTv.setBackgroundResource(R.drawable.sms_msg_received_black)
                            color = ContextCompat.getColor(context, CustomThemeUtility.Companion.Color.WHITE.colorId)
                        }
                        "messenger_home_thread_theme_delta"->{
                            vh.bodyTv.setBackgroundResource(R.drawable.sms_msg_received_green)
                            color = ContextCompat.getColor(context, CustomThemeUtility.Companion.Color.BLACK.colorId)
                        }
                        "messenger_home_thread_theme_alpha"->{
                            vh.bodyTv.setBackgroundResource(R.drawable.sms_msg_received_pink)
                            color = ContextCompat.getColor(context, CustomThemeUtility.Companion.Color.WHITE.colorId)
                        }
                        "messenger_home_thread_theme_original"->{
                            vh.bodyTv.setBackgroundResource(R.drawable.sms_msg_received)
                        }
                        ""->{
                            vh.bodyTv.setBackgroundResource(R.drawable.sms_msg_received)
                        }
                    }
                    vh.bodyTv.setTextColor(ColorStateList.valueOf(color))
                    vh.bodyTv.setLinkTextColor(ColorStateList.valueOf(color))
                }else {
                    vh.bodyTv.setBackgroundResource(R.drawable.sms_msg_received)
                    val textColor = CustomThemeUtility.currentReceivedTextColor
                    color = ContextCompat.getColor(context, textColor.colorId)
                    vh.bodyTv.setTextColor(ColorStateList.valueOf(color))
                    vh.bodyTv.setLinkTextColor(ColorStateList.valueOf(color))
                }
                // Font and size come from the current theme settings on every bind, so a settings
                // change appears on the next rebind.
                val typeface = ResourcesCompat.getFont(context, CustomThemeUtility.currentFont.fontId)
                val textSize = CustomThemeUtility.currentSize.fontSize

                vh.bodyTv.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    textSize
                )
                vh.bodyTv.typeface = typeface
                vh.bodyTv.layoutParams = layoutParams
                vh.messageLayout.layoutParams = layoutParams
                vh.tsTv.setTextColor(Color.BLACK)
                // The marked address shows the app name. Other senders show the contact name, or
                // the raw address when there is no name.
                if (bindingItem.address == "88880000") {
                    vh.nameTv.text = context.getString(mystickers.com.stickerlibrary.R.string.app_name)
                } else {
                    vh.nameTv.text = bindingItem.contactName ?: bindingItem.address
                }
                vh.nameTv.visibility = View.VISIBLE
                layoutParams.topMargin = 20
                vh.chatActionsView.layoutParams = layoutParams
                // A named contact gets their first letter, upper-cased, on a colour keyed by the
                // name. For example, "maria" gives "M". The name must not be empty, since
                // substring(0, 1) reads the first character. With no name, a person drawable is
                // tinted by the address colour instead.
                val textDrawable: Drawable
                val fallbackColor = 0x333333
                if (contactName != null) {
                    textDrawable = builder.build(contactName.substring(0, 1).uppercase(Locale.getDefault()), colorGenerator?.getColor(contactName) ?: fallbackColor)
                } else {
                    val defaultDrawable = ContextCompat.getDrawable(vh.itemView.context, R.drawable.bg_sms_person_chat)
                    // mutate() gives this row its own drawable state, so the tint does not spread
                    // to other users of the same resource.
                    textDrawable = defaultDrawable!!.mutate()
                    DrawableCompat.setTintMode(textDrawable, PorterDuff.Mode.MULTIPLY)
                    DrawableCompat.setTint(textDrawable, colorGenerator?.getColor(contactAddress ?: "") ?: fallbackColor)
                }
                // With no photo URI the letter avatar shows directly. Otherwise Glide loads the
                // photo with a circle crop and uses the letter avatar on error or when the model
                // is null.
                if (TextUtils.isEmpty(contactPhotoUri)) {
                    vh.avatarIv.setImageDrawable(textDrawable)
                } else {
                    if (transformation == null) {
                        transformation = CircleCrop()
                    }
                    if (options == null) {
                        options = RequestOptions().centerCrop().transform(transformation!!)
                    }
                    // Updated on every bind so each row falls back to its own letter avatar, not
                    // to the previous row's.
                    options = options!!.error(textDrawable).fallback(textDrawable)
                    glide.load(Uri.parse(contactPhotoUri)).apply(options!!).into(vh.avatarIv)
                }
                vh.avatarIv.visibility = View.VISIBLE
            }
            // The date divider compares item i with item i + 1, so it needs two valid positions.
            // The last position never shows a divider. For example, with itemCount 10,
            // positions 0 to 8 are compared and position 9 keeps the divider GONE.
            if (i < itemCount - 1) {
                // Items i and i + 1 are compared as calendar days. A divider shows on row i when
                // they differ, labelled Today, Yesterday, or item i's formatted date.
                val firstItem = getItem(i)
                val secondItem = getItem(i + 1)
                // A null time leaves the calendar at the current moment, so that item counts as
                // today. That is why dateSdf.format never receives a null date: a null firstDate
                // always takes the "Today" branch.
                val firstDate = if (firstItem?.time == null) {
                    null
                } else {
                    Date(firstItem.time!!)
                }
                val fCal = Calendar.getInstance()
                firstDate?.let { fCal.time = it }
                val fDay = fCal[Calendar.DAY_OF_YEAR]
                val fYear = fCal[Calendar.YEAR]
                val secondDate = if (secondItem?.time == null) {
                    null
                } else {
                    Date(secondItem.time!!)
                }
                val sCal = Calendar.getInstance()
                secondDate?.let { sCal.time = it }
                val sDay = sCal[Calendar.DAY_OF_YEAR]
                val sYear = sCal[Calendar.YEAR]
                val cur = Calendar.getInstance()
                val cDay = cur[Calendar.DAY_OF_YEAR]
                val cYear = cur[Calendar.YEAR]
                val yes = Calendar.getInstance()
                // Subtracting one day through Calendar handles year boundaries. On the first day
                // of a year, yesterday falls in the previous year, which is why both day and year
                // are compared.
                yes.add(Calendar.DATE, -1)
                val yDay = yes[Calendar.DAY_OF_YEAR]
                val yYear = yes[Calendar.YEAR]
                // Same day and same year means no divider. Comparing DAY_OF_YEAR without the year
                // would merge the same date from different years.
                if (fDay == sDay && fYear == sYear) {
                    vh.divisorContainer.visibility = View.GONE
                } else {
                    vh.divisorContainer.visibility = View.VISIBLE
                    if (fDay == cDay && fYear == cYear) {
                        vh.divisorTv.text = "Today"
                    } else if (fDay == yDay && fYear == yYear) {
                        vh.divisorTv.text = "Yesterday"
                    } else {
                        vh.divisorTv.text = dateSdf.format(firstDate)
                    }
                }
            } else {
                vh.divisorContainer.visibility = View.GONE
            }
        }
    }

    /**
     * Recycled message holders drop their attachment views, because bindAttachments only ever adds
     * views and they would otherwise pile up across binds. The body text is also set to empty so
     * that a null-body message does not show stale text, and the video overlay is hidden.
     */
    override fun onViewRecycled(vh: RecyclerView.ViewHolder) {
        super.onViewRecycled(vh)
        if (vh is SMSHolder) {
            val msgLayout = vh.container.findViewById<LinearLayout>(RocketlR.id.smsChatAttachmentContainer)
            msgLayout.removeAllViews()
            vh.bodyTv.text = ""
            vh.mediaPlay.visibility = View.GONE
        }
    }

    /**
     * Stored for the gallery title. Rows bound earlier pick up the new value when their image is
     * next clicked, since the click handler reads the field at click time.
     */
    fun setToolbarName(toolbarName: String) {
        this.toolbarName = toolbarName
    }

    /**
     * Walks the MMS parts in order and returns true when any image, video, contact or unrecognised
     * part is present. A message with only text parts returns false. Text parts overwrite the body
     * text. Image and video parts append a thumbnail to the attachment container. A contact part
     * reads a vCard through the content resolver and fills the contact card. For example, text
     * plus image sets the body, hides the card, adds one thumbnail and returns true.
     */
    private fun bindAttachments(message: MmsMessage, holder: SMSHolder): Boolean {
        holder.container.setHasTransientState(true)
        var contactBinded = false
        var otherPartFound = false
        var attachmentsFound = false
        for (part in message.content) {
            // A fresh view is built for every part, but only image and video parts attach it to
            // the layout.
            val imageView = RoundCornersImageView(context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            // The height comes from a dimension resource, and the 8 bottom margin is in raw
            // pixels.
            val attachmentHeight = context.resources.getDimensionPixelSize(R.dimen.message_attachment_height)
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, attachmentHeight)
            lp.bottomMargin = 8
            imageView.layoutParams = lp
            when {
                part.type.isText -> {
                    otherPartFound = true
                    // Only String data is shown. Other data types leave the body text unchanged.
                    if (part.data is String) {
                        holder.bodyTv.text = part.data.toString()
                    }
                    holder.contactCard.visibility = View.GONE
                }
                part.type.isImage -> {
                    otherPartFound = true
                    attachmentsFound = true
                    // Dropping the text container background leaves the image without a bubble
                    // around it.
                    holder.textContainer.setBackgroundResource(0)
                    // The thumbnail is appended after any earlier ones, so several image parts
                    // stack vertically.
                    holder.itemView.findViewById<LinearLayout>(RocketlR.id.smsChatAttachmentContainer).addView(imageView)

                    glide.load(part.data)
                        .into(imageView)

                    // The gallery gets a one-element array holding this image's data as a string,
                    // plus the current toolbar title.
                    imageView.setOnClickListener {
                        val intent = Intent(context, FullScreenGalleryActivity::class.java)
                        intent.putExtra("extra_images", arrayOf(part.data.toString()))
                        intent.putExtra("toolbar_title", toolbarName)
                        context.startActivity(intent)
                    }

                    imageView.setOnLongClickListener {
                        mListener!!.onLongPressedMsg(message)
                        true
                    }
                    holder.contactCard.visibility = View.GONE
                }
                // Videos show a Glide thumbnail with the play overlay. A tap sends ACTION_VIEW
                // with the part's URI and mime type and grants read permission on that URI to the
                // receiving app.
                part.type.isVideo -> {
                    otherPartFound = true
                    attachmentsFound = true
                    holder.textContainer.setBackgroundResource(0)
                    holder.itemView.findViewById<LinearLayout>(RocketlR.id.smsChatAttachmentContainer).addView(imageView)

                    glide.load(part.data)
                        .into(imageView)

                    holder.mediaPlay.visibility = View.VISIBLE
                    imageView.setOnClickListener {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(Uri.parse(part.data.toString()), part.type.mime)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(intent)
                    }
                    holder.contactCard.visibility = View.GONE
                }
                // Contact parts do not set otherPartFound, so a message made only of contacts
                // never goes through the re-show step after the loop.
                part.type.isContact -> {
                    attachmentsFound = true
                    contactBinded = true

                    val uri = part.data as Uri
                    val cr = context.contentResolver
                    var inputStream: InputStream? = null
                    var output: String? = ""
                    try {
                        // A null stream throws at the !!, and that is caught below like any read
                        // error, leaving output null so no card is shown.
                        inputStream = cr.openInputStream(uri)!!
                        val reader = BufferedReader(InputStreamReader(inputStream))
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            output += line + "\n"
                        }
                    } catch (e: Exception) {
                        output = null
                    }

                    // output starts as an empty string and gains one newline per line read, so it
                    // is null only when opening or reading failed.
                    if (output != null) {
                        holder.bodyTv.visibility = View.GONE

                        holder.contactCard.visibility = View.VISIBLE

                        // first() throws on text with no vCard, and telephoneNumbers[0] throws
                        // when the card has no phone number. The try in bindMessage catches both.
                        val vCard = Ezvcard.parse(output).first()
                        val name = vCard.formattedName?.value
                        var number = vCard.telephoneNumbers[0].text
                        // Spaces are stripped, and any number not starting with "+" gets "+1"
                        // prefixed. For example, "555 0100" becomes "+15550100".
                        number = number.replace(" ", "")
                        if (!number.startsWith("+")) {
                            number = "+1$number"
                        }

                        if (name != null) {
                            holder.itemView.findViewById<AvatarImageView>(RocketlR.id.contactImageView)
                                .setText(name.substring(0, 1).uppercase(Locale.getDefault()))
                        }

                        holder.itemView.findViewById<TextView>(RocketlR.id.contactName).text = name
                        holder.itemView.findViewById<TextView>(RocketlR.id.contactPhone).text = number

                        val typeface = ResourcesCompat.getFont(context, CustomThemeUtility.currentFont.fontId)
                        val textSize = CustomThemeUtility.currentSize.fontSize

                        // The background and gravity start with sent values, and the received
                        // branch replaces both, matching how bindMessage places bubbles.
                        var background = R.drawable.sms_msg_sent
                        var color: ColorStateList

                        val layoutParams = holder.contactCard.layoutParams as LinearLayout.LayoutParams
                        layoutParams.gravity = Gravity.END

                        if (message.folderName == "sent") {
                            background = R.drawable.sms_msg_sent
                            val textColor = CustomThemeUtility.currentSentTextColor
                            color =
                                ColorStateList.valueOf(ContextCompat.getColor(context, textColor.colorId))
                        } else {
                            layoutParams.gravity = Gravity.START
                            background = R.drawable.sms_msg_received
                            val textColor = CustomThemeUtility.currentReceivedTextColor
                            color =
                                ColorStateList.valueOf(ContextCompat.getColor(context, textColor.colorId))
                        }

                        holder.contactCard.setBackgroundResource(background)

                        holder.itemView.findViewById<TextView>(RocketlR.id.contactName).setTextColor(color)
                        holder.itemView.findViewById<TextView>(RocketlR.id.contactName)
                            .setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
                        holder.itemView.findViewById<TextView>(RocketlR.id.contactName).typeface = typeface

                        holder.itemView.findViewById<TextView>(RocketlR.id.contactPhone).setTextColor(color)
                        holder.itemView.findViewById<TextView>(RocketlR.id.contactPhone)
                            .setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
                        holder.itemView.findViewById<TextView>(RocketlR.id.contactPhone).typeface = typeface

                        holder.contactCard.layoutParams = layoutParams
                        // A tap opens the full-screen contact view with the name and number. The
                        // first email is added when there is one. The first postal address is also
                        // added, as text and as Gson JSON, when at least one of its fields is
                        // non-null.
                        holder.contactCard.setOnClickListener {
                            Utils.trackEvent("chat_view_contact_card")
                            val intent = Intent(context, FullScreenContactView::class.java)
                            intent.putExtra("contactName", name)
                            intent.putExtra("contactPhone", number)
                            val emails: List<Email> = vCard.emails
                            val addresses = vCard.addresses
                            if (emails.size > 0) {
                                intent.putExtra("contactEmail", emails[0].value)
                            }

                            if (addresses.size > 0) {
                                val address = addresses[0]
                                // Each non-null field is appended followed by a space. For
                                // example, street S plus locality L with the other fields null
                                // gives "S L ", trailing space included. An all-null address stays
                                // "" and adds no address extras.
                                var contactAddress = if (address.streetAddress == null) "" else {
                                    address.streetAddress + " "
                                }
                                if (address.locality != null) {
                                    contactAddress += address.locality + " "
                                }

                                if (address.region != null) {
                                    contactAddress += address.region + " "
                                }

                                if (address.country != null) {
                                    contactAddress += address.country + " "
                                }

                                if (address.postalCode != null) {
                                    contactAddress += address.postalCode + " "
                                }

                                if (contactAddress != "") {
                                    intent.putExtra("contactAddress", contactAddress)
                                    intent.putExtra("contactAddressObject", Gson().toJson(address))
                                }
                            }

                            context.startActivity(intent)
                        }

                        // Long-pressing the card reports the message, as a long press on the body
                        // does.
                        holder.contactCard.setOnLongClickListener {
                            mListener!!.onLongPressedMsg(message)
                            notifyItemChanged(selectedPos)
                            true
                        }
                    }
                }
                else -> {
                    otherPartFound = true
                    attachmentsFound = true
                    holder.contactCard.visibility = View.GONE
                }
            }
            holder.container.setHasTransientState(false)
        }
        // The text, image, video and other branches all hide the card. When a contact part was
        // also present, this brings the card back, whatever order the parts came in.
        if (contactBinded && otherPartFound) {
            holder.contactCard.visibility = View.VISIBLE
        }
        return attachmentsFound
    }

    /**
     * SmsMessage rows are deleted as SMS by id, and every other Message subtype goes through the
     * MMS delete.
     */
    fun deleteMsg(message: Message) {
        if (message is SmsMessage) {
            transaction.deleteSMS(message.id)
        } else {
            transaction.deleteMMS(message.id)
        }
    }

    /**
     * Recognises reaction texts shaped like a verb followed by a fully quoted phrase, and replaces
     * the verb with a single character built from the branch's code point. For example, the body
     * Liked "see you" becomes that character followed by ` "see you"`, since only the verb is
     * removed. Only the first matching branch runs. Any match sends an impression event with the
     * reaction type and the thread id.
     */
    private fun checkMessageForOnlyReaction(vh: SMSHolder, threadId: String?): Boolean{
        var found = false
        val text = vh.bodyTv.text.toString()
        var type = ""
        when {
            (text.startsWith("Laughed at \"") && text.endsWith("\"")) -> {
                type = "Laugh"
                // toChars returns the UTF-16 units for the code point, and joining them turns a
                // supplementary character's surrogate pair back into one string.
                vh.bodyTv.text = Character.toChars(128514).joinToString("") + text.removePrefix("Laughed at")
            }
            (text.startsWith("Emphasized \"") && text.endsWith("\"")) -> {
                type = "Emphasize"
                vh.bodyTv.text = Character.toChars(10071).joinToString("") + text.removePrefix("Emphasized")
            }
            (text.startsWith("Questioned \"") && text.endsWith("\"")) -> {
                type = "Question"
                vh.bodyTv.text = Character.toChars(10067).joinToString("") + text.removePrefix("Questioned")
            }
            (text.startsWith("Disliked \"") && text.endsWith("\"")) -> {
                type = "Dislike"
                vh.bodyTv.text = Character.toChars(128078).joinToString("") + text.removePrefix("Disliked")
            }
            (text.startsWith("Liked \"") && text.endsWith("\"")) -> {
                type = "Like"
                vh.bodyTv.text = Character.toChars(128077).joinToString("") + text.removePrefix("Liked")
            }
            (text.startsWith("Loved \"") && text.endsWith("\"")) -> {
                type = "Love"
                vh.bodyTv.text = Character.toChars(10084).joinToString("") + text.removePrefix("Loved")
            }
        }

        // The type stays empty when nothing matched, so no event is sent for ordinary text.
        if(type!=""){
            val map = HashMap<String, String>()
            map["thread_id"] = threadId.toString()
            map["reaction_type"] = "new_message"
            Utils.trackEvent("sms_chat_message_reaction_impression", type, map, false)
            found = true
        }
        return found
    }

    /**
     * Shows the reaction badge stored on the message. Attachments hide both badges. Sent messages
     * use the left badge and received ones the right. A reaction string outside the six known
     * names shows nothing, and both badges stay GONE as bindMessage left them.
     */
    private fun bindMessageReaction(vh: SMSHolder, reaction: String, hasAttachments: Boolean, isSentMessage: Boolean, threadId: String?){
        if(hasAttachments){
            vh.chatEmojiImageReactionLeft.visibility = View.GONE
            vh.chatEmojiImageReactionRight.visibility = View.GONE
            return
        }
        val reactionRes = when(reaction){
            "Laugh"-> R.drawable.reaction_laugh
            "Emphasize"-> R.drawable.reaction_emphasize
            "Question"-> R.drawable.reaction_question
            "Dislike"-> R.drawable.reaction_dislike
            "Like"-> R.drawable.reaction_like
            "Love"-> R.drawable.reaction_love
            else -> null
        }
        if(isSentMessage) {
            reactionRes?.let {
                vh.chatEmojiImageReactionLeft.setImageResource(it)
                vh.chatEmojiImageReactionLeft.visibility=View.VISIBLE
                vh.chatEmojiImageReactionRight.visibility=View.GONE

                val map = HashMap<String, String>()
                map["thread_id"] = threadId.toString()
                map["reaction_type"] = "on_message"
                map["msg_type"] = "sent"
                Utils.trackEvent("sms_chat_message_reaction_impression", reaction, map, false)
            }
        }else {
            reactionRes?.let {
                vh.chatEmojiImageReactionRight.setImageResource(it)
                vh.chatEmojiImageReactionLeft.visibility=View.GONE
                vh.chatEmojiImageReactionRight.visibility=View.VISIBLE

                val map = HashMap<String, String>()
                map["thread_id"] = threadId.toString()
                map["reaction_type"] = "on_message"
                map["msg_type"] = "received"
                Utils.trackEvent("sms_chat_message_reaction_impression", reaction, map, false)
            }
        }

    }

    /**
     * Runs ML Kit entity extraction on the current body text and turns the found entity types into
     * up to two action buttons (A and B) under the bubble. It also underlines the matched text in
     * the body and sends impression events. The work happens in Task callbacks after bind returns,
     * so the view may be showing a different message by then, which the text check below guards
     * against.
     */
    private fun bindMessageEntity(vh: SMSHolder, contactName: String?, attachmentsFound: Boolean, i: Int, isSentMessage: Boolean, threadId: String?) {
        val text = vh.bodyTv.text.toString()
        // INVISIBLE keeps the actions space reserved while extraction runs. The count switch later
        // turns it GONE or VISIBLE.
        vh.chatActionsView.visibility = View.INVISIBLE
        vh.chatActionA.visibility = View.INVISIBLE
        vh.chatActionB.visibility = View.INVISIBLE

        // Blank text or attachments stop here with the actions still INVISIBLE.
        if (text.isBlank() || attachmentsFound) {
            return
        }

        // These record which action type went into button A and button B. They feed the impression
        // events and the click events.
        var a: EntityTypes? = null
        var b: EntityTypes? = null

        // The model download and the annotation are both asynchronous. Any failure in either step
        // is ignored, and the actions stay INVISIBLE.
        entityExtraction.entityExtractor
            .downloadModelIfNeeded()
            .addOnSuccessListener {
                // Build a params object
                val params = entityExtraction.getEntityExtractionParams(text)

                // Get the entity predictions for the input
                entityExtraction.entityExtractor
                    .annotate(params)
                    .addOnSuccessListener { entityAnnotations ->
                        // A row rebound to another message meanwhile keeps that message's actions.
                        if (vh.bodyTv.text.toString() != text) return@addOnSuccessListener
                        // Starts null. The count-1 branch shows a copy button only when this gets
                        // set.
                        var singleCopyEntityText: String? = null
                        // Keyed by entity type, so a later entity of the same type overwrites an
                        // earlier one. With two phone numbers in a message, only the second
                        // number's text is used.
                        val foundedEntities = hashMapOf<Int, Pair<String, Entity>>()
                        for (entityAnnotation in entityAnnotations) {
                            val annotatedText: String = entityAnnotation.annotatedText
                            val annotatedEntities: List<Entity> = entityAnnotation.entities
                            for (entity in annotatedEntities) {
                                foundedEntities[entity.type] = Pair(annotatedText, entity)
                            }
                        }

                        // Counts the buttons filled so far. Each block runs only while count is
                        // below 2, so priority follows the block order: address, email, date-time,
                        // phone, URL, tracking, IBAN, ISBN, card, flight. The first two types
                        // found fill A and then B.
                        var count = 0
                        /**
                         * OPEN ADDRESS TYPE DEFINITION:
                         * Provide a map link for the address.
                         * Step 1: If Type for Address is found, show button labelled 'open in maps'
                         * Step 2: If button is clicked, open address in Google Maps as a pin
                         * Step 3: Button is clickable placed below the message box
                         */
                        if (foundedEntities.containsKey(Entity.TYPE_ADDRESS)) {
                            // An address is checked first, so when present it always takes button
                            // A.
                            count++
                            a = EntityTypes.OPEN_ADDRESS
                            // singleCopyEntityText holds the text of the most recent address,
                            // email, date-time, phone or URL entity that was processed. The count
                            // == 1 branch at the end uses it to turn chatActionB into a copy
                            // button. The tracking, IBAN, ISBN, card and flight blocks never set
                            // it.
                            singleCopyEntityText = foundedEntities[Entity.TYPE_ADDRESS]?.first
                            vh.chatActionA.text = "Open in Maps"
                            // Underlines are added to the spans already on the body, so several
                            // entity types can all end up underlined.
                            setUnderLineText(vh.bodyTv, singleCopyEntityText)
                            val address = singleCopyEntityText
                            vh.chatActionA.setOnClickListener {
                                try {
                                    trackEntityClick(a, "first", isSentMessage)
                                    // The address text is appended to the maps place URL as it is,
                                    // without encoding.
                                    val gmmIntentUri = Uri.parse("https://www.google.com/maps/place/$address")
                                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                    context.startActivity(mapIntent)
                                } catch (e: Exception) {
                                    Toast.makeText(context, "Unable to open address", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }

                        /**
                         * NEW EMAIL TYPE DEFINITION:
                         * Step 1: If Type for Email is found, show button labelled 'new email'
                         * Step 2: If button is clicked, open compose email screen addressed to the email
                         * Step 3: Button is clickable placed below the message box
                         */
                        if (foundedEntities.containsKey(Entity.TYPE_EMAIL) && count < 2) {
                            // count is raised before the check, so 1 means this entity takes
                            // button A and 2 means it takes button B.
                            count++
                            singleCopyEntityText = foundedEntities[Entity.TYPE_EMAIL]?.first
                            setUnderLineText(vh.bodyTv, singleCopyEntityText)
                            if(count==1){
                                a = EntityTypes.NEW_EMAIL
                                vh.chatActionA.text = "New Email"
                                val address = singleCopyEntityText
                                vh.chatActionA.setOnClickListener {
                                    trackEntityClick(a, "first", isSentMessage)
                                    val intent = Intent(Intent.ACTION_SENDTO)
                                    intent.data = Uri.parse("mailto:$address")
                                    context.startActivity(Intent.createChooser(intent, "New Email"))
                                }
                            }else { //count ==2
                                b = EntityTypes.NEW_EMAIL
                                vh.chatActionB.text = "New Email"
                                val address = singleCopyEntityText
                                vh.chatActionB.setOnClickListener {
                                    trackEntityClick(b, "second", isSentMessage)
                                    val intent = Intent(Intent.ACTION_SENDTO)
                                    intent.data = Uri.parse("mailto:$address")
                                    context.startActivity(Intent.createChooser(intent, "New Email"))
                                }
                            }
                        }

                        /**
                         * ADD TO CALENDAR TYPE DEFINITION:
                         * Provide an intent for creating a new calendar event from a time stamp
                         * <p>
                         * Step 1: If Type for date and time is found, show button labelled 'add to calendar'
                         * Step 2: If button is clicked, open create event screen with the date and time and contact name
                         * Step 3: Button is clickable placed below the message box
                         */
                        if (foundedEntities.containsKey(Entity.TYPE_DATE_TIME) && count < 2) {
                            // A date-time with no timestamp is still underlined and still becomes
                            // the copy text, but it does not raise count and fills no button.
                            val dateTimeEntity: DateTimeEntity? = foundedEntities[Entity.TYPE_DATE_TIME]?.second?.asDateTimeEntity()
                            val timeStamp = dateTimeEntity?.timestampMillis
                            singleCopyEntityText = foundedEntities[Entity.TYPE_DATE_TIME]?.first
                            setUnderLineText(vh.bodyTv, singleCopyEntityText)
                            if(timeStamp!=null) {
                                // count is raised inside each branch here, so the check reads 0
                                // for button A and 1 for button B.
                                if(count==0){
                                    count++
                                    a = EntityTypes.OPEN_CALENDAR
                                    vh.chatActionA.text = "Add to Calendar"
                                    vh.chatActionA.setOnClickListener {
                                        trackEntityClick(a, "first", isSentMessage)
                                        // The event begins at the extracted timestamp, and its
                                        // title includes the contact name when one is known.
                                        context.startActivity(getCalendarIntent(timeStamp, contactName))
                                    }
                                }else { //count == 1
                                    count++
                                    b = EntityTypes.OPEN_CALENDAR
                                    vh.chatActionB.text = "Add to Calendar"
                                    vh.chatActionB.setOnClickListener {
                                        trackEntityClick(b, "second", isSentMessage)
                                        context.startActivity(getCalendarIntent(timeStamp, contactName))
                                    }
                                }
                            }
                        }

                        /**
                         * PHONE CALL TYPE DEFINITION:
                         * Phone Contact action

                         Step 1: If telephone is found, show button labelled 'Phone Call'
                         Step 2: If button is clicked, open phone dialer with number entered
                         Step 3: Button is clickable placed below the message box
                         */
                        if (foundedEntities.containsKey(Entity.TYPE_PHONE) && count < 2) {
                            // Phone numbers are not underlined, unlike addresses, emails and
                            // date-times.
                            count++
                            singleCopyEntityText = foundedEntities[Entity.TYPE_PHONE]?.first
                            if(count==1){
                                a = EntityTypes.DIAL_PHONE
                                vh.chatActionA.text = "Phone Call"
                                val number = singleCopyEntityText
                                vh.chatActionA.setOnClickListener {
                                    trackEntityClick(a, "first", isSentMessage)
                                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
                                    context.startActivity(intent)
                                }
                            }else {
                                b = EntityTypes.DIAL_PHONE
                                vh.chatActionB.text = "Phone Call"
                                val number = singleCopyEntityText
                                vh.chatActionB.setOnClickListener {
                                    trackEntityClick(b, "second", isSentMessage)
                                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
                                    context.startActivity(intent)
                                }
                            }
                        }

                        /**
                         * OPEN URL TYPE DEFINITION:
                         * <p>
                         * Step 1: If Type for URL is found, show button labelled 'open URL'
                         * Step 2: If button is clicked, open URL in default browser
                         * Step 3: Button is clickable placed below the message box
                         */
                        if (foundedEntities.containsKey(Entity.TYPE_URL) && count < 2) {
                            // URLs are not underlined either. The button label comes from a string
                            // resource.
                            count++
                            singleCopyEntityText = foundedEntities[Entity.TYPE_URL]?.first
                            if(count==1) {
                                a = EntityTypes.OPEN_URL
                                // Parsing failures and missing handlers in the click are caught
                                // and shown as a toast.
                                vh.chatActionA.text = context.getString(R.string.open_url)
                                val url = singleCopyEntityText
                                vh.chatActionA.setOnClickListener {
                                    try {
                                        trackEntityClick(a, "first", isSentMessage)
                                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                        context.startActivity(browserIntent)
                                    } catch (e: Exception) {
                                        Toast.makeText(context, "Unable to open url", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }else {
                                b = EntityTypes.OPEN_URL
                                vh.chatActionB.text = context.getString(R.string.open_url)
                                val url = singleCopyEntityText
                                vh.chatActionB.setOnClickListener {
                                    try {
                                        trackEntityClick(b, "second", isSentMessage)
                                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                        context.startActivity(browserIntent)
                                    } catch (e: Exception) {
                                        Toast.makeText(context, "Unable to open url", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }

                        /**
                         * TRACKING NUMBER TYPE DEFINITION:
                         * Button is clickable, placed below the message box
                         * Step 1: If tracking number is found, show button labelled 'copy tracking'
                         * Step 2: If button is clicked, copy code to clip board
                         */
                        if (foundedEntities.containsKey(Entity.TYPE_TRACKING_NUMBER) && count < 2) {
                            // Tracking numbers get a copy button but do not set the single copy
                            // text. Their own button already copies the code.
                            count++
                            val code = foundedEntities[Entity.TYPE_TRACKING_NUMBER]?.first
                            setUnderLineText(vh.bodyTv, code)
                            if(count==1) {
                                a = EntityTypes.COPY_TRACKING
                                vh.chatActionA.text = "Copy Tracking"
                                vh.chatActionA.setOnClickListener {
                                    trackEntityClick(a, "first", isSentMessage)
                                    copyToClipBoard(code)
                                }
                            }else {
                                b = EntityTypes.COPY_TRACKING
                                vh.chatActionB.text = "Copy Tracking"
                                vh.chatActionB.setOnClickListener {
                                    trackEntityClick(b, "second", isSentMessage)
                                    copyToClipBoard(code)
                                }
                            }
                        }

                        /**
                         * COPY IBAN TYPE DEFINITION:
                         * Step 1: If IBAN code is found, show button labelled 'copy IBAN'
                         * Step 2: If button is clicked, IBAN code is copied to clip board

                         */
                        if (foundedEntities.containsKey(Entity.TYPE_IBAN) && count < 2) {
                            // Same pattern as tracking: the IBAN text is underlined and copied by
                            // its own button.
                            count++
                            val iban = foundedEntities[Entity.TYPE_IBAN]?.first
                            setUnderLineText(vh.bodyTv, iban)
                            if(count==1) {
                                a = EntityTypes.COPY_IBAN
                                vh.chatActionA.text = "Copy IBAN"
                                vh.chatActionA.setOnClickListener {
                                    trackEntityClick(a, "first", isSentMessage)
                                    copyToClipBoard(iban)
                                }
                            }else {
                                b = EntityTypes.COPY_IBAN
                                vh.chatActionB.text = "Copy IBAN"
                                vh.chatActionB.setOnClickListener {
                                    trackEntityClick(b, "second", isSentMessage)
                                    copyToClipBoard(iban)
                                }
                            }
                        }

                        /**
                         * COPY ISBN TYPE DEFINITION:
                         * Step 1: If ISBN code is found, show button labelled 'copy ISBN'
                         * Step 2: If button is clicked, ISBN code is copied to clip board
                         */
                        if (foundedEntities.containsKey(Entity.TYPE_ISBN) && count < 2) {
                            // Same pattern for ISBN codes.
                            count++
                            val isbn = foundedEntities[Entity.TYPE_ISBN]?.first
                            setUnderLineText(vh.bodyTv, isbn)
                            if(count==1){
                                a = EntityTypes.COPY_ISBN
                                vh.chatActionA.text = "Copy ISBN"
                                vh.chatActionA.setOnClickListener {
                                    trackEntityClick(a, "first", isSentMessage)
                                    copyToClipBoard(isbn)
                                }
                            }else {
                                b = EntityTypes.COPY_ISBN
                                vh.chatActionB.text = "Copy ISBN"
                                vh.chatActionB.setOnClickListener {
                                    trackEntityClick(b, "second", isSentMessage)
                                    copyToClipBoard(isbn)
                                }
                            }
                        }

                        /**
                         * COPY CARD TYPE DEFINITION:
                         * Button is clickable, placed below the message box
                         * Step 1: If card code is found, show button labelled 'copy card'
                         * Step 2: If button is clicked, card number is copied to clip board
                         */
                        if (foundedEntities.containsKey(Entity.TYPE_PAYMENT_CARD) && count < 2) {
                            // Same pattern for payment card numbers.
                            count++
                            val creditCard = foundedEntities[Entity.TYPE_PAYMENT_CARD]?.first
                            setUnderLineText(vh.bodyTv, creditCard)
                            if(count==1){
                                a = EntityTypes.COPY_CARD
                                vh.chatActionA.text = "Copy Card"
                                vh.chatActionA.setOnClickListener {
                                    trackEntityClick(a, "first", isSentMessage)
                                    copyToClipBoard(creditCard)
                                }
                            }else {
                                b = EntityTypes.COPY_CARD
                                vh.chatActionB.text = "Copy Card"
                                vh.chatActionB.setOnClickListener {
                                    trackEntityClick(b, "second", isSentMessage)
                                    copyToClipBoard(creditCard)
                                }
                            }
                        }

                        /**
                         * COPY FLIGHT INFO TYPE DEFINITION:
                         * Button is clickable, placed below the message box
                         * Step 1: If flight info code is found, show button labelled 'copy flight'
                         * Step 2: If button is clicked, flight info is copied to clip board
                         */
                        if (foundedEntities.containsKey(Entity.TYPE_FLIGHT_NUMBER) && count < 2) {
                            // Flight numbers copy their text, though the button is labelled
                            // "Flight Info".
                            count++
                            val flightNumber = foundedEntities[Entity.TYPE_FLIGHT_NUMBER]?.first
                            setUnderLineText(vh.bodyTv, flightNumber)
                            if(count==1){
                                a = EntityTypes.COPY_FLIGHT
                                vh.chatActionA.text = "Flight Info"
                                vh.chatActionA.setOnClickListener {
                                    trackEntityClick(a, "first", isSentMessage)
                                    copyToClipBoard(flightNumber)
                                }
                            } else {
                                b = EntityTypes.COPY_FLIGHT
                                vh.chatActionB.text = "Flight Info"
                                vh.chatActionB.setOnClickListener {
                                    trackEntityClick(b, "second", isSentMessage)
                                    copyToClipBoard(flightNumber)
                                }
                            }
                        }

                        // count can only be 0, 1 or 2 at this point, because every block needs
                        // count below 2 before it raises it.
                        when (count) {
                            // default state which is to keep the action view hidden
                            0 -> {
                                // With nothing found the actions collapse to GONE, giving back the
                                // space reserved while extraction ran.
                                vh.chatActionsView.visibility = View.GONE
                                vh.chatActionA.visibility = View.GONE
                                vh.chatActionB.visibility = View.GONE
                            }

                            // Text extracted is exactly matching a single entity
                            1 -> {
                                vh.chatActionsView.visibility = View.VISIBLE
                                vh.chatActionA.visibility = View.VISIBLE
                                vh.chatActionB.visibility = View.GONE
                                // For a single match, chatActionB becomes a copy button for
                                // singleCopyEntityText. Its label and analytics type follow
                                // this key order (date-time, address, URL, phone, email), not the
                                // order used to fill slot A.
                                if(singleCopyEntityText!=null) {
                                    // For example, a message containing only a URL gets an
                                    // open-URL button as A and a copy-URL button as B. A message
                                    // holding a date-time with no timestamp plus a tracking number
                                    // gets "Copy Tracking" as A and "Copy Event" as B, which
                                    // copies the date text.
                                    vh.chatActionB.visibility = View.VISIBLE
                                    // Copy clicks send no click event through trackEntityClick,
                                    // unlike the other action buttons.
                                    vh.chatActionB.setOnClickListener {
                                        copyToClipBoard(singleCopyEntityText)
                                    }
                                    b = when {
                                        foundedEntities.containsKey(Entity.TYPE_DATE_TIME) -> {
                                            vh.chatActionB.text = "Copy Event"
                                            EntityTypes.COPY_CALENDAR_EVENT
                                        }
                                        foundedEntities.containsKey(Entity.TYPE_ADDRESS) -> {
                                            vh.chatActionB.text = "Copy Address"
                                            EntityTypes.COPY_ADDRESS
                                        }
                                        foundedEntities.containsKey(Entity.TYPE_URL) -> {
                                            vh.chatActionB.text = context.getString(R.string.copy_url)
                                            EntityTypes.COPY_URL
                                        }
                                        foundedEntities.containsKey(Entity.TYPE_PHONE) -> {
                                            vh.chatActionB.text = "Copy Number"
                                            EntityTypes.COPY_PHONE
                                        }
                                        foundedEntities.containsKey(Entity.TYPE_EMAIL) -> {
                                            vh.chatActionB.text = "Copy Email"
                                            EntityTypes.COPY_EMAIL
                                        }
                                        else -> {
                                            null
                                        }
                                    }
                                }
                            }

                            // Text extracted is composed off more than one entity
                            2 -> {
                                vh.chatActionsView.visibility = View.VISIBLE
                                vh.chatActionA.visibility = View.VISIBLE
                                vh.chatActionB.visibility = View.VISIBLE
                            }
                        }

                        // Sends one impression event per filled button, placed as "first" or
                        // "second" with a "sent" or "received" suffix. A null slot sends nothing.
                        if(isSentMessage) {
                            a?.let {
                                val map = HashMap<String, String>()
                                map["entity_placement"] = "first_sent"
                                map["thread_id"] = threadId.toString()
                                Utils.trackEvent("sms_chat_entity_impression", it.name, map, false)
                            }
                            b?.let {
                                val map = HashMap<String, String>()
                                map["entity_placement"] = "second_sent"
                                map["thread_id"] = threadId.toString()
                                Utils.trackEvent("sms_chat_entity_impression", it.name, map, false)
                            }
                        }else {
                            a?.let {
                                val map = HashMap<String, String>()
                                map["entity_placement"] = "first_received"
                                map["thread_id"] = threadId.toString()
                                Utils.trackEvent("sms_chat_entity_impression", it.name, map, false)
                            }
                            b?.let {
                                val map = HashMap<String, String>()
                                map["entity_placement"] = "second_received"
                                map["thread_id"] = threadId.toString()
                                Utils.trackEvent("sms_chat_entity_impression", it.name, map, false)
                            }
                        }
                    }
                    .addOnFailureListener {
                    }
            }
            .addOnFailureListener {
                // Model could not be downloaded!
            }
    }

    /**
     * Sends a click event with the action type's name, placed as "first" or "second" with a "sent"
     * or "received" suffix. A null type sends nothing. The handlers pass the captured a or b
     * variable, read at click time.
     */
    private fun trackEntityClick(type: EntityTypes?, button: String, isSentMessage: Boolean){
        if(isSentMessage) {
            type?.let {
                val map = HashMap<String, String>()
                if (button == "first") {
                    map["entity_placement"] = "first_sent"
                } else {
                    map["entity_placement"] = "second_sent"
                }
                Utils.trackEvent("sms_chat_entity_clicked", it.name, map, false)
            }
        }else {
            type?.let {
                val map = HashMap<String, String>()
                if (button == "first") {
                    map["entity_placement"] = "first_received"
                } else {
                    map["entity_placement"] = "second_received"
                }
                Utils.trackEvent("sms_chat_entity_clicked", it.name, map, false)
            }
        }
    }

    private fun copyToClipBoard(content: String?) {
        // Null content returns here without touching the clipboard and without showing a toast.
        val nullSafeString = content ?: return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is a fixed placeholder string. Only the text matters to readers of the
        // clipboard.
        val clip = ClipData.newPlainText("label", nullSafeString)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "Copied to clipboard!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds an insert-event intent for the calendar provider. It sets the start time, private
     * access and free availability. A title is added only when a contact name is known.
     */
    private fun getCalendarIntent(timeStamp: Long, contactName: String?) = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, timeStamp)
        .putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE)
        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE)
        .apply {
            // A null name leaves the title out, so the calendar app opens with an untitled event.
            contactName?.let {
                putExtra(CalendarContract.Events.TITLE, context.getString(mystickers.com.stickerlibrary.R.string.app_name) + " Chat with $contactName")
            }
        }

    // Underlines each occurrence of the given text in the view
    private fun setUnderLineText(view: TextView, stringToUnderLine: String?) {

        // Null text means no entity text was found, so nothing is underlined.
        if(stringToUnderLine==null){
            return
        }
        try {
            val s = view.text.toString()
            // This first search only checks that at least one match exists. The loop below
            // searches again from i.
            var index = s.indexOf(stringToUnderLine)
            // Built from the view's current text, so underlines from earlier calls carry over and
            // add up.
            val spannableString = SpannableString(view.text)
            var i = 0
            // Each pass underlines the next match at or after i, then moves i one past its start.
            // For example, underlining "ab" in "ab ab" spans 0–2, then 3–5, then finds no more and
            // returns. Matches may overlap: "aa" in "aaa" underlines from 0 and from 1. An empty
            // search string matches at every i, adding zero-length spans until i reaches the end.
            while (i < s.length && index != -1) {
                index = s.indexOf(stringToUnderLine, i)
                if (index == -1)
                    return
                val underlineSpan = UnderlineSpan()
                spannableString.setSpan(
                    underlineSpan, index, index + stringToUnderLine.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The text is set again after every span. Only the last call's state matters,
                // since the same SpannableString object collects all the spans.
                view.setText(spannableString, TextView.BufferType.SPANNABLE)
                i = index + 1
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Holds the picker row's five theme buttons and their five check marks. The suffixes pair up
     * button and mark: alpha, bet, gamma, delta, original.
     */
    inner class ThemeEditHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val chatThemeEditAlpha: Button = itemView.findViewById(R.id.chat_theme_edit_alpha)
        val chatThemeEditBet: Button = itemView.findViewById(R.id.chat_theme_edit_bet)
        val chatThemeEditGamma: Button = itemView.findViewById(R.id.chat_theme_edit_gamma)
        val chatThemeEditDelta: Button = itemView.findViewById(R.id.chat_theme_edit_delta)
        val chatThemeEditOriginal: Button = itemView.findViewById(R.id.chat_theme_edit_original)
        val chatThemeEditCheckAlpha: ImageView = itemView.findViewById(R.id.chat_theme_edit_check_alpha)
        val chatThemeEditCheckBet: ImageView = itemView.findViewById(R.id.chat_theme_edit_check_bet)
        val chatThemeEditCheckGamma: ImageView = itemView.findViewById(R.id.chat_theme_edit_check_gamma)
        val chatThemeEditCheckDelta: ImageView = itemView.findViewById(R.id.chat_theme_edit_check_delta)
        val chatThemeEditCheckOriginal: ImageView = itemView.findViewById(R.id.chat_theme_edit_check_original)
    }

    /**
     * Caches every view a message row binds. All lookups run once when the holder is created, and
     * bindMessage, bindAttachments and bindMessageEntity then set them on each bind.
     */
    inner class SMSHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val container: FrameLayout = itemView.findViewById(R.id.sms_thread_msg_container_tv)
        val textContainer: LinearLayout = itemView.findViewById(R.id.sms_thread_text_container)
        val nameTv: TextView = itemView.findViewById(R.id.sms_thread_msg_name_tv)
        val bodyTv: TextView = itemView.findViewById(R.id.sms_thread_msg_body_tv)
        val tsTv: TextView = itemView.findViewById(R.id.sms_thread_msg_ts_tv)
        val contactCard: LinearLayout = itemView.findViewById(R.id.sms_thread_contact_card)
        val progressBar: ProgressBar = itemView.findViewById(R.id.sms_thread_progress)
        val avatarIv: ImageView = itemView.findViewById(R.id.sms_thread_avatar_riv)
        val mediaPlay: ImageView = itemView.findViewById(R.id.sms_thread_video_overlay)
        val divisorTv: TextView = itemView.findViewById(R.id.sms_thread_divisor_tv)
        val divisorContainer: RelativeLayout = itemView.findViewById(R.id.sms_thread_divisor_container)
        val chatActionsView: LinearLayout = itemView.findViewById(R.id.mh_chat_actions)
        val chatActionA: Button = itemView.findViewById(R.id.msg_action_a)
        val chatActionB: Button = itemView.findViewById(R.id.msg_action_b)
        val chatEmojiImageReactionLeft: ImageView = itemView.findViewById(R.id.emoji_image_reaction_left)
        val chatEmojiImageReactionRight: ImageView = itemView.findViewById(R.id.emoji_image_reaction_right)
        val messageLayout: LinearLayout = itemView.findViewById(R.id.message_layout)

        /**
         * The video overlay starts hidden until a video part is bound.
         */
        init {
            mediaPlay.visibility = View.GONE
        }
    }

    /**
     * Implemented by the adapter's context. onLongPressedMsg gets the message from long presses on
     * the body, an image attachment or a contact card. onThemeChoseClick gets one of the five
     * theme strings from the picker row.
     */
    interface ChatAdapterListener  {
        fun onLongPressedMsg(msg: Message?)
        fun onThemeChoseClick(themeValue: String)
    }

    /**
     * Shared by every adapter instance in the process.
     */
    companion object {
        /**
         * Starting timestamp visibility for every row of every adapter. A tap on the body still
         * toggles its own row.
         */
        private var isTimeShowFlag = true

        /**
         * Takes effect as rows are next bound. Rows already on screen keep their timestamp state
         * until then.
         */
        fun setTimeShowFlag(isTimeShowFlag: Boolean) {
            this.isTimeShowFlag = isTimeShowFlag
        }

        private val messageDifferentiator = object : DiffUtil.ItemCallback<Message>() {
            override fun areItemsTheSame(oldItem: Message, newItem: Message): Boolean {
                // The same id is the same message; a change of its body, sent state or reaction
                // is a content change, which binds its row again.
                return oldItem.id.equals(newItem.id)
            }

            // Only id, body, sent state and reaction decide whether a row binds again. For
            // example, a change of time or address alone does not rebind the row, so its timestamp
            // and divider stay as they were.
            override fun areContentsTheSame(oldItem: Message, newItem: Message): Boolean {
                return oldItem.id.equals(newItem.id) && oldItem.body == newItem.body && oldItem.isSentState == newItem.isSentState && oldItem.reaction == newItem.reaction
            }
        }
    }
}
