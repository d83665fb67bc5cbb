/*
 * Shows a full-screen, untitled dialog with a transparent background that asks the user to make
 * this app the default launcher. A caller-supplied source tag is passed to analytics and to
 * DefaultLauncher.makePrefered. onCreateDialog removes the title before any content is attached,
 * onCreateView inflates the prompt and wires the button, and onStart resizes the window once it
 * exists. Tapping OK records several settings flags and then requests the default launcher. The
 * dialog dismisses itself whenever it is paused, so leaving the screen closes it.
 */
package com.veldaren.rocketl.customcontent.sms.walkthrough

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.defaultlauncher.DefaultLauncher
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.Utils

import timber.log.Timber

/**
 * defaultSource is forwarded unchanged to the tap analytics event and to
 * DefaultLauncher.makePrefered.
 */
class MainDefaultDialog(private var defaultSource: String) : DialogFragment() {
    private lateinit var okButton: Button

    override fun onStart() {
        super.onStart()
        // Sizing is done here because the window is available by onStart. MATCH_PARENT in both
        // directions plus a transparent background let the inflated layout supply the whole
        // visible backdrop.
        if (dialog != null) {
            val window = dialog!!.window
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestFeature must be called before content is added to the window, which is why it
        // runs here rather than after the view is attached.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onPause() {
        super.onPause()
        // Dismissing on every pause means the prompt is not shown again when the user returns.
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.messenger_walkthrough_default, container, false)

        val labelText = view.findViewById<TextView>(R.id.default_text)
        // The layout's text is used as a format pattern, so a placeholder such as %s in it is
        // replaced by the app name.
        labelText.text = String.format(labelText.text.toString(), getString(mystickers.com.stickerlibrary.R.string.app_name))
        Utils.trackEvent("default_dialog_prompt_shown")
        Utils.trackEvent("default_dialog_prompt_shown_new_mh")
        Timber.i("default_dialog_prompt_shown")
        okButton = view.findViewById(R.id.default_ok)
        // A stored value of 1 under this key switches the button to an alternate background with
        // black text. Any other value, including the default 0 for a missing key, keeps the
        // layout's styling.
        if (PreferenceManager.getDefaultSharedPreferences(context).getInt("walkthrough_design_style_test", 0) == 1) {
            okButton.background = getContext()?.getDrawable(R.drawable.ic_bg_messenger_btn_concept_a)
            okButton.setTextColor(Color.parseColor("#000000"))
        }
        okButton.setOnClickListener {
            Utils.trackEvent("default_dialog_set_tapped_new_mh", defaultSource)
            // Exceptions from showDefault are caught and printed, so a failed request leaves the
            // dialog open instead of crashing.
            try {
                showDefault()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return view
    }


    private fun showDefault() {
        // The settings flags are written before makePrefered, so they are recorded even if the
        // launcher request then throws.
        SettingsItemPresenter.getInstance(context).setRightSwipeShown(true)
        SettingsItemPresenter.getInstance(context).setWalkThroughShown(true)
        SettingsItemPresenter.getInstance(context).setDefaultLauncherPromptShown(true)
        SettingsItemPresenter.getInstance(context).setDefaultPromptTestEnabled()
        // requireActivity throws IllegalStateException when the fragment is detached; the click
        // handler's catch absorbs it.
        DefaultLauncher.makePrefered(requireActivity(), defaultSource)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        fun newInstance(defaultSource: String) = MainDefaultDialog(defaultSource)
    }
}
