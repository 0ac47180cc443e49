package com.letv.euitransfer.flash.model;

/**
 * The receiver's network as its QR code gives it: hotspot name, server address and port, and
 * the hotspot password.
 */
public class NetModel {

    private String ssid;
    private String ip;
    private String port;
    private String pwd;

    public NetModel(String ssid, String ip, String port, String pwd) {
        this.ssid = ssid;
        this.ip = ip;
        this.port = port;
        this.pwd = pwd;
    }

    public String getSSID() {
        return ssid;
    }

    public String getIP() {
        return ip;
    }

    public String getPORT() {
        return port;
    }

    public String getPWD() {
        return pwd;
    }
}
