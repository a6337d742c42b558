/*
 * Lazily builds one shared Apache HTTP client and returns the same object on every later call. The
 * first DefaultHttpClient only supplies default parameters and a scheme registry for a
 * ThreadSafeClientConnManager, and the client built on that manager is the one kept, so it can
 * serve requests from several threads; the synchronized method ensures only one is ever created.
 */
package prirotra.com.crittercam.server;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
	private static DefaultHttpClient client;

	public synchronized static DefaultHttpClient getThreadSafeClient() {

		if (client != null)
			return client;

		client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
				mgr.getSchemeRegistry()), params);

		return client;
	}
}
