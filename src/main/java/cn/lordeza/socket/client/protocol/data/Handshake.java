/*
 * Handshake payload with a system part (type, version, heartbeat) and an arbitrary user object,
 * printed as JSON through BasicProtocol.
 */
package cn.lordeza.socket.client.protocol.data;

public  class Handshake extends BasicProtocol {

    /**
     * Fills type and version; heartbeat stays 0 until setHeartbeat is called.
     */
    public Handshake(String type,String version,Object user){
        this.sys = new ProtocolSys();
        this.sys.setType(type);
        this.sys.setVersion(version);
        this.user = user;
    }

    private  ProtocolSys sys;

    private  Object user;


    public  void setSys(ProtocolSys sys) {
        this.sys = sys;
    }

    public  void setUser(Object user) {
        this.user = user;
    }

    public ProtocolSys getSys() {
        return sys;
    }

    public Object getUser() {
        return user;
    }

    public static class ProtocolSys {
        private String type;
        private String version;
        private long heartbeat;

        public void setType(String type) {
            this.type = type;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setHeartbeat(long heartbeat) {
            this.heartbeat = heartbeat;
        }

        public String getType() {
            return type;
        }

        public String getVersion() {
            return version;
        }

        public long getHeartbeat() {
            return heartbeat;
        }
    }

    /**
     * Leaves sys and user null until they are set through the setters.
     */
    public Handshake() {
    }
}
