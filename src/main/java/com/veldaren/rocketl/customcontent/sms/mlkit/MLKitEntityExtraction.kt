/*
 * Wraps an ML Kit entity extractor that uses the English model, together with a helper that builds
 * extraction parameters for a message text.
 */
package com.veldaren.rocketl.customcontent.sms.mlkit

import com.google.mlkit.nl.entityextraction.EntityExtraction
import com.google.mlkit.nl.entityextraction.EntityExtractionParams
import com.google.mlkit.nl.entityextraction.EntityExtractor
import com.google.mlkit.nl.entityextraction.EntityExtractorOptions

/** The entity extractor (links, phone numbers...) for message texts. */
class MLKitEntityExtraction {
    /**
     * The client is created once for each instance of this class.
     */
    val entityExtractor: EntityExtractor =
        EntityExtraction.getClient(EntityExtractorOptions.Builder(EntityExtractorOptions.ENGLISH).build())

    /**
     * The parameters carry only the text and use the builder's defaults.
     */
    fun getEntityExtractionParams(text: String): EntityExtractionParams = EntityExtractionParams.Builder(text).build()
}
