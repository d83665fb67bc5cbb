package com.veldaren.rocketl.emojistore.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The seasonal offer screen a push opens (extras buttonText, originalPrice, title, image, description): [SeasonalPushFragment] with them. */
class SeasonalPushActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, SeasonalPushFragment.newInstance(intent.extras)).commit()
        }
    }
}
