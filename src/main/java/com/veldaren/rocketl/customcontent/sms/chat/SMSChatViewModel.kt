package com.veldaren.rocketl.customcontent.sms.chat

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import com.veldaren.rocketl.customcontent.ScreenState
import com.veldaren.rocketl.customcontent.sms.Transaction
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl
import com.veldaren.rocketl.customcontent.sms.model.ListDataSource
import com.veldaren.rocketl.customcontent.sms.model.Message
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import java.util.concurrent.Executor

/** The open conversation (read once opened) and its messages, newest first, with the messages still being sent. */
class SMSChatViewModel(application: Application) : AndroidViewModel(application) {
    private val state = MutableLiveData<ScreenState<SMSChatState>>(ScreenState.Loading)
    val chatState: LiveData<ScreenState<SMSChatState>> = state
    private val items = MutableLiveData<PagedList<Message>>()
    val chatItemsLiveData: LiveData<PagedList<Message>>? = items
    var sendingMessages = arrayListOf<Message>()
    private var searchedMessageId: String? = null

    var currentThread: SMSThread? = null
        set(thread) {
            field = thread
            thread?.id?.let { SMSChatDataImpl(getApplication()).markRead(it) }
            state.value = ScreenState.Render(if (thread == null) SMSChatState.ShowComposer else SMSChatState.ShowChat(thread))
            refresh()
        }

    fun setSearchedMessageId(id: String?) {
        searchedMessageId = id
    }

    /** Reloads the messages of the open conversation. */
    fun refresh() {
        val id = currentThread?.id ?: return
        val stored = SMSChatDataImpl(getApplication()).getMessages(id)
        val list = (stored + sendingMessages.filter { s -> stored.none { it.id == s.id } }).reversed()
        val direct = Executor { it.run() }
        items.value = PagedList.Builder(ListDataSource(list), PagedList.Config.Builder().setPageSize(50).setEnablePlaceholders(false).build())
            .setNotifyExecutor(direct).setFetchExecutor(direct).build()
    }

    fun onNewMessageReceived() = refresh()

    fun onNewMessageRejectedByFramework() = refresh()

    fun onSendingMessages(messages: List<Message>) {
        sendingMessages.addAll(messages)
        refresh()
    }

    fun onNewMessageSentFromChat(message: Message) {
        sendingMessages.remove(message)
        refresh()
    }

    /** A message sent from the composer opens its conversation. */
    fun onNewMessageSentFromComposer(message: Message) {
        sendingMessages.remove(message)
        message.address?.let { currentThread = SMSInboxDataImpl(getApplication()).getThreadByAddresses(arrayListOf(it)) }
    }

    fun deleteThread(uri: Uri, context: Context) = Transaction(context).deleteThread(uri.toString())

    /** Deletes the blocked conversation; true when it held messages. */
    fun blockThread(uri: Uri, context: Context) = deleteThread(uri, context) > 0

    fun onPermissionsGranted() = refresh()

    fun refreshContacts() = refresh()
}

class SMSChatViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SMSChatViewModel(application) as T
}
