/*
 * Holds a search row's icon, label and ad-label views, found once when the row is built so later
 * binding reuses them without searching again.
 */
package com.veldaren.rocketl.allapps;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.myhomescreen.messenger.home.emoji.lite.R;

class SearchAppsViewHolder extends RecyclerView.ViewHolder {

    ImageView iv;
    TextView tv;
    TextView adTv; //"Ad" text view of the row

    /**
     * Each field is null if the row layout lacks that id.
     */
    SearchAppsViewHolder(View itemView) {
        super(itemView);
        iv = itemView.findViewById(R.id.search_app_iv);
        tv = itemView.findViewById(R.id.search_app_tv);
        adTv = itemView.findViewById(R.id.search_app_ad_tv);
    }
}
