/*
 * Records YUV frames to MP4 through the native NativeRecorder and ignores bitmaps. startRecord
 * keeps the record size and starts the native recording. addYuvData converts the three planes with
 * YuvTransformer to the YUV420 layout and passes both the source size and the record size with
 * each frame. endRecord stops the native side.
 */
package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.drasano.ffmpeg.NativeRecorder;
import com.drasano.idepstech.utils.YuvTransformer;

public class NativeYuvToMp4Muxer implements  IRecorder{

    private int recordWidth;
    private int recordHeight;

    @Override
    public void startRecord(String videoPath, int width, int height, OnRecordingStateListener listener) throws Exception {
        recordWidth=width;
        recordHeight=height;
        NativeRecorder.startRecord(videoPath,width,height);

    }

    @Override
    public void addBitmap(Bitmap bitmap) {

    }

    @Override
    public void addYuvData(byte[] y, byte[] u, byte[] v, int width, int height) {
       // Frames are dropped whenever the native side reports that no recording is running.
       if ( NativeRecorder.isRecordStart()){
           byte[] yuv=YuvTransformer.yuv420To(y,u,v,width,height, GlobalState.YUV_FORMAT.YUV420);
           NativeRecorder.addFrame(yuv,width,height,recordWidth,recordHeight);
       }
    }

    @Override
    public void endRecord() {
        if (NativeRecorder.isRecordStart()){
            NativeRecorder.stopRecord();
        }
    }

    @Override
    public int getRecordTime() {
        return 0;
    }
}
