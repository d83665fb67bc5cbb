/*
 * A walkthrough page that asks the user to make this app the default SMS app. When its view is
 * created it fills in the app name, logs a view event and clears the LauncherAppState
 * walkthrough-from-SMS flag. Tapping the button runs requestDefault, which chooses the request by
 * OS level: the SMS role from Android Q onward, and the Telephony change-default intent before
 * that. It hands the request to the hosting WalkthroughActivity, opens a guideline screen from
 * Android P onward and stores a prompt count. The fragment must be hosted by WalkthroughActivity,
 * because requestDefault casts its activity to that type.
 */
package com.veldaren.rocketl.customcontent.sms.walkthrough

import android.app.role.RoleManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.LauncherAppState
import com.veldaren.rocketl.customcontent.sms.WalkthroughActivity
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsPermissionGuidelineActivity
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.Utils

import timber.log.Timber

class MainSmsEnableFragment : Fragment(R.layout.messenger_walkthrough_sms) {
    private lateinit var walkSmsBtn : Button

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val labelText = view.findViewById<TextView>(R.id.text_make_sms_dialog)
        labelText.text = String.format(labelText.text.toString(), getString(mystickers.com.stickerlibrary.R.string.app_name))
        Utils.trackEvent("walkthrough_sms_permission_view_shown")

        walkSmsBtn = view.findViewById(R.id.walk_sms_btn)
        // The flag is reset to false each time this view is created; WalkDefaultFragment sets it
        // to true when its button is tapped.
        LauncherAppState.getInstance().setWalkthroughFromSmsShowFlag(false)

        walkSmsBtn.setOnClickListener {
            Timber.i("walk_sms_btn onclick")
            // Any exception, including a failed cast in requestDefault, is caught and printed, so
            // the tap does nothing instead of crashing.
            try {
                requestDefault()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    private fun requestDefault() {
        // This cast throws if the fragment is detached or hosted by another activity.
        val walkthroughActivity = activity as WalkthroughActivity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = context?.getSystemService(RoleManager::class.java)
            val isRoleHeld = roleManager?.isRoleHeld(RoleManager.ROLE_SMS)
            val isRoleAvailable = roleManager?.isRoleAvailable(RoleManager.ROLE_SMS)
            Timber.i("sms role isRoleHeld : $isRoleHeld")
            Timber.i("sms role isRoleAvailable : $isRoleAvailable")
            // isRoleHeld is only logged. On Q and above nothing is launched when the role manager
            // is missing or reports the role as unavailable, but the guideline and count steps
            // below still run.
            if (roleManager != null && isRoleAvailable == true) {
                val roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
                walkthroughActivity.launchOnActivityResult(roleRequestIntent)
            }
        } else {
            // Below Q, the change-default intent names this package as the requested SMS app.
            val changeDefaultIntent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            changeDefaultIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context?.packageName)
            walkthroughActivity.launchOnActivityResult(changeDefaultIntent)
        }
        // This check is independent of the branch above, so on P and later the guideline screen
        // opens after either kind of request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.startActivity(Intent(context, SmsPermissionGuidelineActivity::class.java))
        }
        // A fixed value of 1 is stored rather than an increment, so repeated taps leave the count
        // at 1.
        SettingsItemPresenter.getInstance(context).setSmsPromptCount(1)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
