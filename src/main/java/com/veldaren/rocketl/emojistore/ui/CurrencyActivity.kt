package com.veldaren.rocketl.emojistore.ui

import androidx.appcompat.app.AppCompatActivity

/** The coins screen a push opens (extras "event_source", "push_id"). */
class CurrencyActivity : AppCompatActivity()
