package com.veldaren.rocketl.customcontent.sms.walkthrough

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The messenger walkthrough's state, shared by WalkthroughActivity and its steps; the welcome comes first. */
class WalkthroughViewModel : ViewModel() {
    var startPoint: Int = 0
    val fragment = MutableLiveData<Fragment>(WalkGetStartFragment())
}
