package com.veldaren.rocketl.emojistore.ui

import androidx.appcompat.app.AppCompatActivity

/** The emoji store screen a push opens (extras "event_source", "push_id"). */
class EmojiActivity : AppCompatActivity()
