package com.veldaren.rocketl.views.adfeed.presenters

/** Places one ad every [frequency] feed items, counted across batches. */
class AdPositionCounter(private val frequency: Int) {
    private var sinceLastAd = 0

    /** The index in a batch of [batchSize] items where the next ad goes, or -1 if none falls in it. */
    fun getNextAdPosition(batchSize: Int): Int {
        val position = frequency - 1 - sinceLastAd
        if (position >= batchSize) {
            sinceLastAd += batchSize
            return -1
        }
        sinceLastAd = batchSize - position - 1
        return position
    }
}
