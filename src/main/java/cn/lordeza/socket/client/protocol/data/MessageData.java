/*
 * Holds one message as Message.decode returns it: id, type, route and raw body bytes. Fields are
 * package-private, and only route can change after construction.
 */
package cn.lordeza.socket.client.protocol.data;

import cn.lordeza.socket.client.protocol.enums.MessageType;

public class MessageData {

    long id;
    MessageType type;
    String route;
    byte[] body;

    public MessageData(long id, MessageType type, String route, byte[] body){
        this.id = id;
        this.type = type;
        this.route = route;
        this.body = body;
    }

    public long getId() {
        return id;
    }

    public MessageType getType() {
        return type;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public byte[] getBody(){
        return body;
    }
}
