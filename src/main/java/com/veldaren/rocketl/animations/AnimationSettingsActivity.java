/*
 * Lists the weather animations as settings rows and marks the one the presenter keeps with a
 * check. A tap stores the row's data string through the presenter and redraws the checks, so the
 * rows match the stored choice.
 */
package com.veldaren.rocketl.animations;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.settings.SettingsAdapter;
import com.veldaren.rocketl.settings.SettingsItemModel;
import com.veldaren.rocketl.settings.SettingsItemPresenter;

import java.util.List;

/** The launcher animation settings screen: the weather animations, the kept one checked; a tap keeps another. */
public class AnimationSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_launcher_animations);
        setContentView(R.layout.fragment_settings_launcher);
        final SettingsItemPresenter presenter = SettingsItemPresenter.getInstance(this);
        final List<SettingsItemModel> animations = presenter.getWeatherAnimations(this);
        final SettingsAdapter adapter = new SettingsAdapter();
        adapter.setOnItemEventListener(new SettingsAdapter.OnItemEventListener() {
            @Override
            public void onClick(View rowView, SettingsItemModel item) {
                presenter.setWeatherAnimation(item.getDataString());
                showPicked(adapter, animations, item.getDataString());
            }
        });
        // The first marks come from the stored choice, before the adapter is attached to the list.
        showPicked(adapter, animations, presenter.getWeatherAnimation());
        RecyclerView list = findViewById(R.id.recyclerView_settings_launcher_main);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    /** Checks the row of the {@code picked} animation and no other. */
    private void showPicked(SettingsAdapter adapter, List<SettingsItemModel> animations, String picked) {
        for (SettingsItemModel animation : animations) {
            // A drawable of 0 clears the check. A row whose data string is null is never checked,
            // even when picked is null.
            animation.setDrawable(animation.getDataString() != null && animation.getDataString().equals(picked) ? R.drawable.ic_check : 0);
            animation.setDrawableTint(ContextCompat.getColor(this, R.color.primary));
        }
        // Each pick hands the whole updated list to the adapter again, not only the rows that
        // changed.
        adapter.setSettingsRecyclerItems(animations);
    }
}
