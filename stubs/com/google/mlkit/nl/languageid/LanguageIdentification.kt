// Stand-in for ML Kit language identification (not served): scores a text by the common words of a few languages.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class LanguageIdentificationOptions private constructor(val confidenceThreshold: Float) {
    class Builder {
        private var threshold = 0.5f
        fun setConfidenceThreshold(threshold: Float) = apply { this.threshold = threshold }
        fun build() = LanguageIdentificationOptions(threshold)
    }
}

object LanguageIdentification {
    @JvmStatic
    fun getClient(options: LanguageIdentificationOptions) = LanguageIdentifier(options.confidenceThreshold)
}

class LanguageIdentifier internal constructor(private val threshold: Float) {
    private val words = mapOf(
        "en" to setOf("the", "and", "is", "are", "you", "of", "to", "in", "it", "this", "with", "for", "on"),
        "es" to setOf("el", "la", "los", "las", "y", "es", "de", "que", "en", "un", "una", "por", "con"),
        "pt" to setOf("o", "a", "os", "as", "e", "é", "de", "que", "em", "um", "uma", "não", "com"),
        "fr" to setOf("le", "la", "les", "et", "est", "de", "que", "un", "une", "des", "pour", "avec", "dans")
    )

    /** The language whose common words make up the largest share of the text, or "und" below the threshold. */
    fun identifyLanguage(text: String): Task<String> {
        val tokens = text.lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        val best = words.mapValues { (_, set) -> tokens.count { it in set } }.maxByOrNull { it.value }
        val share = if (tokens.isEmpty() || best == null) 0f else best.value.toFloat() / tokens.size
        return Tasks.forResult(if (share >= threshold) best!!.key else "und")
    }
}
