/*
 * Shows the coin balance and a buy card for each coin pack, both fed by the activity's
 * BillingViewModel; a paid pack raises the balance in that model, and the balance observer then
 * redraws the balance line.
 */
package com.veldaren.rocketl.emojistore.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.databinding.FragmentCurrencyBinding
import com.veldaren.rocketl.databinding.ItemIapCoinOfferBinding
import com.veldaren.rocketl.iap.BillingViewModel
import com.veldaren.rocketl.util.Utils

/** The coins screen a push opens (extras "event_source", "push_id"): the balance and the store's coin packs with their prices. */
class CurrencyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The push_id goes along as event data only when the extra is set; without it the data is
        // null.
        Utils.trackEvent("messenger_coins_shown", intent.getStringExtra("event_source"), intent.getStringExtra("push_id")?.let { mapOf("push_id" to it) })
        val binding = FragmentCurrencyBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)
        val billingViewModel = ViewModelProvider(this)[BillingViewModel::class.java]
        billingViewModel.coinsStatusLiveData.observe(this) { binding.coinsBalance.text = getString(R.string.emoji_price, it.balance) }
        // Only SKUs whose id starts with "coins_" get a card, so "seasonal_coins_3100" is not
        // listed here; each card is attached to coinOffers as it is inflated.
        billingViewModel.inappSkuDetailsListLiveData.observe(this) { skus ->
            skus.filter { it.sku.startsWith("coins_") }.forEach { sku ->
                val offer = ItemIapCoinOfferBinding.inflate(layoutInflater, binding.coinOffers, true)
                offer.coinOfferTitle.text = sku.title
                offer.coinOfferBuyBtn.text = sku.price
                offer.coinOfferBuyBtn.setOnClickListener {
                    // A paid pack adds the number after the SKU's last underscore, "coins_500"
                    // adding 500; an unpaid one shows iap_not_purchased on the status line, and a
                    // paid one clears it.
                    billingViewModel.purchaseCoins(this, sku.sku) { purchased ->
                        binding.coinsStatus.text = if (purchased) "" else getString(R.string.iap_not_purchased)
                    }
                }
            }
        }
    }
}
