package prirotra.com.crittercam.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CloudFile
{
	Activity parent = null;
	Uri uri = null;
	boolean retrievedLocal = false;
	File localFile = null;
	InputStream is = null;
	String contentType = null;
	String fileExt = ".jpg";
	String shortFileName = "localfile.jpg";
	String fullFileName = null;
	static String TYPE_JPG = "image/jpeg";
	static String TYPE_PNG = "image/png";
	static String TYPE_GIF = "image/gif";

	
	public static File DOWNLOADSDIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);


	/**
	 * 
	 * Prepare to save the given stream as a local file in the downloads directory.
	 * Any existing file of that name is deleted.
	 */
	public CloudFile( InputStream is, String shortFileName, String contentType ) throws IOException
	{
		this.is = is;
		this.contentType = contentType;
		this.shortFileName = shortFileName;
		this.fullFileName = DOWNLOADSDIR.getCanonicalPath() + this.shortFileName;
		
		// make sure the file does not already exist
		File f = new File(DOWNLOADSDIR, this.shortFileName);
		if (f.exists()) f.delete();
		
	}
	
	
	/**
	Call this with a MIME type e.g. image/jpeg.
	Generate a filename with the corresponding extension e.g. .jpg
	*/
	public void retrieveFromCloud( String mimeType ) throws IOException {
		fileExt = makePlausibleFileExt ( mimeType );
		// The leading slash is needed because the name is appended straight onto the directory
		// path, with no separator.
		shortFileName = "/localfile" + fileExt;
		fullFileName = DOWNLOADSDIR.getCanonicalPath() + shortFileName;
		retrieveFromCloud();
		
	}
	
	
	
	public void retrieveFromCloud() 
		{
		// The URI is set but there is no stream, and either no activity or a non-content scheme,
		// so there is nothing to open. retrievedLocal stays false.
		if( uri != null 
			&& is == null 
			&& (parent ==null
			|| ! uri.getScheme().startsWith("content"))) return;
		try {			
			// no stream given but a content URI is set -- open it
			if( uri != null && is == null) is = parent.getContentResolver().openInputStream(uri);
			FileOutputStream os = new FileOutputStream( fullFileName);
			byte[] buf = new byte[1000];
			int cnt;	
			// A header is written only for stream data with a known type. 32 is the byte length of
			// the fixed prefix.
			if( uri==null && contentType != null) {
				os.write("MIME-Version: 1.0\nContent-Type: ".getBytes(), 0, 32);
				os.write(contentType.getBytes(), 0, contentType.length());
				os.write("\n\n".getBytes(), 0, 2);
			}
			// Copies until a read returns 0 or -1.
			do { 
				cnt = is.read(buf);
				if (cnt>0) os.write(buf, 0, cnt);
			} while ( cnt >0);
			os.flush();
			os.close();
			is.close();


		} 

		catch ( Exception ex ) { ex.printStackTrace(); return; }
		// Reached only when the copy raised nothing. An empty file does not count as retrieved.
		localFile = new File( fullFileName);
		if ( localFile.exists() 
				&& localFile.isFile() 
				&& localFile.canRead()
				&& localFile.length() > 0L) 
			retrievedLocal=true;
	}

	public boolean destroyLocalCopy() 
	{
		// Returns true once the delete has been attempted, whatever its result.
		if (localFile==null) return false;
		if (!localFile.exists()) return false;
		if (!localFile.isFile()) return false;
		if (!localFile.canWrite()) return false;
		localFile.delete();
		retrievedLocal = false;
		return true;
	}

	public boolean isLocalNow() {
		return retrievedLocal;
	}

	/**
	 * Null until a retrieval has succeeded.
	 */
	public String getfilePath() {
		if (retrievedLocal && localFile !=null)
			return localFile.getPath(); 
		return null;
	}
	

	/**
	Given a piece of data with a URI, look up its local file path in the media store.
	Returns null if there is none.
	*/
	public static String convertMediaUriToFilePath( Activity parent, Uri uri )
	{
		if (uri == null || "".equals(uri.toString())) return null;
		String [] proj={MediaStore.Images.Media.DATA};
		String filePath = null;
		// Any failure, such as no cursor or no rows, leaves filePath null.
		try {
			Cursor cursor = parent.getContentResolver().query(uri,
					proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			filePath = cursor.getString(column_index);
			cursor.close();
		} catch ( Exception ex ) { ex.printStackTrace(); }
		return filePath;
	}
	


	public static boolean isValidLocalFileURI ( Activity parent, Uri uri )
	{
		if ( uri == null || uri.toString().length() == 0) return false;
		// A file-scheme URI with a path counts as local without a media store lookup.
		if ( uri.getPath() != null && uri.getScheme().startsWith("file")) return true;
		return convertMediaUriToFilePath( parent, uri) != null;
	}
	
	public static boolean isValidCloudFileURI ( Activity parent, Uri uri )
	{
		if ( uri == null || uri.toString().length() == 0) return false;
		if (!uri.getScheme().startsWith("content")) return false;
		// A cloud file is a content URI that the media store cannot map to a file path.
		return convertMediaUriToFilePath( parent, uri) == null;
	}
	
	
	
	/**
	 * "image/jpeg" is matched first so it gives ".jpg" rather than ".jpeg". "image/png" gives
	 * ".png". No slash, or one at index 0, gives ".jpg".
	 */
	public static String makePlausibleFileExt( String contentType ) {
		if (contentType.equalsIgnoreCase(TYPE_JPG)) return ".jpg";
		int slash = contentType.lastIndexOf('/');
		return (slash < 1) ? ".jpg" : "." + contentType.substring(slash + 1);
	}

}
