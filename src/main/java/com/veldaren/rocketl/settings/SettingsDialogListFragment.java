/*
 * Shows a single-choice list dialog whose title comes in the fragment arguments, and hands the
 * tapped SettingsItemModel to a listener that the host sets after creating the fragment. The
 * title's prefix decides whether SettingsItemPresenter supplies search-engine or unlock choices.
 * Create it with newInstance so that onCreateDialog finds the title. The listener is a plain
 * field, not an argument, so a fragment the system recreates has none until setItemClickListener
 * is called again.
 */
package com.veldaren.rocketl.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.myhomescreen.messenger.home.emoji.lite.R;

import java.util.List;

/**
 * Lets the user pick one choice of a setting. The list follows the title: the search engine row
 * ("<label>: <engine>") gets the search engines, any other row the unlock types.
 */
public class SettingsDialogListFragment extends DialogFragment {

    public interface OnItemClickListener {
        void onItemClick(SettingsItemModel item);
    }

    /**
     * Null until setItemClickListener is called; while it is null, taps only close the dialog.
     */
    private OnItemClickListener itemClickListener;

    public static SettingsDialogListFragment newInstance(String title) {
        SettingsDialogListFragment fragment = new SettingsDialogListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws when the fragment was made without arguments, and a missing
        // "title" key gives null here.
        String title = requireArguments().getString("title");
        SettingsItemPresenter presenter = SettingsItemPresenter.getInstance(requireContext());
        // Any title that does not start with the search-engine label, the unlock row's title
        // included, gets the unlock choices.
        final List<SettingsItemModel> items = title.startsWith(getString(R.string.settings_pref_search_engine))
                ? presenter.getSearchEngineSelections(requireContext())
                : presenter.getUnlockSelections(requireContext());
        // Labels are copied in list order, so the index the dialog reports for a tap is also the
        // index into items.
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = items.get(i).getText();
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same items list captured when the dialog was built, so
                        // the listener gets the whole model, not just its label.
                        if (itemClickListener != null) itemClickListener.onItemClick(items.get(which));
                    }
                })
                .create();
    }
}
