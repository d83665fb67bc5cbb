package com.veldaren.rocketl.walkthrough

import android.content.Intent
import android.widget.FrameLayout

/** One step of the walkthrough, shown in WalkthroughDialogFragment; stepDone hands on to the next. */
abstract class WalkthroughPromptView(
    private val walkthroughManager: WalkthroughManager,
    protected val walkthroughDialogFragment: WalkthroughDialogFragment
) : FrameLayout(walkthroughDialogFragment.requireActivity()) {

    fun stepDone() = walkthroughManager.stepDone()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {}

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
}
