package com.veldaren.rocketl.customcontent.sms.prediction

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** The strip of word predictions above the reply bar; hidden while nothing is typed. */
class PredictionsView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    fun interface OnPredictionClickListener {
        fun onPredictionClick(prediction: String)
    }

    private var listener: OnPredictionClickListener? = null

    fun setOnPredictionClickListener(listener: OnPredictionClickListener) {
        this.listener = listener
    }

    fun onTextChanged(text: String) {
        visibility = if (text.isBlank()) GONE else VISIBLE
    }
}
