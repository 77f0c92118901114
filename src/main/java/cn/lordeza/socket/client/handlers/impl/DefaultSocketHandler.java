/*
 * Adapts a RequestCallback to SocketHandler, turning a message body's JSON text into a
 * MessageResponse whose data is typed by the callback's own generic argument. The constructor
 * reads that argument once by reflection. onHandler parses each body in two passes: first with
 * data left untyped, then the data alone into the stored type.
 */
package cn.lordeza.socket.client.handlers.impl;

import cn.lordeza.socket.client.handlers.RequestCallback;
import cn.lordeza.socket.client.handlers.SocketHandler;
import cn.lordeza.socket.client.protocol.data.MessageResponse;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.TypeReference;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class DefaultSocketHandler<Resp> implements SocketHandler {

    private final RequestCallback<Resp> callback;
    /**
     * Type argument of the callback's interface, e.g. Foo for a class implementing
     * RequestCallback<Foo>; it may itself be parameterized, such as List<Foo>.
     */
    private final Type dataClass;

    public DefaultSocketHandler(RequestCallback<Resp> callback) {
        if (callback == null) {
            throw new RuntimeException("callback can not be null");
        }
        // Only interfaces declared directly on the callback's class count: exactly one is allowed,
        // and it must carry a type argument, so a lambda is rejected.
        Type[] types = callback.getClass().getGenericInterfaces();
        if (types.length != 1) {
            throw new RuntimeException("callback interfaces length != 1");
        }
        if (types[0] instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) types[0];

            Type[] typeArguments = parameterizedType.getActualTypeArguments();

            if (typeArguments.length > 0) {
                dataClass = typeArguments[0];
                this.callback = callback;
            } else {
                throw new RuntimeException("typeArguments length != 0");
            }
        } else {
            throw new RuntimeException("callback interfaces length != 0");
        }
    }

    @Override
    public void onHandler(String msg) {
        try {
            TypeReference<MessageResponse<Object>> typeReference = new TypeReference<MessageResponse<Object>>() {
            };
            // Data is parsed as Object first so code and message can be read without knowing Resp.
            MessageResponse<Object> response = JSON.parseObject(msg, typeReference);
            // Without data, the callback still gets code and message, with data left null.
            if (response.getData() == null) {
                MessageResponse<Resp> messageResponse = new MessageResponse<>();
                messageResponse.setCode(response.getCode());
                messageResponse.setMessage(response.getMessage());
                callback.onResponse(messageResponse);
            } else {
                // The data object goes back to JSON text and is parsed again with dataClass, e.g.
                // data {"a":1} with dataClass Foo becomes a Foo whose a is 1.
                Resp resp = JSON.parseObject(response.getData().toString(), dataClass);
                MessageResponse<Resp> messageResponse = new MessageResponse<>();
                messageResponse.setCode(response.getCode());
                messageResponse.setMessage(response.getMessage());
                messageResponse.setData(resp);
                callback.onResponse(messageResponse);
            }
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
