// Stand-in for ML Kit on-device translation (not served): no model, so translate() hands the text back unchanged and logs that.
package com.google.mlkit.nl.translate

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import java.io.Closeable

object TranslateLanguage {
    const val ENGLISH = "en"
    const val SPANISH = "es"
    const val PORTUGUESE = "pt"
    const val FRENCH = "fr"
}

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = TranslateLanguage.ENGLISH
        private var target = TranslateLanguage.ENGLISH
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions) = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) : DefaultLifecycleObserver, Closeable {
    private var closed = false

    /**
     * Unlike ML Kit, which downloads the language pair's model and waits for Wi-Fi when the
     * conditions ask for it, this stub fetches nothing and ignores the conditions.
     */
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> =
        if (closed) Tasks.forException(IllegalStateException("Translator closed")) else Tasks.forResult(null)

    fun translate(text: String): Task<String> {
        if (closed) return Tasks.forException(IllegalStateException("Translator closed"))
        Log.w("Translation", "No translation model (${options.sourceLanguage}->${options.targetLanguage}): text returned unchanged")
        return Tasks.forResult(text)
    }

    override fun onDestroy(owner: LifecycleOwner) = close()

    override fun close() {
        closed = true
    }
}
