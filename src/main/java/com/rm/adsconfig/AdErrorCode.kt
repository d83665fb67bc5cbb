package com.rm.adsconfig

/** Why an ad request failed. */
enum class AdErrorCode { NETWORK_ERROR, NO_FILL, INVALID_RESPONSE, INTERNAL_ERROR }
