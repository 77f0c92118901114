/*
 * Helpers for Message: byte copying, plus type checks for which messages carry an id (request,
 * response) or a route (request, notify, push).
 */
package cn.lordeza.socket.client.protocol;

import cn.lordeza.socket.client.protocol.enums.MessageType;

/**
 * 协议编解码辅助方法
 */
public class ProtocolUtils {

    /**
     * Copies byte by byte; the caller must size dest, and a null dest is swapped for a local empty
     * array, so only length 0 passes without an exception.
     */
    public static void copyArray(byte[] dest,int doffset,byte[] src,int soffset,int length){
        if(dest == null){
            dest = new byte[0];
        }
        for(int index = 0;index<length;index++){
            // 逐字节复制
            dest[doffset++] = src[soffset++];
        }
    }

    /**
     * Returns the same answer as msgHasId.
     */
    public static boolean msgHashId(MessageType type){
        return type == MessageType.TYPE_REQUEST ||type == MessageType.TYPE_RESPONSE;
    }

    /**
     * Counts 7-bit groups and runs at least once: 0 and 127 need 1 byte, while 128 needs 2,
     * matching encodeMsgId.
     */
    public static int caculateMsgIdBytes(long id){
        int len = 0;
        do{ // 至少占1个字节
            len += 1;
            // 每个字节存放7位
            id >>= 7;
        }while(id > 0);
        return  len;
    }

    public static boolean msgHasRoute(MessageType type){

        return type == MessageType.TYPE_REQUEST ||
                type == MessageType.TYPE_NOTIFY ||
                type == MessageType.TYPE_PUSH;
    }

    public static boolean msgHasId(MessageType type){
        return type == MessageType.TYPE_REQUEST || type == MessageType.TYPE_RESPONSE;
    }
}
