// Stand-in for ML Kit entity extraction (not served): finds links and phone numbers in the text with Android's patterns.
package com.google.mlkit.nl.entityextraction

import android.util.Patterns
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object EntityExtraction {
    @JvmStatic
    fun getClient(options: EntityExtractorOptions) = EntityExtractor()
}

class EntityExtractorOptions private constructor() {
    class Builder(val modelIdentifier: String) {
        fun build() = EntityExtractorOptions()
    }

    companion object {
        const val ENGLISH = "english"
    }
}

class EntityExtractionParams private constructor(val text: String) {
    class Builder(private val text: String) {
        fun build() = EntityExtractionParams(text)
    }
}

class Entity(val type: Int) {
    companion object {
        const val TYPE_PHONE = 1
        const val TYPE_URL = 2
    }
}

class EntityAnnotation(val start: Int, val end: Int, val annotatedText: String, val entities: List<Entity>)

/** Has no model to fetch; annotate() reports each URL, then each phone number outside them, with its place in the text. */
class EntityExtractor {
    fun downloadModelIfNeeded(): Task<Void> = Tasks.forResult(null)

    fun annotate(params: EntityExtractionParams): Task<List<EntityAnnotation>> {
        val found = ArrayList<EntityAnnotation>()
        for ((type, pattern) in listOf(Entity.TYPE_URL to Patterns.WEB_URL, Entity.TYPE_PHONE to Patterns.PHONE)) {
            val m = pattern.matcher(params.text)
            while (m.find()) if (found.none { m.start() < it.end && it.start < m.end() }) {
                found.add(EntityAnnotation(m.start(), m.end(), m.group(), listOf(Entity(type))))
            }
        }
        return Tasks.forResult(found.sortedBy { it.start })
    }
}
