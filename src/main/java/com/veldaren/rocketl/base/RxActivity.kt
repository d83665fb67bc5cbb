package com.veldaren.rocketl.base

import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable

/** An activity whose Rx subscriptions end with it. */
open class RxActivity : AppCompatActivity() {
    protected val disposables = CompositeDisposable()

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
