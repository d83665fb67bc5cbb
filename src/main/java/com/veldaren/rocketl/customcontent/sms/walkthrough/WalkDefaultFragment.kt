/*
 * A walkthrough page that asks the user to make this app the default launcher and shares
 * WalkthroughViewModel with its host activity. Each tap on OK logs whether it is the first or a
 * later attempt, sets the shared startPoint to 1, and then calls showDefault. showDefault sets the
 * LauncherAppState walkthrough-from-SMS flag, records prompt settings and requests the default
 * launcher with a fixed source tag.
 */
package com.veldaren.rocketl.customcontent.sms.walkthrough

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.defaultlauncher.DefaultLauncher
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.Utils

class WalkDefaultFragment : Fragment(R.layout.messenger_walkthrough_default) {

    /**
     * activityViewModels scopes the model to the host activity, so the startPoint written here is
     * visible to other fragments in that activity.
     */
    private val viewModel: WalkthroughViewModel by activityViewModels()
    private lateinit var okButton: Button
    /**
     * It is false until the first tap, and every later tap is logged as "walkthrough-2nd". It is
     * held per fragment instance, so a recreated fragment logs its first tap as "walkthrough-1st"
     * again.
     */
    private var dismissFlag:Boolean = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val labelText = view.findViewById<TextView>(R.id.default_text)
        labelText.text = String.format(labelText.text.toString(), getString(mystickers.com.stickerlibrary.R.string.app_name))
        Utils.trackEvent("default_dialog_prompt_shown")
        Utils.trackEvent("default_dialog_prompt_shown_new_mh")
        okButton = view.findViewById(R.id.default_ok)
        okButton.setOnClickListener {
            if (!dismissFlag){
                Utils.trackEvent("default_dialog_set_tapped_new_mh", "walkthrough-1st")
            }else{
                Utils.trackEvent("default_dialog_set_tapped_new_mh", "walkthrough-2nd")
            }
            dismissFlag = true
            // startPoint is assigned before showDefault, so it is set even if the launcher request
            // throws.
            viewModel.startPoint = 1

            try {
                showDefault()


            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }


    private fun showDefault() {
        // MainSmsEnableFragment resets this flag to false when its view is created.
        LauncherAppState.getInstance().setWalkthroughFromSmsShowFlag(true)
        SettingsItemPresenter.getInstance(context).setDefaultLauncherPromptShown(true)
        SettingsItemPresenter.getInstance(context).setDefaultPromptTestEnabled()
        DefaultLauncher.makePrefered(requireActivity(), "walkthrough_default_prompt_1st")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
