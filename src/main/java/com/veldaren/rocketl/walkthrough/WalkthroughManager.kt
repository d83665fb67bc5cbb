package com.veldaren.rocketl.walkthrough

import android.content.Intent
import android.view.ViewGroup
import com.veldaren.rocketl.customcontent.sms.WalkthroughMessengerView
import com.veldaren.rocketl.util.LauncherUtils

/** Runs the walkthrough's prompt views one after another for WalkthroughDialogFragment. */
class WalkthroughManager(private val dialogFragment: WalkthroughDialogFragment) {

    interface WalkthroughViewListener {
        fun onViewsReady()
        fun onShowNextStep(view: WalkthroughPromptView?)
    }

    interface WalkthroughListener {
        fun onWalkthroughFinished()
    }

    private var listener: WalkthroughListener? = null
    private val steps = ArrayList<WalkthroughPromptView>()
    private var current = -1

    val numberOfSteps: Int
        get() = steps.size

    fun setWalkthroughListener(listener: WalkthroughListener) {
        this.listener = listener
    }

    /** Makes the prompt views of this launcher; with onlyLastStep only the last one stays. */
    fun init(onlyLastStep: Boolean) {
        steps.clear()
        if (LauncherUtils.isMessengerLauncher()) steps.add(WalkthroughMessengerView(this, dialogFragment))
        if (onlyLastStep && steps.size > 1) steps.subList(0, steps.size - 1).clear()
        dialogFragment.onViewsReady()
    }

    /** The first prompt; with none the walkthrough is finished at once. */
    fun start(): WalkthroughPromptView? {
        current = 0
        return steps.firstOrNull() ?: null.also { listener?.onWalkthroughFinished() }
    }

    internal fun stepDone() {
        steps.getOrNull(current)?.let { (it.parent as? ViewGroup)?.removeView(it) }
        current++
        if (current < steps.size) dialogFragment.onShowNextStep(steps[current]) else listener?.onWalkthroughFinished()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        steps.getOrNull(current)?.onActivityResult(requestCode, resultCode, data ?: Intent())
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        steps.getOrNull(current)?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        /** The messenger lite's start screen design: 0 and 1 are concepts A and B, others the current one. */
        @JvmField var WALKTHROUGH_CONCEPT = -1
    }
}
