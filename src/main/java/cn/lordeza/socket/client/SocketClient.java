/*
 * Runs a WebSocket client over OkHttp that frames every payload it sends through Package encoding
 * and dispatches decoded data packages to callbacks. connect opens the socket and onOpen sends a
 * handshake package. When the server's handshake arrives, the client acks it, starts a heartbeat
 * watcher with the interval the server gave, and reports CONNECT. request registers a one-shot
 * handler under a fresh id before sending, notify sends with id 0, and on registers a lasting
 * handler per route for server pushes. The int state field (1 set by connect, 2 by onOpen, 3 by
 * onClose) is shared with a once-per-second task that reconnects after a close.
 */
package cn.lordeza.socket.client;

import cn.lordeza.socket.client.handlers.ContentStateCallback;
import cn.lordeza.socket.client.handlers.RequestCallback;
import cn.lordeza.socket.client.handlers.SocketHandler;
import cn.lordeza.socket.client.handlers.impl.DefaultSocketHandler;
import cn.lordeza.socket.client.protocol.Message;
import cn.lordeza.socket.client.protocol.Package;
import cn.lordeza.socket.client.protocol.Protocol;
import cn.lordeza.socket.client.protocol.data.Handshake;
import cn.lordeza.socket.client.protocol.data.MessageData;
import cn.lordeza.socket.client.protocol.data.PackageData;
import cn.lordeza.socket.client.protocol.enums.MessageType;
import cn.lordeza.socket.client.protocol.enums.ProtocolType;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketClient {

    private static final Logger log = LoggerFactory.getLogger(SocketClient.class);

    private final String url;
    private final OkHttpClient client;
    private ScheduledExecutorService scheduler;
    private final ContentStateCallback stateCallback;
    private WebSocket socket;
    /**
     * Time in ms of the last connect, open or received frame; heartbeatHandler measures silence
     * from it.
     */
    private long heartbeatNowTime;
    /**
     * In seconds, twice the server's heartbeat interval; zero until the first handshake sets it.
     */
    private long heartbeatTimeout;
    private int state;
    /**
     * Incremented before use, so request ids start at 1 and stay above 0, which keeps them apart
     * from notify's id 0.
     */
    private final AtomicInteger reqIndex = new AtomicInteger(0);
    /**
     * Route to lasting handler set by on(); a second on() for the same route replaces the first.
     */
    private final Map<String, SocketHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Request id to route for requests awaiting a reply; processPackage takes a reply's route from
     * here, not from the frame.
     */
    private final Map<Long, String> routeMap = new ConcurrentHashMap<>();
    private final Map<Long, SocketHandler> requestHandlers = new ConcurrentHashMap<>();

    public SocketClient(String url, ContentStateCallback stateCallback) {
        this.url = url;
        client = new OkHttpClient.Builder().build();
        this.stateCallback = stateCallback;
        // Runs reconnect every second on its own thread, for the life of the client; this executor
        // is separate from the heartbeat scheduler.
        Executors.newScheduledThreadPool(1).scheduleAtFixedRate(this::reconnect, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Starts a close handshake; once onClosed fires, onClose sets state 3 and the reconnect task
     * connects again. Does nothing before the first connect.
     */
    public void disconnect() {
        if (socket != null) {
            socket.close(1008, "主动关闭");
        }
    }

    public void connect() {
        // State 1 keeps reconnect from starting a second connection while this one is pending.
        state = 1;
        log.info("[WebSocket] 发起连接");
        // Resetting the timestamp gives the new connection a full timeout before a heartbeat check
        // can close it.
        heartbeatNowTime = System.currentTimeMillis();
        socket = client.newWebSocket(
                new Request.Builder().url(url).build(),
                new WebSocketListener() {
                    @Override
                    public void onClosing(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
                        // Answers a close from the server; onClosed follows once both sides closed.
                        webSocket.close(1000, null);
                    }

                    @Override
                    public void onClosed(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
                        SocketClient.this.onClose(code, reason);
                    }

                    @Override
                    public void onMessage(@NotNull WebSocket webSocket, @NotNull ByteString bytes) {
                        SocketClient.this.onMessage(bytes.toByteArray());
                    }

                    @Override
                    public void onOpen(@NotNull WebSocket webSocket, @NotNull Response response) {
                        SocketClient.this.onOpen();
                    }

                    @Override
                    public void onFailure(@NotNull WebSocket webSocket, @NotNull Throwable t, @Nullable Response response) {
                        // OkHttp does not call onClosed after a failure, so onClose is called here
                        // with 500 to reach state 3 and let the reconnect task retry.
                        log.warn("[WebSocket] 异常处理      ", t);
                        try {
                            webSocket.close(1009, "");
                        } catch (Exception e) {
                            log.error("[WebSocket] 异常处理     关闭连接出错:{}", e.getMessage(), e);
                        }
                        SocketClient.this.onClose(500, t.getMessage());
                    }
                });
    }

    /**
     * State 2 is set before sending because sendMsg refuses any other state. The handshake is a
     * Handshake's text (client type, version and a user object holding the creation time), encoded
     * by Protocol.strencode and framed as a handshake package.
     */
    private void onOpen() {
        log.info("[WebSocket] 建立连接");
        state = 2;
        heartbeatNowTime = System.currentTimeMillis();
        String socketType = "JDK-WebSocket";
        String version = "0.0.1";
        JSONObject user = new JSONObject();
        user.put("created_at", System.currentTimeMillis());
        byte[] body = Protocol.strencode(new Handshake(socketType, version, user).toString());
        body = Package.encode(ProtocolType.TYPE_HANDSHAKE, body);
        sendMsg(body);
    }

    /**
     * One binary frame can hold several packages, handled in order; any received frame counts as
     * liveness for the heartbeat check.
     */
    private void onMessage(byte[] array) {
        heartbeatNowTime = System.currentTimeMillis();
        List<PackageData> packageList = Package.decode(array);
        for (PackageData data : packageList) {
            processPackage(data);
        }
    }

    /**
     * A handshake is acked and starts the heartbeat, a heartbeat is echoed back, data goes to a
     * handler, and other types are ignored.
     */
    private void processPackage(PackageData packageData) {
        switch (packageData.getType()) {
            case TYPE_HANDSHAKE:
                sendMsg(Package.encode(ProtocolType.TYPE_HANDSHAKE_ACK, null));
                startHeartbeat(packageData.getBody());
                // Listeners see CONNECT only after the server's handshake, not when the socket
                // opens.
                stateCallback.onStateChanged(this, ContentStateCallback.State.CONNECT);
                break;
            case TYPE_HEARTBEAT:
                sendMsg(Package.encode(ProtocolType.TYPE_HEARTBEAT, null));
                break;
            case TYPE_DATA:
                MessageData msg = Message.decode(packageData.getBody());
                SocketHandler handler = null;
                // A positive id is a reply, so its route comes from routeMap and its handler is
                // removed and used once. Id 0 is a push, whose handler stays registered.
                if (msg.getId() > 0) {
                    msg.setRoute(routeMap.remove(msg.getId()));
                    if (!Objects.isNull(msg.getRoute())) {
                        // Reply handlers are keyed by request id, so requests in flight on one
                        // route and the on() handler for that route do not replace each other.
                        handler = requestHandlers.remove(msg.getId());
                    }
                } else {
                    // A push without a route has no handler to look up and is dropped without a
                    // log.
                    if (msg.getRoute() == null) {
                        return;
                    }
                    handler = handlers.get(msg.getRoute());
                }
                // Reached for a reply whose id is not in routeMap (unknown or already answered) or
                // a push on a route no on() registered; the raw body is logged.
                if (handler == null) {
                    log.warn("[WebSocket] processPackage Data 没有消息回调事件方法 消息内容 id:{} route:{} 内容：{}",
                            msg.getId(), msg.getRoute(), new String(msg.getBody()));
                    return;
                }
                String body = Protocol.strdecode(msg.getBody());
                handler.onHandler(body);
                break;
            default:
                break;
        }
    }

    /**
     * Reports CLOSE, then sets state 3; within a second the reconnect task sees it and reconnects
     * after five more seconds.
     */
    private void onClose(int code, String reason) {
        log.info("[WebSocket] 断链 code：{}  {}", code, reason);
        stateCallback.onStateChanged(this, ContentStateCallback.State.CLOSE);
        state = 3;
    }

    /**
     * Throws before any connect and whenever state is not 2; request turns that into
     * callback.onError, while notify passes it to its caller.
     */
    private void sendMsg(byte[] bytes) {
        if (socket == null) {
            throw new RuntimeException("还没与服务端连接成功");
        }
        if (state != 2) {
            throw new RuntimeException("还没建立连接成功");
        }
        socket.send(ByteString.of(bytes));
    }

    /**
     * The server's handshake body is JSON with an optional sys block; without it the interval is
     * 10 s. Example: heartbeat 10 gives heartbeatTimeout 20, checked every 10 s.
     */
    private void startHeartbeat(byte[] body) {
        Handshake handshake = JSON.parseObject(Protocol.strdecode(body), Handshake.class);
        Handshake.ProtocolSys sys = handshake.getSys();
        if (sys == null) {
            sys = new Handshake.ProtocolSys();
            sys.setHeartbeat(10L);
        }
        long heartbeatInterval = sys.getHeartbeat();
        heartbeatTimeout = heartbeatInterval * 2;
        // Each reconnect brings a new handshake, so the previous scheduler is stopped first and
        // only one check task runs.
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        log.info("[WebSocket] 启动心跳任务 心跳超时时间：{}s, 心跳间隔时间：{}s", heartbeatTimeout, heartbeatInterval);
        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(this::heartbeatHandler, 0, heartbeatInterval, TimeUnit.SECONDS);
    }

    /**
     * Only watches for silence; heartbeats are answered in processPackage. Example: timeout 20 and
     * a last frame 25 s ago gives 25 > 20 and closes; 20999 ms gives 20, which does not.
     */
    private void heartbeatHandler() {
        if (socket == null) {
            log.info("[WebSocket] 心跳处理  还为与服务端进行连接");
            return;
        }
        long timeout = (System.currentTimeMillis() - heartbeatNowTime) / 1000;
        if (timeout > heartbeatTimeout) {
            log.info("[WebSocket] 超时没有心跳断开连接 超时时间：{}s", timeout);
            disconnect();
        }
    }

    /**
     * The five-second sleep holds the reconnect thread, so the next tick waits; connect then sets
     * state 1 so later ticks do nothing until another close.
     */
    private void reconnect() {
        if (state == 3) {
            log.info("[WebSocket] 5秒后进行重连");
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
                //忽略错误
            }
            connect();
        }
    }

    /**
     * Sends under a new id and calls callback once with the reply. A null or empty route returns
     * without calling callback; exceptions while building the handler or sending go to
     * callback.onError instead of being thrown.
     */
    public <Req, Resp> void request(String route, Req msg, RequestCallback<Resp> callback) {
        try {
            if (route == null || route.isEmpty()) {
                return;
            }
            long reqId = reqIndex.addAndGet(1);
            // Registration comes before sending, so a reply read at once finds its handler. A
            // failed send removes both again and goes to callback.onError.
            requestHandlers.put(reqId, new DefaultSocketHandler<>(callback));
            routeMap.put(reqId, route);
            try {
                sendMessage(reqId, route, msg);
            } catch (Exception e) {
                routeMap.remove(reqId);
                requestHandlers.remove(reqId);
                throw e;
            }
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Id 0 registers no reply handler; send errors are thrown to the caller.
     */
    public <Req> void notify(String route, Req msg) {
        sendMessage(0, route, msg);
    }

    /**
     * The handler is built here, so a callback whose type argument cannot be read throws at
     * registration. Replies to requests never reach it.
     */
    public <Resp> void on(String route, RequestCallback<Resp> callback) {
        handlers.put(route, new DefaultSocketHandler<>(callback));
    }


    /**
     * Serializes msg to JSON text with fastjson2, wraps it in a Message with id, type and route,
     * then in a data package. Id above 0 gives TYPE_REQUEST, 0 gives TYPE_NOTIFY.
     */
    private <Req> void sendMessage(long reqId, String route, Req msg) {
        MessageType type;
        if (reqId > 0) {
            type = MessageType.TYPE_REQUEST;
        } else {
            type = MessageType.TYPE_NOTIFY;
        }

        byte[] body = Protocol.strencode(JSON.toJSONString(msg));
        byte[] message = Message.encode(reqId, type, route, body);
        byte[] packet = Package.encode(ProtocolType.TYPE_DATA, message);
        sendMsg(packet);
    }
}
