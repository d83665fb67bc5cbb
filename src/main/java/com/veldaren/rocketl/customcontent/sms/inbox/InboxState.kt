package com.veldaren.rocketl.customcontent.sms.inbox

import android.content.Context
import android.preference.PreferenceManager
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldaren.rocketl.LauncherApp
import com.veldaren.rocketl.customcontent.sms.model.SMSThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger

/** Threads the user marked unread; shown unread until opened. */
val unreadMarkSet: MutableSet<String> = HashSet()

/** Set once the app's own welcome thread has been opened. */
var readStateOfMessengerHome = false

/** Counts the unread threads of the list (read state or marked unread) and shows it on the inbox's icon. */
suspend fun countUnreadMessages(count: AtomicInteger, threads: PagedList<SMSThread>, view: SMSInboxView) {
    threads.snapshot().forEach { if (it != null && (!it.readState || unreadMarkSet.contains(it.id))) count.incrementAndGet() }
    withContext(Dispatchers.Main) { view.notifySmsIcon(count.get()) }
}

/** True when the user reported this thread as spam. */
fun SMSThread.isSpamThread(): Boolean =
    PreferenceManager.getDefaultSharedPreferences(LauncherApp.application).getStringSet("sms_inbox_spamed", emptySet())!!.contains(id)

/** A LinearLayoutManager that tells its callback when a layout pass completes. */
class NotifyingLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    interface OnLayoutCompleteCallback {
        fun onLayoutComplete()
    }

    var mCallback: OnLayoutCompleteCallback? = null

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        mCallback?.onLayoutComplete()
    }
}
