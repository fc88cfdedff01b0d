/*
 * Builds one outgoing command frame in the constructor and keeps it for getBytes and toString.
 * Subclasses supply the header, the source/destination pair, the message id and the ask type. The
 * frame is laid out as header, source/destination, a two-byte length, message id, ask type,
 * content and one check byte. The check byte is computed over everything from the length onward.
 */
package com.drasano.idepstech.wifi.socket;

import com.torrelin.baselib.utils.CheckUtil;
import com.torrelin.baselib.utils.ParseUtil;

public abstract class AbsSendData{
    private byte[] finalData;


    /**
     * The four abstract getters run inside this super constructor, before subclass field
     * initializers, so they must not depend on subclass instance state.
     */
    protected AbsSendData(byte[] content) {
        byte[] header = getHeader();
        byte[] srcDest = getSrcDest();
        byte msgId = getMsgId();
        byte askType = getAskType();
        // The length counts the content plus the message id, ask type and check byte.
        // SendGetVersion's 3 content bytes give 6, and a 12-byte frame.
        int length = content.length+3;
        byte[] lenB = ParseUtil.short2ByteArr((short) length);

        byte[] concat = ParseUtil.concatAll(lenB, new byte[]{msgId, askType},content);
        byte checkCode = CheckUtil.getCheckCode(concat);
        finalData=ParseUtil.concatAll(header,srcDest,concat,new byte[]{checkCode});
    }

    protected abstract byte[] getHeader();
    protected abstract byte[] getSrcDest();
    protected abstract  byte getMsgId();
    protected abstract  byte getAskType();


    public byte[] getBytes(){
        return finalData;
    }
    @Override
    public String toString() {
        return ParseUtil.byteToHexString(finalData);
    }
}
