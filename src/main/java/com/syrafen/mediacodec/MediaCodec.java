package com.syrafen.mediacodec;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps one native decoder handle. Every native call is made under this object's lock. Listener
 * events and the play-time tick all run on one background HandlerThread, in the order they were
 * posted.
 */
public class MediaCodec {
    private static final String TAG = MediaCodec.class.getSimpleName();
    private static final int DEFAULT_TIMEBASE = 100;
    private static final int DEFAULT_BUFFER_TIME = 500;
    public final static int ACT_DECODER_OPEN         =0x1001;
    public final static int ACT_DECODER_CLOSE        =0x1002;
    public final static int ACT_STATE_PLAY				  =0x1003;
    public final static int ACT_STATE_PAUSE		      =0x1004;
    public final static int ACT_STATE_RESUME			=0x1005;
    public final static int ACT_STATE_SEEK            =0x1006;
    public final static int ACT_PLAY_TIME_CHANGE      =0x1009;
    public final static int DEC_RESULT_OK = 0x00;
    /**
     * Equals -1 as a Java int, so it compares directly with the int that _openMedia returns.
     */
    public final static int DEC_RESULT_FAIL = 0xFFFFFFFF;
    public enum                         MediaInfoKey
    {
        AudioTitle   ("title",1),
        ArtistTitle  ("album_artist",2),
        AlbumTitle	("album",3),
        AudioTrack   ("track",4),
        AudioFileName("filename",5);

        private String name;
        private int  id;

        MediaInfoKey(String name,int id){
            this.name = name;
            this.id = id;
        }
    }

