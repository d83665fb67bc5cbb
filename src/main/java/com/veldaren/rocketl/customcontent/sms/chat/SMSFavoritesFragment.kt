package com.veldaren.rocketl.customcontent.sms.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.veldaren.rocketl.R
import com.veldaren.rocketl.customcontent.sms.FavBContactsAdapter
import com.veldaren.rocketl.customcontent.sms.FavContactWidget
import com.veldaren.rocketl.customcontent.sms.favoritecontact.FavoriteContact
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl
import com.veldaren.rocketl.customcontent.sms.widget.ContactsAdapter

/**
 * Offered in a new conversation: the five favourite-contact slots (a tap picks the slot's contact)
 * and the contacts of the conversations, newest first (a tap opens the conversation).
 */
class SMSFavoritesFragment : Fragment() {
    interface OnSMSFavoritesFragmentListener {
        fun notifyFavoriteClicked(contact: FavoriteContact)
    }

    private lateinit var favorites: FavBContactsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sms_favorites_fragment, container, false)
        favorites = FavBContactsAdapter(requireActivity(), FavContactWidget.contactMap!!.values.toList())
        view.findViewById<RecyclerView>(R.id.favoriteContactsList).adapter = favorites
        val threads = SMSInboxDataImpl(requireContext()).getThreads().filter { it.contactName != null }
        val contacts = threads.map { FavoriteContact(null, it.contactName!!, it.address, it.contactPhotoUri, it.readState) }
        view.findViewById<RecyclerView>(R.id.recentContactsList).adapter = ContactsAdapter(requireActivity(), contacts, threads)
        return view
    }

    /** The activity hands on the picker's answer ([FavContactWidget.GET_CONTACT]): the contact fills the tapped slot. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val id = data?.data?.lastPathSegment
        if (requestCode != FavContactWidget.GET_CONTACT || resultCode != Activity.RESULT_OK || id == null) return
        val columns = arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI)
        requireContext().contentResolver.query(Phone.CONTENT_URI, columns, "${Phone.CONTACT_ID} = ?", arrayOf(id), null)?.use {
            if (it.moveToFirst()) FavContactWidget.contactMap!![FavContactWidget.tempPos] = FavoriteContact(it.getLong(0), it.getString(1), it.getString(2), it.getString(3))
        }
        favorites.update(FavContactWidget.contactMap!!.values.toList())
    }
}
