/*
 * Answers every request with 204 No Content, the reply connectivity checks expect when no captive
 * portal intercepts them, and logs each call.
 */
package prirotra.com.crittercam.server;

import android.content.Context;

import prirotra.com.crittercam.Log;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/*
 * Handler to generate a 204 No Content response for captive portal detection
 * */
public class WebGenerate204Handler implements HttpRequestHandler{

	
	private final Context ctx;
	
	public WebGenerate204Handler(Context ctx){
		this.ctx = ctx;
	}
	
	@Override
	public void handle(HttpRequest request,
			HttpResponse response, HttpContext context)
					throws HttpException, IOException {
		// No entity is set, so the response carries no body.
		response.setStatusCode(HttpStatus.SC_NO_CONTENT);
		
		Log.d("GENERATE204", " >>>>>>>>>>>>>>>>> Generate 204 for captive portal detect is called. <<<<<<<<<<<<<<<<<<<");
	}

}
