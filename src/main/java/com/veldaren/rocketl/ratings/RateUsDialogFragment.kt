/*
 * Builds an alert dialog around a feedback text field. The positive button reports the rate
 * choice, and the negative button hands over whatever was typed, which may be empty.
 */
package com.veldaren.rocketl.ratings

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.myhomescreen.messenger.home.emoji.lite.R
import java.lang.ref.WeakReference

/** Asks the user to rate the app in the store, or to send feedback instead. */
class RateUsDialogFragment : DialogFragment() {
    interface OnRateUsDialogListener {
        fun onRateUsDialogPositive()
        fun onRateUsDialogNegative(feedback: String)
    }

    /**
     * Held only in memory and not restored, so after the fragment is recreated, for example on
     * rotation, taps reach no listener until one is set again.
     */
    private var listener: OnRateUsDialogListener? = null

    fun setOnRateUsDialogListener(listener: OnRateUsDialogListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val feedback = EditText(requireContext()).apply { setHint(R.string.rate_us_feedback) }
        return AlertDialog.Builder(requireContext()).setTitle(R.string.rate_us_title).setView(feedback)
            .setPositiveButton(R.string.rate_us_rate) { _, _ -> listener?.onRateUsDialogPositive() }
            .setNegativeButton(R.string.rate_us_send) { _, _ -> listener?.onRateUsDialogNegative(feedback.text.toString()) }
            .create()
    }

    companion object {
        /**
         * The reference alone does not keep the fragment alive, so callers must call get() at once
         * and hold the result.
         */
        fun create() = WeakReference(RateUsDialogFragment())
    }
}
