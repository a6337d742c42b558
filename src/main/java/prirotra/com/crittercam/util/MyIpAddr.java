package prirotra.com.crittercam.util;

import java.net.InetAddress;
import java.net.NetworkInterface;

/** skeleton */
public class MyIpAddr {
    public MyIpAddr(String s) { }
    public MyIpAddr(int packed) { }
    public String getStringIpAddr() { return "0.0.0.0"; }
    public InetAddress getInetAddress() { return null; }
    public void setWifiAddr(boolean w) { }
    public void setNetworkInterface(NetworkInterface n) { }
    public void setCompositeHostName(String s) { }
    public String getCompositeHostName() { return null; }
}
