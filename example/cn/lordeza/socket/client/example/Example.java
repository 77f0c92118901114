/*
 * Drives a SocketClient end to end against the URL in args[0]. State changes from the connection
 * callback and results from the shared RequestCallback go into two blocking queues. After each
 * step, main takes one item from the matching queue, so no step starts before the previous one has
 * produced something. The same callback serves request replies and the pushes registered with on.
 * Each result arrives as a formatted string, or as the Throwable passed to onError.
 */
package cn.lordeza.socket.client.example;

import cn.lordeza.socket.client.SocketClient;
import cn.lordeza.socket.client.handlers.ContentStateCallback;
import cn.lordeza.socket.client.handlers.RequestCallback;
import cn.lordeza.socket.client.protocol.data.MessageResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Uses the library as a program would: connect, two requests, two notifies with their pushes,
 * then disconnect and wait for the reconnect. Usage: Example ws://localhost:9001
 */
public class Example {

    /**
     * Payload sent as the request or notify body and read back from the reply's data; text is
     * reached only through its getter and setter.
     */
    public static class Echo {
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    static Echo echo(String text) {
        Echo echo = new Echo();
        echo.setText(text);
        return echo;
    }

    public static void main(String[] args) throws Exception {
        BlockingQueue<ContentStateCallback.State> states = new LinkedBlockingQueue<>();
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        RequestCallback<Echo> callback = new RequestCallback<Echo>() {
            @Override
            public void onResponse(MessageResponse<Echo> response) {
                // Flattens a reply into "code message text"; onError queues the Throwable itself,
                // so the printed line shows whichever one came.
                results.add(response.getCode() + " " + response.getMessage() + " " + response.getData().getText());
            }

            @Override
            public void onError(Throwable error) {
                results.add(error);
            }
        };
        SocketClient client = new SocketClient(args[0], (c, state) -> {
            System.out.println("state: " + state);
            states.add(state);
        });
        client.connect();
        // Blocks until the connection reports its first state, before any request is sent.
        await(states);
        // The second text is non-ASCII, so its reply also shows whether the body survives UTF-8
        // coding both ways.
        for (String text : new String[]{"hello", "你好"}) {
            client.request("area.echo", echo(text), callback);
            System.out.println("reply: " + await(results));
        }
        // The handler is registered before the notifies, so each push on area.news reaches
        // callback.
        client.on("area.news", callback);
        for (String text : new String[]{"first", "second"}) {
            client.notify("area.news", echo(text));
            System.out.println("push: " + await(results));
        }
        client.disconnect();
        // Two states follow disconnect, the close and then the reconnect; System.exit ends the
        // process once both have been seen.
        await(states);
        await(states);
        System.exit(0);
    }

    static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        // poll gives null when 15 seconds pass, and that becomes an exception, so a stalled step
        // fails instead of hanging.
        T value = queue.poll(15, TimeUnit.SECONDS);
        if (value == null) {
            throw new IllegalStateException("timed out");
        }
        return value;
    }
}
