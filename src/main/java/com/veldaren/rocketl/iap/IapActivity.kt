package com.veldaren.rocketl.iap

import androidx.appcompat.app.AppCompatActivity

/** The premium offer screen a push opens (extras "event_source", "push_id"). */
class IapActivity : AppCompatActivity()
