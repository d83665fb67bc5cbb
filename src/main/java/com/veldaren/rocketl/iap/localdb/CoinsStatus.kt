package com.veldaren.rocketl.iap.localdb

/** The user's coin balance. */
class CoinsStatus(val balance: Int)
