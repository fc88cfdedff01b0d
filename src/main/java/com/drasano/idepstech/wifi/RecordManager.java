/*
 * Chooses a recording size that the device's AVC encoder accepts and forwards the recording calls
 * to a YuvToMp4Muxer created for each recording. startRecord tries the requested size first, then
 * the widest accepted size from the USB or Wi-Fi device config chosen by setType. It tells the
 * listener when the size differs and throws ResolutionNotSupportException when nothing fits.
 * endRecord ends the inner recorder, drops it and reports OnRecordEnd. The class also reports
 * whether an AVC encoder accepts Surface input.
 */
package com.drasano.idepstech.wifi;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.exceptions.ResolutionNotSupportException;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.serenegiant.usb.Size;

public class RecordManager implements IRecorder {
    private IRecorder recorder;
    private OnRecordingStateListener recordListener;
    private int recordType;
    private int[] recordSize;

    /**
     * Call this before startRecord; getSupportSize compares the value with GlobalState.TYPE_USB
     * and TYPE_WIFI to pick which device list it searches.
     */
    public void setType(int type) {
        recordType = type;
    }

    @Override
    public void startRecord(String output, int width, int height, OnRecordingStateListener listener) throws Exception {
        recordListener = listener;
        // Null here means either that no size fits or that the search threw.
        recordSize = getSupportSize(width, height, recordType);
        if (recordSize == null) {
            throw new ResolutionNotSupportException("not support");
        }

        //录制分辨率和请求的不一样
        if (recordListener != null && (recordSize[0] != width || recordSize[1] != height)) {
            recordListener.onRecordResolutionChanged();
        }

        recorder = new YuvToMp4Muxer();
        // The inner recorder receives the chosen size, not the requested one.
        recorder.startRecord(output, recordSize[0], recordSize[1], recordListener);
    }

    @Override
    public synchronized void addBitmap(Bitmap bitmap) {
        recorder.addBitmap(bitmap);
    }

    @Override
    public void addYuvData(byte[] y, byte[] u, byte[] v, int width, int height) {
        // YUV data that arrives before startRecord or after endRecord is ignored.
        if (recorder == null) {
            return;
        }
        recorder.addYuvData(y, u, v, width, height);
    }

    @Override
    public void endRecord() {
        if (recorder != null) {
            recorder.endRecord();
            // Clearing the reference turns a repeated endRecord into a no-op, so OnRecordEnd fires
            // once per recording.
            recorder = null;

            if (recordListener != null) {
                recordListener.OnRecordEnd();
            }
        }
    }

    // 查找可以录制的尺寸
    private int[] getSupportSize(int width, int height, int type) {
        try {
            //先检查是否支持推荐的录制尺寸
            if (isSizeSupport(width, height)) {
                return new int[]{width, height};
            }

            // 找到一个最大的宽度
            int w = 0;
            int h = 0;
            // A type other than USB or Wi-Fi leaves w at 0, so the method returns null.
            if (type == GlobalState.TYPE_USB) {
                DDLog.w("查找可录制的分辨率 usb");
                if (GlobalState.usbDeviceConfig == null || GlobalState.usbDeviceConfig.getSupportSizes() == null) {
                    return null;
                }
                for (Size size : GlobalState.usbDeviceConfig.getSupportSizes()) {
                    int tempWidth = size.width;
                    int tempHeight = size.height;
                    if (isSizeSupport(tempWidth, tempHeight) && tempWidth > w) {
                        w = tempWidth;
                        h = tempHeight;
                    }
                }
            } else if (type == GlobalState.TYPE_WIFI) {
                DDLog.w("查找可录制的分辨率 wifi");
                if (GlobalState.wifiDeviceConfig == null || GlobalState.wifiDeviceConfig.wifiSupportResolutionList == null) {
                    return null;
                }

                for (String size : GlobalState.wifiDeviceConfig.wifiSupportResolutionList) {
                    // Entries are read as WIDTHxHEIGHT, such as "1280x720"; a malformed entry
                    // throws, and the catch below turns the whole search into null.
                    String[] result = size.split("x");
                    int tempWidth = Integer.valueOf(result[0]);
                    int tempHeight = Integer.valueOf(result[1]);
                    if (isSizeSupport(tempWidth, tempHeight) && tempWidth > w) {
                        w = tempWidth;
                        h = tempHeight;
                    }
                }

            }
            if (w != 0 && h != 0) {
                return new int[]{w, h};
            }
        } catch (Exception e) {

        }
        return null;
    }

    //判断是否支持制定分辨率录制
    private boolean isSizeSupport(int width, int height) throws Exception {
        // Creates a new codec on every call and releases it once its info is read.
        MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
        MediaCodecInfo mediaCodecInfo = codec.getCodecInfo();
        codec.release();
        // Queries the capabilities of the encoder that createEncoderByType picked for video/avc,
        // so the answer concerns that encoder only.
        MediaCodecInfo.VideoCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType("video/avc").getVideoCapabilities();
        return capabilities.isSizeSupported(width, height);
    }


    // 是否支持基于 surface 的录制
    public boolean isSupportSurfaceRecord() {
        // True when the first AVC encoder in the codec list lists COLOR_FormatSurface among its
        // color formats.
        int[] colors = getColorFormats();
        for (int color : colors) {
            if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                return true;
            }
        }
        return false;
    }

    private int[] getColorFormats() {
        MediaCodecInfo mediaCodecInfo = null;
        // The outer loop stops at the first encoder whose supported types include video/avc.
        for (int i = 0, n = MediaCodecList.getCodecCount(); i < n && mediaCodecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            boolean isFound = false;
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length && !isFound; j++) {
                if (types[j].equals("video/avc")) {
                    isFound = true;
                }
            }
            if (!isFound) {
                continue;
            }
            mediaCodecInfo = info;
        }
        DDLog.d("found " + mediaCodecInfo.getName() + " support video/avc");
        return mediaCodecInfo.getCapabilitiesForType("video/avc").colorFormats;
    }

    @Override
    public int getRecordTime() {
        return recorder.getRecordTime();
    }
}
