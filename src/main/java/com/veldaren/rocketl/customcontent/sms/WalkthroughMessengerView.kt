/*
 * Asks, as one walkthrough step, for the app to become the default SMS app. init inflates a
 * full-screen layout and wires three controls: the positive button to requestDefault, the skip
 * button to stepDone, and the info icon to a dialog. requestDefault starts the system request
 * through the hosting WalkthroughDialogFragment, and onActivityResult finishes the step only if
 * the package really became the default. A result for permission request 202 either continues to
 * requestDefault or clicks skip.
 */
package com.veldaren.rocketl.customcontent.sms

import android.content.Intent
import android.app.role.RoleManager
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.provider.Telephony
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.customcontent.sms.smsutils.SmsPermissionGuidelineActivity
import com.veldaren.rocketl.util.Utils
import com.veldaren.rocketl.walkthrough.WalkthroughDialogFragment
import com.veldaren.rocketl.walkthrough.WalkthroughInformationFragment
import com.veldaren.rocketl.walkthrough.WalkthroughManager
import com.veldaren.rocketl.walkthrough.WalkthroughPromptView
import timber.log.Timber

class WalkthroughMessengerView(walkthroughManager: WalkthroughManager, dialogFragment: WalkthroughDialogFragment) : WalkthroughPromptView(walkthroughManager, dialogFragment) {

    /**
     * Assigned in init, and onRequestPermissionsResult relies on this.
     */
    private lateinit var skip: TextView
    private lateinit var permissionBtn: Button

    private fun requestDefault() {
        // On Q and above the SMS role is requested, and nothing is started if the role is
        // unavailable. Below Q the legacy change-default intent carries this package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = context.getSystemService(RoleManager::class.java)
            if (roleManager!!.isRoleAvailable(RoleManager.ROLE_SMS)) {
                val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
                walkthroughDialogFragment.startActivityForResult(intent, 14278)
            }
        } else {
            val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.packageName)
            walkthroughDialogFragment.startActivityForResult(intent, 14278)
        }
        // On P and above, the guideline activity opens right after the request, even on Q+ when no
        // role request was started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.startActivity(Intent(context, SmsPermissionGuidelineActivity::class.java))
        }
    }

    /**
     * Returns true only when the system default SMS package is non-empty and equals this package.
     * A null app context, an empty default or any exception yields false.
     */
    private fun isDefaultMessenger(): Boolean {
        try {
            val context = context.applicationContext
            if (context != null) {
                val currentDefault = Telephony.Sms.getDefaultSmsPackage(context)
                return if (!TextUtils.isEmpty(currentDefault)) {
                    val myPackage = context.packageName
                    !TextUtils.isEmpty(myPackage) && myPackage == currentDefault
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        // 14278: default SMS app request
        if (requestCode == 14278 && isDefaultMessenger()) {
            Utils.trackEvent("walkthrough_sms_permission_granted")
            stepDone()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 202: SMS permission request
        if (requestCode == 202) {
            // An empty grantResults, as from an interrupted request, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestDefault()
            } else {
                // A denied permission skips the step.
                skip.performClick()
            }
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_walk_sms_a, this, true).apply {
            // Uses the whole display size from system resources rather than the parent's size.
            val layoutParams = FrameLayout.LayoutParams(
                Resources.getSystem().displayMetrics.widthPixels,
                Resources.getSystem().displayMetrics.heightPixels)
            this.layoutParams = layoutParams
            Utils.trackEvent("walkthrough_sms_permission_view_shown")
            findViewById<TextView>(R.id.sms_permission_title).startAnimation(AnimationUtils.loadAnimation(context, R.anim.enter_from_right))

            findViewById<ImageView>(R.id.sms_permission_information)
                    .setOnClickListener {
                        val fragment = WalkthroughInformationFragment.newInstance()
                        // Requires the view's context to be an AppCompatActivity; otherwise the
                        // click throws ClassCastException.
                        fragment.show((context as AppCompatActivity).supportFragmentManager, "WalkthroughInfoDialog")
                    }

            // The title's own text serves as a format string, and the app name is substituted into
            // its placeholder.
            findViewById<TextView>(R.id.sms_permission_title).text = String.format(findViewById<TextView>(R.id.sms_permission_title).text.toString(), context.getString(R.string.app_name))

            permissionBtn = findViewById(R.id.sms_permission_pos_btn)
            permissionBtn.setOnClickListener {
                requestDefault()
            }

            skip = findViewById(R.id.sms_permission_neg_btn)
            // This listener also runs on a permission denial via performClick, so the skip event
            // counts denials as well.
            skip.setOnClickListener {
                Utils.trackEvent("walkthrough_sms_permission_view_skip")
                stepDone()
            }
        }
    }
}
