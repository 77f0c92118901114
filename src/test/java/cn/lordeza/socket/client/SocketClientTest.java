/*
 * Runs SocketClient against a local test server started fresh for each test. Behaviour is checked
 * through two queues: the states the client's connection callback reports, and the lines the
 * server prints for what it receives. Every take waits at most ten seconds, so a missing event
 * fails the test instead of hanging it. Replies gathers both responses and errors of one callback
 * in arrival order. Each test casts what it takes to the kind it expects, so a wrong kind fails at
 * the cast.
 */
package cn.lordeza.socket.client;

import cn.lordeza.socket.client.handlers.ContentStateCallback.State;
import cn.lordeza.socket.client.handlers.RequestCallback;
import cn.lordeza.socket.client.protocol.data.MessageResponse;

import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import server.StandInServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class SocketClientTest {

    /**
     * Feeds responses and errors into one queue, so a test sees either in the order they arrived.
     */
    static class Replies implements RequestCallback<JSONObject> {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        @Override
        public void onResponse(MessageResponse<JSONObject> response) {
            queue.add(response);
        }

        @Override
        public void onError(Throwable error) {
            queue.add(error);
        }
    }

    private StandInServer server;
    private final BlockingQueue<State> states = new LinkedBlockingQueue<>();
    private SocketClient client;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the server pick a free port, read back with getPort. A 1-second heartbeat
        // keeps the heartbeat and timeout tests within a few seconds.
        server = new StandInServer(0, 1);
        server.start();
        // Waits for onStart's line, so the client never connects before the server listens.
        assertTrue(take(server.lines).startsWith("listening"));
        // The callback only queues states; each test takes the ones it expects itself.
        client = new SocketClient("ws://localhost:" + server.getPort(), (c, state) -> states.add(state));
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        T value = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(value, "timed out");
        return value;
    }

    private void connect() throws InterruptedException {
        client.connect();
        // Tests that talk to the server wait for CONNECT first, so no request goes out before the
        // connection reports itself open.
        assertEquals(State.CONNECT, take(states));
    }

    /**
     * Consumes and skips lines until one starts with prefix. Heartbeats and other packages printed
     * in between then don't upset the order a test checks, but a line can never be looked at
     * twice.
     */
    private String nextLine(String prefix) throws InterruptedException {
        String line;
        do {
            line = take(server.lines);
        } while (!line.startsWith(prefix));
        return line;
    }

    @Test
    void connectSendsHandshakeAndAck() throws Exception {
        connect();
        // The prefix keeps its trailing space to set it apart from TYPE_HANDSHAKE_ACK;
        // substring(15) drops those 15 characters and leaves the JSON the client sent.
        JSONObject handshake = JSONObject.parseObject(nextLine("TYPE_HANDSHAKE ").substring(15));
        assertEquals("JDK-WebSocket", handshake.getJSONObject("sys").getString("type"));
        assertEquals("0.0.1", handshake.getJSONObject("sys").getString("version"));
        assertTrue(handshake.getJSONObject("user").getLong("created_at") > 0);
        // The ack has to come after the handshake, since nextLine only reads forward.
        nextLine("TYPE_HANDSHAKE_ACK");
    }

    @Test
    void everyRequestGetsItsTypedReplyAtOnce() throws Exception {
        connect();
        Replies replies = new Replies();
        // A reply read before its handler was registered got lost only now and then.
        for (int i = 0; i < 500; i++) {
            // Each round waits for its own reply before the next request, and n comes back in
            // data, so a reply handed to the wrong request fails the equality check.
            client.request("area.echo", JSONObject.of("n", i), replies);
            MessageResponse<?> reply = (MessageResponse<?>) take(replies.queue);
            assertEquals(200, reply.getCode());
            assertEquals("ok", reply.getMessage());
            assertEquals(i, ((JSONObject) reply.getData()).getIntValue("n"));
        }
        // A null body still gets a reply with message ok and null data.
        client.request("area.echo", null, replies);
        MessageResponse<?> reply = (MessageResponse<?>) take(replies.queue);
        assertEquals("ok", reply.getMessage());
        assertNull(reply.getData());
    }

    @Test
    void requestBeforeConnectGoesToOnError() throws Exception {
        Replies replies = new Replies();
        client.request("area.echo", new JSONObject(), replies);
        // poll does not wait here: with nothing connected, the error must reach onError inside
        // request, before request returns.
        assertInstanceOf(RuntimeException.class, replies.queue.poll());
    }

    @Test
    void everyPushReachesTheRegisteredCallback() throws Exception {
        connect();
        Replies pushes = new Replies();
        client.on("area.news", pushes);
        for (int i = 0; i < 2; i++) {
            client.notify("area.news", JSONObject.of("n", i));
            MessageResponse<?> push = (MessageResponse<?>) take(pushes.queue);
            assertEquals(i, ((JSONObject) push.getData()).getIntValue("n"));
        }
    }

    @Test
    void requestsInFlightOnOneRouteKeepTheirCallbacksAndThePushHandler() throws Exception {
        connect();
        Replies pushes = new Replies();
        Replies first = new Replies();
        Replies second = new Replies();
        // The push handler sits on the same route the requests use. The replies must still reach
        // first and second, and only the later notify reaches pushes.
        client.on("area.echo", pushes);
        client.request("area.echo", JSONObject.of("n", 1), first);
        client.request("area.echo", JSONObject.of("n", 2), second);
        assertEquals(1, ((JSONObject) ((MessageResponse<?>) take(first.queue)).getData()).getIntValue("n"));
        assertEquals(2, ((JSONObject) ((MessageResponse<?>) take(second.queue)).getData()).getIntValue("n"));
        client.notify("area.echo", JSONObject.of("n", 3));
        assertEquals(3, ((JSONObject) ((MessageResponse<?>) take(pushes.queue)).getData()).getIntValue("n"));
    }

    @Test
    void serverHeartbeatsAreAnswered() throws Exception {
        connect();
        // With a 1-second interval, the server printing two heartbeats shows the client sends them
        // back; the handshake lines before them are skipped.
        nextLine("TYPE_HEARTBEAT");
        nextLine("TYPE_HEARTBEAT");
    }

    @Test
    void silentServerIsClosedAfterTwiceTheInterval() throws Exception {
        // silent is set before connect, so no heartbeat ever goes out. The close must then come
        // more than 2000 ms after connecting, twice the 1-second interval.
        server.silent = true;
        connect();
        long connected = System.currentTimeMillis();
        assertEquals(State.CLOSE, take(states));
        assertTrue(System.currentTimeMillis() - connected > 2000);
    }

    @Test
    void serverCloseIsReportedBeforeTheHeartbeatTimeout() throws Exception {
        connect();
        long closing = System.currentTimeMillis();
        // Stopping the server closes the socket. CLOSE must arrive within 2000 ms, which rules out
        // the client noticing only through the heartbeat timeout.
        server.stop();
        assertEquals(State.CLOSE, take(states));
        assertTrue(System.currentTimeMillis() - closing < 2000);
    }

    @Test
    void disconnectReportsCloseThenReconnects() throws Exception {
        connect();
        client.disconnect();
        assertEquals(State.CLOSE, take(states));
        long closed = System.currentTimeMillis();
        assertEquals(State.CONNECT, take(states));
        // The reconnect comes at least 5000 ms after the close. After it, the server has logged
        // the old connection's close and then a new handshake.
        assertTrue(System.currentTimeMillis() - closed >= 5000);
        nextLine("closed");
        nextLine("TYPE_HANDSHAKE ");
    }
}
