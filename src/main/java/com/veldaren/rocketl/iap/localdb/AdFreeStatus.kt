package com.veldaren.rocketl.iap.localdb

/** Whether the user owns premium; premium may be bought while not. */
class AdFreeStatus(val entitled: Boolean) {
    fun mayPurchase() = !entitled
}
