/*
 * Receives the typed reply of a request or push, or the error that stopped it.
 */
package cn.lordeza.socket.client.handlers;

import cn.lordeza.socket.client.protocol.data.MessageResponse;

/**
 * 处理 请求事件的回调方法
 */
public interface RequestCallback<Response> {

    void onResponse(MessageResponse<Response> response);

    void onError(Throwable error);
}
