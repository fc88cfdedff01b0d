/*
 * Builds the camera rotation request, whose content is one byte coding the angle.
 */
package com.drasano.idepstech.wifi.socket;

public class SendSetCameraRotate extends AbsSendData {

    public SendSetCameraRotate(int rotate){
        // 90, 180 and 270 map to 1, 2 and 3. Any other value, such as 0, 45 or -90, falls through
        // to 0.
        this(new byte[]{rotate==90?(byte)1:rotate==180?(byte) 2:rotate==270?(byte) 3:(byte)0});
    }

    /**
     * 传入参数数组大小为1，参数值为 0~3，分别对应 0、90、180、270 度。
     */
    private SendSetCameraRotate(byte[] content) {
        super(content);
    }

    @Override
    protected byte[] getSrcDest() {
        return CmdConstants.APP_TO_ENDOSCOPE;
    }

    @Override
    protected byte getMsgId() {
        return CmdConstants.MSG_ID_SET_CAMERA_ROTATE;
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
