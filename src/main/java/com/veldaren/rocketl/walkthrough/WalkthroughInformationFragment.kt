/*
 * Builds, on each onCreateDialog, a plain AlertDialog whose message is the walkthrough_information
 * string with the app_name string filled in as its format argument; the OK button has a null
 * listener, so a tap only dismisses it.
 */
package com.veldaren.rocketl.walkthrough

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.myhomescreen.messenger.home.emoji.lite.R

/** Tells why the messenger asks to be the default SMS app. */
class WalkthroughInformationFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.walkthrough_information, getString(R.string.app_name)))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        fun newInstance() = WalkthroughInformationFragment()
    }
}
