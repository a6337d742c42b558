package prirotra.com.crittercam.server;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import prirotra.com.crittercam.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Serves one long-poll request per call, keyed by the first path segment and the caller's address.
 * The worker thread stays blocked until the response handler releases it.
 */
public class WebLongPollHandler implements HttpRequestHandler {

	private Context context = null;
	private WebServer.SHARE_TYPE shareType = null;
	String msg = "CritterCam share Complete.";
	String text = msg;
	int code = HttpStatus.SC_OK;
	private String TAG = "WebLongPollHandler";
	String userAgent = "unknown";

	public WebLongPollHandler(Context context, NotificationManager notiMgr,
			WebServer.SHARE_TYPE shareType) {

		this.context = context;

		this.shareType = shareType;

		Log.d(TAG, "init websharehandler for pattern " + this.shareType.toString());

	}

	public void handle(final HttpRequest request, final HttpResponse response,
			final HttpContext context) throws HttpException, IOException {

		// These fields live on the instance, so they are reset on every call. This keeps text from
		// an earlier failure out of this request's error body, and an earlier client's user agent
		// out of this request.
		this.msg = "CritterCam share Complete.";
		this.text = msg;
		this.code = HttpStatus.SC_OK;
		this.userAgent = "unknown";

		try {

			HttpInetConnection connection = (HttpInetConnection) context
					.getAttribute(ExecutionContext.HTTP_CONNECTION);
			InetAddress inetAddress = connection.getRemoteAddress();

			Log.d(TAG, "\n\nreceived Long Poll request: "
					+ request.getRequestLine() + ", from IP "
					+ inetAddress.getHostAddress());

			String target = request.getRequestLine().getUri();

			if (request.getFirstHeader("User-Agent") != null) {

				userAgent = request.getFirstHeader("User-Agent").getValue();
			}

			// "/abc123" gives "abc123". With no segments, as for "/", fileName keeps the whole raw
			// target.
			List<String> segments = Uri.parse(target).getPathSegments();
			String fileName = target;

			if (segments.size() > 0) {
				fileName = segments.get(0); // always, at least in theory, be just
											// one element

			}

			// After the first successful load this returns at once, so calling it per request is
			// cheap.
			WebPairsList.init(this.context);

			LongPollResponseHandler longPollRespHandler = null;
			/*
			 * if LongPollList already has an active handler for this name and address,
			 * create a new one and let the previous handler terminate in its favour.
			 */
			if (LongPollList.hasActiveResponseHandler(fileName, inetAddress))
			{
				// The replacement is created before the old handler is terminated, so terminate
				// can be given its successor.
				longPollRespHandler = LongPollList.createResponseHandler(fileName, inetAddress, response, userAgent);
				
			
				LongPollList.getResponseHandler(fileName, inetAddress).terminate(longPollRespHandler);
			}
			
			else {
				
				// create a new handler for this request.
				longPollRespHandler = LongPollList.createResponseHandler(fileName, inetAddress, response, userAgent);
				
			}

	
			// The response object was handed to the response handler above. On success nothing
			// below writes to it.
			longPollRespHandler.blockingWaitForResponse();
			
		} catch (Exception e) {
			// report errors
			e.printStackTrace();
			// The status stays SC_OK and the reason phrase stays the fixed completion text. Only
			// the body carries the exception, its class and message (the message may be null).
			this.text = e.toString();

			// now build the response.
			HttpEntity entity = null;
			// The producer reads the text field when the body is written, not when the entity is
			// built.
			entity = new EntityTemplate(new ContentProducer() {
				public void writeTo(final OutputStream outstream)
						throws IOException {
					OutputStreamWriter writer = new OutputStreamWriter(
							outstream, "UTF-8");
					writer.write(text);
					writer.flush();
				}
			});

			response.setStatusCode(this.code);
			response.setReasonPhrase(this.msg);
			response.setHeader("Content-Type", "text/html");
			response.setEntity(entity);
		}

	}

}
