/*
 * Shows the launcher's settings as a list and acts on taps on its rows. Once the view exists, it
 * builds the row listener and fetches the tracker. It then asks the tracker whether the user is in
 * the European Economic Area and, if so, whether consent was granted. Only after that answer does
 * initRecyclerView fill the list, with rows chosen by the presenter from those two flags. A tap
 * either opens a screen directly or shows a confirmation dialog whose positive button picks a
 * handler by the row's display text; most handlers flip a presenter setting and update that row's
 * icon or label.
 */
package com.veldaren.rocketl.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.myhomescreen.messenger.home.emoji.lite.R;
import com.myhomescreen.tracking.GdprConsentCallback;
import com.myhomescreen.tracking.GdprLocationCallback;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.animations.AnimationSettingsActivity;
import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.eventracking.LauncherTracker;
import com.veldaren.rocketl.lockscreen.LockScreenService;
import com.veldaren.rocketl.lockscreen.LockScreenSetActivity;
import com.veldaren.rocketl.profiles.MyProfilesActivity;
import com.veldaren.rocketl.util.LauncherUtils;
import com.veldaren.rocketl.views.QuickShortcutOverlayView;
import com.veldaren.rocketl.windowalert.WindowAlertManager;

import me.drakeet.support.toast.ToastCompat;

import timber.log.Timber;

public class SettingsLauncherFragment extends Fragment {

    private RecyclerView mainRecyclerView;
    private SettingsItemPresenter settingsPresenter;
    private SettingsAdapter recyclerAdapter;
    /**
     * The lock screen row's icon, kept when the unlock setup screen is started so onActivityResult
     * can switch it on; it stays null until then.
     */
    private ImageView lockscreenImageView;
    private LauncherTracker tracker;
    /**
     * Built in onViewCreated before the consent check starts, so it already exists when
     * initRecyclerView gives it to the adapter.
     */
    private SettingsAdapter.OnItemEventListener itemEventListener;

