/*
 * Records bitmaps to a video file through an external FrameEncoder. startRecord builds an AVC
 * encoder config and an encoder for the path and size, starts the encoder, then starts the single
 * encode thread held in a field. addBitmap queues bitmaps while recording. The thread drains that
 * queue, scales each bitmap to the record size when needed and hands it to createFrame. endRecord
 * clears the flag and waits for the thread, which releases the encoder and reports any failure to
 * the listener.
 */
package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;

import com.lorsalor.encoder.AvcEncoderConfig;
import com.lorsalor.encoder.EncoderConfig;
import com.lorsalor.encoder.FrameEncoder;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BitmapRecorder implements IRecorder{


    private EncoderConfig encoderConfig;
    private  FrameEncoder frameEncoder;
    //线程安全队列
    private volatile Queue<Bitmap> bitmaps = new LinkedBlockingQueue<Bitmap>();
    /**
     * Shared between the caller and the encode thread; once false, the thread leaves its outer
     * loop after the current pass.
     */
    private AtomicBoolean isRecord=new AtomicBoolean(false);
    private Bitmap tempBitmap;
    private int recordWidth;
    private int recordHeight;
    private OnRecordingStateListener listener;

    private Thread encodeThread=new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                while (isRecord.get()){
                    // Each pass empties the queue completely, then sleeps 1 ms before polling
                    // again.
                    while (bitmaps.size()>0){
                        tempBitmap= bitmaps.remove();
                        if (tempBitmap.getWidth()!=recordWidth||tempBitmap.getHeight()!=recordHeight){
                            // Non-filtered scaling to the exact record size, so a bitmap with
                            // another aspect ratio is stretched.
                            tempBitmap= Bitmap.createScaledBitmap(tempBitmap,recordWidth,recordHeight,false);
                        }
                        frameEncoder.createFrame(tempBitmap);
                    }
                    Thread.sleep(1);
                }
                // release runs here after the loop exits normally; after an exception inside the
                // loop it runs below, and the caller is told.
                frameEncoder.release();
                DDLog.e("录制结束:"+encoderConfig.getPath());
            }catch (Exception e){
                try {
                    frameEncoder.release();
                }catch (Exception ignored){
                }
                if (listener!=null){
                    // Falls back to the exception's toString when it carries no message.
                    listener.onError(e.getMessage()!=null?e.getMessage():e.toString());
                }
            }
        }
    });




    @Override
    public void startRecord(String videoPath, int width, int height, OnRecordingStateListener listener) throws Exception {
        DDLog.i("录制分辨率:"+width+","+height);
        recordWidth=width;
        recordHeight=height;
        this.listener=listener;
        encoderConfig=new AvcEncoderConfig(videoPath, width, height);
        frameEncoder=new FrameEncoder(encoderConfig);
        frameEncoder.start();
        // Set before the thread starts, so an endRecord that comes first still ends it.
        isRecord.set(true);
        encodeThread.start();
    }

    @Override
    public void addBitmap(Bitmap bitmap) {
        //内存限制
        if (isRecord.get()&&bitmaps.size()<5){
            bitmaps.add(bitmap);
        }
    }



    @Override
    public void addYuvData(byte[] y, byte[] u, byte[] v, int width, int height) {

    }

    @Override
    public void endRecord() {
        isRecord.set(false);
        try {
            // Returns once the thread has released the encoder; it returns at once if the thread
            // is not alive, and an interrupt only ends the wait.
            encodeThread.join();
        }catch (Exception e){
        }
    }

    @Override
    public int getRecordTime() {
        return 0;
    }
}
