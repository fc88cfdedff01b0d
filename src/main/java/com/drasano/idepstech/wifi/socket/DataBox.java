/*
 * Reassembles frames from a byte stream that may arrive split or with junk. write appends to one
 * buffer and then rescans it from the start for 0xFF 0xFE header pairs. Each frame that is
 * complete and passes the check-byte test is cut out and handed to the IDataReceiver. Bad or
 * overlapping candidates are dropped and the scan restarts. Bytes of a frame that is still
 * incomplete stay buffered until later writes complete it.
 */
package com.drasano.idepstech.wifi.socket;

import com.torrelin.baselib.utils.CheckUtil;
import com.torrelin.baselib.utils.ParseUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;

public class DataBox {
    private ByteBuf buffer;
    private IDataReceiver receiver;

    public DataBox(IDataReceiver dataReceiver) {
        buffer = Unpooled.buffer(2048);
        receiver=dataReceiver;
    }

    public synchronized void write(byte[] data) {
        // Once 1536 or more bytes are pending, the whole backlog is thrown away before appending.
        // This keeps the buffer bounded when no valid frame ever forms.
        if(buffer.readableBytes()>=1536){
            buffer.clear();
        }
        buffer.writeBytes(data);
        getCheckedData();
    }

    /**
     * Each accepted or rejected candidate changes the buffer, so the method recurses to rescan
     * from scratch. Frames reach the caller only through the receiver; the value returned here
     * ends up null.
     */
    private synchronized byte[] getCheckedData() {
        ArrayList<Integer> dataHeadIndex = getDataHeadIndex();
        if (dataHeadIndex != null) {
            int size = dataHeadIndex.size();
            for (int i = 0; i < size; i++) {
                int readIndex = dataHeadIndex.get(i);
                //下条数据头离本条数据头太近（不足9字节）则移动到下条数据index
                if(size>1&&i<size-1&&dataHeadIndex.get(i+1)-dataHeadIndex.get(i)<9){
                    discardReadIndex(dataHeadIndex.get(i+1));
                    return getCheckedData();
                }

                // Six bytes from the header are needed to reach the two length bytes at offsets 4
                // and 5.
                if (buffer.readableBytes() >= readIndex + 6) {
                    byte[] lenB = new byte[]{buffer.getByte(readIndex + 4), buffer.getByte(readIndex + 5)};
                    int dataLen = ParseUtil.byteArr2short(lenB);
                    // A length of 0 or 1 cannot cover the message id, ask type and check byte.
                    // Only this header pair is dropped, so a later header inside the junk is still
                    // found.
                    if (dataLen <= 1) {
                        discardReadIndex(readIndex+2);
                        dataHeadIndex.clear();
                        return getCheckedData();
                    }
                    //检查是否结束位置大于下条数据开始位置，是则移动到下条数据位置
                    if(size>=2&&i<size-1){
                        if(readIndex+dataLen+6>dataHeadIndex.get(i+1)){
                            discardReadIndex(dataHeadIndex.get(i+1));
                            dataHeadIndex.clear();
                            return getCheckedData();
                        }
                    }
                    if(buffer.readableBytes()>=readIndex+dataLen+6){
                        // The check covers the two length bytes plus dataLen-1 bytes of message
                        // id, ask type and content, dataLen+1 bytes in all. The check byte is the
                        // frame's last byte. With dataLen 6 the frame is 12 bytes and the check
                        // byte is at offset 11.
                        byte[] checkB=new byte[dataLen+1];
                        buffer.getBytes(readIndex+4,checkB);
                        byte checkCode = CheckUtil.getCheckCode(checkB);
                        if (checkCode == buffer.getByte(readIndex + 5 + dataLen)) {
                            byte[] resultB = new byte[dataLen + 6];
                            buffer.getBytes(readIndex, resultB);
                            discardReadIndex(readIndex+resultB.length);
                            // The receiver gets the whole frame, header and check byte included.
                            // It runs on the writing thread while this object's lock is held.
                            receiver.onReceive(resultB);

                            return getCheckedData();
                        } else {
                            // On a checksum mismatch only the header pair is skipped, so a real
                            // frame starting inside the rejected bytes can still be found.
                            discardReadIndex(readIndex + 2);
                            return getCheckedData();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null unless at least 9 bytes (the shortest frame) are buffered and at least one
     * header pair exists.
     */
    private synchronized ArrayList<Integer> getDataHeadIndex() {
        int length = buffer.readableBytes();
        if (buffer.hasArray() && length >= 9) {
            ArrayList<Integer> indexList = new ArrayList<>();
            // Indices are offsets from the buffer start. This equals the reader position because
            // discardReadIndex always compacts after moving the reader.
            for (int i = 0; i < length; i++) {
                if (buffer.getByte(i) == CmdConstants.REQUEST_HEADER[0] && i < length - 1 && buffer.getByte(i + 1) == CmdConstants.REQUEST_HEADER[1]) {
                    indexList.add(i);
                }
            }
            if (indexList.size() > 0) {
                return indexList;
            } else {
                indexList.clear();
                return null;
            }
        }
        return null;
    }

    /**
     * Drops everything before readIndex and shifts the rest to the front. An index past the
     * readable bytes leaves the buffer unchanged.
     */
    private void discardReadIndex(int readIndex) {
        if (buffer.hasArray() && buffer.readableBytes() >= readIndex) {
            buffer.readerIndex(readIndex);
            buffer.discardReadBytes();
        }
    }


    @Override
    public String toString() {
        // Prints the whole backing array, unused capacity included, not just the pending bytes.
        return ParseUtil.byteToHexString(buffer.array());
    }

    /**
     * Called once per verified frame, with a fresh array each time.
     */
    public interface IDataReceiver{
        void onReceive(byte[] bytes);
    }
}