    private boolean isSeeking;
    private boolean isPause;
    private boolean isPlay;
    private long mediaCodecHandler;
    private Handler decHandler;
    private HandlerThread decThread;
    /**
     * Listeners are iterated on the background thread. Copy-on-write lets them be added or
     * removed, even from inside a callback, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<MediaCodecNotify> notifies = new  CopyOnWriteArrayList<MediaCodecNotify>();

    private boolean isClosed;

    private static final int BUFFER_SIZE = 1024*1024; // 1M


    // Loads the native decoder libraries.
    static {
        System.loadLibrary("ijkffmpeg");
        System.loadLibrary("ffmpegAPI");
    }

    private SVAudioFormat audioFormat;

    public Bitmap getAlbumArtwork() {
        synchronized(this) {
            return _getImage(mediaCodecHandler);
        }
    }

    /**
     * Tag bytes come from the decoder with no known encoding. The detector picks its best guess,
     * and "Unknown" is returned when there are no bytes or decoding throws.
     */
    public String getAlbum() {
        synchronized (this) {

            String result = null;

            byte[] buf = _getAlbum(mediaCodecHandler);

            if (buf != null) {
                CharsetDetector detector = new CharsetDetector();
                detector.setText(buf);
                CharsetMatch match = detector.detect();

                try {
                    result = new String(match.getString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (result == null) {
                result = "Unknown";
            }

            return result;
        }
    }

    /**
     * Same decoding as getAlbum, but the fallback is "0".
     */
    public String getTrack() {
        synchronized (this) {

            String result = null;

            byte[] buf = _getTrack(mediaCodecHandler);

            if (buf != null) {
                CharsetDetector detector = new CharsetDetector();
                detector.setText(buf);
                CharsetMatch match = detector.detect();

                try {
                    result = new String(match.getString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (result == null) {
                result = "0";
            }

            return result;
        }
    }

    /**
     *
     * MediaCodec MediaCodecNotify class,decoder action callback;
     *
     */
    public interface MediaCodecNotify
    {
        /**
         * decoder action callback;
         * @param action @link {@link MediaCodec#ACT_DECODER_OPEN}
         * @param result
         */
        public void decoderActionResult(MediaCodec mediaCodec,int action,int result);
    }
    /**
     * The handler thread is started before the native handle exists, so decHandler is ready before
     * any method can post an event.
     */
    public  MediaCodec(){
        startBackgroundThread();

        mediaCodecHandler = _allocMediaCodec();
        _initMediaCodec(mediaCodecHandler);

        isClosed = false;
    }

    private void startBackgroundThread() {
        // The null check makes a second call a no-op.
        if (decHandler == null) {
            decThread = new HandlerThread("MediaCodecBackgroundTask");
            decThread.start();
            decHandler = new Handler(decThread.getLooper());
        }
    }

    private void cancelBackgroundThread() {
        if (decHandler != null) {
            // quit() ends the looper without running any messages still queued, so pending events
            // and ticks are dropped.
            decThread.quit();
            decThread.interrupt();
            decHandler = null;
            decThread = null;
        }
    }

    @Override
    protected void finalize() {
        synchronized (this){
            notifies.clear();

            _freeMediaCodec(mediaCodecHandler);
            cancelBackgroundThread();
        }
    }

    /**
     * Listeners never run on the calling thread: the runnable is queued on decThread and runs
     * after the caller releases its locks. With a delay of zero or more this returns at once.
     */
    private void postActionResultOnOther(final int act,final int res, int delay)
    {
        final Object syncLock = new Object();

        Runnable runnable=new Runnable(){
            @Override
            public void run() {
                synchronized (syncLock){
                    for(MediaCodecNotify n : notifies) {
                        n.decoderActionResult(MediaCodec.this,act, res);
                    }

                    syncLock.notifyAll();
                }

            }
        };

        // a negative delay blocks until the listeners have been notified
        if(delay < 0){
            synchronized (syncLock){
                decHandler.post(runnable);

                try {
                    syncLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


        }else{
            decHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * Play-time tick. It reports the decoder time and then reschedules itself one second later. It
     * keeps going only while playing, not paused and not seeking, so clearing any of those
     * conditions ends the loop at the next run.
     */
    private Runnable updateTimeRunnable = new Runnable(){
        @Override
        public void run() {
            // Runs on decThread and waits for whatever public method holds the lock, so it never
            // sees a half-changed state.
            synchronized (MediaCodec.this){
                if(isPlay == true &&
                    isSeeking == false &&
                    isPause == false)
                {
                    String audioName = _getFileName(mediaCodecHandler);
                    int nowTime = _getPlayTime(mediaCodecHandler);
                    Log.e(TAG,audioName+" play now time = " + nowTime);
                    postActionResultOnOther(ACT_PLAY_TIME_CHANGE,nowTime,0);
                    decHandler.postAtTime(this,SystemClock.uptimeMillis()+1000);
                }
            }

        }
    };

    public void setEventNotify(MediaCodecNotify n){
        notifies.add(n);
    }

    public void removeEventNotify(MediaCodecNotify n){
        notifies.remove(n);
    }
    /**
     * To open audio file;
     *
     * @link {@link ACT_DECODER_OPEN}
     *
     * @param filename file path
     * @param bitRate stored as the bit rate of the returned format
     * @param otype output stream data type
     * @return {@link SVAudioFormat}
     */
    public SVAudioFormat open(String filename,int bitRate,int otype){
        // audioFormat is replaced on success and cleared on failure. ACT_DECODER_OPEN is posted
        // either way, with the result code.
        synchronized (this){
            SVAudioFormat res = null;
            int nres = DEC_RESULT_FAIL;
            // Opening again after a close makes the next close take effect.
            isClosed = false;
            if(_openMedia(mediaCodecHandler,filename,bitRate,otype) == DEC_RESULT_OK){
                audioFormat = new SVAudioFormat();
                audioFormat.sampleRate = _getSampleRate(mediaCodecHandler);
                audioFormat.bitPerSample =  _getBitsPerSample(mediaCodecHandler);
                audioFormat.channels =  _getChannels(mediaCodecHandler);
                // bitRate is stored as passed in. The other fields are read back from the decoder
                // after opening.
                audioFormat.bitRate = bitRate;
                res = audioFormat;
                nres =DEC_RESULT_OK;
            }else{
                audioFormat = null;
                res = null;
            }

            postActionResultOnOther(ACT_DECODER_OPEN,nres,0);
            return res;
        }
    }

    /**
     *
     * To close the audio file;
     * @link {@link ACT_DECODER_CLOSE}
     */
    public void close(){
        synchronized (this){
            // isClosed makes repeated calls no-ops, and only one close event is posted per open.
            if(isClosed == false){
                _closeMedia(mediaCodecHandler);
                isPlay = false;
                isPause = false;
                isSeeking = false;
                audioFormat = null;
                postActionResultOnOther(ACT_DECODER_CLOSE,DEC_RESULT_OK,0);

                // Posted after the close event on the same looper, so listeners still receive
                // ACT_DECODER_CLOSE before they are removed. Only the listeners set at this close
                // are removed, not one set after it. It also drops any queued tick.
                final Object[] closed = notifies.toArray();
                decHandler.post(new Runnable() {
                     @Override
                     public void run() {
                         synchronized (MediaCodec.this){
                             for (Object n : closed) {
                                 notifies.remove(n);
                             }
                             decHandler.removeCallbacks(updateTimeRunnable);
                         }
                     }
                 });

                isClosed = true;

            }
        }

    }


    /**
     * To resume the audio play
     * {@link MediaCodec#ACT_STATE_RESUME}
     */
    public void resume(){
        synchronized (this){
            if(isPlay == true) {
                isPause = false;
                isSeeking = false;
                postActionResultOnOther(ACT_STATE_RESUME, DEC_RESULT_OK, 0);
                // Restarts the tick loop that pause removed, in place of one still queued. The
                // first tick runs as soon as decThread can take the lock.
                decHandler.removeCallbacks(updateTimeRunnable);
                decHandler.post(updateTimeRunnable);
            }else{
                postActionResultOnOther(ACT_STATE_RESUME, DEC_RESULT_FAIL, 0);
            }
        }
    }

    /**
     * Pause the audio file playing
     * @link {@link MediaCodec#ACT_STATE_PAUSE}
     */
    public void pause(){
        synchronized (this){
            if(isPlay == true){
                isPause = true;
                // Removes queued ticks. A tick that is already waiting for the lock sees isPause
                // and does not reschedule.
                decHandler.removeCallbacks(updateTimeRunnable);
                postActionResultOnOther(ACT_STATE_PAUSE, DEC_RESULT_OK, 0);
                this.notifyAll();
            }else{
                postActionResultOnOther(ACT_STATE_PAUSE, DEC_RESULT_FAIL, 0);
            }
        }
    }

    /**
     * Start the audio play
     * @link {@link MediaCodec#ACT_STATE_PLAY}
     */
    public void start(){
        synchronized (this){
            if(isPlay == false){
                _startDecode(mediaCodecHandler);
                isPause = false;
                isSeeking = false;
                isPlay = true;
                postActionResultOnOther(ACT_STATE_PLAY, DEC_RESULT_OK, 0);
                // Reports time 0 right away, so listeners have a value before the first one-second
                // tick.
                postActionResultOnOther(ACT_PLAY_TIME_CHANGE,0,0);
                decHandler.post(updateTimeRunnable);
                // 1000 ms update play time
            }else{
                postActionResultOnOther(ACT_STATE_PLAY, DEC_RESULT_FAIL, 0);
            }
        }
    }

    /**
     * Seek the play time
     * @param sec position in seconds
     * @link {@link MediaCodec#ACT_STATE_SEEK}
     */
    public void seekPos(int sec){
        synchronized (this){
            if(isPlay){
                isSeeking = true;
                // Queued ticks are removed before the native seek so that a time from before the
                // seek is not reported after it.
                decHandler.removeCallbacks(updateTimeRunnable);

                _setSeek(mediaCodecHandler,sec);
                postActionResultOnOther(ACT_STATE_SEEK, DEC_RESULT_OK, 0);
                // Reports the requested second, not a value read back from the decoder.
                postActionResultOnOther(ACT_PLAY_TIME_CHANGE, sec, 0);

                 // Every reader of isSeeking holds this lock, so other threads never see it true.
                 // The tick loop is restarted right after.
                 isSeeking = false;
                 decHandler.post(updateTimeRunnable);
            }else{
                postActionResultOnOther(ACT_STATE_SEEK, DEC_RESULT_FAIL, 0);
            }
        }
    }

    /**
     * change audio output stream data format
     * @param type data type
     */
    public void setStreamOutput(int type){
        synchronized (this){
            _setDecodeOutput(mediaCodecHandler,type);
        }
    }

    /**
     * Get the audio play current sample rate,bit per sample,channels number
     * @return return the current sample rate ,bit per sample,channels number.
     */
    public SVAudioFormat getAudioFormat(){
        synchronized (this) {
            // Refreshes only sampleRate and bitPerSample, in place on the same object returned by
            // open. channels and bitRate keep their values from open. Null while no file is open.
            if (audioFormat != null) {
                audioFormat.sampleRate = _getSampleRate(mediaCodecHandler);
                audioFormat.bitPerSample = _getBitsPerSample(mediaCodecHandler);
            }
            return audioFormat;
        }
    }

    /**
     * check the current audio file is decoded to the end, without means data was exhausted
     * @return true :the file is decoded to the end,false the file is not decoded to the end
     */
    public boolean isFinished(){
        synchronized (this){
            return _isFinished(mediaCodecHandler);
        }
    }

    /**
     * Reads into the whole buffer starting at index 0.
     */
    public int  read(byte[] obuf){
        return read(obuf,0,obuf.length);
    }

    /**
     * read current decoded data to obuf with len size, W/ the range in obuf is obuf.length >= ostr + olen;
     * @param obuf output target: audio data buffer
     * @param ostr output :audio data buffer start index
     * @param olen output :audio data buffer has space to save data number
     * @return If value >0 real read data size else 0 means no audio data;
     */
    public int read(byte[] obuf,int ostr,int olen) {
        synchronized (this) {
            int datalen = 0;
            // Returns 0 without touching the decoder while stopped, paused or seeking.
            if(isPlay == true &&
               isPause == false &&
               isSeeking == false)
            {
                byte[] muxbuf ;
                // The decoder writes into a temporary buffer of olen bytes that is allocated on
                // every call. Only the bytes returned are copied. For example, olen 4096 and a
                // return of 1024 fill obuf[ostr] through obuf[ostr+1023]. The caller must ensure
                // ostr + olen <= obuf.length.
                muxbuf = new byte[olen];

                datalen = _readAudioData(mediaCodecHandler, muxbuf,muxbuf.length);

                if (datalen > 0) {
                    System.arraycopy(muxbuf, 0, obuf, ostr,datalen);
                } else {
                    // Negative results from the decoder are reported as 0, the same as having no
                    // data.
                    datalen = 0;
                }
            }

            return datalen;
        }
    }

    /**
     * To get the version of media codec
     * @return the version string
     */
    public static String getVersion(){
         return "1.1.11-2017-02-21-build-1404";
    }

    /**
     * get a audio file play duration in second
     * @return
     */
    public int getDurationInSec(){
        synchronized (this) {
            return _getDurationInSec(mediaCodecHandler);
        }
    }

    public String getTitle(){
        synchronized (this) {

            String result = null;

            byte[] buf = _getTitle(mediaCodecHandler);

            if (buf != null) {
                CharsetDetector detector = new CharsetDetector();
                detector.setText(buf);
                CharsetMatch match = detector.detect();

                try {
                    result = new String(match.getString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // When there is no title tag, the last path component of the file name is used
            // instead.
            if (result == null) {
                result = _getFileName(mediaCodecHandler);
                result = new File(result).getName();
            }

            return result;
        }
    }

    public String getFileName(){
        synchronized (this) {
            return _getFileName(mediaCodecHandler);
        }
    }

    public int fileSampleRate(){
        synchronized (this) {
            // Rate of the source file, which can differ from the output rate in getAudioFormat.
            return _getOriginalSampleRate(mediaCodecHandler);
        }
    }

    public int fileBitsPerSample(){
        synchronized (this) {
            return _getOriginalBitsPerSample(mediaCodecHandler);
        }
    }


    /**
     * 
     * @param key
     *         MediaInfoKey.AudioTitle : Audio Title <br>
     *         type = String <br>
     *         Unknow = file name <br>
     *
     *         MediaInfoKey.ArtistTitle : Artist Title <br>
     *         type = String <br>
     *         Unknow = "Unknown" <br>
     *
     *         MediaInfoKey.AlbumTitle : Album Title <br>
     *         type = String <br>
     *         Unknow = "Unknown" <br>
     *
     *         MediaInfoKey.AudioTrack : not supported, always null <br>
     *
     *         MediaInfoKey.AudioFileName : FileName Title <br>
     *         type = String <br>
     * @return Get all infomation by key.
     *
     *   file attributes :<br>
     *   MediaInfoKey.AudioTitle : file title <br>
     *   MediaInfoKey.ArtistTitle : file artist <br>
     *   MediaInfoKey.AlbumTitle : file album <br>
     *   MediaInfoKey.AudioFileName : save file name <br>
     */
    public Object getInfoFor(MediaInfoKey key){
        synchronized (this){
            Object result = null;

            switch(key){
                case AudioTitle:
                     /*
                     * get audio title
                     */
                    result = null;
                    byte[] buf = _getTitle(mediaCodecHandler);

                    if (buf != null) {
                        CharsetDetector detector = new CharsetDetector();
                        detector.setText(buf);
                        CharsetMatch match = detector.detect();

                        try {
                            result = new String(match.getString());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Same file-name fallback as getTitle.
                    if (result == null) {
                        result = _getFileName(mediaCodecHandler);
                        result = new File((String)result).getName();
                    }
                    break;
                case ArtistTitle:
                    result = null;

                    byte[] buf2 = _getArtist(mediaCodecHandler);

                    if (buf2 != null) {
                        CharsetDetector detector = new CharsetDetector();
                        detector.setText(buf2);
                        CharsetMatch match = detector.detect();

                        try {
                            result = new String(match.getString());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (result == null) {
                        result = "Unknown";
                    }
                    break;
                case AlbumTitle:
                    result = null;

                    byte[] buf3 = _getAlbum(mediaCodecHandler);

                    if (buf3 != null) {
                        CharsetDetector detector = new CharsetDetector();
                        detector.setText(buf3);
                        CharsetMatch match = detector.detect();

                        try {
                            result = new String(match.getString());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (result == null) {
                        result = "Unknown";
                    }
                    break;
                case AudioFileName:
                    /*
                   * get audio file name
                   */
                    result = _getFileName(mediaCodecHandler);
                    break;

                // AudioTrack falls through to here and yields null.
                default:
                    break;
            }

            return result;

        }
    }

    private static native long _allocMediaCodec();
    private static native void _freeMediaCodec(long h);
    private static native int _openMedia(long h,String filePath,int sampleBase,int channelBase);
    private static native void _closeMedia(long h);
    private static native boolean _isFinished(long h);
    private static native void   _setSeek(long h,int second);
    private static native void _startDecode(long h);
    private static native int  _readAudioData(long h,byte[]  muxbuf,int  len);
    private static native void _setDecodeOutput(long h,int type);
    private static native void _initMediaCodec(long h);

    private static native int _getSampleRate(long h);
    private static native int _getBitsPerSample(long h);
    private static native int _getChannels(long h);

    private static native int _getOriginalSampleRate(long h);
    private static native int _getOriginalBitsPerSample(long h);

    private static native int _getSamplePosition(long h);

    private static native int _getDurationInSec(long h);

    private static native byte[] _getTitle(long h);
    private static native byte[] _getArtist(long h);
    private static native byte[] _getAlbum(long h);
    private static native byte[] _getTrack(long h);
    private static native Bitmap _getImage(long h);
    private static native int    _getPlayTime(long h);
    private static native String _getFileName(long h);



}
