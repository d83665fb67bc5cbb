/*
 * Builds the walkthrough's get-started page. It fills the app name into the welcome text and shows
 * a white policy line with tappable privacy and terms links. A tap on the start button posts a
 * WalkDefaultFragment into the activity-scoped WalkthroughViewModel's fragment value.
 */
package com.veldaren.rocketl.customcontent.sms.walkthrough

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.util.Utils
import timber.log.Timber

class WalkGetStartFragment : Fragment(R.layout.messenger_walkthrough_get_start) {

    /**
     * Scoped to the host activity, so every fragment that reads this model from the same activity
     * gets the same instance.
     */
    private val viewModel: WalkthroughViewModel by activityViewModels()
    private lateinit var walkGetStartBtn: Button

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        walkGetStartBtn = view.findViewById(R.id.walk_start_btn)

        val welcomeTv = view.findViewById<TextView>(R.id.welcome_tv)
        // The welcome text from the layout is used as a format pattern, and String.format puts the
        // app name into its placeholder.
        val text = welcomeTv.text.toString()
        val replaced = String.format(
            text,
            getString(mystickers.com.stickerlibrary.R.string.app_name)
        )
        welcomeTv.text = replaced

        val textView = view.findViewById<TextView>(R.id.txt_policy)
        val privacyLink = view.context.getString(R.string.privacy_policy_link)
        val termsLink = view.context.getString(R.string.terms_link)
        val continueText = requireContext().getString(R.string.continue_accept)
        val privacyText = requireContext().getString(R.string.privacy_policy)
        val termsText = requireContext().getString(R.string.terms)
        val andText = requireContext().getString(R.string.and)
        // The markup is the continue text, a line break, the privacy link, the "and" word and the
        // terms link, all inside a white font tag.
        val policyHtml =
            "<font color='#FFFFFF'>$continueText " + "<br> <a href=\"$privacyLink\">" + privacyText + "</a> $andText" + " <a href=\"$termsLink\">$termsText</a></font>"
        // LinkMovementMethod is what makes the anchor spans react to taps; without it the links
        // would show but do nothing.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.text = HtmlCompat.fromHtml(policyHtml, HtmlCompat.FROM_HTML_MODE_LEGACY)
        Utils.trackEvent("walkthrough_clicked_privacy_and_terms_textview", "walkthrough")
        walkGetStartBtn.setOnClickListener {
            Timber.i("walk_get_start_btn onclick")
            Utils.trackEvent("walkthrough_sms_get_started")
            // postValue can be called from any thread and hands the new fragment to observers on
            // the main thread.
            viewModel.fragment.postValue(WalkDefaultFragment())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
