package com.veldaren.rocketl.iap

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.veldaren.rocketl.iap.localdb.AdFreeStatus
import com.veldaren.rocketl.settings.SettingsItemPresenter

/** The user's store purchases and whether premium may still be bought. The store answers every purchase unpaid. */
class BillingViewModel(app: Application) : AndroidViewModel(app) {
    class Purchase(val sku: String)

    val purchaseListLiveData = MutableLiveData<List<Purchase>>(emptyList())
    val adFreeStatusLiveData = MutableLiveData<AdFreeStatus?>(AdFreeStatus(SettingsItemPresenter.getInstance(app).isIapPurchased))

    /** Asks the store again for what the user owns: nothing is ever paid there. */
    fun queryPurchases() {
        purchaseListLiveData.postValue(emptyList())
    }
}
