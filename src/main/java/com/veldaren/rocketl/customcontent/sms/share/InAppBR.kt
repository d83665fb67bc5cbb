package com.veldaren.rocketl.customcontent.sms.share

/** Hears how an emoji purchase for a share ends: bought, the share goes on (onOtherAppClicked); not, onDismissed. */
open class InAppBR {
    open fun onOtherAppClicked() {}

    open fun onDismissed() {}
}

/** The share dialog's purchase listener. */
open class MessengerInAppBR : InAppBR()
