/*
 * Serves files from the app's bundled assets as HTTP responses. handle passes the request URI to
 * getEntityFromUri, which rejects long or suspicious URIs and maps the part after "/html/" to an
 * asset path. It picks a content type from the extension and returns either an entity streamed
 * from the asset's file descriptor or, when no descriptor can be opened, the whole asset read into
 * memory. Failures set status 404 and return a short text body.
 */
package prirotra.com.crittercam.server;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import prirotra.com.crittercam.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/*
 * handler class that will pull together all of our webassets from the assets folder
 * */
public class WebAssetsHandler implements HttpRequestHandler {

	private Context context = null;
	private String ASSETS_STORAGE_PATH= "file:///android_asset";
	private String TAG = "ASSETS_HANDLER";
	
	public WebAssetsHandler(Context context){
		super();
		this.context = context;
	}
	
	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext ctx)
			throws HttpException, IOException {
		String uri = request.getRequestLine().getUri();
		response.setEntity(getEntityFromUri(uri,response));
	}

	/*
	 * get an http entity from a particular uri
	 * */
	private HttpEntity getEntityFromUri(String uri,HttpResponse response) {
		Log.d(TAG, "URI: "+uri);
		
		// A rejected URI keeps the response's existing status code; only the body changes.
		if(uri.length() > 64 || uri.indexOf('%') > 0 || uri.indexOf('?') > 0 ||
				uri.indexOf(':') > 0  || uri.indexOf('&') > 0 ){
			return errorEntity("Invalid request.");
		}
		
		
		String mimeType ="text/html";
		int idx = uri.indexOf("/html/");
		// Example: "/html/img/cat.png" gives "img/cat.png"; without "/html/", indexOf returns -1
		// and the first five characters are dropped.
		String filePath = uri.substring(idx + 6);
		
		Log.d(TAG, filePath);
		
		if(filePath.endsWith(".jpg"))
			mimeType = "image/jpg";
		else
			mimeType = "text/html";
		
		// Checked after the jpg test, so .png overrides its text/html default; any other extension
		// is served as text/html.
		if(filePath.endsWith(".png"))
			mimeType = "image/png";
		
		AssetManager assets = context.getAssets();
		
		AssetFileDescriptor descriptor = null;
		
		try{
			// openFd fails for assets stored compressed, which leaves descriptor null and takes
			// the read-into-memory path below.
			descriptor = assets.openFd(filePath);
		} catch(IOException ioException){
			ioException.printStackTrace();
		}
		

		AbstractHttpEntity entity = null;
		if(descriptor == null || descriptor.getLength() <= 1){//no usable descriptor, e.g. a compressed asset
			if(descriptor == null){
				// Reads in 16 KB chunks until read returns -1, so the whole asset is held in
				// memory before it is sent.
				try(InputStream inputStream = assets.open(filePath)){
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[16384];
					while(true){
						int bytesRead = inputStream.read(buffer, 0, buffer.length);
						
						if(bytesRead == -1) //end of stream
							break;
						
						baos.write(buffer, 0, bytesRead);
					}
					baos.flush();
					entity = new ByteArrayEntity(baos.toByteArray());
					
				} catch(IOException ioException){
					ioException.printStackTrace();
					response.setStatusCode(HttpStatus.SC_NOT_FOUND);
					return errorEntity("Not Found");
				}
			}
			else {
				// A descriptor that opened but reports one byte or less is treated as not found.
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
				return errorEntity("Not Found");
			}
			
			response.setHeader("Content-Type",mimeType);
		}
		else{//otherwise the asset can be streamed straight from its descriptor
		
			InputStream inputStream = null;
				
			try{
					inputStream = descriptor.createInputStream();
					// Streams with the descriptor's length as the content length.
					entity = new InputStreamEntity(inputStream, descriptor.getLength());
			} catch(IOException ioException){
					ioException.printStackTrace();
					response.setStatusCode(HttpStatus.SC_NOT_FOUND);
					return errorEntity("Not Found");
			};
					
			response.setHeader("Content-Type", mimeType);
		}
		Log.d(TAG, "Content Type: "+mimeType);
		return entity;
	}
	
	
	/**
	 * Returns null if the default encoding is unsupported.
	 */
	private HttpEntity errorEntity(String error){
		HttpEntity entity = null;
		try {
			entity = new StringEntity(error);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return entity;
	}
}
