// Stand-in for ML Kit entity extraction (not served): finds links, dates, tracking numbers and phone numbers in the text with patterns.
package com.google.mlkit.nl.entityextraction

import android.util.Patterns
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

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

open class Entity(val type: Int) {
    fun asDateTimeEntity(): DateTimeEntity? = this as? DateTimeEntity

    companion object {
        const val TYPE_PHONE = 1
        const val TYPE_URL = 2
        const val TYPE_ADDRESS = 3
        const val TYPE_EMAIL = 4
        const val TYPE_DATE_TIME = 5
        const val TYPE_TRACKING_NUMBER = 6
        const val TYPE_IBAN = 7
        const val TYPE_ISBN = 8
        const val TYPE_PAYMENT_CARD = 9
        const val TYPE_FLIGHT_NUMBER = 10
    }
}

class DateTimeEntity(val timestampMillis: Long) : Entity(TYPE_DATE_TIME)

class EntityAnnotation(val start: Int, val end: Int, val annotatedText: String, val entities: List<Entity>)

/** Has no model to fetch; annotate() reports each URL, date (2027-05-03 or May 3, 2027), UPS tracking number, then phone number outside those found before, with its place in the text. */
class EntityExtractor {
    fun downloadModelIfNeeded(): Task<Void> = Tasks.forResult(null)

    /**
     * Unlike ML Kit, which annotates with a downloaded model and also finds addresses, emails,
     * IBANs, flight numbers and more, this stub matches only URLs, two date forms, 1Z tracking
     * numbers and phone numbers, and needs no model download first.
     */
    fun annotate(params: EntityExtractionParams): Task<List<EntityAnnotation>> {
        val found = ArrayList<EntityAnnotation>()
        for ((type, pattern) in listOf(Entity.TYPE_URL to Patterns.WEB_URL, Entity.TYPE_DATE_TIME to DATE, Entity.TYPE_TRACKING_NUMBER to TRACKING, Entity.TYPE_PHONE to Patterns.PHONE)) {
            val m = pattern.matcher(params.text)
            while (m.find()) if (found.none { m.start() < it.end && it.start < m.end() }) {
                val entity = if (type != Entity.TYPE_DATE_TIME) Entity(type) else DateTimeEntity(
                    SimpleDateFormat(if (m.group()[0].isDigit()) "yyyy-MM-dd" else "MMM d, yyyy", Locale.US).parse(m.group())!!.time)
                found.add(EntityAnnotation(m.start(), m.end(), m.group(), listOf(entity)))
            }
        }
        return Tasks.forResult(found.sortedBy { it.start })
    }

    private companion object {
        val DATE: Pattern = Pattern.compile("\\b(\\d{4}-\\d{2}-\\d{2}|(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) \\d{1,2}, \\d{4})\\b")
        val TRACKING: Pattern = Pattern.compile("\\b1Z[0-9A-Z]{16}\\b")
    }
}
