/*
 * Streams audio to a recognition server over a WebSocket and relays interim and final transcripts,
 * volume, errors and completion to iCallback. startRecognize registers a network listener and
 * queues a connect on the shared recognition executor. pushAudio sends each chunk with a signature
 * header, connecting or waiting first if needed. stopRecognize queues an end-of-stream frame.
 * Connection state lives in mState, moved by connectWS and the client callbacks, and
 * submitFinished reports completion at most once per instance through isFinished.
 */
package com.fenrorex.library.wespeech.recognize

import android.content.Context

import com.fenrorex.device.KeyImpl
import com.fenrorex.library.wespeech.Helper
import com.fenrorex.library.wespeech.entity.Result
import com.fenrorex.logger.Logger
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.Converter
import com.fenrorex.universal.utils.Utils

import java.net.URI
import java.util.Arrays
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

internal class WSChannel(private val context: Context, private val config: Config) {

    /**
     * Connection states held in mState; connectWS moves DISCONNECTED to CONNECTING, onOpen moves
     * it to CONNECTED, and onClose or onError move it back to DISCONNECTED.
     */
    private val STATE_DISCONNECTED: Int = 2
    private val STATE_CONNECTING: Int = 1
    private val STATE_CONNECTED: Int = 0

    var iCallback: ICallback? = null
    private var mClient: WebSocketClient? = null
    private val mState: AtomicInteger = AtomicInteger(STATE_DISCONNECTED)

    var isRecognizing = false
        private set
    private var isFinished = false
    /**
     * Updated by the network listener; while false, connectWS returns at once, so sending only
     * waits out its timeout.
     */
    private var isNetworkValid = true

    private fun registerNetworkListener() {
        val cls = javaClass.name
        Network.register(cls, object : Network.ICallback {
            override fun onNetworkTransform(connected: Boolean, type: Int) {
                isNetworkValid = connected
                if (connected && isRecognizing) {
                    // Runs on its own thread, so the listener returns without waiting up to three
                    // seconds in waitConnected.
                    Thread { connectWS() }.start()
                }
            }
        })
    }

    private fun unregisterNetworkListener() {
        val cls = javaClass.name
        Network.unregister(cls)
    }

    /**
     * start recognize
     */
    fun startRecognize() {
        isRecognizing = true
        registerNetworkListener()
        // Drops tasks still queued from an earlier session, such as stale audio or end frames,
        // before the new connect is queued.
        thread.queue.clear()
        thread.execute { connectWS() }
    }

    /**
     * stop recognize
     */
    fun stopRecognize() {
        if (isRecognizing) {
            unregisterNetworkListener()
            // isRecognizing is cleared inside the queued task, not right away, so audio tasks that
            // run before this one still see an active session and are sent.
            thread.execute {
                isRecognizing = false
                endFrame()
            }
        }
    }

    /**
     * push audio data
     *
     * @param audio: audio data to push
     */
    fun pushAudio(audio: ByteArray) {
        thread.execute { continuesFrame(audio) }
    }

    /**
     * get language id for this session
     *
     * @return current language id
     */
    fun getLanguageId() = config.language.id

    /**
     * continues Frame
     */
    private fun continuesFrame(audio: ByteArray) {
        if (isAllowSend()) {
            iCallback?.onVolume(config.sessionId, Utils.volumeMeasure(audio))

            // The signature covers only the first 100 bytes; Arrays.copyOf pads shorter chunks
            // with zeros, so a 64-byte chunk is signed as its 64 bytes plus 36 zeros.
            val prefix = Helper.genSignature(Arrays.copyOf(audio, 100))
            val content = "{Sign:$prefix}\r\n\r\n".toByteArray()

            val buffer = ByteArray(content.size + audio.size)
            System.arraycopy(content, 0, buffer, 0, content.size)
            System.arraycopy(audio, 0, buffer, content.size, audio.size)

            mClient?.send(buffer)
        }
    }

    /**
     * end Frame
     */
    private fun endFrame() {
        val content = "{Sign:${Helper.genSignature("EOS")}}\r\n\r\nEOS"
        // With no open connection the end frame cannot go out, so completion is reported directly;
        // otherwise the server's final message triggers submitFinished and the close.
        if (mState.get() == STATE_CONNECTED) mClient?.send(content) else submitFinished()
    }

