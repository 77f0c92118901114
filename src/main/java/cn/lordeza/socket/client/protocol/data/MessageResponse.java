/*
 * Bean for a reply with getters and setters. T is the type the caller's RequestCallback is
 * declared with, and data stays null when the reply carries none.
 */
package cn.lordeza.socket.client.protocol.data;

/**
 * The reply JSON: {"code":…,"message":…,"data":…}, with data parsed into T.
 */
public class MessageResponse<T> {

    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
