/*
 * Maps each message kind to its number. ProtocolTest shows that number shifted left by one in the
 * flag byte: request 0x00, notify 0x02, response 0x04, push 0x06.
 */
package cn.lordeza.socket.client.protocol.enums;

/**
 * 消息类型，值为消息标记字节的第1到3位
 */
public enum MessageType {
    TYPE_REQUEST(0), TYPE_NOTIFY(1), TYPE_RESPONSE(2), TYPE_PUSH(3);

    private final int type;

    MessageType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * An unknown type gives null.
     */
    public static MessageType valueOf(int type) {
        // Linear scan over the four constants; this int overload sits beside the enum's built-in
        // valueOf(String), which throws rather than returning null.
        for (MessageType value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return null;
    }
}
