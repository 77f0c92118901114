/*
 * Maps each package kind to its first header byte, 1 to 4. Per ProtocolTest, Package.encode writes
 * this byte and Package.decode reads it back.
 */
package cn.lordeza.socket.client.protocol.enums;

/**
 * 数据包类型，值为包头第1个字节
 */
public enum ProtocolType {
    TYPE_HANDSHAKE(1), TYPE_HANDSHAKE_ACK(2), TYPE_HEARTBEAT(3), TYPE_DATA(4);

    private final int type;

    ProtocolType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * An unknown wire byte gives null.
     */
    public static ProtocolType valueOf(int type) {
        // Linear scan, so a byte outside 1 to 4, including 0, gives null rather than an exception.
        for (ProtocolType value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return null;
    }
}
