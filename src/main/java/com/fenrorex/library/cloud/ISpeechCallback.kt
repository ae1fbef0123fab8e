/*
 * Callbacks for connection changes and for recognition and synthesis replies, each carrying a
 * state and a Speech.
 */
package com.fenrorex.library.cloud

import com.fenrorex.universal.entity.language.Speech

interface ISpeechCallback {

    fun onConnected()

    fun onDisconnected()

    fun onRecognition(state: Int, speech: Speech)

    fun onSynthesis(state: Int, speech: Speech)

}
