/*
 * Keeps a persistent map from pair names to JSON strings that describe shared URL paths. The map
 * is loaded once from a properties file in the app's files directory and written back after each
 * add, replace or delete. Lookups scan every entry: a cheap substring test on the raw JSON comes
 * first, then the JSON is parsed to check that its "path" field ends with the target. init must
 * succeed before the add, delete, list and name lookups do anything, while the scanning checks
 * only need pairs to be non-null. Deletions can be queued with markForDeletion and applied
 * together by cleanUp.
 */
package prirotra.com.crittercam.server;

import android.content.Context;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.util.CommsUtil;
import prirotra.com.crittercam.util.OrderedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPairsList {

	public static final String JSON_LONGETIVITY = "longetivity";
	public static final String JSON_URL_PATH = "path";
	public static final String JSON_IS_QR_SHARE = "isQRShare";
	public static final String JSON_IS_BROWSER_SHARE = "isBrowserShare";
	public static final String JSON_IS_CAST_SHARE = "isCastShare";
	public static final String JSON_IS_LONGPOLL_SHARE = "isLongPollShare";
	public static final String JSON_IP_ADDR = "ipAddr";
	
	/**
	 * Each key is a pair name and each value a JSON string. It stays null until init runs, and
	 * every static method here shares it.
	 */
	static OrderedProperties pairs = null;

	private final static String TAG = "WebPairsList";
	
	/**
	 * Targets queued by markForDeletion. Because this is a set, queuing the same target twice
	 * keeps one copy, in first-insertion order.
	 */
	static LinkedHashSet<String> markedForDeletion = new LinkedHashSet<String>();

	private static boolean initOK = false;
	
	public static int ONE_SHOT_URL = 1;
	public static int PERMANENT_URL = 2;
	public static String WEB_PAIR_SCHEME = "http://";
	public static int DEFAULT_PORT = WebServer.serverPort;
	
	/**
	 * The leading slash is harmless, because the File(parent, child) constructor joins it under
	 * getFilesDir().
	 */
	static String fName = "/web_pairs.properties";
	static File internFile = null;
	
	/**
	 * Indexes into the two-element array that getDeviceByIndex returns.
	 */
	static int PAIR_NAME = 0;
	static int PAIR_JSON = 1;
	
	public static enum WEB_PAIR_FLAVOUR { QR_SHARE, BROWSER_SHARE, CAST_SHARE, LONGPOLL_SHARE, UNKNOWN };
	
	/**
	 * Once a load succeeds, later calls do nothing. If the stored file fails to load, initOK stays
	 * false, pairs is an empty set, and the next call tries again.
	 */
	public static boolean init (Context context)
	{
		
		if (initOK)
			return true;
		
		// The path is set before the existence check, so save() writes to the same file even when
		// none exists yet.
		internFile = new File(context.getFilesDir(), fName);

		
		if (internFile != null && internFile.exists()) {
			pairs = new OrderedProperties();
			try (FileInputStream in = new FileInputStream(internFile)) {
				pairs.load(in);
				initOK = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// create for processing myself.
			pairs = new OrderedProperties();
			// With no stored file, starting from an empty map counts as success, and the first
			// save creates the file.
			initOK = true;
		}
		
		return initOK;
	}
	
	public static void save()
	{
		if (!initOK)
			return;
		
		// Each save rewrites the whole file from the in-memory map. Failures are printed and not
		// reported to the caller.
		try {
			FileOutputStream out = 
					new FileOutputStream(internFile);
			
			pairs.store(out, "Gloo-ed Web Browsers - Sample Software");
			
			out.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
		// add or replace an entry and write the set to disk.
		public static void addReplace (String urlPath, String val)
		{
			if (!initOK)
				return;
			
			// put replaces any earlier value stored under the same name.
			pairs.put(urlPath, val);
			Log.d(TAG, "adding url="+urlPath+", val="+val);
			
			save();
		}
		
		public static void deletePair (String urlPath)
		{
			// sanity checks...
			if (!initOK)
				return;
			
			
			// remove the pair from the list.
			pairs.remove(urlPath);
			
			// ensure that we flush current set to disk...
			save();
			
		}
		public static void deleteAll(Context context)
		{
			// The path is worked out again here, so deleteAll also works before init has run.
			internFile = new File(context.getFilesDir(), fName);
			
			if (internFile != null && internFile.exists()) {
			
				internFile.delete();
			}
			
			if (pairs != null)
				pairs.clear();
			
			// With initOK false, the next init starts over. The file is gone, so it starts from an
			// empty map.
			initOK = false;
		}
		
		/**
		 * Returns the raw JSON for a name, or null when not initialised or the name is unknown.
		 */
		public String getDetailsByName (String urlPath)
		{
			if (!initOK)
				return null;
			
			return (String) pairs.get(urlPath);
		}
		
		public static String getURLPathByName (String urlPath) throws JSONException
		{
			// Returns null when not initialised, when the name is null, when no best address is
			// known, or when the name has no entry.
			if (!initOK || urlPath == null || CommsUtil.bestAddr == null)
				return null;
			
			String jsonStr = (String) pairs.get(urlPath);
			
			if (jsonStr == null)
				return null;

			
			JSONObject jsonObj = new JSONObject(jsonStr);
			
			// get throws JSONException if the entry has no path field, and that exception reaches
			// the caller.
			return (String) jsonObj.get(JSON_URL_PATH);
			
		}

		
		public static String getURLByName (String urlPath) throws JSONException
		{
			if (!initOK || urlPath == null || CommsUtil.bestAddr == null)
				return null;
			
			String jsonStr = (String) pairs.get(urlPath);
			
			if (jsonStr == null)
				return null;

			
			JSONObject jsonObj = new JSONObject(jsonStr);
			
			String url = (String) jsonObj.get(JSON_URL_PATH);
			
			return WEB_PAIR_SCHEME + 
				CommsUtil.bestAddr.getStringIpAddr() + ":" + 
			   DEFAULT_PORT +
			   url;
		}
		
		public static String[] getListOfPairs()
		{
			if (!initOK)
				return null;
			
	        Set<Object> keyList = pairs.getListOfNames();
	        // The array is sized from the name set and filled in the order getListOfNames gives.
	        String[] keys = new String[keyList.size()];
	        
	        int i = 0;
	        for (Object key : keyList)
	        {
	        	keys[i] = (String) key;
	        	i++;
	        }
	        
	        return keys;
		}

	public static String[] getDeviceByIndex(int selectedIndex) {

		// Both slots start as null and stay null when not initialised.
		String[] ret = new String[2];

		ret[PAIR_NAME] = null;
		ret[PAIR_JSON] = null;
		
		
		if (!initOK)
			return ret;
		
		String url = pairs.getKeyByIndex(selectedIndex);
	 
		ret[PAIR_NAME] = url;
		ret[PAIR_JSON] = (String) pairs.get(url);
		
		return ret;
	}

	public static boolean validUri(String target) {

		if (pairs != null && target != null) {

			try {

				Set<Object> keyList = pairs.getListOfNames();

				for (Object key : keyList) {

					String jsonStr = (String) pairs.get(key);
					// The substring test skips parsing entries that cannot match, and endsWith
					// then demands a suffix match. For example, path "/share/abc" matches "abc"
					// and "/share/abc" but not "share".
					if (jsonStr.contains(target)) {
						JSONObject jsonObj = new JSONObject(jsonStr);
						if (jsonObj.getString(JSON_URL_PATH).endsWith(target))
							return true;
					}
				}
			} catch (Exception e) {

				// A parse error or a missing path field in any entry ends the whole scan with
				// false, even if a later entry would match.
				e.printStackTrace();
			}
		}

		return false;
	}
	
	// for a given Uri, whether an IP address is known, and if
	// so, is associated with it.
	public static boolean hasIPAddr(String target)
	{
		
		// The result is false only when a matching entry lacks ipAddr. It is true when pairs or
		// target is null, when nothing matches, or when an exception ends the scan.
		if (pairs != null && target != null) {

			try {

				Set<Object> keyList = pairs.getListOfNames();

				for (Object key : keyList) {

					String jsonStr = (String) pairs.get(key);
					if (jsonStr.contains(target)) {
						JSONObject jsonObj = new JSONObject(jsonStr);
						if (jsonObj.getString(JSON_URL_PATH).endsWith(target))
						{
							if (!jsonObj.has(JSON_IP_ADDR))
							{
								
								return false;
							}
						}
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return true;
	}
	
	public static boolean isPaired (InetAddress inetAddr, String target)
	{
		
		if (pairs != null && inetAddr != null && target != null) {

			try {

				Set<Object> keyList = pairs.getListOfNames();

				for (Object key : keyList) {

					String jsonStr = (String) pairs.get(key);
					// A match needs both the stored ipAddr (compared ignoring case) and the path
					// suffix. An entry that contains the address text but has no ipAddr field
					// throws, which ends the scan with false.
					if (jsonStr.contains(inetAddr.getHostAddress())) {
						JSONObject jsonObj = new JSONObject(jsonStr);
						if (inetAddr.getHostAddress().equalsIgnoreCase(jsonObj.getString(JSON_IP_ADDR)) &&
							jsonObj.getString(JSON_URL_PATH).endsWith(target))
							return true;
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		
		return false;
		
	}
	
	public static WEB_PAIR_FLAVOUR getShareType(String target)
	{
		
		if (pairs != null && target != null) {

			try {

				Set<Object> keyList = pairs.getListOfNames();

				for (Object key : keyList) {

					String jsonStr = (String) pairs.get(key);
					if (jsonStr.contains(target)) {
						JSONObject jsonObj = new JSONObject(jsonStr);
						// The order of these tests sets priority: an entry with several flags
						// reports the first of QR, browser, cast and long poll. A matching entry
						// with no true flag lets the scan go on to the next entry.
						if (jsonObj.has(JSON_IS_QR_SHARE) && jsonObj.getString(JSON_URL_PATH).endsWith(target) &&
								"true".equalsIgnoreCase(jsonObj.getString(JSON_IS_QR_SHARE)))
							return WEB_PAIR_FLAVOUR.QR_SHARE;
						else if (jsonObj.has(JSON_IS_BROWSER_SHARE) && jsonObj.getString(JSON_URL_PATH).endsWith(target) && 
								"true".equalsIgnoreCase(jsonObj.getString(JSON_IS_BROWSER_SHARE)))
							return WEB_PAIR_FLAVOUR.BROWSER_SHARE;
						else if (jsonObj.has(JSON_IS_CAST_SHARE) && jsonObj.getString(JSON_URL_PATH).endsWith(target) &&
								"true".equalsIgnoreCase(jsonObj.getString(JSON_IS_CAST_SHARE)))
							return WEB_PAIR_FLAVOUR.CAST_SHARE;
						else if (jsonObj.has(JSON_IS_LONGPOLL_SHARE) && jsonObj.getString(JSON_URL_PATH).endsWith(target) &&
								"true".equalsIgnoreCase(jsonObj.getString(JSON_IS_LONGPOLL_SHARE)))
							return WEB_PAIR_FLAVOUR.LONGPOLL_SHARE;
						
					}
				}
			} catch (Exception e) {

			}
		}
		
		return WEB_PAIR_FLAVOUR.UNKNOWN;

	}
	
	public static boolean isOneShot(String target) {

		if (pairs != null && target != null) {

			try {

				Set<Object> keyList = pairs.getListOfNames();

				for (Object key : keyList) {

					String jsonStr = (String) pairs.get(key);
					if (jsonStr.contains(target)) {
						JSONObject jsonObj = new JSONObject(jsonStr);
						// A missing longetivity field throws, which ends the scan with false. Only
						// the value ONE_SHOT_URL (1) counts.
						if (jsonObj.getString(JSON_URL_PATH).endsWith(target) &&
								jsonObj.getInt(JSON_LONGETIVITY) == ONE_SHOT_URL)
							return true;
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return false;
	}

	public static void markForDeletion(String target) {


		if (pairs != null && target != null) {

			Log.d(TAG, "mark for delete "+ target);

			// Nothing is removed here; the target waits in the queue until cleanUp runs.
			markedForDeletion.add(target);
		}
	}
	
	public static void cleanUp()
	{
		
		Log.d(TAG, "cleanup ");


		// The queue is cleared after the loop, even for targets that matched no entry.
		for (String target : markedForDeletion){
			
			deletePairByURLName (target);
		}

		markedForDeletion.clear();
	}
	
	public static void deletePairByURLName(String target) {
		
		if (pairs != null && target != null) {

			try 
			{
				Log.d(TAG, "deleting "+ target);
				
				synchronized (pairs)
				{
			        Set<Object> keyList = pairs.getListOfNames();
			        // The names are copied into an array first, so removing entries inside the
			        // loop does not change the set being walked.
			        String[] keys = keyList.toArray(new String[keyList.size()]);
			        
			        for (int i = 0; i < keys.length; i++) {
	
				   	 	String key = keys[i];
		
						String jsonStr = (String) pairs.get(key);
					
						if (jsonStr.contains(target)) {
							JSONObject jsonObj = new JSONObject(jsonStr);
							if (jsonObj.getString(JSON_URL_PATH).endsWith(target))
							{
								// Every entry whose path ends with target is removed, not just the
								// first, and the file is saved after each removal.
								pairs.remove(key);
								
								save();
								
							}
							
						}
				}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		
	}
	
	public static void addIPAddrByURLName(String target, InetAddress ipAddr) {

		if (pairs != null && target != null) {

			try {

				Set<Object> keyList = pairs.getListOfNames();

				for (Object key : keyList) {

					String jsonStr = (String) pairs.get(key);
					if (jsonStr.contains(target)) {
						JSONObject jsonObj = new JSONObject(jsonStr);
						if (jsonObj.getString(JSON_URL_PATH).endsWith(target))
						{
							// The address is stored as text. addReplace does nothing while init
							// has not succeeded, so the change then stays unsaved. A null ipAddr
							// throws, and the exception is printed.
							jsonObj.put(JSON_IP_ADDR, ipAddr.getHostAddress());
							addReplace ((String) key, jsonObj.toString());
							
							save();
							
						}
						
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the name of the first entry whose ipAddr equals the address. When target is given,
	 * the entry must also contain its last five characters. For example, "/share/ab12cd" checks
	 * for "b12cd". A target shorter than five characters makes substring throw, and the method
	 * returns null.
	 */
	public static String getNameByIP(InetAddress ipAddr, String target) {

		if (!initOK || ipAddr == null)
			return null;

		if (pairs != null) {

			try {

				Set<Object> keyList = pairs.getListOfNames();

				for (Object key : keyList) {
					
					String jsonStr = (String) pairs.get(key);
					
					if (jsonStr.contains(ipAddr.getHostAddress()))
					{
						// check to ensure that the target suffix exists within JSON matched above.
						if (target != null && !jsonStr.contains(target.substring(target.length() - 5)))
							continue;
						
						JSONObject jsonObj = new JSONObject(jsonStr);
						
						if (ipAddr.getHostAddress().equalsIgnoreCase(jsonObj.getString(JSON_IP_ADDR)))
						{
							return (String) key;
						}
					}

				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return null;
	
	}
	
	// check if the given target collides with a registered URI.
	public static boolean checkForCollision(String target)
	{
		
		// An empty map returns false without scanning. A null target makes contains throw, and the
		// method returns false.
		if (pairs != null  && pairs.objectCount() != 0) {

			try {

				Set<Object> keyList = pairs.getListOfNames();

				for (Object key : keyList) {

					String jsonStr = (String) pairs.get(key);
					if (jsonStr.contains(target)) {
						JSONObject jsonObj = new JSONObject(jsonStr);
						if (jsonObj.getString(JSON_URL_PATH).endsWith(target))
							return true;
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		
		return false;
		
	}
	
	// copy the IP address of one pairing onto another.
	public static boolean cloneIPAddr (String sourceURI, String replacementURI)
	{

		if (pairs != null && sourceURI != null && replacementURI != null) {

			try {

				JSONObject sourceJsonObj =null;
				JSONObject destJsonObj = null;
				
				Set<Object> keyList = pairs.getListOfNames();

				for (Object key : keyList) {

					// The last entry containing sourceURI wins. Because of the else-if, an entry
					// containing both strings is only ever taken as the source.
					String jsonStr = (String) pairs.get(key);
					if (jsonStr.contains(sourceURI)) {
						sourceJsonObj = new JSONObject(jsonStr);
					} else if (jsonStr.contains(replacementURI)) {
						destJsonObj = new JSONObject(jsonStr);
					}
				}
				
				if (sourceJsonObj != null && destJsonObj != null && 
					sourceJsonObj.getString(WebPairsList.JSON_URL_PATH).endsWith(sourceURI) &&
					destJsonObj.getString(WebPairsList.JSON_URL_PATH).endsWith(replacementURI))
				{
					// If the source has no ipAddr, get throws and the method returns false.
					destJsonObj.put(WebPairsList.JSON_IP_ADDR, sourceJsonObj.get(WebPairsList.JSON_IP_ADDR));
					// The updated JSON is stored under a key equal to the destination's path
					// value. This replaces the original entry only when its name equals that path.
					addReplace((String) destJsonObj.get(WebPairsList.JSON_URL_PATH), destJsonObj.toString());
					
					return true;
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		
		return false;
		
	}

	public static String getPendingDownloadsHTML(String pageTitle) {
		return null;
	}
		

}
