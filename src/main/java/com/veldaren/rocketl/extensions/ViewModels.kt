package com.veldaren.rocketl.extensions

import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/** The view model of the activity that a view lives in, made on first use. */
inline fun <reified VM : ViewModel> View.activityViewModels(): Lazy<VM> =
    lazy { ViewModelProvider(context as ViewModelStoreOwner).get(VM::class.java) }
