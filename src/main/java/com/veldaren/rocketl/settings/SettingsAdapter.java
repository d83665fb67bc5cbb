/*
 * Binds a list of models to SettingsItemView rows. Each view gets one click listener when it is
 * created, and on a click the listener asks the row for the model it currently shows, so a
 * recycled view reports the model it was bound to last. Replacing the list redraws all rows.
 */
package com.veldaren.rocketl.settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The settings rows, each a SettingsItemView; a tap hands the row and its model to the listener. */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    public interface OnItemEventListener {
        void onClick(View rowView, SettingsItemModel item);
    }

    private List<SettingsItemModel> items = new ArrayList<>();
    private OnItemEventListener listener;

    public void setSettingsRecyclerItems(List<SettingsItemModel> items) {
        // The given list is kept, not copied, so changes made to it afterwards show only after
        // another call or notify.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemEventListener(OnItemEventListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // false here because RecyclerView attaches the row itself.
        final SettingsItemView row = SettingsItemView.inflate(parent, false);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it can be set after rows exist; while
                // none is set, taps are ignored.
                if (listener != null) listener.onClick(row, row.getItem());
            }
        });
        return new ViewHolder(row);
    }

    /**
     * The cast holds because every holder is created in onCreateViewHolder around a
     * SettingsItemView.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ((SettingsItemView) holder.itemView).bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
