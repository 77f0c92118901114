/*
 * Tells its user when SocketClient finishes the server handshake or closes.
 */
package cn.lordeza.socket.client.handlers;

import cn.lordeza.socket.client.SocketClient;

public interface ContentStateCallback {

    void onStateChanged(SocketClient client, State state);

    enum State {
        CONNECT, CLOSE
    }
}
