/*
 * Full-screen dialog that cannot be cancelled and asks the user to make the app the default
 * launcher. It reports the two button taps through OnDefaultChoiceListener and logs analytics
 * events for each. Window setup is split across callbacks: no title in onCreateDialog, full size
 * with a transparent background in onStart, and the enter animation in onActivityCreated. For the
 * email flavor, ok does not close the dialog; it only sets okButtonClicked, and onResume later
 * marks the walkthrough done and dismisses.
 */
package com.veldaren.rocketl.defaultlauncher;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.LauncherAppState;
import com.veldaren.rocketl.settings.SettingsItemPresenter;
import com.veldaren.rocketl.util.LauncherUtils;
import com.veldaren.rocketl.util.Utils;

public class DefaultLauncherDialogFragment extends DialogFragment {

    Button cancelButton;
    TextView titleTv;
    Button okButton;
    /**
     * Set by the ok tap and read by onResume; nothing saves it, so a recreated fragment starts at
     * false.
     */
    private Boolean okButtonClicked = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets content, which is why it sits here and
        // not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    // make dialog full screen
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            // The transparent window background lets the layout draw its own background edge to
            // edge.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog() is dereferenced without a check; only a null window leads to the early
        // return.
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Back presses and outside touches do not close the dialog, so only the two buttons can.
        setCancelable(false);
        LauncherAppState.getInstance().getExperimentManager();
        View view = inflater.inflate(R.layout.layout_default_launcher_mh, container, false);

        titleTv = view.findViewById(R.id.default_text);
        cancelButton = view.findViewById(R.id.default_cancel);
        okButton = view.findViewById(R.id.default_ok);

        // Track that this variant was shown.
        Utils.trackEvent("default_dialog_prompt_shown");

        if (LauncherUtils.isMessengerLauncher()) {
            Utils.trackEvent("default_dialog_prompt_shown_new_mh");
        } else {
            Utils.trackEvent("default_dialog_prompt_shown");
        }
        if (LauncherUtils.isMessengerLauncher()) {
            // The messenger flavor overrides the button and title text set by the layout.
            okButton.setText("Make Default");
            titleTv.setText("Make " + getString(mystickers.com.stickerlibrary.R.string.app_name) + "\nyour default launcher!");
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional; when it is null, the tap still logs and dismisses.
                if (defaultChoiceListener != null) {
                    defaultChoiceListener.onDefaultSelected();
                }
                if (LauncherUtils.isMessengerLauncher()) {
                    Utils.trackEvent("default_dialog_set_tapped_new_mh");
                } else {
                    Utils.trackEvent("default_dialog_set_tapped");
                }
                // The email flavor stays open after ok, and onResume closes it once the fragment
                // resumes.
                if (!LauncherUtils.isEmailLauncher()) {
                    dismissAllowingStateLoss();
                }
                okButtonClicked = true;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (LauncherUtils.isMessengerLauncher()) {
                    Utils.trackEvent("default_dialog_cancel_tapped_new_mh");
                } else {
                    Utils.trackEvent("default_dialog_set_cancel_tapped");
                }
                if (defaultChoiceListener != null) {
                    // The listener hears onDismiss before the dialog is dismissed.
                    defaultChoiceListener.onDismiss();
                }
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // This runs before super.onResume. It acts only after an ok tap, such as when the user
        // comes back to this screen after tapping ok.
        if (LauncherUtils.isEmailLauncher() && okButtonClicked) {
            SettingsItemPresenter.getInstance(getContext()).setEmailDefaultWalkthroughCompleted();
            dismissAllowingStateLoss();
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (LauncherUtils.isMessengerLauncher()) {
            // titleTv is already set, because onCreateView runs before onViewCreated.
            titleTv.startAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.enter_from_right));
        }
    }

    /**
     * Set only through setDefaultChoiceListener and not restored after recreation, so it may be
     * null.
     */
    OnDefaultChoiceListener defaultChoiceListener;

    public void setDefaultChoiceListener(OnDefaultChoiceListener defaultChoiceListener) {
        this.defaultChoiceListener = defaultChoiceListener;
    }

    public interface OnDefaultChoiceListener {
        void onDefaultSelected();

        void onDismiss();
    }
}
