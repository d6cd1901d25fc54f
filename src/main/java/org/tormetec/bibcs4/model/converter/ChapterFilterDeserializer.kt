/*
 * Reads a ChapterFilter from a JSON string value through the same string constructor that the Room
 * converter uses; a non-primitive element makes asJsonPrimitive throw.
 */
package org.tormetec.bibcs4.model.converter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import org.tormetec.bibcs4.model.ChapterFilter

/**
 * GSON converter for [ChapterFilter]
 */
object ChapterFilterDeserializer : JsonDeserializer<ChapterFilter> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ChapterFilter = ChapterFilter(json.asJsonPrimitive.asString)
}
