package com.veldaren.rocketl.iap

import androidx.appcompat.app.AppCompatActivity

/** The discount offer screen a push opens (extras "event_source", "push_id"). */
class DiscountActivity : AppCompatActivity()
