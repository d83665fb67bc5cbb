/*
 * Shows featured videos as cards, each with a title and a thumbnail that Glide loads from the
 * item's URL. Even positions get a 20 pixel right margin, odd positions a 20 pixel left one, and
 * every card gets 40 pixels above and below. Tapping a card opens DailyMotionPlayerActivity with
 * the video's id as the "id" extra and logs a click event. The item count follows the list passed
 * in.
 */
package com.veldaren.rocketl.views.adfeed.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.ads.models.featuredVideos.FeaturedVideo
import com.veldaren.rocketl.ads.videos.DailyMotionPlayerActivity
import com.veldaren.rocketl.util.Utils

class FeaturedVideosAdapter(private val context: Context,private val dataSet: List<FeaturedVideo>) : RecyclerView.Adapter<FeaturedVideosAdapter.ViewHolder>() {

    /**
     * Looks up the four subviews once per inflated item so that rebinding doesn't search the view
     * tree again.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val videoThumbnail: ImageView = view.findViewById(R.id.videoThumbnail)
        val card: CardView = view.findViewById(R.id.videoCardView)
        val topVideoTag: ImageView = view.findViewById(R.id.img_top_video_tag)
        val title: TextView = view.findViewById(R.id.txt_video_title)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_feed_videos, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val params : ViewGroup.MarginLayoutParams?= viewHolder.card.layoutParams as? ViewGroup.MarginLayoutParams
        // For example, position 3 is odd and gets left 20, right 0. Position 4 gets left 0, right
        // 20.
        if ((position)%2==0) {
            params?.setMargins(0,40,20,40)
        } else {
            params?.setMargins(20,40,0,40)
        }

        // Only the first position shows the top-video tag.
        viewHolder.topVideoTag.visibility = if (position == 0) View.VISIBLE else View.GONE

        // Assigning the params back makes the card apply the new margins on its next layout.
        viewHolder.card.layoutParams = params
        viewHolder.title.text = dataSet[position].title
        Glide.with(context).load(dataSet[position].thumbnail).into(viewHolder.videoThumbnail)

        // The listener keeps the position from this bind and reads the id from the list when the
        // card is tapped.
        viewHolder.card.setOnClickListener {
            val intent = Intent(context, DailyMotionPlayerActivity::class.java)
            intent.putExtra("id", dataSet[position].id)
            context.startActivity(intent)
            Utils.trackEvent("daily_motion_content_clicked")
        }
    }

    override fun getItemCount() = dataSet.size
}
