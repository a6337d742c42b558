/*
 * Builds an Android Bundle through chainable putters; strings over 100 characters are stored as
 * numbered chunks, and unwrap hands out that same Bundle.
 */
package prirotra.com.crittercam.util;

import android.os.Bundle;

import prirotra.com.crittercam.Log;

public class BundleWrapper {

	String TAG = "Bwrap";
	Bundle bundle = new Bundle();
	
	// long values are split into numbered chunks of 100 characters (key0, key1, ...)
	public BundleWrapper putString(String key, String val )
	{
		if (val==null) val="null";
		Log.d( TAG, "unwrap entire text = :" + val + ":");
		
		if (val.length() > 100) {
			// A 250-character value gives key0 = 0–99, key1 = 100–199 and key2 = 200–249, and the
			// plain key itself is not set.
			for( int i = 0; i*100 < val.length(); i++) {
				int end = (i+1)*100;
				if (end > val.length()-1) end = val.length();
				bundle.putString(key + i, val.substring( i*100, end));
				Log.d( TAG, "unwrap event text #"+i+" :"+val.substring( i*100, end)+":");
			}
			return this;
		}
		bundle.putString(key, val);
		return this;
	}
	public String getString( String key )
	{
		return bundle.getString(key);
	}
	public Bundle unwrap()
	{
		return bundle;
	}
	public BundleWrapper putLong( String key, long val)
	{
		bundle.putLong(key,val);
		return this;
	}
	public long getLong( String key)
	{
		// Returns 0 when the key is absent.
		return bundle.getLong(key, 0l);
	}

}
