package com.veldaren.rocketl.ads

/** Where an impression was recorded, as handed to [AdManager.ImpressionFilter]. */
class AdPlacement(val placement: Placement, val adId: String?)
