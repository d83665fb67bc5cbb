package com.veldaren.rocketl.ads.placements

/** How a placement shows its ads; value is the name the feed server takes. */
enum class AdPlacementFormats(val value: String) {
    KEYWORD_BLOCK("keyword_block")
}
