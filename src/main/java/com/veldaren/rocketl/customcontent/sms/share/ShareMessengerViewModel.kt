/*
 * Gives the share dialog the inbox's thread list through a factory that builds the view model from
 * the application context.
 */
package com.veldaren.rocketl.customcontent.sms.share

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.veldaren.rocketl.customcontent.sms.model.SMSInboxViewModel

/** The conversations an emoji can be shared to: the inbox's list. */
class ShareMessengerViewModel(app: Application) : SMSInboxViewModel(app)

class ShareMessengerViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ShareMessengerViewModel(context.applicationContext as Application) as T
}
