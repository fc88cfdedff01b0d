/*
 * Builds the resolution request. The content is the two bytes of width followed by the two bytes
 * of height, so the length field is 7 and the frame is 13 bytes long.
 */
package com.drasano.idepstech.wifi.socket;

import com.torrelin.baselib.utils.ParseUtil;

public class SendSetResolution extends AbsSendData {
    public SendSetResolution(short width,short height){
        this(ParseUtil.concatAll(ParseUtil.short2ByteArr(width),ParseUtil.short2ByteArr(height)));
    }
    private SendSetResolution(byte[] content) {
        super(content);
    }

    @Override
    protected byte[] getSrcDest() {
        return CmdConstants.APP_TO_ENDOSCOPE;
    }

    @Override
    protected byte getMsgId() {
        return CmdConstants.MSG_ID_SET_RESOLUTION;
    }

    @Override
    protected byte getAskType() {
        return CmdConstants.ASK_TYPE_REQUEST;
    }

    @Override
    protected byte[] getHeader() {
        return CmdConstants.REQUEST_HEADER;
    }


}
