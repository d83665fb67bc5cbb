package com.veldaren.rocketl.customcontent.sms.chat.di

import com.veldaren.rocketl.customcontent.sms.chat.SMSChatActivity
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsTrackingEventsHelper
import com.veldaren.rocketl.di.AppComponent
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Scope

/** The chat screen's objects. */
@Module
class ChatModule {
    @Provides
    fun smsTrackingEventsHelper() = SmsTrackingEventsHelper()
}

/** One chat screen's lifetime. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ChatScope

@ChatScope
@Component(dependencies = [AppComponent::class], modules = [ChatModule::class])
interface ChatComponent {
    fun inject(activity: SMSChatActivity)
}
