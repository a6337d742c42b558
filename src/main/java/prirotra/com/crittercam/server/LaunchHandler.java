/*
 * Serves GET requests that either launch an installed app on the device or, with longPress=true,
 * send that app's APK back as a multipart download. handle first reads the caller's address from
 * the HTTP context, turning any failure there into a 500, then builds a launch intent for the
 * package named by the app query parameter, preferring the TV (leanback) launcher intent. The
 * resulting status code and message go out as the response status and reason phrase; requests with
 * other methods get the default 200 without any action.
 */
package prirotra.com.crittercam.server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import prirotra.com.crittercam.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class LaunchHandler implements HttpRequestHandler {
	
	/**
	 * Android context used to find packages and start activities; the handle method's own context
	 * parameter is the HTTP context, so this field is always reached through this.context.
	 */
	private Context context;
	private static final String TAG = "LAUNCH";


	public LaunchHandler(Context context) {
		this.context = context;
	}
	String msg="Air-Launch Completed OK";
	String text="Air-Launch Completed OK";
	int code=HttpStatus.SC_OK;
	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {
		// The shared fields are reset at the start of every request so an earlier error does not
		// carry over.
		String description = "Air-Launch Completed OK."; 
		msg=description;
		text=description;
		code=HttpStatus.SC_OK;
		boolean error=false;
		try{
			description="Air-Launch Completed OK."; 
			msg=description;
			text=description;
			// Fails if the connection attribute is missing or not an HttpInetConnection; the catch
			// then marks the request as a 500 and the launch step is skipped.
			InetAddress ipAddr = ((HttpInetConnection)context.getAttribute("http.connection")).getRemoteAddress();

			Log.d(TAG,"\n\nreceived App Launch request: " + request.getRequestLine()+", from IP "+ipAddr.getHostAddress() );

		}catch(Exception e){
			error=true;
			description="The web server had an error. "+e.toString();
			Log.d(TAG,"Launch request forbidden. Exception in security checks. ");
			msg=description;
			text=description;
			code=HttpStatus.SC_INTERNAL_SERVER_ERROR;
		}
			
	
		if (error==false && "GET".equalsIgnoreCase(request.getRequestLine()
				.getMethod())) {

			Uri uri = Uri.parse(request.getRequestLine().getUri());
			String app = uri.getQueryParameter("app");
			// Any value other than "true" in any case, or a missing parameter, means launch rather
			// than download.
			Boolean doDownload = "true".equalsIgnoreCase(uri.getQueryParameter("longPress"));
			Log.d(TAG,"App request for "+app);
			Intent intent=null;

			if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
				try{
				// The leanback intent is tried first so TV devices open the TV activity;
				// NoSuchMethodError is caught in case the method is absent on the running system.
				intent = this.context.getPackageManager().getLeanbackLaunchIntentForPackage(app);
				}catch(NoSuchMethodError e){e.printStackTrace();}
			}
			// Falls back to the regular launcher intent; if both are null the request ends with
			// 400.
			if (intent==null)  intent = this.context.getPackageManager().getLaunchIntentForPackage(app); 
	
			if ( intent != null ) {
				if(doDownload==false){
			        // NEW_TASK is needed because the activity is started from a context that is
			        // not an activity.
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try{
						this.context.startActivity( intent );
					}catch(Exception e){e.printStackTrace(); code=HttpStatus.SC_INTERNAL_SERVER_ERROR; msg="Trouble launching "+app+": "+e;}
				} else {
					Log.d(TAG,"App Download request for "+app);

					PackageManager manager = this.context.getPackageManager(); 
			        // Builds a fresh multipart entity for each matching activity and sets it on
			        // the response, so when several match, the last one's entity is what is sent.
			        for(ResolveInfo pack:manager.queryIntentActivities(intent, 0)){
			        	String title=pack.loadLabel(manager).toString();//name

			        	// Labels shorter than three characters are replaced: "Ab" becomes
			        	// "filename.apk", while "Camera" becomes "Camera.apk".
			        	if(title==null || title.length()<3) title="filename";
			        	title+=".apk";
			        	File file = new File(pack.activityInfo.applicationInfo.publicSourceDir);

			        	MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			        	builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			        	// An unreadable or missing APK still gets an entity, just without the file
			        	// part.
			        	if( file.isFile() && file.canRead()) {
			        		builder.addBinaryBody("file", file, ContentType.create("application/vnd.android.package-archive"), title);
			        	}

			        	response.setEntity(builder.build());
			        }//for
				}
			} else {
				code=HttpStatus.SC_BAD_REQUEST;
				description="Trouble generating Intent for "+app;
				msg=description;
			}
		}//if requ

		
		 // The message doubles as the reason phrase, so success, launch errors and bad requests
		 // all report their text in the status line.
		 response.setStatusCode(code);
		 response.setReasonPhrase(""+msg);	
	}
}