    /**
     * check is allow send
     *
     * @return is allow send audio data
     */
    private fun isAllowSend(): Boolean {
        // Tries to connect (waiting up to three seconds), then waits up to one more second; audio
        // is sent only if the socket is connected and the session is still active.
        if (isRecognizing) {
            if (mState.get() != STATE_CONNECTED) {
                connectWS()
            }

            if (mState.get() != STATE_CONNECTED) {
                Logger.i("wait send")
                waitSend(1000)
            }
        } else {
            Logger.i("not recognizing, discard audio")
        }

        return mState.get() == STATE_CONNECTED && isRecognizing
    }

    /**
     * submit finished
     */
    private fun submitFinished() {
        // Requires the session to be stopped, so a close or error during active recognition
        // reports no finish; isFinished is never reset, so later calls do nothing.
        if (!isRecognizing && !isFinished) {
            isFinished = true
            iCallback?.onFinished(config.sessionId)
        }
    }

    /**
     * converter target text
     *
     * @param text: text to converter
     * @return converter text
     */
    private fun converter(text: String): String {
        var result = text
        // Language id 2 gets its transcripts converted to traditional Chinese.
        if (config.language.id == 2) {
            result = Converter.chineseToTraditional(context, text)
        }
        return result
    }

    /**
     * wait for ws connected
     *
     * @param timeMS : timeout time
     */
    private fun waitConnected(timeMS: Long) {
        val delay = 10L
        // Polls every 10 ms, so 3000 ms gives 300 polls; it stops early once the state leaves
        // CONNECTING or recognition stops.
        var count = timeMS / delay
        while (mState.get() == STATE_CONNECTING && isRecognizing && count-- > 0) {
            sleep(delay)
        }
    }

    /**
     * wait for send
     *
     * @param timeMS : timeout time
     */
    private fun waitSend(timeMS: Long) {
        val delay = 10L
        var count = timeMS / delay
        while (mState.get() != STATE_CONNECTED && isRecognizing && count-- > 0) {
            sleep(delay)
        }
    }

    /**
     * sleep
     *
     * @param timeMS: time to sleep
     */
    private fun sleep(timeMS: Long) {
        try {
            Thread.sleep(timeMS)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     *  connect server for recognize
     */
    internal fun connectWS() {
        if (!isNetworkValid) {
            return
        }

        // Only the caller that wins this swap builds a client; concurrent callers skip it and just
        // wait, and when already connected waitConnected returns at once.
        if (mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)) {
            val hostUrl = KeyImpl.getProvider0WsUrl()
            mClient = MyWebsocketClient(URI(hostUrl))
            mClient?.connect()
        }

        waitConnected(3000)
    }

    /**
     * is stream recognize
     *
     * @return is stream recognize
     */
    private fun isStreamRecognize(): Boolean {
        return config.recogMode == 1
    }

    /**
     * Looked up through ExecutorManager on every access rather than stored.
     */
    private val thread: ThreadPoolExecutor
        get() = ExecutorManager.build().recognitionThread

    private inner class MyWebsocketClient(url: URI) : WebSocketClient(url) {

        override fun onOpen(handshakedata: ServerHandshake?) {
            Logger.i("onOpen : $handshakedata")
            mState.set(STATE_CONNECTED)
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            Logger.i("onClose, code : $code, reason : $reason")
            mState.set(STATE_DISCONNECTED)
            submitFinished()
        }

        override fun onMessage(message: String?) {
            try {
                val result = GsonFactory.getGson().fromJson(message, Result::class.java)
                val transcript = if (result.transcript.isNotEmpty()) {
                    converter(result.transcript)
                } else ""
                // finalX 0 carries an interim transcript and 1 a final one; other values are
                // ignored.
                when (result.finalX) {
                    0 ->{ // middle
                        if (transcript.isNotEmpty()) {
                            iCallback?.onInterimResults(config.sessionId, config.language.id, transcript)
                        }
                    }
                    1 ->{ // final
                        val recogResult = RecognitionResult(
                                config.language, transcript, config.sessionId, isStreamRecognize(),true)
                        // An empty final transcript is still delivered after stop, so the caller
                        // gets a last result before completion and the normal close with code
                        // 1000.
                        if (transcript.isNotEmpty() || !isRecognizing) {
                            iCallback?.onResult(recogResult)
                        }
                        if (!isRecognizing) {
                            submitFinished()
                            mClient?.close(1000, "end recognize")
                        }
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(ex: Exception?) {
            Logger.i("onError, ${ex?.message}")
            mState.set(STATE_DISCONNECTED)
            // Reports error code 9000 for every socket error; the state reset lets the next
            // isAllowSend reconnect.
            iCallback?.onError(config.sessionId, 9000)
            submitFinished()
        }

    }

}
