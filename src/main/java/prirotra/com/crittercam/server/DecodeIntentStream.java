package prirotra.com.crittercam.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.PicTaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

/**
 * msg and code are assigned only on failure paths. A reused instance therefore keeps reporting an
 * earlier failure instead of the 200 default.
 */
public class DecodeIntentStream {
		 
		 Context context=null;
		 
		 String TAG = "DecodeIntentStream";
		 String userAgent = "unknown";
		 WebServer.SHARE_TYPE shareType;
		 
		 String msg = "Air-Share Complete.";
		 String text = "Air-Share Complete.";
		 int code=HttpStatus.SC_OK;

		
		public String getMsg() {
			return msg;
		}





		public int getCode() {
			return code;
		}




		
		
		 public DecodeIntentStream(Context con){
			context = con;	 
		 }
		

		 
		 
			
		/** Reads the first part of a multipart stream; if it is named "file", saves it to the
		 *  Downloads directory and uses it as the bait image.
		 *
		 * @return true if the file part was stored
		 * @throws Exception
		 */
			 public boolean decodeMultipartIntentStream(Header contentTypeHeaderValue, InputStream stream, String subject, boolean  hasXmp) throws Exception{
			 	
				// Only the first part is examined, and any later parts are ignored. Exceptions are
				// logged and return false rather than propagating.
				try
				{
					SimpleMimeReader smr = new SimpleMimeReader(stream, contentTypeHeaderValue);
					
					
					
					Log.d(TAG, "CONTENT-TYPE: "+ SimpleMimeReader.getHeaderValue(smr.getMessageHeader(), "content-type"));

					if (smr.nextPart())
					{
						Log.d(TAG, "----------PART 1----------");
						Log.d(TAG, "TYPE: "+ smr.getPartType());

						String name = SimpleMimeReader.getHeaderEqualsValue(smr.getPartHeader(), "name");
						Log.d(TAG, "A");

						// The match ignores case. A null name fails it and returns false.
						if("file".equalsIgnoreCase(name)){
							
							String filename = SimpleMimeReader.getHeaderEqualsValue(smr.getPartHeader(), "filename");
							// keep only the last path element so the upload stays inside Downloads
							if(filename != null){
								// Only the last path element is kept, so "../../x.jpg" is stored
								// as "x.jpg".
								filename = new File(filename).getName();
							}
						
							File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
							
							if(Environment.DIRECTORY_DOWNLOADS == null){
								msg = "Trouble writing to Downloads directory. System environment variable was empty.";
								text = "Trouble writing to Downloads directory. System environment variable was empty.";
								code = HttpStatus.SC_SERVICE_UNAVAILABLE;
								
							}
							else if(!f.exists()){
								f.mkdirs();
								
							    if(!f.exists() || ! f.canWrite()){
							    	msg =  "Trouble writing to Downloads directory " + f.getCanonicalPath();
							    	text = msg;
							    	code = HttpStatus.SC_SERVICE_UNAVAILABLE;
								}
								
							}
					        Log.d(TAG,  "B");
						    File outfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" +filename);
					        
						    String uri = outfile.getAbsolutePath();
						    
						    long size;
						    try (java.io.FileOutputStream out =
					            new java.io.FileOutputStream(outfile)) {
						   Log.d(TAG, "C");

					            // The part body is copied into out, and the result is the number
					            // of bytes written.
					            size = smr.getPartData(out);
						    }
					            
					          
					            Log.d(TAG, " file named " +filename + " uploaded. URI assigned locally=" + 	            
					            		uri + "size in bytes = " + size  );
					            // HTMLString reads the same preference file.
					            SharedPreferences sp = context.getSharedPreferences("prirotra.com.crittercam_preferences", Context.MODE_PRIVATE);
					            // apply() writes asynchronously, so PicTaker.baitImage is also set
					            // for immediate use.
					            sp.edit().putString("baitImage", uri).apply();
					            
					            PicTaker.baitImage = uri;
					            return true;
						}//end it it is named "file"


					} //end if first part

				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				return false;
			}//end decode of Mime Multipart
		 
	//--------------------status flags  

	public static boolean isPlaybackActive() {
		return playBackIsActive;
	}



	private static volatile boolean playBackIsActive;


	private static int pendingCounter; //assume to start at zero




	

}//end class
