/*
 * Stand-in for the remote server, which is not part of this project and can't be had: a plain
 * WebSocket server on localhost that speaks the package/message protocol through this project's
 * own Package, Message and Protocol classes, so that SocketClient can be run and tested.
 *
 * Usage: StandInServer <port> <heartbeat seconds>
 */
package server;

import cn.lordeza.socket.client.protocol.Message;
import cn.lordeza.socket.client.protocol.Package;
import cn.lordeza.socket.client.protocol.Protocol;
import cn.lordeza.socket.client.protocol.data.MessageData;
import cn.lordeza.socket.client.protocol.data.PackageData;
import cn.lordeza.socket.client.protocol.enums.MessageType;
import cn.lordeza.socket.client.protocol.enums.ProtocolType;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StandInServer extends WebSocketServer {

    private final long heartbeat;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /** Every line this server prints, in order. */
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /** While set, no heartbeats are sent. */
    public volatile boolean silent;

    public StandInServer(int port, long heartbeat) {
        super(new InetSocketAddress("localhost", port));
        this.heartbeat = heartbeat;
        // Lets a restarted stand-in bind its port while old connections linger in TIME_WAIT.
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new StandInServer(Integer.parseInt(args[0]), Long.parseLong(args[1])).start();
    }

    private void print(String line) {
        System.out.println("[stand-in] " + line);
        lines.add(line);
    }

    @Override
    public void onStart() {
        print("listening on ws://localhost:" + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        byte[] array = new byte[bytes.remaining()];
        bytes.get(array);
        for (PackageData data : Package.decode(array)) {
            if (data.getType() != ProtocolType.TYPE_DATA) {
                print(data.getType() + " " + Protocol.strdecode(data.getBody()));
            }
            switch (data.getType()) {
                case TYPE_HANDSHAKE:
                    String handshake = "{\"code\":200,\"sys\":{\"heartbeat\":" + heartbeat + "}}";
                    send(conn, ProtocolType.TYPE_HANDSHAKE, Protocol.strencode(handshake));
                    break;
                case TYPE_HANDSHAKE_ACK:
                    conn.setAttachment(scheduler.scheduleAtFixedRate(() -> {
                        if (!silent) {
                            send(conn, ProtocolType.TYPE_HEARTBEAT, null);
                        }
                    }, heartbeat, heartbeat, TimeUnit.SECONDS));
                    break;
                case TYPE_DATA:
                    MessageData msg = Message.decode(data.getBody());
                    String body = Protocol.strdecode(msg.getBody());
                    print("TYPE_DATA id:" + msg.getId() + " route:" + msg.getRoute() + " " + body);
                    if (msg.getId() > 0) {
                        String reply = "{\"code\":200,\"message\":\"ok\",\"data\":" + body + "}";
                        send(conn, ProtocolType.TYPE_DATA, Message.encode(msg.getId(), MessageType.TYPE_RESPONSE, null, Protocol.strencode(reply)));
                    } else {
                        String push = "{\"code\":200,\"data\":" + body + "}";
                        send(conn, ProtocolType.TYPE_DATA, Message.encode(0, MessageType.TYPE_PUSH, msg.getRoute(), Protocol.strencode(push)));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void send(WebSocket conn, ProtocolType type, byte[] body) {
        conn.send(Package.encode(type, body));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        print("closed " + code + " " + reason);
        ScheduledFuture<?> task = conn.getAttachment();
        if (task != null) {
            task.cancel(false);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        print("error " + ex);
    }
}
