package com.veldaren.rocketl.emojistore.ui

import androidx.appcompat.app.AppCompatActivity

/** The seasonal offer screen a push opens (extras buttonText, originalPrice, title, image, description). */
class SeasonalPushActivity : AppCompatActivity()
