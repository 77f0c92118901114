/*
 * Gives subclasses a toString that serializes the object to JSON with fastjson2.
 */
package cn.lordeza.socket.client.protocol.data;

import com.alibaba.fastjson2.JSON;

public abstract class BasicProtocol {

    public String toString(){
        return JSON.toJSONString(this);
    }
}
