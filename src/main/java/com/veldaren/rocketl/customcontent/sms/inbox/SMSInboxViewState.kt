package com.veldaren.rocketl.customcontent.sms.inbox

/** Until SMSInboxView.kt comes into the build: the companion state of it that the ad views read. Delete then. */
class SMSInboxView {
    companion object {
        var contentShownOnResume = false
    }
}