    public static SettingsLauncherFragment newInstance() {
        return new SettingsLauncherFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter supplies the row list and reads and writes every setting that the handlers
        // toggle.
        settingsPresenter = SettingsItemPresenter.getInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_launcher, container, false);
        mainRecyclerView = view.findViewById(R.id.recyclerView_settings_launcher_main);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: the listener and the tracker must be set before
        // initGdprStatusRequest, because its callbacks call initRecyclerView, which uses the
        // listener.
        initItemListener();
        tracker = ((LauncherApp) getActivity().getApplication()).getAppComponent().getLauncherTracker();
        initGdprStatusRequest();
    }

    /**
     * Turns the consent check into two flags. Outside the area it passes (false, false). Inside,
     * it passes (true, true) on a grant and (true, false) on a denial or an error, so an error
     * counts as a denial. requestGdprDialog calls it again, which rebuilds the list with the new
     * state.
     */
    private void initGdprStatusRequest() {
        tracker.tracker.isInEuropeanEconomicArea(new GdprLocationCallback() {
            @Override
            public void onLocationDetermined(boolean isInEuropeanEconomicArea) {
                if (isInEuropeanEconomicArea) {
                    tracker.tracker.hasGrantedGdprConsent(new GdprConsentCallback() {
                        @Override
                        public void onConsentGranted() {
                            initRecyclerView(true, true);
                        }

                        @Override
                        public void onConsentDenied() {
                            initRecyclerView(true, false);
                        }

                        @Override
                        public void onConsentError(String errorMsg) {
                            initRecyclerView(true, false);
                        }
                    });
                } else {
                    initRecyclerView(false,false);
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 56001 matches the request started by handleLockScreenPosClick. The icon turns on only if
        // the result carries a non-empty unlock type and the icon was kept beforehand.
        if (requestCode == 56001 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String unlockType = data.getStringExtra("pref_unlock_type");
                if (!TextUtils.isEmpty(unlockType) && lockscreenImageView != null) {
                    lockscreenImageView.setImageResource(R.drawable.ic_settings_lockscreen_on);
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and returns the same one after that, so each rebuild
     * after a consent change swaps its items instead of creating a new adapter.
     */
    private SettingsAdapter getRecyclerAdapter() {
        if (recyclerAdapter != null) return recyclerAdapter;
        recyclerAdapter =  new SettingsAdapter();
        return recyclerAdapter;
    }

    private void handleDialogPositiveClick(final View view, final SettingsItemModel settingsRecyclerItem) {
        final ImageView settingImageView = view.findViewById(R.id.imageView_settings_item);
        final TextView textView = view.findViewById(R.id.textView_settings_item);
        // The search engine row reads as its label followed by ": " and the chosen name, so only
        // textParts[0] is compared. For example, "Label: Name" splits into "Label" and "Name".
        String[] textParts = settingsRecyclerItem.getText().split(": ");

        // Every other row is matched against its full text; a row that matches no branch does
        // nothing.
        if (getString(R.string.settings_pref_lockscreen).equals(
                settingsRecyclerItem.getText())) {
            handleLockScreenPosClick(settingImageView, settingsRecyclerItem);
        } else if (getString(R.string.settings_pref_news).equals(settingsRecyclerItem.getText())) {
            handleNewsContentPosClick(settingImageView);
        } else if (getString(R.string.settings_pref_search_engine).equals(textParts[0])) {
          handleSearchEnginePosClick(textView);
        } else if (getString(R.string.settings_pref_email_overlay).equals(settingsRecyclerItem.getText())) {
            handleEmailOverlayPosClick(settingImageView);
        } else if (getString(R.string.settings_pref_quick_shortcut).equals(settingsRecyclerItem.getText())) {
            handleQuickDrawerClick(settingImageView);
        } else if ("Weather Animation".equals(settingsRecyclerItem.getText())) {
            handleWeatherAnimationPosClick(textView);
        }

    }

    private void handleEmailOverlayPosClick(ImageView view) {
    }

    /**
     * The list dialog is opened with the row's current text. A pick rebuilds the label as "label:
     * choice", which keeps the split in handleDialogPositiveClick working on the next tap. The
     * presenter stores the choice's data string, not its display text.
     */
    private void handleSearchEnginePosClick(final TextView textView) {
        //create dialog menu list items
        SettingsDialogListFragment dialog = SettingsDialogListFragment.newInstance(textView.getText().toString());
        dialog.setItemClickListener(new SettingsDialogListFragment.OnItemClickListener() {
            @Override
            public void onItemClick(SettingsItemModel currentModelClicked) {
                String textViewText = getActivity().getApplicationContext().getResources().getString(R.string.settings_pref_search_engine)
                        + ": " + currentModelClicked.getText();
                textView.setText(textViewText);
                settingsPresenter.setEnabledSearchEngine(currentModelClicked.getDataString());
                ToastCompat.makeText(getActivity().getApplicationContext(),
                        currentModelClicked.getText() + " is now default Search.",
                        Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show(getFragmentManager(), SettingsDialogListFragment.class
                .getSimpleName());
    }

    private void handleWeatherAnimationPosClick(TextView view) {
    }

    // LockScreen pos Click
    private void handleLockScreenPosClick(final ImageView imageView, final SettingsItemModel currentItemRecyclerItem) {

        // When the lock screen is on, a tap turns it off: it clears the unlock type to an empty
        // string, unbinds the service and shows the off icon. When it is off, the tap opens a list
        // of unlock types instead.
        final Intent serviceIntent = new Intent(getActivity().getApplicationContext(),
                LockScreenService.class);
        if (settingsPresenter.isLockscreenEnabled()) {
            settingsPresenter.setLockScreenEnabled(false, "");
            LauncherApp.servicesManager.unbindService(serviceIntent.getComponent());
            imageView.setImageResource(R.drawable.ic_settings_lockscreen_off);
        } else {
            SettingsDialogListFragment dialog = SettingsDialogListFragment.newInstance(currentItemRecyclerItem.getText());
            dialog.setItemClickListener(new SettingsDialogListFragment.OnItemClickListener() {
                @Override
                public void onItemClick(SettingsItemModel currentModelClicked) {
                    // "Swipe" needs no setup, so it is enabled and the service bound at once. Any
                    // other type first runs LockScreenSetActivity, and the icon changes in
                    // onActivityResult.
                    if (currentModelClicked.getText().equals("Swipe")) {
                        settingsPresenter.setLockScreenEnabled(true, currentModelClicked.getText());
                        LauncherApp.servicesManager.bindService(serviceIntent, null, Context.BIND_AUTO_CREATE);
                        imageView.setImageResource(R.drawable.ic_settings_lockscreen_on);
                    } else {
                        lockscreenImageView = imageView;
                        Intent startIntent = new Intent(getActivity(), LockScreenSetActivity.class);
                        startIntent.putExtra("pref_unlock_type", currentModelClicked.getText());
                        startActivityForResult(startIntent, 56001);
                    }
                }
            });
            dialog.show(getFragmentManager(), SettingsDialogListFragment.class.getSimpleName());
        }
    }

    private void handleNewsContentPosClick(final ImageView settingImageView) {
        // Confirming flips the news setting and restarts the main launcher with an action and an
        // event extra that describe the new state.
        SettingsDialogFragment dialog = SettingsDialogFragment.newInstance(
                getString(R.string.settings_pref_confirmation));
        dialog.setConfirmationButtonClickListener(new SettingsDialogFragment.ConfirmationButtonClickListener() {
            @Override
            public void clickConfirmation() {
                // finish only asks the activity to close, so getActivity still returns it while
                // the intent below is built and started.
                getActivity().finish();
                Intent intent = new Intent(getActivity(), MainLauncher.class);
                // The value is read before it is flipped, so true here means news has just been
                // turned off.
                boolean enabledNewsContent = settingsPresenter.isNewsContentEnabled();
                settingsPresenter.setNewsContentEnabled(!enabledNewsContent);

                if (enabledNewsContent) {
                    settingImageView.setImageResource(R.drawable.ic_settings_newspaper_off);
                    intent.setAction("com.myhomescreen.messenger.home.emoji.lite.action.DISABLE_NEWS");
                    intent.putExtra("extra_event",
                            "news_content_disabled");
                } else {
                    settingImageView.setImageResource(R.drawable.ic_settings_newspaper_on);
                    intent.setAction("com.myhomescreen.messenger.home.emoji.lite.action.ENABLE_NEWS");
                    intent.putExtra("extra_event",
                            "news_content_enabled");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        dialog.show(getFragmentManager(), SettingsDialogFragment.class.getSimpleName() + ".confirmation");
    }

    private void handleQuickDrawerClick(ImageView view) {
        // The old value is saved before the setting is flipped. If it was off, the overlay is
        // shown with the application's app list; otherwise the overlay is removed.
        final boolean isQuickShortcutEnabled = settingsPresenter.isQuickShortcutOverlayEnabled();
        settingsPresenter.setQuickShortcutWindowOverlay(!isQuickShortcutEnabled);

        if (!isQuickShortcutEnabled) {
            view.setImageResource(R.drawable.ic_slide_drawer_right_on);

            WindowAlertManager.getInstance();
            QuickShortcutOverlayView.Companion.showOverlay(getActivity(), ((LauncherApp) getActivity().getApplication()).appInfoList);
        } else {
            view.setImageResource(R.drawable.ic_slide_drawer_right_off);

            QuickShortcutOverlayView.Companion.removeOverlay();
        }
    }

    private void handleShieldSecuritySettingsClick() {
    }

    private void handleSportsFAQSettingClick() {
    }

    private void handleLauncherProfileClick() {
        Intent launchIntent = new Intent(getActivity(), MyProfilesActivity.class);
        startActivity(launchIntent);
    }

    private void handleAnimationSettingsClick(View view) {
        Intent animationSettingsIntent = new Intent(getActivity(), AnimationSettingsActivity.class);
        startActivity(animationSettingsIntent);
    }

    /**
     * Opens the in-app browser on the help page, using a custom action alongside the page URI.
     */
    private void handleFinanceFAQSettingClick() {
        Intent launchBrowserIntent = new Intent(getActivity(), BrowserActivity.class);
        launchBrowserIntent.setData(Uri.parse("https://help.example/faq.html"));
        launchBrowserIntent.setAction("com.myhomescreen.messenger.home.emoji.lite.action.BROWSER");
        startActivity(launchBrowserIntent);
    }

    /**
     * Rows that open something directly are matched here by their text; everything else falls
     * through to a confirmation dialog. The grant and revoke consent rows both open the same
     * consent request. Rows behind a launcher variant check, such as "FAQ", match only in that
     * variant; in any other variant they fall through to the dialog.
     */
    private void initItemListener() {
        itemEventListener = new SettingsAdapter.OnItemEventListener() {
            @Override
            public void onClick(final View view, final SettingsItemModel settingsRecyclerItem) {
                if (settingsRecyclerItem.getText().equals(getString(R.string.settings_pref_gdpr_consent_grant))) {
                    requestGdprDialog();

                } else if (settingsRecyclerItem.getText().equals(getString(R.string.settings_pref_gdpr_consent_revoke))) {
                    requestGdprDialog();

                } else if (settingsRecyclerItem.getText().equals(getString(R.string.settings_launcher_animations))) {
                    handleAnimationSettingsClick(view);

                } else if (settingsRecyclerItem.getText().equals("Launcher Profiles")) {
                    handleLauncherProfileClick();

                } else if (LauncherUtils.isShieldLauncher() && settingsRecyclerItem.getText().equals("Security Settings")) {
                    handleShieldSecuritySettingsClick();

                } else if (LauncherUtils.isSportsLauncher() && settingsRecyclerItem.getText().equals("FAQ")) {
                    handleSportsFAQSettingClick();

                } else if (settingsRecyclerItem.getText().equals(getString(R.string.settings_room_database_viewer))) {
                    LauncherUtils.isMessengerLauncher();
                } else if (LauncherUtils.isFinanceLauncher() && settingsRecyclerItem.getText().equals("FAQ & Uninstall")) {
                    handleFinanceFAQSettingClick();

                } else {
                    showNewDialog(view, settingsRecyclerItem);
                }
            }
        };
    }

    /**
     * Whatever the outcome, including an error, the status check runs again, so the list is
     * rebuilt with rows for the current consent state.
     */
    private void requestGdprDialog() {
        tracker.tracker.requestGdprConsent(getActivity(), new GdprConsentCallback() {
            @Override
            public void onConsentGranted() {
                initGdprStatusRequest();
            }

            @Override
            public void onConsentDenied() {
                initGdprStatusRequest();
            }

            @Override
            public void onConsentError(String errorMsg) {
                initGdprStatusRequest();
            }
        });
    }

    /**
     * May run more than once, after each consent check. Each run gives the adapter a fresh item
     * list from the presenter and attaches the listener again.
     */
    private void initRecyclerView(boolean isInEuropeanEconomicArea, boolean hasGrantedGdprConsent) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);

        recyclerAdapter = getRecyclerAdapter();
        recyclerAdapter.setSettingsRecyclerItems(
                settingsPresenter.getItemModelList(getContext(), isInEuropeanEconomicArea, hasGrantedGdprConsent));
        recyclerAdapter.setOnItemEventListener(itemEventListener);
        mainRecyclerView.setAdapter(recyclerAdapter);

        // recyclerView ItemDecoration
        if(mainRecyclerView.getItemDecorationCount() == 0) {
            try {
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                        getActivity().getApplicationContext(),
                        LinearLayoutManager.VERTICAL);
                mainRecyclerView.addItemDecoration(dividerItemDecoration);
            } catch (NullPointerException e) {
                Timber.e(e);
            }
        }

        mainRecyclerView.setLayoutManager(layoutManager);
    }
    /**
     * A general confirmation dialog titled with the row's text. The tapped row view is passed on
     * so the chosen handler updates that row's icon or label.
     */
    private void showNewDialog(final View view, final SettingsItemModel settingsRecyclerItem) {
        SettingsDialogFragment dialog = SettingsDialogFragment.newInstance(
                settingsRecyclerItem.getText());
        dialog.setDialogButtonClickListener(new SettingsDialogFragment.DialogButtonClickListener() {
            @Override
            public void clickPositive() {
                handleDialogPositiveClick(view, settingsRecyclerItem);
            }
        });
        dialog.show(getFragmentManager(), SettingsDialogFragment.class.getSimpleName());
    }
}
