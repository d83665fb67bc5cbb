package com.veldaren.rocketl.customcontent.sms.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.provider.ContactsContract
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import com.veldaren.rocketl.customcontent.sms.model.ChatRecipient
import com.veldaren.rocketl.customcontent.sms.model.MmsAttachment
import com.veldaren.rocketl.customcontent.sms.prediction.PredictionsView
import java.io.File

/** Picks a file through the system chooser and hands it on as an attachment. */
class FileChooserDelegate(private val activity: Activity) {
    interface FileChooserListener {
        fun onFileChosen(attachment: MmsAttachment)
        fun onError(message: String?)
        fun onCancel()
    }

    private var listener: FileChooserListener? = null

    fun setListener(listener: FileChooserListener) {
        this.listener = listener
    }

    fun showInChooserSelect(type: String) {
        activity.startActivityForResult(Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType(type), null), REQUEST_CODE)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) return listener?.onCancel() ?: Unit
        try {
            val file = File(activity.cacheDir, uri.lastPathSegment ?: "attachment")
            activity.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            listener?.onFileChosen(MmsAttachment(file, file.name, activity.contentResolver.getType(uri)))
        } catch (e: Exception) {
            listener?.onError(e.message)
        }
    }

    companion object {
        const val TYPE_IMAGE = "image/*"
        private const val REQUEST_CODE = 4242
    }
}

/** Tells when the soft keyboard shows or hides, from the height of the window's visible frame. */
class KeyboardStateObserver private constructor(private val activity: Activity) {
    interface OnKeyboardVisibilityListener {
        fun onKeyboardShow()
        fun onKeyboardHide()
    }

    fun setKeyboardVisibilityListener(listener: OnKeyboardVisibilityListener) {
        val root = activity.window.decorView
        var shown = false
        root.viewTreeObserver.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
            val frame = Rect().also { root.getWindowVisibleDisplayFrame(it) }
            val nowShown = root.height - frame.bottom > root.height / 4
            if (nowShown != shown) {
                shown = nowShown
                if (shown) listener.onKeyboardShow() else listener.onKeyboardHide()
            }
        })
    }

    companion object {
        fun getKeyboardStateObserver(activity: Activity) = KeyboardStateObserver(activity)
    }
}

/** Puts a tapped prediction into the reply bar. */
class ChatPredictionClickListener(private val replyFragment: SMSReplyFragment) : PredictionsView.OnPredictionClickListener {
    override fun onPredictionClick(prediction: String) = replyFragment.onPredictionClick(prediction)
}

/** Even spacing between the cells of a grid. */
class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int, private val includeEdge: Boolean) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            if (position < spanCount) outRect.top = spacing
            outRect.bottom = spacing
        } else {
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            if (position >= spanCount) outRect.top = spacing
        }
    }
}

/** The kinds of action a message's entity offers. */
enum class EntityTypes {
    OPEN_ADDRESS, NEW_EMAIL, OPEN_CALENDAR, DIAL_PHONE, OPEN_URL, COPY_TRACKING, COPY_IBAN, COPY_ISBN, COPY_CARD,
    COPY_FLIGHT, COPY_CALENDAR_EVENT, COPY_ADDRESS, COPY_URL, COPY_PHONE, COPY_EMAIL
}

fun ArrayList<ChatRecipient>.getRecipientsPhones(): List<String> = mapNotNull {
    when (it) {
        is ChatRecipient.SmsRecipient -> it.address
        is ChatRecipient.RecipientContact -> it.contact.contactAddress
    }
}

fun ArrayList<ChatRecipient>.getRecipientsNames(): List<String?> = map {
    when (it) {
        is ChatRecipient.SmsRecipient -> null
        is ChatRecipient.RecipientContact -> it.contact.contactName
    }
}

/** Opens the system's new-contact screen with the number filled in. */
fun addContactInitByPhone(context: Context, phone: String) = addContactInitByPhones(context, listOf(phone), listOf(null))

/** Opens the system's new-contact screen for the group's first number and name. */
fun addContactInitByPhones(context: Context, phones: List<String>, names: List<String?>) {
    val intent = Intent(ContactsContract.Intents.Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE)
    phones.firstOrNull()?.let { intent.putExtra(ContactsContract.Intents.Insert.PHONE, it) }
    names.firstOrNull()?.let { intent.putExtra(ContactsContract.Intents.Insert.NAME, it) }
    context.startActivity(intent)
}
