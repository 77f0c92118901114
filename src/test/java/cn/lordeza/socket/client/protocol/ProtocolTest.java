/*
 * Checks Package's framing and Message's layout byte by byte, along with Protocol's string coding
 * and DefaultSocketHandler's reply parsing. A frame is one package-type byte and a three-byte
 * big-endian body length, followed by the body. A message starts with a flag byte holding its
 * type. Requests and responses add a varint id. Requests, notifies and pushes add a
 * length-prefixed UTF-8 route. Tests build byte arrays by hand and compare exact bytes in both
 * directions.
 */
package cn.lordeza.socket.client.protocol;

import cn.lordeza.socket.client.handlers.RequestCallback;
import cn.lordeza.socket.client.handlers.impl.DefaultSocketHandler;
import cn.lordeza.socket.client.protocol.data.MessageData;
import cn.lordeza.socket.client.protocol.data.MessageResponse;
import cn.lordeza.socket.client.protocol.data.PackageData;
import cn.lordeza.socket.client.protocol.enums.MessageType;
import cn.lordeza.socket.client.protocol.enums.ProtocolType;

import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProtocolTest {

    @Test
    void mainPrintsTheBuiltInFrameAndItsMessageIsAResponse() {
        // main writes to System.out, so output goes to a buffer and is restored in finally even if
        // main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Package.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The single line main prints gives the type and body length of its built-in frame.
        assertEquals("[消息类型：TYPE_DATA\t  消息长度：136]", printed.toString(StandardCharsets.UTF_8).trim());

        // The same frame is decoded through Package and Message; the assertions pin its message as
        // a response with id 4 and no route.
        byte[] frame = Package.hexToBytes("0400008804047b22636f6465223a3838303130313130362c226d657373616765223a2276656d2e6f70656e5f6170692e6465766963652e6e6f745f657869737473222c2264617461223a7b226465766963654964223a22222c22646964223a22222c226d6964223a22222c22646576696365436f6465223a22222c226465766963654e616d65223a22227d7d");
        MessageData msg = Message.decode(Package.decode(frame).get(0).getBody());
        assertEquals(MessageType.TYPE_RESPONSE, msg.getType());
        assertEquals(4, msg.getId());
        assertNull(msg.getRoute());

        MessageResponse<?>[] reply = new MessageResponse<?>[1];
        // The handler gets the decoded body text directly. onResponse stores the parsed reply in a
        // one-slot array, because the anonymous class can't assign a local variable.
        new DefaultSocketHandler<>(new RequestCallback<JSONObject>() {
            @Override
            public void onResponse(MessageResponse<JSONObject> response) {
                reply[0] = response;
            }

            @Override
            public void onError(Throwable error) {
                fail(error);
            }
        }).onHandler(Protocol.strdecode(msg.getBody()));
        assertEquals(880101106, reply[0].getCode());
        assertEquals("vem.open_api.device.not_exists", reply[0].getMessage());
        assertEquals("", ((JSONObject) reply[0].getData()).getString("deviceId"));
    }

    @Test
    void packageHeaderHasTypeAndBigEndianLength() {
        byte[] body = new byte[300];
        byte[] pkg = Package.encode(ProtocolType.TYPE_DATA, body);
        // 300 is 0x00012C, written big-endian in the three bytes after type byte 4.
        assertArrayEquals(new byte[]{4, 0x00, 0x01, 0x2C}, new byte[]{pkg[0], pkg[1], pkg[2], pkg[3]});
        // A null body encodes as a bare header with length 0, and an empty buffer decodes to no
        // packages.
        assertArrayEquals(new byte[]{3, 0, 0, 0}, Package.encode(ProtocolType.TYPE_HEARTBEAT, null));
        assertTrue(Package.decode(new byte[0]).isEmpty());
    }

    @Test
    void severalPackagesInOneBufferAreSplit() {
        // The two concatenated packages come apart only by reading each header's length: a
        // heartbeat with 0 body bytes, then data with 300.
        byte[] first = Package.encode(ProtocolType.TYPE_HEARTBEAT, null);
        byte[] second = Package.encode(ProtocolType.TYPE_DATA, new byte[300]);
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        List<PackageData> list = Package.decode(both);
        assertEquals(2, list.size());
        assertEquals(ProtocolType.TYPE_HEARTBEAT, list.get(0).getType());
        assertEquals(0, list.get(0).getBody().length);
        assertEquals(ProtocolType.TYPE_DATA, list.get(1).getType());
        assertEquals(300, list.get(1).getBody().length);
    }

    @Test
    void truncatedPackageThrows() {
        byte[] pkg = Package.encode(ProtocolType.TYPE_DATA, new byte[10]);
        // Two bytes are too short for a header. A frame missing its last byte has fewer body bytes
        // than its header claims. Both throw.
        assertThrows(IllegalArgumentException.class, () -> Package.decode(new byte[]{4, 0}));
        assertThrows(IllegalArgumentException.class, () -> Package.decode(Arrays.copyOf(pkg, pkg.length - 1)));
    }

    @Test
    void requestCarriesVarintIdAndUtf8Route() {
        // Each of the two Chinese characters takes three UTF-8 bytes, so the 7-character route is
        // 11 bytes, and its length byte is 11.
        byte[] route = Protocol.strencode("区域.echo");
        byte[] msg = Message.encode(300, MessageType.TYPE_REQUEST, "区域.echo", Protocol.strencode("{}"));
        // Flag 0 marks a request. 300 as a varint is its low seven bits, 0x2C, with the
        // continuation bit set, giving 0xAC. Then comes 300 >> 7 = 2.
        assertEquals(0, msg[0]);
        assertEquals((byte) 0xAC, msg[1]);
        assertEquals(0x02, msg[2]);
        assertEquals(route.length, msg[3]);
        // One flag byte, two id bytes, one route-length byte, the route, and the two bytes of {}.
        assertEquals(1 + 2 + 1 + route.length + 2, msg.length);

        MessageData data = Message.decode(msg);
        assertEquals(MessageType.TYPE_REQUEST, data.getType());
        assertEquals(300, data.getId());
        assertEquals("区域.echo", data.getRoute());
        assertEquals("{}", Protocol.strdecode(data.getBody()));
    }

    @Test
    void notifyAndPushHaveRouteButNoIdWhileResponseHasIdButNoRoute() {
        // A notify has flag 0x02 and carries no id even though 0 is passed; a null body adds no
        // bytes.
        byte[] notify = Message.encode(0, MessageType.TYPE_NOTIFY, "a", null);
        assertArrayEquals(new byte[]{0x02, 1, 'a'}, notify);

        // Flag 0x06 decodes to a push. With no id on the wire, getId gives 0, and every byte after
        // the route is body.
        MessageData push = Message.decode(new byte[]{0x06, 1, 'a', '1'});
        assertEquals(MessageType.TYPE_PUSH, push.getType());
        assertEquals(0, push.getId());
        assertEquals("a", push.getRoute());
        assertEquals("1", Protocol.strdecode(push.getBody()));

        // A response has flag 0x04 and id 5 in a single varint byte. The route argument is
        // dropped, so nothing sits between id and body.
        byte[] response = Message.encode(5, MessageType.TYPE_RESPONSE, "ignored", Protocol.strencode("1"));
        assertArrayEquals(new byte[]{0x04, 5, '1'}, response);
    }

    @Test
    void badRoutesAreRefused() {
        // A 256-byte route can't fit its one length byte. Decoding a route length of 5 with only 1
        // byte left throws.
        assertThrows(RuntimeException.class, () -> Message.encode(1, MessageType.TYPE_REQUEST, "r".repeat(256), null));
        assertThrows(IllegalArgumentException.class, () -> Message.decode(new byte[]{0x02, 5, 'a'}));
    }
}
