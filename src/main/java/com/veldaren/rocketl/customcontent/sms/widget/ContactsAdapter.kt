/*
 * Shows favorite contacts as round avatars, up to the launcher's column count, each in a cell at
 * least one column wide. The avatar is the contact photo loaded by Glide with a circle crop;
 * without a photo it is a cached letter tile or a person drawable tinted by address. A dot marks
 * unread contacts. A tap opens a conversation through startMessageIntent, and a long press shows a
 * call or message popup. Both handlers read contacts and threads at the same adapter position, so
 * the two lists must stay index-aligned.
 */
package com.veldaren.rocketl.customcontent.sms.widget

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.LruCache
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.R as RocketR
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.Utilities
import com.veldaren.rocketl.customcontent.sms.chat.SMSChatActivity
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContact
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.util.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber
import java.util.Locale

/**
 * contacts and threads are parallel lists: entry i of threads is the conversation opened for
 * contact i.
 */
class ContactsAdapter internal constructor(
    val context: Context,
    private var contacts: List<FavoriteContact>,
    private var threads: List<SMSThread>
) : RecyclerView.Adapter<ContactsAdapter.ContactHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    val inboxData: SMSInboxDataImpl = SMSInboxDataImpl(context)
    /**
     * Created on the first bind that has a photo URI and reused by later binds.
     */
    private var transformation: CircleCrop? = null
    private var options: RequestOptions? = null
    private val glide: RequestManager = Glide.with(context)
    private val colorGenerator = ColorGenerator.MATERIAL
    /**
     * Holds up to 26 letter tiles, keyed by uppercased first letter. A tile keeps the color of the
     * first name that created it, so later names with the same letter reuse that color.
     */
    private val lruCache: LruCache<String, Drawable> = LruCache(26)
    /**
     * Shared builder for round, borderless letter tiles.
     */
    private val builder: TextDrawable.IBuilder = TextDrawable.builder()
        .beginConfig()
        .withBorder(0)
        .endConfig()
        .round()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactHolder {
        val v = inflater.inflate(R.layout.item_contact_gamma_linear, parent, false)
        val holder = ContactHolder(v)

        val mWindowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val mMetrics = DisplayMetrics()
        mWindowManager.defaultDisplay.getMetrics(mMetrics)
        val profile = LauncherAppState.getInstance().invariantDeviceProfile
        // The avatar side is 82% of the launcher icon size in pixels. For example, if pxFromDp
        // returns 120, the result is 98.4, truncated to 98 px for width and height.
        val dsize = Utilities.pxFromDp(profile.iconSize, mMetrics) * .82f

        val params =
            holder.itemView.findViewById<View>(RocketR.id.imageView).layoutParams
        params.height = dsize.toInt()
        params.width = dsize.toInt()

        holder.itemView.findViewById<View>(RocketR.id.imageView).layoutParams = params
        // Gives each cell at least an equal share of the parent's measured width, e.g. 1080 px
        // over 5 columns is 216 px.
        holder.itemView.minimumWidth = parent.measuredWidth / profile.numColumns


        holder.itemView.setOnClickListener {
            Utils.trackEvent("contact_widget_contact_clicked", "reminder_contact_widget_gamma")
            try {
                // adapterPosition is read when the click happens, so a recycled holder maps to the
                // item it shows now.
                val contact = contacts[holder.adapterPosition]
                val thread = threads[holder.adapterPosition]
                startMessageIntent(contact, thread)
            } catch (e: Exception) {
            }
        }

        holder.itemView.setOnLongClickListener {
            val wrapper: Context = ContextThemeWrapper(context, R.style.PopupMenu)
            val popup = PopupMenu(wrapper, holder.itemView, Gravity.CENTER_VERTICAL)
            popup.inflate(R.menu.contacts_widget_menu)
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.contact_menu_call -> {
                        Utils.trackEvent("contact_widget_menu_call_clicked", "old_contact_widget")
                        // getOrNull skips the call when the position no longer matches a contact,
                        // but the menu still reports the click as handled.
                        val contact = contacts.getOrNull(holder.adapterPosition) ?: return@setOnMenuItemClickListener true
                        // Each call request runs callContact in its own new scope on the IO
                        // dispatcher.
                        CoroutineScope(Job() + Dispatchers.IO).launch {
                            callContact(this@ContactsAdapter, contact)
                        }
                        return@setOnMenuItemClickListener true
                    }
                    R.id.contact_menu_message -> {
                        Utils.trackEvent(
                            "contact_widget_menu_message_clicked",
                            "old_contact_widget"
                        )
                        try {
                            val contact = contacts[holder.adapterPosition]
                            val thread = threads[holder.adapterPosition]
                            startMessageIntent(contact, thread)
                            true
                        } catch (e: Exception) {
                            e.printStackTrace()
                            true
                        }
                    }
                    else -> return@setOnMenuItemClickListener false
                }
            }
            popup.show()
            true
        }
        return holder
    }

    /**
     * Both lists are replaced together to keep them index-aligned. Every item is then rebound,
     * because no diff is computed.
     */
    fun update(data: List<FavoriteContact>, threadsData: List<SMSThread>) {
        this.contacts = data
        this.threads = threadsData
        notifyDataSetChanged()
    }

    fun startMessageIntent(smsContact: FavoriteContact, thread: SMSThread) {
        // With READ_SMS the in-app chat opens. Without it, the SMS app is asked to write to the number.
        val havePermissions = EasyPermissions.hasPermissions(context, Manifest.permission.READ_SMS)
        if (havePermissions) {
            CoroutineScope(Job() + Dispatchers.IO).launch {
                Timber.d("Contact: ${smsContact.contactAddress}")
                val intent = Intent(context, SMSChatActivity::class.java)
                // Gives the extras bundle the class loader that knows SMSThread, so the parcelled
                // thread can be read back.
                intent.setExtrasClassLoader(SMSThread::class.java.classLoader)
                intent.putExtra("thread", thread)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(intent)
            }
        } else {
            // The address is trimmed before the smsto scheme is added, e.g. " 5550100 " becomes
            // smsto:5550100.
            var number = "${smsContact.contactAddress}"
            number = "smsto:" + number.trim()
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse(number)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        }
    }

    /**
     * Caps the list at the grid's column count: 8 contacts with 5 columns show 5, and 3 contacts
     * show 3.
     */
    override fun getItemCount(): Int {
        val numberOfColumns =
            LauncherAppState.getInstance().invariantDeviceProfile.numColumns
        return if (contacts.size < numberOfColumns) {
            contacts.size
        } else {
            numberOfColumns
        }
    }

    override fun onBindViewHolder(holder: ContactHolder, position: Int) {

        val smsContact = contacts[position]
        val name = smsContact.contactName
        val address = smsContact.contactAddress
        val imageUri = smsContact.contactPhotoUri

        val colorDrawable: Drawable
        if (name != null) {
            // The tile letter and cache key are the name's first character, uppercased with the
            // default locale.
            val firstKey = name.substring(0, 1).uppercase(Locale.getDefault())
            val cached = lruCache[firstKey]
            if (cached == null) {
                // The color is derived from the full name, but only when no tile for that letter
                // is cached yet.
                val color = colorGenerator.getColor(name)
                colorDrawable = builder.build(firstKey, color)
                lruCache.put(firstKey, colorDrawable)
            } else {
                colorDrawable = cached
            }
        } else {
            // A contact without a name must have an address, because its tint color is derived
            // from the address.
            val drawable = ContextCompat.getDrawable(
                holder.itemView.context,
                R.drawable.bg_sms_person
            )

            // mutate gives this drawable its own state, so the tint does not spread to other uses
            // of the same resource.
            val coloredDrawable = drawable!!.mutate()
            DrawableCompat.setTintMode(coloredDrawable, PorterDuff.Mode.MULTIPLY)
            DrawableCompat.setTint(coloredDrawable, colorGenerator.getColor(address!!))
            colorDrawable = coloredDrawable
        }

        // Set on every bind, because a recycled holder may still show the previous contact's dot
        // state.
        if (!smsContact.readState) {
            holder.itemView.findViewById<View>(RocketR.id.notification).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(RocketR.id.notification).visibility = View.GONE
        }

        // TextUtils.isEmpty treats null and an empty string alike, and both show the color
        // drawable with no image load.
        if (TextUtils.isEmpty(imageUri)) {
            holder.itemView.findViewById<ImageView>(RocketR.id.imageView).setImageDrawable(colorDrawable)
        } else {
            if (transformation == null)
                transformation = CircleCrop()

            if (options == null)
                options = RequestOptions()
                    .centerCrop()
                    .transform(transformation!!)

            // Reassigned on each bind so this contact's drawable is shown while loading, on a load
            // error and when the model is null.
            options = options!!
                .error(colorDrawable)
                .placeholder(colorDrawable)
                .fallback(colorDrawable)

            glide
                .load(Uri.parse(imageUri))
                .apply(options!!)
                .into(holder.itemView.findViewById<ImageView>(RocketR.id.imageView))
        }
    }

    /**
     * Stores no view references, so bind code looks up its views with findViewById each time.
     */
    class ContactHolder(view: View) : RecyclerView.ViewHolder(view)
}
