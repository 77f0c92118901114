/*
 * Frames bytes into packages with a 4-byte header (one type byte plus a 3-byte big-endian body
 * length), followed by the body. encode builds one frame. decode walks a buffer holding any number
 * of frames back to back and returns one PackageData per frame, throwing if a header or body is
 * cut short. hexToBytes and main turn a hex string into bytes and print the decoded packages.
 */
package cn.lordeza.socket.client.protocol;

import cn.lordeza.socket.client.protocol.data.PackageData;
import cn.lordeza.socket.client.protocol.enums.ProtocolType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 协议包
 * 包头共4个字节：1个字节的数据包类型 + 3个字节的包体长度（大端模式）
 **/


public class Package {
    /**
     * Masks used by Message on the flag byte: bit 0 for route compression, and three bits for the
     * type after shifting right by one.
     */
    public static final int MSG_COMPRESS_ROUTE_MASK = 0x1;
	public static final int MSG_TYPE_MASK = 0x7;

    public static final int PKG_HEAD_BYTES = 4;
	public static final int MSG_FLAG_BYTES = 1;
    public static final int MSG_ROUTE_LEN_BYTES = 1;

    public static byte[] encode(ProtocolType type,byte[] body){
        int length = body!=null?body.length:0;
        byte[] buffer = new byte[PKG_HEAD_BYTES + length];
        int index = 0;
        buffer[index++]=(byte)(type.getType() & 0xff);
        // Only the low 24 bits of the length are written, so bodies up to 16,777,215 bytes fit;
        // e.g. length 300 gives 0x00 0x01 0x2C.
        buffer[index++]=(byte)((length >> 16) & 0xff);
        buffer[index++]=(byte)((length >> 8) & 0xff);
        buffer[index++]=(byte)(length & 0xff);
        if(body!=null) {
            ProtocolUtils.copyArray(buffer,index,body,0,length);
        }
        return buffer;
    }


    public static List<PackageData> decode(byte[] bytes){

        int offset = 0;
        List<PackageData> list = new ArrayList<>();
        while(offset<bytes.length){
            if(bytes.length - offset < PKG_HEAD_BYTES) {
                throw new IllegalArgumentException("package header is incomplete");
            }
            int type = bytes[offset++];
            // 3字节的大端长度，最高字节补0后按int读取
            byte[] lengthBytes = new byte[4];// 大端模式
            lengthBytes[0] = 0;
            lengthBytes[1] = bytes[offset++];
            lengthBytes[2] = bytes[offset++];
            lengthBytes[3] = bytes[offset++];
            int length = ByteBuffer.wrap(lengthBytes).getInt();
            // Keeps the copy in bounds; a zero length yields an empty body, and the loop moves on
            // to the next header.
            if(length > bytes.length - offset) {
                throw new IllegalArgumentException("package length exceeds available data");
            }
 
            //复制数据段
            byte[] body = new byte[length];
            ProtocolUtils.copyArray(body,0,bytes,offset,length);
            offset+=length;
            list.add(new PackageData(ProtocolType.valueOf(type), body));
        }
        return list;
    }

   /**
    * 16进制转byte []
    *  
    * @param hexString
    * @return
    */
   public static byte[] hexToBytes(String hexString) {
       int length = hexString.length();
       // Each pair of hex digits becomes one byte, e.g. "7b" gives 7*16 + 11 = 123; an odd-length
       // string throws at charAt(i + 1).
       byte[] bytes = new byte[length / 2]; // 每两个字符描述一个字节
       for (int i = 0; i < length; i += 2) {
           bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                   + Character.digit(hexString.charAt(i + 1), 16));
       }
       return bytes;
   }

    public static void main(String[] args) {
        // Decodes a sample frame and prints each package through PackageData.toString.
        String hex = "0400008804047b22636f6465223a3838303130313130362c226d657373616765223a2276656d2e6f70656e5f6170692e6465766963652e6e6f745f657869737473222c2264617461223a7b226465766963654964223a22222c22646964223a22222c226d6964223a22222c22646576696365436f6465223a22222c226465766963654e616d65223a22227d7d";
        byte[] bytes = hexToBytes(hex);
        List<PackageData> data = decode(bytes);
        System.out.println(data);
    }
	

}
