/*
 * Plays queued MP3 audio chunks one at a time on a background thread. writeAudio hands AudioData
 * to the thread's queue; the thread polls it, requests audio focus, writes the bytes to a numbered
 * file in a cache directory and prepares a fresh MediaPlayer on that file. The player's listeners
 * start playback, report onStartSpeak with the chunk's session and onEndSpeak when it completes or
 * fails, and clear isPlaying so the loop takes the next chunk. A shared lock object lets producers
 * and listeners wake the loop, which otherwise rechecks about once a second.
 */
package com.fenrorex.library.speech;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.fenrorex.library.common.Public;
import com.fenrorex.library.record.FileRecord;
import com.fenrorex.library.speech.player.AudioData;
import com.fenrorex.logger.Logger;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MP3Player {


    /**
     * Cache directory for the temporary MP3 files; the play thread deletes its files when it
     * starts.
     */
    private static final String CACHE_PATH = Public.ROOT_PATH + "/.tmp/";

    private Context mContext;

    private PlayerCallback mCallback;

    private PlayThread mPlayThread;

    public MP3Player(Context context, PlayerCallback cb){
        mContext = context;
        mCallback = cb;
        // The thread starts right away, so chunks may be written as soon as the constructor
        // returns.
        mPlayThread = new PlayThread();
        mPlayThread.start();
    }

    public void destroy(){
        // After destroy the thread field is null, so later writeAudio calls only log and clean
        // does nothing.
        if (mPlayThread != null){
            mPlayThread.release();
            mPlayThread = null;
        }
        Logger.w("destroy mp3 player");
    }

    /**
     * 写入数据
     * @param audio
     */
    public void writeAudio(AudioData audio){
        if (mPlayThread != null){
            mPlayThread.putAudio(audio);
        }else{
            Logger.w("player mp3, playerThread is null");
        }
    }

    /**
     * 清空缓存
     */
    public void clean(){
        if (mPlayThread != null){
            mPlayThread.clean();
        }
    }

    private class PlayThread extends Thread{

        /**
         * Loop flag; release clears it and the loop exits after its current pass.
         */
        private boolean isRunning = true;

        private AudioManager mAudioManager;

        /**
         * True from a successful prepare until completion, error, focus loss, clean or release;
         * while true the loop only waits, which keeps chunks from overlapping.
         */
        private AtomicBoolean isPlaying = new AtomicBoolean(false);
        private final Object mSynch = new Object();

        private ConcurrentLinkedQueue<AudioData> mAudioQueue;
        private MediaPlayer mPlayer;
        /**
         * Counter for cache file names, giving 1.mp3, 2.mp3 and so on, so a new chunk does not
         * overwrite the file a previous player may still be using.
         */
        private AtomicInteger fileIndex = new AtomicInteger(0);
        /**
         * Session of the chunk being prepared, read later by the prepared listener for
         * onStartSpeak.
         */
        private int sessionId;

        public PlayThread(){
            mAudioQueue = new ConcurrentLinkedQueue<>();
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        @Override
        public void run() {
            super.run();
            cleanCache();
            while (isRunning){
                // 播放状态
                if(!isPlaying.get()){
                    byte[] audio;
                    AudioData data = getAudio();
                    if (data != null){
                        audio = data.getData();
                        sessionId = data.getSession();
                    }else {
                        // getAudio has already waited up to a second when the queue was empty.
                        continue;
                    }
                    // An empty chunk is consumed without being played.
                    if (audio == null || audio.length <= 0){
                        Logger.i("entry wait audio : audio is null");
                        delayWait();
                    }else{
                        if (! isAudioFocus()){
                            Logger.e("request audio focus failuer");
                            // The polled chunk is not put back, so without focus it is dropped and
                            // the loop moves on to the next one.
                            continue;
                        }
                        String filePath = saveToFile(audio);
                        // Each chunk gets a fresh MediaPlayer; the previous one is released first.
                        if (mPlayer != null) {
                            mPlayer.release();
                        }
                        mPlayer = new MediaPlayer();
                        mPlayer.setOnPreparedListener(preparedListener);
                        mPlayer.setOnCompletionListener(completionListener);
                        mPlayer.setOnErrorListener(errorListener);
                        try {
                            File file = new File(filePath);
                            if (file.exists() && file.canRead()) {
                                mPlayer.setDataSource(filePath);
                                // prepare is synchronous here; playback itself is started by
                                // preparedListener, not by this loop.
                                mPlayer.prepare();
                                // Set only after prepare succeeded; if the file is missing or
                                // prepare throws, the flag stays false and the loop tries the next
                                // chunk.
                                isPlaying.set(true);
                            }else{
                                Logger.w("invalid mp3 file");
                            }
                        } catch (Exception e) {
                            Logger.e("start palyer exception");
                            e.printStackTrace();
                        }
                    }
                }else {
                    delayWait();
                }
            }
            Logger.w("mp3Player is stop");
        }

        /**
         * Waits on the shared lock for at most one second; putAudio, release and the completion
         * and error listeners notify it to end the wait early.
         */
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
            AudioData audio = null;
            // On an empty queue null is returned after a wait, so each empty pass of the run loop
            // takes about a second and then checks isRunning again.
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
            // Chunks are accepted only while the thread is running; null is ignored.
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
            isRunning = false;

            // Clearing isPlaying and notifying makes a waiting loop return at once and see
            // isRunning false.
            isPlaying.set(false);
            synchronized (mSynch){
                mSynch.notify();
            }
            // 释放当前播放器
            if (mPlayer != null){
                mPlayer.release();
            }

            // Gives up the focus requested in isAudioFocus.
            releaseAudioFocus();
            Logger.w("release mp3 player");
        }

        public void clean(){
            // Clearing isPlaying lets the loop take the next queued chunk once the queue is
            // emptied and the current player stopped; stop is attempted only while the player
            // reports it is playing.
            isPlaying.set(false);
            if (mAudioQueue != null){
                mAudioQueue.clear();
            }
            if (mPlayer != null){
                try {
                    if (mPlayer.isPlaying()){
                        mPlayer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 保存成文件
         *
         * @param audio
         * @return
         */
        private String  saveToFile(byte[] audio){
            // Each call writes a new file under the cache directory through FileRecord in COVER
            // mode and returns its path for setDataSource.
            String path = CACHE_PATH + fileIndex.incrementAndGet() + ".mp3";
            FileRecord record = FileRecord.build(mContext, 0).absolutePath(path).checkSpace(false);
            record.start(FileRecord.CREATE_MODE.COVER);
            record.write(audio);
            record.destroy();
            return path;
        }

        /**
         * Runs when preparation finishes; starts the player and reports onStartSpeak with
         * sessionId.
         */
        private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                Logger.d("media player start");
                if (mCallback != null){
                    mCallback.onStartSpeak(sessionId);
                }
            }
        };

        //当文件播放错误回调的方法
        private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.e("media player error : " + what);
                isPlaying.set(false);
                if (mCallback != null){
                    mCallback.onEndSpeak();
                }
                synchronized (mSynch){
                    mSynch.notify();
                }
                // Returning false tells MediaPlayer the error was not handled, so it also calls
                // completionListener, which reports onEndSpeak again.
                return false;
            }
        };

        //整个文件完成后执行的方法
        private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isPlaying.set(false);
                Logger.w("media player completion ");
                if (mCallback != null){
                    mCallback.onEndSpeak();
                }
                // Wakes the loop so it takes the next chunk without waiting out the rest of its
                // second.
                synchronized (mSynch){
                    mSynch.notify();
                }
            }
        };

        /**
         * Deletes the files directly inside the cache directory; called once at the start of run,
         * before any chunk is saved.
         */
        private void cleanCache(){
        File dir = new File(CACHE_PATH);
        if (dir.exists()){
            File[] files = dir.listFiles();
            if (files != null && files.length > 0){
                for (File file : files){
                    if (file != null && file.exists()){
                        file.delete();
                    }
                }
            }
        }
    }

        protected boolean isAudioFocus(){
            int result = -1;
            if (mAudioManager != null) {
                result = mAudioManager.requestAudioFocus(focusChangeListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } else {
                Logger.d("audio manager is null");
            }
            // Focus counts as held only when the request is granted; with no AudioManager the
            // result stays -1 and the chunk is not played.
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        protected void releaseAudioFocus(){
            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(focusChangeListener);
            }
        }

        private AudioManager.OnAudioFocusChangeListener focusChangeListener =
                new AudioManager.OnAudioFocusChangeListener() {

                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        // Both permanent and transient loss stop the current chunk; regaining
                        // focus only logs and does not resume playback.
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            Logger.d("on receive AUDIOFOCUS_LOSS");
                            stopPlayer();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            Logger.d("on receive AUDIOFOCUS_LOSS_TRANSIENT");
                            stopPlayer();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            Logger.d("on receive AUDIOFOCUS_GAIN");
                        }
                    }
                };

        private void stopPlayer() {
            // compareAndSet means a focus loss with nothing playing neither stops a player nor
            // reports onEndSpeak.
            if (isPlaying.compareAndSet(true, false)){
                if (mPlayer != null){
                    mPlayer.stop();
                }
                isPlaying.set(false);
                if (mCallback != null){
                    mCallback.onEndSpeak();
                }
            }
        }
    }

}
