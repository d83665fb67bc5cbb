package com.veldaren.rocketl.customcontent.sms.chat

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.veldaren.rocketl.R
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import com.veldaren.rocketl.emojistore.EmojiViewModel
import com.veldaren.rocketl.emojistore.model.Emoji
import com.veldaren.rocketl.emojistore.ui.EmojiAdapter
import java.io.File
import java.net.URLConnection

/** The actions on a long-pressed message: copy, delete, close. */
class SMSSettingsFragment : Fragment() {
    interface OnSettingsFragmentListener {
        fun onCloseSettingsClicked()
        fun onCopyMsgClicked()
        fun onDeleteMsgClicked()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sms_settings_fragment, container, false)
        val listener = activity as? OnSettingsFragmentListener
        view.findViewById<Button>(R.id.smsSettingsCopy).setOnClickListener { listener?.onCopyMsgClicked() }
        view.findViewById<Button>(R.id.smsSettingsDelete).setOnClickListener { listener?.onDeleteMsgClicked() }
        view.findViewById<Button>(R.id.smsSettingsClose).setOnClickListener { listener?.onCloseSettingsClicked() }
        return view
    }
}

/** The menu of how to attach a contact: as a vCard or as text; a pick hands on the id of the option chosen. */
class ContactAttachmentFragment : Fragment() {
    interface ContactAttachmentFragmentListener {
        fun onContactMenuItemClick(position: Int)
        fun hideContactsMenuIfOpen()
    }

    private var bottomMargin = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.contact_attachment_fragment, container, false)
        val listener = activity as? ContactAttachmentFragmentListener
        view.findViewById<Button>(R.id.vcfTypeContact).setOnClickListener { listener?.onContactMenuItemClick(R.id.vcfTypeContact) }
        view.findViewById<Button>(R.id.textTypeContact).setOnClickListener { listener?.onContactMenuItemClick(R.id.textTypeContact) }
        return view
    }

    fun setBottomMargin(px: Int) {
        bottomMargin = px
        getParentLayout()?.setPadding(0, 0, 0, px)
    }

    fun getParentLayout(): View? = view
}

/** The emoji panel above the reply bar: the emojis used before, most used first, then the store's; a tap attaches one (a store one once bought). */
class ChatEmojiContainerFragment(private val fm: FragmentManager, private val host: Any) : Fragment() {
    private var checked = false
    private var replyBarHeight = 0

    fun setEmojiIconClick(checked: Boolean, height: Int) {
        this.checked = checked
        replyBarHeight = height
    }

    fun setChecked(checked: Boolean) {
        this.checked = checked
    }

    fun setReplyBarHeight(height: Int) {
        replyBarHeight = height
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            EmojiViewModel.usedEmojiPaths(context).map { File(it) }.filter { it.isFile }.forEach { file ->
                addView(ImageView(context).apply {
                    Glide.with(context).load(file).into(this)
                    layoutParams = LinearLayout.LayoutParams(120, 120)
                    setOnClickListener {
                        (host as? EmojiAdapter.OnEmojiAdapterListener)?.onRecentEmojiClicked(null,
                            URLConnection.guessContentTypeFromName(file.name), file, Emoji(true, file.path))
                    }
                })
            }
            addView(RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                adapter = EmojiAdapter(EmojiViewModel.catalogue(context), host as EmojiAdapter.OnEmojiAdapterListener)
            })
            // The control that opens the sticker keyboard below the chat.
            addView(Button(context).apply {
                text = "Stickers"
                setOnClickListener { requireActivity().findViewById<View>(R.id.stickerKeyboard).visibility = View.VISIBLE }
            })
        }
}

/** Lists the recipients of the conversation passed as argument "thread". */
class ChatRecipientsFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val thread = arguments?.getParcelable<SMSThread>("thread")
        val names = thread?.chatRecipients?.map { it.toString() } ?: listOfNotNull(thread?.address)
        return AlertDialog.Builder(requireContext()).setItems(names.toTypedArray(), null).create()
    }
}
