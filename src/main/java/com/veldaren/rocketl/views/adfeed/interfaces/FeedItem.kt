package com.veldaren.rocketl.views.adfeed.interfaces

/** An item of the ad feed's list. */
interface FeedItem
