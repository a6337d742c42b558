/*
 * Holds one long-poll client's request path, address and response handler, plus a display name
 * resolved once at construction. The name comes from WebPairsList for that address and path; when
 * none is found it is built from the path itself, so each entry always has a name.
 */
package prirotra.com.crittercam.server;

import prirotra.com.crittercam.Log;

import java.net.InetAddress;

class LongPollClientEntry {
	String TAG="LongPollClientEntry";
	String url;
	InetAddress ipAddr;
	LongPollResponseHandler respHandler;
	String webPairName;

	public LongPollClientEntry(String url, InetAddress ipAddr, LongPollResponseHandler respHandler) {
		super();

		this.url=url;
		this.ipAddr=ipAddr;
		this.respHandler=respHandler;

		// Resolved once here; setUrl and setIpAddr later do not update it.
		webPairName=WebPairsList.getNameByIP(ipAddr,url);
		if(webPairName==null) {
			// Fallback keeps everything after the first character behind a slash: "/status" stays
			// "/status" and "xstatus" becomes "/status"; an empty url would throw here.
			webPairName="/"+url.substring(1);
		}//if no info

		// Calls toString on ipAddr, so the address must be non-null.
		Log.d(TAG," new entry url="+url+", webpairname="+webPairName+", ipaddr="+ipAddr.toString());
	}//constructor

	public String getWebPairName() {
		return webPairName;
	}//wp name

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public InetAddress getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(InetAddress ipAddr) {
		this.ipAddr = ipAddr;
	}

	public LongPollResponseHandler getRespHandler() {
		return respHandler;
	}

	public void setRespHandler(LongPollResponseHandler respHandler) {
		this.respHandler = respHandler;
	}
}
