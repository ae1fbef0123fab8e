/*
 * Streams recorded audio to a speech WebSocket server through OkHttp and reports volume, errors
 * and completion through iCallback. startRecognize registers a network listener and connects,
 * pushAudio queues frames, and stopRecognize queues an end marker, all on one executor. mState is
 * shared by caller threads and OkHttp listener callbacks: compareAndSet moves it from disconnected
 * to connecting, onOpen sets connected, and onFailure or onClosed resets it. Frame senders block
 * by polling mState until the socket opens or a timeout passes. Incoming server messages are only
 * logged.
 */
package com.fenrorex.library.wespeech.recognize

import android.content.Context
import com.fenrorex.device.KeyImpl
import com.fenrorex.library.wespeech.Helper
import com.fenrorex.logger.Logger
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.Converter
import com.fenrorex.universal.utils.Utils
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class WSChannelInvalid(private val context: Context, private val config: Config) : WebSocketListener() {

    private val commonUrl = KeyImpl.getProvider0WsUrl()

    private val nicheUrl = KeyImpl.getProvider0WsNicheUrl()

    private var mClient: WebSocket? = null

    private val STATE_DISCONNECTED = 2
    private val STATE_CONNECTING = 1
    private var STATE_CONNECTED = 0
    /**
     * Starts disconnected; onFailure and onClosed return it there so that connectWS can open a new
     * socket.
     */
    private val mState = AtomicInteger(STATE_DISCONNECTED)

    var isRecognizing = false
        private set

    var iCallback: ICallback? = null

    private var isFinished = false

    private var StatusFirstFrame = 0
    private val StatusContinueFrame = 1
    private val StatusLastFrame = 2
    private var mStatus = StatusFirstFrame

    /**
     * Written by the network callback and read by connectWS, which does nothing while this is
     * false.
     */
    private var isNetworkValid = true

    private fun registerNetworkListener() {
        Network.register(javaClass.name, object : Network.ICallback {
            override fun onNetworkTransform(available: Boolean, type: Int) {
                isNetworkValid = available
                if (available && isRecognizing)
                    // Uses a new thread because connectWS can block for up to 3000 ms in
                    // waitConnected.
                    Thread(Runnable { connectWS() }).start()
            }
        })
    }

    private fun unregisterNetworkListener() {
        Network.unregister(javaClass.name)
    }

    fun startRecognize() {
        isRecognizing = true
        Logger.i("hello :  " + Helper.genSignature("hello"))
        registerNetworkListener()
        // Drops tasks still waiting in the executor queue, such as frames pushed earlier, before
        // the connect task is queued.
        thread.queue.clear()
        thread.execute {
            connectWS()

        }
    }

    fun stopRecognize() {
        isRecognizing = false
        unregisterNetworkListener()
        // Runs on the same executor as the audio frames, so the end marker is queued after frames
        // already pushed.
        thread.execute {
            endFrame()
        }
    }

    fun pushAudio(audio: ByteArray) {
        thread.execute {
            continuesFrame(audio)
        }

    }

    fun getLanguageId(): Int {
        return config.language.id
    }

    private fun startFrame(audio: ByteArray) {
    }

    private fun continuesFrame(audio: ByteArray) {


        // May block here for up to about 4 seconds: 3000 ms inside connectWS plus 1000 ms in
        // waitSend.
        if (isAllowSend()) {
            iCallback?.onVolume(config.sessionId, Utils.volumeMeasure(audio))
            // Each frame carries a signature header computed over the first 100 bytes of audio
            val content = "{Sign:${Helper.genSignature(audio.copyOf(100))}}\r\n\r\n"
            val cbytes = content.toByteArray()
            // The header bytes come first and the raw audio follows them, so the buffer holds
            // exactly cbytes.size + audio.size bytes.
            val buffer = ByteArray(audio.size + cbytes.size)
            System.arraycopy(cbytes, 0, buffer, 0, cbytes.size)
            System.arraycopy(audio, 0, buffer, cbytes.size, audio.size)
            mClient?.send(ByteString.of(ByteBuffer.wrap(buffer)))
        }

    }

    private fun toString(audio: ByteArray): String {
        return String(audio)
    }

    private fun endFrame() {
        val content = "Sign:EOS\r\n\r\nEOS"
        mClient?.send(content)


    }

    private fun sendDataFrame(content: String) {

        val verify = "Sign:${Helper.genSignature(content)}\r\n\r\n"
        mClient?.send(verify)

    }

    private fun isAllowSend(): Boolean {
        if (isRecognizing) {
            if (mState.get() != STATE_CONNECTED) connectWS()
            if (mState.get() != STATE_CONNECTED) {
                Logger.i("wait send")
                waitSend(1000)
            }
        } else {
            Logger.i("not recognizing, discard audio")
        }
        // Returns true only when the socket is connected and recognition has not been stopped
        // while waiting.
        return mState.get() == STATE_CONNECTED && isRecognizing
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        Logger.i("onOpen : " + response.body?.string())
        startFrame(byteArrayOf(0))
        // State changes only at this point, which ends the polling loops in waitConnected and
        // waitSend.
        mState.set(STATE_CONNECTED)

    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        mState.set(STATE_DISCONNECTED)
        try {
            // The value 9000 is reported when the failure has no HTTP response.
            val code = response?.code ?: 9000
            iCallback?.onError(config.sessionId, code)
            Logger.w("error code： $code")
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        super.onMessage(webSocket, bytes)
        Logger.i("message bytes: " + bytes.toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        Logger.i("message : $text")
    }

    private fun converter(text: String): String {
        var result: String = text
        if (config.language.id == 2)
            result = Converter.chineseToTraditional(context, text)


        return result
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        Logger.w("onClosed, code : $code, reason : $reason")
        mState.set(STATE_DISCONNECTED)
        // Reports finish at most once per instance because isFinished is never cleared, and only
        // after stopRecognize.
        if (!isRecognizing && !isFinished) {
            isFinished = true
            iCallback?.onFinished(config.sessionId)
        }
    }

    private fun waitConnected(timeMS: Long) {
        // Polls every 10 ms, so 3000 ms gives 300 checks; the loop stops early once the state
        // leaves CONNECTING or recognition stops.
        var count = timeMS / 10
        while (mState.get() == STATE_CONNECTING && isRecognizing && count-- > 0) sleep(10)
    }

    private fun waitSend(timeMS: Long) {
        var count = timeMS / 10
        while (mState.get() != STATE_CONNECTED && isRecognizing && count-- > 0) sleep(10)
    }

    private fun sleep(timeMS: Long) {
        try {
            Thread.sleep(timeMS)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun connectWS() {
        if (!isNetworkValid) return
        // Only the caller that wins this swap opens a socket; concurrent callers skip ahead and
        // just wait.
        if (mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)) {
            val hostUrl = commonUrl
            val client = OkHttpClient.Builder()
                    .build()
            val request = Request.Builder().url(hostUrl).build()
            mClient = client.newWebSocket(request, this)
        }
        // Also waits when another thread started the connection, so every caller blocks while the
        // state is connecting.
        waitConnected(3000)
    }

    private val thread: ThreadPoolExecutor
        get() = ExecutorManager.build().recordThread
}
