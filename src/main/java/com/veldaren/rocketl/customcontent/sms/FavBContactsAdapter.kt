package com.veldaren.rocketl.customcontent.sms

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.ContactsContract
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
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.R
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

class FavBContactsAdapter(val context: Context, private var contacts: List<FavoriteContact>) : RecyclerView.Adapter<FavBContactsAdapter.FavContactHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    val inboxData =
        SMSInboxDataImpl(context)
    private val glide = Glide.with(context)
    private var transformation: CircleCrop? = null
    private val colorGenerator = ColorGenerator.MATERIAL
    private val builder: TextDrawable.IBuilder
    private val lruCache = LruCache<String, Drawable>(26)
    private var options: RequestOptions? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavContactHolder {
        val itemView = inflater.inflate(com.myhomescreen.messenger.home.emoji.lite.R.layout.fav_b_item_contact_linear, parent, false)
        val holder = FavContactHolder(itemView)

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(displayMetrics)

        val profile =
            LauncherAppState.getInstance().invariantDeviceProfile
        val iconSizePx =
            (Utilities.pxFromDp(profile.iconSize, displayMetrics) * 0.67f).toInt()

        val params = holder.itemView.findViewById<ImageView>(R.id.imageView).layoutParams
        params.height = iconSizePx
        params.width = iconSizePx
        holder.itemView.findViewById<ImageView>(R.id.imageView).layoutParams = params
        holder.itemView.findViewById<TextView>(R.id.contactNameTextView).textSize = 12f

        holder.itemView.minimumWidth = (parent.measuredWidth / profile.numColumns)

        itemView.setOnClickListener {
            Utils.trackEvent("contact_widget_fav_contact_clicked", "fav_b_contact_widget", null)
            holder.itemView.findViewById<ImageView>(R.id.notification).visibility = View.GONE

            val intent = Intent(
                Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI
            )
            FavContactWidget.tempPos = holder.adapterPosition
            (context as Activity).startActivityForResult(intent, FavContactWidget.GET_CONTACT)
        }
        itemView.setOnLongClickListener {
            val wrapper = ContextThemeWrapper(
                context,
                com.myhomescreen.messenger.home.emoji.lite.R.style.PopupMenu
            )
            val popUpMenu = PopupMenu(wrapper, holder.itemView, Gravity.CENTER_VERTICAL)
            popUpMenu.inflate(com.myhomescreen.messenger.home.emoji.lite.R.menu.contacts_widget_menu)

            popUpMenu.setOnMenuItemClickListener { item ->
                return@setOnMenuItemClickListener when (item.itemId) {
                    com.myhomescreen.messenger.home.emoji.lite.R.id.contact_menu_call -> {
                        Utils.trackEvent("contact_widget_menu_call_from_fav_clicked", "fav_b_contact_widget", null)
                        val contact = FavContactWidget.contactMap?.get(holder.adapterPosition)
                        CoroutineScope(Job() + Dispatchers.IO).launch {
                            callContact(this@FavBContactsAdapter, contact)
                        }
                        true
                    }
                    com.myhomescreen.messenger.home.emoji.lite.R.id.contact_menu_message -> {
                        Utils.trackEvent("contact_widget_menu_message_from_fav_clicked", "fav_b_contact_widget", null)
                        val contact = FavContactWidget.contactMap?.get(holder.adapterPosition) ?: return@setOnMenuItemClickListener true
                        startMessageIntent(contact)
                        true
                    }
                    else -> false
                }
            }
            popUpMenu.show()
            true
        }

        return holder
    }

    class FavContactHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun update(data: List<FavoriteContact>) {
        this.contacts = data
        notifyDataSetChanged()
    }

    init {
        builder = TextDrawable.builder().beginConfig().withBorder(0).endConfig().round()
    }

    fun startMessageIntent(smsContact: FavoriteContact) {
        val havePermission = EasyPermissions.hasPermissions(
            context,
            Manifest.permission.READ_SMS
        )
        if (havePermission) {
            CoroutineScope(Job() + Dispatchers.IO).launch {
                val thread = inboxData.getThreadByAddress(smsContact.contactAddress)
                Timber.d("Contact: ${smsContact.contactAddress}")

                if (thread != null) {
                    val intent = Intent(this@FavBContactsAdapter.context, SMSChatActivity::class.java)
                    intent.setExtrasClassLoader(SMSThread::class.java.classLoader)
                    intent.putExtra("thread", thread)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    this@FavBContactsAdapter.context.startActivity(intent)
                }
            }
        } else {
            val uri = "smsto:" + (smsContact.contactAddress ?: return).trim()
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse(uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        }
    }

    override fun onBindViewHolder(holder: FavContactHolder, position: Int) {
        Timber.i("onBindViewHolder")
        val smsContact = FavContactWidget.contactMap?.get(position)
        Timber.i("onBindViewHolder contact: $smsContact")
        var drawable: Drawable? = null
        if (smsContact != null) {
            val contactName: String? = smsContact.contactName
            val contactAddress: String? = smsContact.contactAddress
            Timber.i("contactName:: " + contactName + " address:: " + contactAddress)
            holder.itemView.findViewById<TextView>(R.id.contactNameTextView).text = contactName
            if (contactName != null) {
                val firstLetter = contactName.substring(0,1).uppercase()
                drawable = lruCache[firstLetter]

                if (drawable == null) {
                    drawable = builder.build(firstLetter, colorGenerator.getColor(contactName))
                    lruCache.put(firstLetter, drawable)
                }
            } else {
                drawable = ContextCompat.getDrawable(holder.itemView.context, com.myhomescreen.messenger.home.emoji.lite.R.drawable.bg_sms_person)!!.mutate()
                DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY)
                DrawableCompat.setTint(drawable, colorGenerator.getColor(contactAddress!!))
            }
            holder.itemView.findViewById<ImageView>(R.id.imageView).setImageDrawable(drawable)
            holder.itemView.findViewById<ImageView>(R.id.delete_fav_contact).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.delete_fav_contact).setOnClickListener {
                FavContactWidget.contactMap?.remove(position)
                notifyDataSetChanged()
                holder.itemView.findViewById<ImageView>(R.id.imageView).setImageDrawable(context.getDrawable(com.myhomescreen.messenger.home.emoji.lite.R.drawable.ic_add_fav_b_item_edit_bg))
                holder.itemView.findViewById<ImageView>(R.id.delete_fav_contact).visibility = View.GONE
            }
            val thread = inboxData.getThreadByAddress(contactAddress)
            thread?.let {
                if (!it.readState) {
                    holder.itemView.findViewById<ImageView>(R.id.notification).visibility =  View.VISIBLE
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.notification).visibility = View.GONE
                }
            }
            val contactUri = smsContact.contactId?.let { getPhotoUri(context, it) }
            if (TextUtils.isEmpty(contactUri?.toString())) {
                holder.itemView.findViewById<ImageView>(R.id.imageView).setImageDrawable(drawable)
            } else {
                if (transformation == null) {
                    transformation = CircleCrop()
                }
                if (options == null) {
                    options = RequestOptions().centerCrop().transform(transformation!!)
                }
                options = options!!.error(
                    drawable
                ).placeholder(
                    drawable
                ).fallback(
                    drawable
                )
                glide.load(contactUri).apply(options!!).into(holder.itemView.findViewById(R.id.imageView))
            }
        } else {
            holder.itemView.findViewById<ImageView>(R.id.imageView).setBackgroundResource(com.myhomescreen.messenger.home.emoji.lite.R.drawable.ic_add_fav_b_item_edit_bg)
            holder.itemView.findViewById<TextView>(R.id.contactNameTextView).text = "Add\nContact"
        }
    }

    override fun getItemCount(): Int {
        return 5
    }
}
