/*
 * Shows one image full screen. Glide loads the first string of the extra_images array into the
 * view, and toolbar_title becomes the activity title.
 */
package com.veldaren.rocketl.views.gallery

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

/** Shows an MMS image full screen (extras: extra_images, toolbar_title). */
class FullScreenGalleryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("toolbar_title")
        val image = ImageView(this).also { setContentView(it) }
        // Only the first entry is shown; a missing or empty array leaves the view blank.
        intent.getStringArrayExtra("extra_images")?.firstOrNull()?.let { Glide.with(this).load(it).into(image) }
    }
}
