package com.veldaren.rocketl.iap

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.vending.billing.BillingService
import com.veldaren.rocketl.customcontent.sms.share.InAppBR
import com.veldaren.rocketl.emojistore.model.Emoji
import com.veldaren.rocketl.emojistore.model.EmojiPurchaseResult
import com.veldaren.rocketl.emojistore.model.EmojiType
import com.veldaren.rocketl.emojistore.ui.SeasonalPushFragment
import com.veldaren.rocketl.iap.localdb.AdFreeStatus
import com.veldaren.rocketl.iap.localdb.AugmentedSkuDetails
import com.veldaren.rocketl.iap.localdb.CoinsStatus
import com.veldaren.rocketl.settings.SettingsItemPresenter

/**
 * The user's store purchases, whether premium may still be bought, the coin balance and the coin
 * offers; buys emojis with coins. The store answers every purchase unpaid.
 */
class BillingViewModel(app: Application) : AndroidViewModel(app) {
    class Purchase(val sku: String)

    val purchaseListLiveData = MutableLiveData<List<Purchase>>(emptyList())
    val adFreeStatusLiveData = MutableLiveData<AdFreeStatus?>(AdFreeStatus(SettingsItemPresenter.getInstance(app).isIapPurchased))
    private val prefs = app.getSharedPreferences("coins", Context.MODE_PRIVATE)
    private val coins = MutableLiveData(CoinsStatus(prefs.getInt("balance", 0)))
    val coinsStatusLiveData: LiveData<CoinsStatus> = coins
    val inappSkuDetailsListLiveData: LiveData<List<AugmentedSkuDetails>> = MutableLiveData(ArrayList<AugmentedSkuDetails>().apply {
        BillingService.querySkuDetails(BillingService.TYPE_INAPP) { skus -> skus.mapTo(this, ::AugmentedSkuDetails) }
    })

    /** Asks the store again for what the user owns; premium follows the subscriptions it owns. */
    fun queryPurchases() {
        val app = getApplication<Application>()
        BillingService.queryPurchases(app, BillingService.TYPE_SUBS) { subs ->
            SettingsItemPresenter.getInstance(app).setIapIsPurchased(subs.isNotEmpty())
            adFreeStatusLiveData.postValue(AdFreeStatus(subs.isNotEmpty()))
            BillingService.queryPurchases(app, BillingService.TYPE_INAPP) { inapp ->
                purchaseListLiveData.postValue((subs + inapp).map(::Purchase))
            }
        }
    }

    /** Pays [emoji]'s price from [coins]; an owned emoji counts as bought, a seasonal one only with its season's pack, which its offer sells. */
    fun purchaseEmoji(emoji: Emoji, coins: CoinsStatus?, onResult: (purchased: Boolean, result: EmojiPurchaseResult) -> Unit) {
        if (emoji.purchased) return onResult(true, EmojiPurchaseResult.Purchased)
        if (emoji.type == EmojiType.SEASONAL.toString()) return BillingService.queryPurchases(getApplication(), BillingService.TYPE_INAPP) { owned ->
            if (SeasonalPushFragment.SEASONAL_SKU in owned) onResult(true, EmojiPurchaseResult.Purchased) else onResult(false, EmojiPurchaseResult.IAPRedirect)
        }
        val balance = coins?.balance ?: 0
        if (balance < emoji.price) return onResult(false, EmojiPurchaseResult.MissingCoins)
        // The bought emoji is kept with the balance, so the store does not sell it again.
        prefs.edit().putInt("balance", balance - emoji.price).putBoolean(emoji.localPath, true).apply()
        this.coins.value = CoinsStatus(balance - emoji.price)
        emoji.purchased = true
        onResult(true, EmojiPurchaseResult.Purchased)
    }

    /** Buys the coin pack [sku] ("…_N" holds N coins) from the store; a paid one adds its coins to the balance. */
    fun purchaseCoins(activity: Activity, sku: String, onResult: (purchased: Boolean) -> Unit = {}) =
        BillingService.launchPurchase(activity, sku) { purchased ->
            if (purchased) {
                val balance = (coins.value?.balance ?: 0) + sku.substringAfterLast('_').toInt()
                prefs.edit().putInt("balance", balance).apply()
                coins.value = CoinsStatus(balance)
            }
            onResult(purchased)
        }

    /** [purchaseEmoji] for a share: bought, [callback] goes on with the share; not, it is dismissed. */
    fun purchaseEmoji(emoji: Emoji, coins: CoinsStatus?, callback: InAppBR) = purchaseEmoji(emoji, coins) { purchased, _ ->
        if (purchased) callback.onOtherAppClicked() else callback.onDismissed()
    }
}
