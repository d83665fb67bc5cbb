package com.veldaren.rocketl.customcontent.sms.chat

import com.veldaren.rocketl.customcontent.sms.model.SMSThread

/** The chat screen shows a conversation, or the composer of a new one. */
sealed class SMSChatState {
    class ShowChat(val thread: SMSThread) : SMSChatState()
    object ShowComposer : SMSChatState()
}
