package prirotra.com.crittercam.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

/**
 * One IPv4 address of this device, with the interface it was found on and the name shown for it.
 */
public class MyIpAddr {

    private final String ipAddr;
    private boolean wifiAddr;
    private NetworkInterface networkInterface;
    private String compositeHostName;

    public MyIpAddr(String dottedAddr) {
        ipAddr = dottedAddr;
    }

    /**
     * From the packed int that WifiInfo and DhcpInfo give: the first octet is the lowest byte.
     */
    public MyIpAddr(int packedAddr) {
        this((packedAddr & 0xff) + "." + ((packedAddr >> 8) & 0xff) + "."
                + ((packedAddr >> 16) & 0xff) + "." + ((packedAddr >>> 24) & 0xff));
    }

    public String getStringIpAddr() {
        return ipAddr;
    }

    public InetAddress getInetAddress() throws UnknownHostException {
        return InetAddress.getByName(ipAddr);
    }

    public void setWifiAddr(boolean wifiAddr) {
        this.wifiAddr = wifiAddr;
    }

    public void setNetworkInterface(NetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
    }

    public void setCompositeHostName(String compositeHostName) {
        this.compositeHostName = compositeHostName;
    }

    /**
     * The name shown for this address; the address itself when none was set.
     */
    public String getCompositeHostName() {
        return compositeHostName != null ? compositeHostName : ipAddr;
    }

    @Override
    public String toString() {
        return ipAddr;
    }
}
