/*
 * Holds endpoint addresses and protocol flag values for cloud speech synthesis, translation and
 * recognition, plus two helpers: one builds a Gson type for a generic class, the other gathers
 * translation glossaries from stored key configs.
 */
package com.fenrorex.library.cloud

import android.content.Context
import com.fenrorex.universal.entity.key.Glossary
import com.fenrorex.universal.utils.ConfigUtils
import com.google.gson.reflect.TypeToken

object DOSConstant {
    const val SYNTHESIS_URL = "https://tts-api.cloud.example/apitts"
    const val TRANSLATE_URL = "https://translate-api.cloud.example/apitranslat"
    const val RECOGNIZE_URL = "https://stt-api.cloud.example/apistt"

    const val ENCODING_AMR = 2
    const val ENCODING_PCM = 1

    const val START_RECOGNIZE = "0"
    const val STOP_RECOGNIZE = "1"

    const val TRUE = 1
    const val FALSE = 0
    const val COMPLETED = "1"

    /**
     * Reification lets the anonymous TypeToken subclass keep full type arguments such as
     * List<Glossary>, which Gson needs to deserialize generics.
     */
    inline fun <reified T> genericType() = object : TypeToken<T>() {}.type

    fun getGlossaries(context: Context): List<Glossary>? {
        val list = ArrayList<Glossary>()
        (0..20).forEach {
            ConfigUtils.getKey(context, it)?.translate?.glossary?.let {
                glossary ->
                glossary.provider = it
                list.add(glossary)
            }
        }
        // Returns null instead of an empty list when no index yields a glossary.
        return if (list.isEmpty()) null else list
    }
}
