/*
 * Writes a ChapterFilter to JSON as a single string primitive made from its toString, so the JSON
 * form follows however ChapterFilter renders itself.
 */
package org.tormetec.bibcs4.model.converter

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import org.tormetec.bibcs4.model.ChapterFilter

/**
 * GSON converter for [ChapterFilter], the counterpart of [ChapterFilterDeserializer]
 */
object ChapterFilterSerializer : JsonSerializer<ChapterFilter> {
    override fun serialize(
        src: ChapterFilter,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement = JsonPrimitive(src.toString())
}
