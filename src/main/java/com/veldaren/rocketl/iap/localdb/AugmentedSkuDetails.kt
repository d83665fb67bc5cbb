package com.veldaren.rocketl.iap.localdb

import org.json.JSONObject

/** A SKU of the store, read from the store's JSON ([originalJson]), with what the offers show of it. */
class AugmentedSkuDetails(val originalJson: String?) {
    private val json = JSONObject(originalJson ?: "{}")
    val sku: String = json.optString("productId")
    val title: String? = json.optString("title").ifEmpty { null }
    val price: String = json.optString("price")
    val pricingInformation: PricingInformation? = PricingInformation.from(json)
}

/**
 * The price of a SKU per period. [length] is "Monthly", "Yearly" or, for a SKU bought once,
 * "Lifetime"; [discountPrice] is the monthly price before the discount that [isDiscount] tells of.
 */
class PricingInformation(
    val length: String?,
    val pricePerMonth: Double,
    val discountPrice: Double,
    val isYearly: Boolean,
    val isDiscount: Boolean
) {
    companion object {
        fun from(json: JSONObject): PricingInformation? {
            if (!json.has("price_amount_micros")) return null
            val months = when (json.optString("subscriptionPeriod")) {
                "P1Y" -> 12
                "P1M" -> 1
                else -> 0
            }
            val price = json.getLong("price_amount_micros") / 1_000_000.0
            val original = json.optLong("original_price_amount_micros", json.getLong("price_amount_micros")) / 1_000_000.0
            val perMonth = months.coerceAtLeast(1)
            return PricingInformation(
                when (months) {
                    12 -> "Yearly"
                    1 -> "Monthly"
                    else -> "Lifetime"
                },
                price / perMonth, original / perMonth, months == 12, original > price
            )
        }
    }
}
