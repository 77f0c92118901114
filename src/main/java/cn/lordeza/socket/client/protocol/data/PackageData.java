/*
 * Holds one decoded package, its ProtocolType and body bytes, as built by Package.decode.
 */
package cn.lordeza.socket.client.protocol.data;

import cn.lordeza.socket.client.protocol.enums.ProtocolType;

public class PackageData {

    ProtocolType type;
    byte[] body;

    public PackageData(ProtocolType type,byte[] body){
        this.type = type;
        this.body = body;
    }

    public byte[] getBody(){
        return body;
    }

   public ProtocolType getType() {
        return type;
    }

    /**
     * Prints the type and body length only, not the content; body must be non-null.
     */
    public String toString(){
        return "消息类型："+ type +"\t  消息长度："+ body.length;
    }
}
