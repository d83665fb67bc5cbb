/*
 * Runs a full-screen onboarding dialog that shows a start screen and then steps through prompt
 * views supplied by a WalkthroughManager, with the layout, animations and terms text chosen by the
 * launcher variant. Pressing start, or a SHOW_LAST_STEP argument, calls initWalkthrough, which
 * hides the start screen and has startManager add the manager's first prompt view to
 * walkManagerContainer. The manager then calls back through onViewsReady, onShowNextStep and
 * onWalkthroughFinished, while stepCounter keeps the StepView in step with the prompts. Finishing
 * marks the walkthrough as shown in settings and dismisses after a three-second progress screen.
 */
package com.veldaren.rocketl.walkthrough

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.airbnb.lottie.LottieAnimationView
import com.myhomescreen.messenger.home.emoji.lite.BuildConfig
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.settings.SettingsItemPresenter
import com.veldaren.rocketl.util.LauncherUtils
import com.veldaren.rocketl.util.Utils
import com.veldaren.rocketl.views.guidedsteps.StepView

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import timber.log.Timber

class WalkthroughDialogFragment : DialogFragment(), WalkthroughManager.WalkthroughViewListener, WalkthroughManager.WalkthroughListener {

    /**
     * The lateinit views are bound in onCreateView; welcomeTitleTv is never bound for the access
     * launcher and accessStartContainer is bound only for it, so every use of either is guarded by
     * an isAccessLauncher check.
     */
    lateinit var startContainer: View
    lateinit var startButton: Button
    lateinit var startButtonProgress: ProgressBar
    private lateinit var progressContainer: View
    private lateinit var walkManagerContainer: FrameLayout
    private lateinit var termsTextView: TextView
    private lateinit var stepView: StepView
    private lateinit var accessStartContainer: View
    internal lateinit var welcomeTitleTv: TextView
    /**
     * Counts the steps shown so far: startManager raises it to 1 for the first prompt and each
     * onShowNextStep adds one, and the value is passed to stepView.go.
     */
    private var stepCounter: Int = 0
    /**
     * Created in onViewCreated, so it must not be read from onCreateView or earlier.
     */
    lateinit var walkthroughManager: WalkthroughManager

    /** Set only when the host context implements OnWalkthroughListener. */
    private var onWalkthroughListener: OnWalkthroughListener? = null
    /**
     * Read from the SHOW_LAST_STEP argument; when true the start screen is skipped and the manager
     * is told to show only its last step.
     */
    private var onlyLastStep: Boolean = false

    /**
     * One Timer per fragment; once cancelled by the handler it cannot run tasks again.
     */
    private var timer: Timer = Timer()

