package com.veldaren.rocketl.iap.lifecycle

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.veldaren.rocketl.iap.BillingViewModel
import com.veldaren.rocketl.iap.localdb.CoinsStatus

/** A change of the coin balance. */
sealed class CoinChangeEvent {
    class Increase(val new: CoinsStatus) : CoinChangeEvent()
    class Decrease(val new: CoinsStatus) : CoinChangeEvent()
}

/** Tells an owner of each change of the coin balance after the first one it sees. */
class CoinChangeLifecycleObserver(private val billingViewModel: BillingViewModel) {
    fun observe(owner: LifecycleOwner, observer: Observer<Event<CoinChangeEvent>>) {
        var last: CoinsStatus? = null
        billingViewModel.coinsStatusLiveData.observe(owner) { now ->
            last?.let { before ->
                if (now.balance > before.balance) observer.onChanged(Event(CoinChangeEvent.Increase(now)))
                else if (now.balance < before.balance) observer.onChanged(Event(CoinChangeEvent.Decrease(now)))
            }
            last = now
        }
    }
}
