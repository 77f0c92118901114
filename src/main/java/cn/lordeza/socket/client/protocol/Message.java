/*
 * Encodes and decodes the message layer carried inside a package body. The layout is a one-byte
 * flag, then an optional base-128 varint id, then an optional length-prefixed UTF-8 route, and
 * then the body bytes. The flag holds the message type shifted left by one, and its low bit is the
 * compressed-route bit. encode sizes the whole buffer first, then calls encodeMsgFlag,
 * encodeMsgId, encodeMsgRoute and encodeMsgBody in that fixed order, each returning the next write
 * offset. decode reads the fields back in the same order, using ProtocolUtils to decide from the
 * type whether an id and a route are present.
 */
package cn.lordeza.socket.client.protocol;

import cn.lordeza.socket.client.protocol.data.MessageData;
import cn.lordeza.socket.client.protocol.enums.MessageType;

import static cn.lordeza.socket.client.protocol.Package.MSG_COMPRESS_ROUTE_MASK;
import static cn.lordeza.socket.client.protocol.Package.MSG_FLAG_BYTES;
import static cn.lordeza.socket.client.protocol.Package.MSG_ROUTE_LEN_BYTES;
import static cn.lordeza.socket.client.protocol.Package.MSG_TYPE_MASK;

/**
 * 消息的编码与解码
 */
public class Message {

   

    public static byte[] encode(long id, MessageType type,  String route,byte[] msg){

        // Only request and response types reserve id bytes; e.g. id 300 needs 2 bytes, because 300
        // >> 7 = 2 and 2 >> 7 = 0.
        int idBytes = ProtocolUtils.msgHasId(type)?ProtocolUtils.caculateMsgIdBytes(id):0;
        int msgLen = MSG_FLAG_BYTES + idBytes;
        
        // Stays empty when the type has no route or the route is null or empty, so encodeMsgRoute
        // then writes just a zero length byte.
        byte[] data = new byte[0];
        if(ProtocolUtils.msgHasRoute(type)) {
            // 路由长度占1个字节
            msgLen += MSG_ROUTE_LEN_BYTES;
            if(route!=null && !route.isEmpty()) {
                data = Protocol.strencode(route);
                // The route length must fit the single length byte, so the limit is 255 UTF-8
                // bytes, not characters.
                if(data.length>255) {
                    throw new RuntimeException("route maxlength is overflow");
                }
                msgLen += data.length;
            }
        }

        if(msg != null) {
            msgLen += msg.length;
        }
        // The size must equal exactly what the four encode steps write; each step writes only the
        // bytes counted above.
        byte[] buffer = new byte[msgLen];
        int offset = 0;

        // 1.msg flag
        offset = encodeMsgFlag(type, buffer, offset);

        // 2.message id
        if(ProtocolUtils.msgHasId(type)) {
            offset = encodeMsgId(id, buffer, offset);
        }

        // 3.消息路由
        if(ProtocolUtils.msgHasRoute(type)) {
            offset = encodeMsgRoute(data, buffer, offset);
        }
        // 4.消息体
        if(msg != null) {
            offset = encodeMsgBody(msg, buffer, offset);
        }

        return buffer;
    }

    public static MessageData decode(byte[] bytes) {
        int bytesLen = bytes.length;
        int offset = 0;
        long id = 0L;
        String route = null;
        // 标记消息类型
        int flag = bytes[offset++];
        // 是否采用压缩格式
        int compressRoute = flag & MSG_COMPRESS_ROUTE_MASK;
        // 消息类型
        int type = (flag >> 1) & MSG_TYPE_MASK;
        MessageType msgType = MessageType.valueOf(type);
        // 消息ID
        if(ProtocolUtils.msgHasId(msgType)) {
            // Each byte adds its low 7 bits times 128^i, and a set high bit means another byte
            // follows; e.g. 0xAC 0x02 gives 44 + 2*128 = 300.
            int m = bytes[offset] & 0xff;
            int i = 0;
            do {
                m = bytes[offset] & 0xff;
                id = (long)(id + (m & 0x7f) * Math.pow(2,(7*i)));
                offset++;
                i++;
            }while (m >= 128);
        }
        // 路由
        if(ProtocolUtils.msgHasRoute(msgType)) {
            
            // Masked with 0xff so lengths 128–255 are not negative; the length is checked against
            // the remaining bytes before copying.
            int routeLen = bytes[offset++] & 0xff;
            if(routeLen > bytesLen - offset) {
                throw new IllegalArgumentException("route length exceeds available data");
            }
            if(routeLen > 0){
                byte[] routeArr = new byte[routeLen];
                ProtocolUtils.copyArray(routeArr,0,bytes,offset,routeLen);
                route = Protocol.strdecode(routeArr);
            }else{
                // A zero length gives an empty string, so route stays null only for types without
                // a route.
                route = "";
            }
            offset += routeLen;
        }
        // 消息体
        int bodyLen = bytesLen - offset;
        byte[] body = new byte[bodyLen];
        ProtocolUtils.copyArray(body,0,bytes,offset,bodyLen);
        return new MessageData(id, msgType, route, body);
    }

    private static int encodeMsgBody(byte[] msg, byte[] buffer, int offset) {
        ProtocolUtils.copyArray(buffer,offset,msg,0,msg.length);
        return offset + msg.length;
    }

    /**
     * Writes one length byte, then the route bytes; empty data produces only a 0 length byte.
     */
    private static int encodeMsgRoute(byte[] data, byte[] buffer, int offset) {
        if(data!=null) {
            buffer[offset++] = (byte)(data.length & 0xff);
            ProtocolUtils.copyArray(buffer,offset,data,0,data.length);
            offset += data.length;
        }else {
            buffer[offset++] = (byte)0;
        }
        return offset;
    }

    /**
     * Writes the low 7 bits first and sets bit 7 while more bytes follow; e.g. 300 gives 44 + 128
     * = 0xAC, then 0x02, matching decode.
     */
    private static int encodeMsgId(long id, byte[] buffer, int offset) {
        do{
            long tmp = id % 128;
            long next = (long) Math.floor(id / 128.0);
            if(next!=0){
                tmp = tmp + 128;
            }
            buffer[offset++] = (byte) tmp;
            id = next;
        } while(id != 0);
        return offset;
    }

    /**
     * Any type outside the four known ones is rejected before the flag is written.
     */
    private static int encodeMsgFlag(MessageType type, byte[] buffer, int offset) {
        if(type != MessageType.TYPE_REQUEST && type != MessageType.TYPE_NOTIFY &&
            type != MessageType.TYPE_RESPONSE && type != MessageType.TYPE_PUSH) {
            throw new RuntimeException("unkonw message type: " + type);
        }
        // 消息类型 左移1位，COMPRESS_ROUTE 是否压缩路由，这里为0 不压缩
        buffer[offset] = (byte)(type.getType() << 1);
        return offset + MSG_FLAG_BYTES;
    }

}