    // message 7 stops the timer and starts the walkthrough
    private val mHandler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            when (msg.what) {
                // Posted by the repeating timer task; cancelling the timer first stops further
                // messages, so initWalkthrough runs once per scheduling instead of every 250 ms.
                7 -> {
                    timer.cancel()
                    initWalkthrough()
                }
            }
            // Returning false leaves the message unhandled, so the Handler's own handleMessage
            // still runs after this callback.
            false
        })

    // initialise the dialog view
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The no-title feature has to be requested before the dialog gets content, which is why it
        // is set here rather than after the view is inflated.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface simply gets no dismiss callback.
        if (context is OnWalkthroughListener) {
            onWalkthroughListener = context
        }
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                val width = ViewGroup.LayoutParams.MATCH_PARENT
                val height = ViewGroup.LayoutParams.MATCH_PARENT
                // Stretches the window to the full screen and clears the default dialog background
                // so the layout's own background shows.
                window.setLayout(width, height)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    // inflate the view
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // get xml layout
        val view: View = if (LauncherUtils.isMessengerHomeLauncher()) {
            inflater.inflate(R.layout.fragment_walkthrough_dialog_mh, container, false)
        } else if (LauncherUtils.isMessengerLiteLauncher()) {
                // WALKTHROUGH_CONCEPT picks the layout and the tracked variant label: 0 and any
                // unlisted value use the same layout as the home launcher, 1 uses the concept B
                // layout.
                Timber.i("WALKTHROUGH_CONCEPT: ${WalkthroughManager.WALKTHROUGH_CONCEPT}")
                when (WalkthroughManager.WALKTHROUGH_CONCEPT) {
                    0 -> {
                        Utils.trackEvent("walkthrough_sms_concept", "SMS_WT_A")
                        inflater.inflate(R.layout.fragment_walkthrough_dialog_mh, container, false)
                    }
                    1 -> {
                        Utils.trackEvent("walkthrough_sms_concept", "SMS_WT_B")
                        inflater.inflate(R.layout.fragment_walkthrough_dialog_concept_b, container, false)
                    }
                    else -> {
                        Utils.trackEvent("walkthrough_sms_concept", "SMS_WT_CURRENT")
                        inflater.inflate(R.layout.fragment_walkthrough_dialog_mh, container, false)
                    }
                }
            } else if (LauncherUtils.isAccessLauncher()) {
            inflater.inflate(R.layout.fragment_walkthrough_dialog_access_v4, container, false)
        } else {
            inflater.inflate(R.layout.fragment_walkthrough_dialog, container, false)
        }
        Utils.trackEvent("walkthrough_shown")
        // inflate view elements
        progressContainer = view.findViewById(R.id.walk_progress_container)
        walkManagerContainer = view.findViewById(R.id.walk_manager_content)
        if (!LauncherUtils.isAccessLauncher()) {
            welcomeTitleTv = view.findViewById(R.id.welcome_tv)
            // The welcome text in the layout is used as a format string, and its placeholder is
            // filled with the app name from the sticker library resources.
            val text = String.format(welcomeTitleTv.text.toString(), getString(mystickers.com.stickerlibrary.R.string.app_name))
            welcomeTitleTv.text = text
        }
        startContainer = view.findViewById(R.id.walk_start_container)
        stepView = view.findViewById(R.id.step_view)
        startButton = view.findViewById(R.id.walk_start_btn)
        startButtonProgress = view.findViewById(R.id.walk_start_btn_progress)
        termsTextView = view.findViewById(R.id.walk_start_terms)

        if(LauncherUtils.isAccessLauncher())
            accessStartContainer = view.findViewById(R.id.walk_start_container2)

        val bundle = arguments
        // Null arguments or a missing key both give false.
        onlyLastStep = bundle?.getBoolean("SHOW_LAST_STEP", false) ?: false

        if (LauncherUtils.isAccessLauncher() && !onlyLastStep) {
            accessStartContainer = view.findViewById(R.id.walk_start_container2)
            // For the access launcher's full walkthrough, the first start container is swapped for
            // the second one after 3.5 seconds; in last-step mode this swap is skipped.
            Handler().postDelayed({
                accessStartContainer.visibility = View.VISIBLE
                startContainer.visibility = View.GONE
            }, 3500)
        }

        // LinkMovementMethod is what makes the anchor tags in the terms text respond to taps.
        termsTextView.movementMethod = LinkMovementMethod.getInstance()
        termsTextView.text = getPrivacyTerms()

        // set listeners
        startButton.setOnClickListener {
            // Only for concept 0 is the start delayed: a task fires every 250 ms after an initial
            // 250 ms and hands off to the main thread via mHandler. Scheduling on a Timer already
            // cancelled by an earlier tap throws IllegalStateException, which the catch prints.
            if (LauncherUtils.isMessengerLiteLauncher() && WalkthroughManager.WALKTHROUGH_CONCEPT == 0) {
                try {
                    timer.schedule(
                            object : TimerTask() {
                                override fun run() {
                                    mHandler.sendEmptyMessage(7)
                                }
                            },
                            250L, 250L)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else
                // start walkthrough flow
                initWalkthrough()
        }

        if (!LauncherUtils.isMessengerLauncher()) {
            // prepare animations for when the window shows up
            if (!LauncherUtils.isAccessLauncher())
                // Views start fully transparent so they can fade in once laid out.
                welcomeTitleTv.alpha = 0f
            startButton.alpha = 0f
            startContainer.alpha = 0f

            // start custom animations once the window has loaded
            view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first so the fade-in runs on the first layout
                    // pass only and not on every later relayout.
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (!LauncherUtils.isAccessLauncher())
                        welcomeTitleTv.animate().alpha(1f)
                    startButton.animate().alpha(1f)
                    startContainer.animate().alpha(1f)
                }
            })
        }

        // the finance launcher hides the progress container
        if (LauncherUtils.isFinanceLauncher()) {
            progressContainer.visibility = View.GONE
        }

        return view
    }

    // called after the view was created, adds
    // step views and initialize the manager
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initialize walkthrough manager
        walkthroughManager = WalkthroughManager(this)
        // The manager receives this fragment both as its view listener, through the constructor,
        // and as its flow listener, through setWalkthroughListener.
        walkthroughManager.setWalkthroughListener(this)

        // set steps in view
        val numberOfSteps = walkthroughManager.numberOfSteps
        val steps = ArrayList<String>()
        // The range 0..numberOfSteps is inclusive, so the StepView gets one more blank label than
        // the manager reports; for example 3 steps give 4 labels.
        for (i in 0..numberOfSteps) {
            steps.add(" ")
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (LauncherUtils.isMessengerLauncher()) {

            // Builds with this application ID show the static icon; all other builds show and play
            // the Lottie animation in its place.
            if (BuildConfig.APPLICATION_ID == "com.myhomescreen.messenger.home.emoji.lite") {
                requireView().findViewById<LottieAnimationView>(R.id.walkthrough_mh_lottie).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.walkthrough_icon).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LottieAnimationView>(R.id.walkthrough_mh_lottie).visibility = View.VISIBLE
                requireView().findViewById<LottieAnimationView>(R.id.walkthrough_mh_lottie).playAnimation()
                requireView().findViewById<ImageView>(R.id.walkthrough_icon).visibility = View.INVISIBLE
            }
        }

        stepView.setSteps(steps)
        // Reset so that the first startManager call moves the StepView to position 1.
        stepCounter = 0

        // init walkthrough manager
        walkthroughManager.init(onlyLastStep)

        // if theres only a single prompt to show, start the walkthrough
        if (onlyLastStep) {
            // Skips waiting for a tap on the start button, since only the final prompt is wanted.
            initWalkthrough()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The host is notified before the fragment's own dismiss handling runs.
        onWalkthroughListener?.onWalkthroughDismiss()
        super.onDismiss(dialog)
    }

    // when the view is ready, update the steps
    override fun onViewsReady() {
        // Swaps the progress spinner for the start button once the manager reports its views are
        // built, and rebuilds the step labels with the same inclusive count as onViewCreated, in
        // case the manager's step count has changed since then.
        startButtonProgress.visibility = View.GONE
        startButton.visibility = View.VISIBLE

        // set steps in view
        val numberOfSteps = walkthroughManager.numberOfSteps
        val steps = ArrayList<String>()
        for (i in 0..numberOfSteps) {
            steps.add(" ")
        }
        stepView.setSteps(steps)

    }

    // if all walkthrough steps are done, finish walkthrough with a delayed dismiss
    override fun onWalkthroughFinished() {
        // Recorded before any UI change, so the walkthrough counts as shown even if the fragment
        // is gone before the delayed dismiss.
        SettingsItemPresenter.getInstance(context).setWalkThroughShown(true)

        stepView.done(true)
        stepView.visibility = View.INVISIBLE

        dismissWithHold()
    }

    // show the coach-marks for the current prompt, animated
    override fun onShowNextStep(view: WalkthroughPromptView?) {
        // The counter is raised before moving the StepView, so for the prompt following the first
        // one it moves to position 2.
        stepCounter++
        stepView.go(stepCounter, true)

        // Only for the access launcher is a prompt view that already has a parent detached first;
        // adding a view that still has a parent makes addView throw.
        if (LauncherUtils.isAccessLauncher() && view != null && view.parent != null) {
            (view.parent as ViewGroup).removeView(view)
        }
        walkManagerContainer.addView(view)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded unchanged to the manager after the default handling.
        walkthroughManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        walkthroughManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    interface OnWalkthroughListener {
        fun onWalkthroughDismiss()
    }

    // initialize the walkthrough flow, starts the
    // walkthrough manager flow and updates UI
    private fun initWalkthrough() {
        Utils.trackEvent("walkthrough_start_tapped")
        // Hides every part of the start screen before the first prompt appears.
        termsTextView.visibility = View.GONE
        startButton.visibility = View.GONE
        startContainer.visibility = View.GONE
        if (LauncherUtils.isAccessLauncher()) {
            accessStartContainer.visibility = View.GONE
        }
        // make sure stepView is visible if there are steps
        if (stepView.stepCount > 0) {
            stepView.visibility = View.VISIBLE
        }
        if (LauncherUtils.isFinanceLauncher()) {
            stepView.visibility = View.INVISIBLE
        }
        // launch the manager
        startManager()
    }

    // starts the visual flow for the first step and
    // tells the manager to start the coach-marks
    private fun startManager() {
        // Counted even when start returns no view, in which case the method returns early and the
        // prompt container stays hidden.
        stepCounter++
        stepView.go(stepCounter, true)

        val firstPromptView = walkthroughManager.start() ?: return

        // Detached from any earlier parent so the addView below does not throw.
        if (firstPromptView.parent != null) {
            (firstPromptView.parent as ViewGroup).removeView(firstPromptView)
        }
        walkManagerContainer.visibility = View.VISIBLE
        walkManagerContainer.addView(firstPromptView)
    }

    // hides the view and dismiss the dialog with a
    // short delay before completing the dialog
    private fun dismissWithHold() {
        walkManagerContainer.visibility = View.GONE
        progressContainer.visibility = View.VISIBLE

        // After three seconds of the progress screen the dialog is dismissed, but only if the
        // fragment is still added; the state-loss variant lets the dismiss go through even after
        // the host has saved its state.
        progressContainer.postDelayed({
            if (this@WalkthroughDialogFragment.isAdded)
                dismissAllowingStateLoss()
        }, 3000)
    }

    // receives a string containing HTML style
    // and turns it to a spanned html string
    @SuppressLint("NewApi")
    private fun setHtmlText(text: String): Spanned {
        // From API 24 the flag-taking overload is used with legacy mode; older versions only have
        // the single-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(text)
        }
    }

    // checks the current launcher and return a spanned html string
    // containing the terms and privacy links and appropriate labels
    private fun getPrivacyTerms(): Spanned {
        // Each launcher branch gives the same sentence with its own link colour and link targets;
        // only the home launcher adds a line break before the links, and any unlisted launcher
        // falls through to the final default branch.
        return if (LauncherUtils.isMessengerHomeLauncher()) {
            setHtmlText("By continuing you accept our <br/><font color='#FFFFFF'>" +
                    "<a href=\"http://vendor-a.example/privacy\">Privacy</a> and " +
                    "<a href=\"http://vendor-a.example/terms\">Terms</a> </font>")
        } else if (LauncherUtils.isShieldLauncher()) {
            setHtmlText("By continuing you accept our <font color='#FFFFFF'>" +
                    "<a href=\"https://www.vendor-b.example/privacy-policy\">Privacy</a> and " +
                    "<a href=\"https://www.vendor-b.example/privacy-policy\">Terms</a> </font>")
        } else if (LauncherUtils.isMindfulLauncher()) {
            setHtmlText("By continuing you accept our <font color='#4A72F7'>" +
                    "<a href=\"https://www.vendor-c.example/\">Privacy</a> and " +
                    "<a href=\"https://www.vendor-c.example/\">Terms</a> </font>")
        } else if (LauncherUtils.isSportsLauncher()) {
            setHtmlText("By continuing you accept our <font color='#4A72F7'>" +
                    "<a href=\"https://files.vendor-d.example/privacy-policy.pdf\">Privacy</a> and " +
                    "<a href=\"https://files.vendor-d.example/privacy-policy.pdf\">Terms</a> </font>")
        } else {
            setHtmlText("By continuing you accept our <font color='#4A72F7'>" +
                    "<a href=\"http://vendor-a.example/privacy\">Privacy</a> and " +
                    "<a href=\"http://vendor-a.example/terms\">Terms</a> </font>")
        }
    }

}
