/*
 * Holds shared constants: speech synthesis, translation and recognition endpoints, audio encoding
 * codes, recognition start and stop flags, and flag values.
 */
package com.fenrorex.library.cloud

object DOSConstant {

    const val SYNTHESIS_URL = "https://tts-api.cloudvoice.example/apitts"
    const val TRANSLATE_URL = "https://translate-api.cloudvoice.example/apitranslat"
    const val RECOGNIZE_URL = "https://stt-api.cloudvoice.example/apistt"

    const val ENCODING_AMR = 2
    const val ENCODING_PCM = 1

    /**
     * These recognition flags are strings, unlike the integer encoding codes and TRUE and FALSE.
     */
    const val START_RECOGNIZE = "0"
    const val STOP_RECOGNIZE = "1"

    const val TRUE = 1
    const val FALSE = 0

    const val COMPLETED = "1"

}
