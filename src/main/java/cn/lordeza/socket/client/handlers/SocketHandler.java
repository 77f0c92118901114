/*
 * Takes a decoded message body as text; SocketClient calls it once per data package.
 */
package cn.lordeza.socket.client.handlers;

public interface SocketHandler {
    /**
     * 处理消息事件
     */
    void onHandler(String msg);
}
