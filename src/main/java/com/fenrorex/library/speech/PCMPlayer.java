/*
 * Streams raw PCM chunks through a single AudioTrack on a background thread. The constructor
 * builds a 16-bit mono streaming track at Config.SAMPLE_RATE_16K with the minimum buffer size and,
 * only if the track initializes, starts it playing and starts the thread. writeAudio queues
 * AudioData; the thread polls the queue, writes each chunk into the track and brackets every chunk
 * with onStartSpeak and onEndSpeak. destroy stops the thread, waits for it to end, then stops and
 * releases the track.
 */
package com.fenrorex.library.speech;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenrorex.library.app.Config;
import com.fenrorex.library.speech.player.AudioData;
import com.fenrorex.logger.Logger;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PCMPlayer {

    private AudioTrack mAudioTrack;

    private PlayThread mPlayThread;

    private PlayerCallback mCallback;

    public PCMPlayer(PlayerCallback cb){
        mCallback = cb;
        initPlayer();
    }


    /**
     * play, pause and stop act on the track directly and do not touch the queue or the thread.
     */
    public void play(){
        if (mAudioTrack != null)    mAudioTrack.play();
    }

    public void pause(){
        if (mAudioTrack != null)    mAudioTrack.pause();
    }

    public void stop(){
        if (mAudioTrack != null)    mAudioTrack.stop();
    }

    public void clean(){
        if (mPlayThread != null){
            mPlayThread.clean();
        }
    }

    public void destroy(){
        if (mPlayThread != null){
            // release lets run exit after its current chunk, so the join below returns once that
            // chunk is written.
            mPlayThread.release();
            // 等播放线程写完当前数据再释放 AudioTrack
            try {
                mPlayThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mPlayThread = null;
        }
        if (mAudioTrack != null){
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * 写入数据
     * @param audio
     */
    public void writeAudio(AudioData audio){
        if (mPlayThread != null){
            mPlayThread.putAudio(audio);
        }
    }

    /**
     * 初始化播放器
     */
    private void initPlayer(){
        int rateInHz = Config.SAMPLE_RATE_16K;
        int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        // 16-bit PCM means two bytes per mono sample, so a chunk's byte length is twice its sample
        // count.
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioTrack.getMinBufferSize(rateInHz,
                channelConfig, audioFormat);

        // MODE_STREAM with the minimum buffer: data is pushed in with write, which blocks until
        // the bytes fit in the buffer.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rateInHz, channelConfig,
                audioFormat, minBufferSize,AudioTrack.MODE_STREAM);
        mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                Logger.d("onMarkReached");
            }
            @Override
            public void onPeriodicNotification(AudioTrack track) {
                Logger.d("paly state : " + track.getState());
            }
        });
        // If the track fails to initialize, no thread is created, so writeAudio and clean do
        // nothing.
        if (mAudioTrack.getState()  == AudioTrack.STATE_INITIALIZED){
            mAudioTrack.play();
            mPlayThread = new PlayThread();
            mPlayThread.start();
        }
    }

    private class PlayThread extends Thread{

        private volatile boolean isRunning = true;

        private Object mSynch = new Object();

        private ConcurrentLinkedQueue<AudioData> mAudioQueue;

        public PlayThread(){
            mAudioQueue = new ConcurrentLinkedQueue<>();
        }

        @Override
        public void run() {
            super.run();
            while (isRunning){
                if (mAudioTrack != null){
                    // getState reports initialization, not play state, so for an initialized track
                    // the play call below runs before every chunk.
                    int state = mAudioTrack.getState();
                    // 播放数据
                    AudioData data = getAudio();

                    if (data != null){
                        byte[] audio = data.getData();
                        int index = data.getSession();
                        // Empty chunks are consumed with a wait instead of being written.
                        if (audio == null || audio.length <= 0){
                            delayWait();
                        } else {
                            // For each non-empty chunk on an initialized track, playback is
                            // (re)started and onStartSpeak gets the chunk's session number.
                            if(state == AudioTrack.STATE_INITIALIZED
                                    || state == AudioTrack.STATE_NO_STATIC_DATA){
                                mAudioTrack.play();
                                if (mCallback != null)    mCallback.onStartSpeak(index);
                            }
                            // Blocks until the whole chunk is copied into the track's buffer;
                            // onEndSpeak therefore follows the write, not the end of audible
                            // playback.
                            mAudioTrack.write(audio, 0, audio.length);
                            if (mCallback != null)    mCallback.onEndSpeak();
                        }
                    }
                }
            }
        }

        public void clean(){
            // Drops queued chunks and stops the track; the next chunk's play call restarts it.
            if (mAudioQueue != null){
                mAudioQueue.clear();
            }
            if (mAudioTrack != null){
                mAudioTrack.stop();
            }
        }

        private void delayWait(){
            synchronized (mSynch){
                try {
                    mSynch.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * 获取数据
         */
        private AudioData getAudio(){
            // On an empty queue null is returned after waiting up to a second; run then loops and
            // rechecks isRunning.
            AudioData audio = null;
            if (mAudioQueue != null && !mAudioQueue.isEmpty()){
                audio = mAudioQueue.poll();
            }else{
                delayWait();
            }
            return audio;
        }

        /**
         * 添加数据
         * @param audio
         */
        public void putAudio(AudioData audio){
            if (isRunning && audio != null){
                if (mAudioQueue == null){
                    mAudioQueue = new ConcurrentLinkedQueue<>();
                }
                mAudioQueue.add(audio);

                synchronized (mSynch){
                    mSynch.notify();
                }
            }
        }

        public void release(){
            // Notify ends a pending wait so run sees isRunning false without waiting out the
            // second.
            isRunning = false;
            synchronized (mSynch){
                mSynch.notify();
            }
        }
    }
}
