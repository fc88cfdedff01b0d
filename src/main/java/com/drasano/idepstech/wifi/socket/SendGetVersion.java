/*
 * Builds the version request. The public constructor passes null, the private one ignores its
 * argument, and the frame always carries three zero content bytes, 12 bytes in total.
 */
package com.drasano.idepstech.wifi.socket;

public class SendGetVersion extends AbsSendData {

    public SendGetVersion(){
        this(null);
    }
    private SendGetVersion(byte[] content) {
        super(new byte[]{0x00,0x00,0x00});
    }

    @Override
    protected byte[] getHeader() {
        return CmdConstants.REQUEST_HEADER;
    }

    @Override
    protected byte[] getSrcDest() {
        return CmdConstants.APP_TO_ENDOSCOPE;
    }

    @Override
    protected byte getMsgId() {
        return CmdConstants.MSG_ID_GET_VERSION;
    }

    @Override
    protected byte getAskType() {
        return CmdConstants.ASK_TYPE_REQUEST;
    }


}
