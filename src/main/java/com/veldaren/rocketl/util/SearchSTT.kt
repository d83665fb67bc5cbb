/*
 * Runs speech-to-text for an activity and reports the first recognized phrase, a failure, or a 0
 * to 100 volume level through OnSSTResultListener. start takes one of three paths: asking for
 * permission, listening with an in-app SpeechRecognizer, or launching the recognizer activity.
 * Only the in-app path drives the RecognitionListener callbacks here. The other two paths answer
 * in the activity's own permission-result and activity-result handlers. stop releases the
 * recognizer that start created.
 */
package com.veldaren.rocketl.util

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Voice search: asks for the microphone (request code 100) first, then listens with the device's
 * recognizer, or hands over to the recognizer activity (request code 122) when there is none.
 */
class SearchSTT(private val activity: Activity?) : RecognitionListener {
    /**
     * Optional; while it is null, results and volume changes are dropped.
     */
    private var listener: OnSSTResultListener? = null
    /**
     * Non-null only after start has taken the in-app path, until stop is called.
     */
    private var recognizer: SpeechRecognizer? = null

    fun setResultListener(listener: OnSSTResultListener) {
        this.listener = listener
    }

    fun start() {
        // Without an activity, start does nothing.
        val activity = activity ?: return
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // This only asks for the permission and does not listen; start has to be called again
            // after the user grants it.
            activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 100)
        } else if (SpeechRecognizer.isRecognitionAvailable(activity)) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity).apply {
                setRecognitionListener(this@SearchSTT)
                startListening(intent)
            }
        } else {
            // The recognized text from this screen comes back to the activity's onActivityResult
            // under request code 122, not through onResults.
            activity.startActivityForResult(intent, 122)
        }
    }

    fun stop() {
        recognizer?.destroy()
        recognizer = null
    }

    override fun onResults(results: Bundle?) {
        // Only the top-ranked hypothesis is used; a missing or empty list counts as a failure.
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
        if (text != null) listener?.onSuccess(text) else listener?.onFailure()
    }

    override fun onError(error: Int) {
        listener?.onFailure()
    }

    /** The level in dB (about -2 to 10) as 0 to 100. */
    override fun onRmsChanged(rmsdB: Float) {
        // Linear map clamped to 0 to 100: -2 dB gives 0, 10 dB gives 100, and 4 dB gives (4 + 2) *
        // 100 / 12 = 50.
        listener?.onVolumeChanged(((rmsdB + 2) * 100 / 12).coerceIn(0f, 100f).toDouble())
    }

    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}

    interface OnSSTResultListener {
        fun onSuccess(text: String)
        fun onFailure()
        fun onVolumeChanged(volume: Double)
    }
}
