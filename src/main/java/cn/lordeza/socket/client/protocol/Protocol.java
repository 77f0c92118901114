/*
 * Converts route strings to and from UTF-8 bytes for Message encoding and decoding.
 */
package cn.lordeza.socket.client.protocol;

import java.nio.charset.StandardCharsets;

/**
 * 字符串与字节转换
 */
public class Protocol {

    public static byte[] strencode(String str){
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static String strdecode(byte[] bytes){
        return new String(bytes,StandardCharsets.UTF_8);
    }

   
    
}
