// Stand-in for the app store's billing service: lists the store's products with their prices, answers every purchase unpaid
// and so owns nothing on the device.
package com.android.vending.billing

import android.app.Activity
import android.content.Context
import org.json.JSONObject
import java.util.Locale

object BillingService {
    const val TYPE_SUBS = "subs"
    const val TYPE_INAPP = "inapp"

    private class Product(
        val id: String, val type: String, val title: String, val micros: Long, val period: String?,
        val originalMicros: Long = micros
    )

    /** What the store sells, in US dollars; the yearly plan is sold below its original price. */
    private val products = listOf(
        Product("monthly_messenger_iap_premium", TYPE_SUBS, "Premium (monthly)", 4_990_000, "P1M"),
        Product("yearly_messenger_iap_premium", TYPE_SUBS, "Premium (yearly)", 29_990_000, "P1Y", 59_880_000),
        Product("iap_messenger_home_lifetime", TYPE_INAPP, "Premium (lifetime)", 49_990_000, null),
        Product("coins_400", TYPE_INAPP, "400 Coins", 1_990_000, null),
        Product("coins_850", TYPE_INAPP, "850 Coins", 4_990_000, null),
        Product("coins_2000", TYPE_INAPP, "2000 Coins", 9_990_000, null),
        Product("seasonal_coins_3100", TYPE_INAPP, "Seasonal Emojis +3100 Coins", 9_990_000, null, 17_990_000)
    )

    /** Decides a purchase: the store here takes no payment. Only tests replace it. */
    var payment: (productId: String) -> Boolean = { false }

    /** Hands [onResult] the details of every product of [type], each as the store's JSON. */
    fun querySkuDetails(type: String, onResult: (List<String>) -> Unit) {
        onResult(products.filter { it.type == type }.map {
            JSONObject().put("productId", it.id).put("type", it.type).put("title", it.title)
                .put("price", String.format(Locale.US, "$%.2f", it.micros / 1_000_000.0))
                .put("price_amount_micros", it.micros).put("price_currency_code", "USD")
                .put("original_price_amount_micros", it.originalMicros)
                .apply { it.period?.let { period -> put("subscriptionPeriod", period) } }
                .toString()
        })
    }

    /** Answers [onResult] whether [productId] was paid; a paid product is owned on this device from then on. */
    fun launchPurchase(activity: Activity, productId: String, onResult: (purchased: Boolean) -> Unit) {
        val paid = payment(productId)
        if (paid) owned(activity).edit().putBoolean(productId, true).apply()
        onResult(paid)
    }

    /** Hands [onResult] the ids of the products of [type] owned on this device. */
    fun queryPurchases(context: Context, type: String, onResult: (List<String>) -> Unit) {
        val owned = owned(context)
        onResult(products.filter { it.type == type && owned.getBoolean(it.id, false) }.map { it.id })
    }

    private fun owned(context: Context) = context.getSharedPreferences("billing_owned_products", Context.MODE_PRIVATE)
}
