/*
 * Implements the service's AIDL interface by passing every call straight to the HTTPService given
 * at construction and returning its result unchanged, so each remote client sees the same server
 * and auto-sharing state that the service itself holds.
 */
package prirotra.com.crittercam.server;

import android.os.RemoteException;

import prirotra.com.crittercam.IWebSvcAidlInterface;

public class WebMsgService extends IWebSvcAidlInterface.Stub {

	private final HTTPService service;

	public WebMsgService(HTTPService service) {
		this.service = service;
	}

	public boolean startWebServer() throws RemoteException {

		return service.startServer();
	}

	public boolean isRunning() throws RemoteException {

		return service.isRunning();
	}
	
	public boolean stopServer() throws RemoteException {

		return service.stopServer();
	}
	
	public String getServerAddress() throws RemoteException {

		return service.getServerAddress();
	}
	
	public boolean startAutoSharing() throws RemoteException {

		return service.startAutoSharing();
	}

	public boolean stopAutoSharing() throws RemoteException {
		
		return service.stopAutoSharing();
	}
	
}
