/*
 * Flattens an Android Intent into a JSON string that can be sent elsewhere, and rebuilds a Bundle
 * from a received JSON array of extras. buildJSONStringFromIntent reads origIntent and writes its
 * action, normalized type, categories, flags and extras, with the extras packed by packBundle. It
 * then writes the data URI. Content and scheme-less URIs met on the way are opened as streams or
 * copied into cache files, and the results stay in the outGoing fields for the getters to read.
 * unPackBundle reverses packBundle, rewriting file URIs to the local copy named by the incoming
 * fields, so those setters must run first. localizeIncomingContent caches a stream in a temp file
 * so it can be read more than once.
 */
package prirotra.com.crittercam.server;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.util.CommsUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONIntent
{
    public static final String EMBED_KEY = "embed";
    public static final String YOUTUBE_VIDID_KEY = "utubeid";

    /**
     * Key names for the flat JSON object and for each bundle entry. These fields are not final, so
     * packBundle and unPackBundle agree only while both read the same current values.
     */
    public static String ACTION_KEY = "action";
    public static String TYPE_KEY = "type";
    public static String CATEGORIES_KEY = "categories";
    public static String SUBJECT_KEY = "subject";
    public static String SUGGESTED_ACTION_KEY = "suggested_action";
    public static String FLAGS_KEY = "flags";
    public static String BUNDLE_KEY = "bundle";
    public static String DATA_KEY = "data";
    public static String USER_INTENT_KEY = "userintent";
    /**
     * KEY_KEY, VALUE_KEY and CLASS_KEY name the three members of each object in a packed bundle
     * array.
     */
    public static String KEY_KEY = "key";
    public static String VALUE_KEY = "value";
    public static String CLASS_KEY = "class";
    public static String REMOTE_APP_KEY = "remoteApp";
    public static String PLAYLIST_CMD_KEY = "playlistCmd";
    public static String YOUTUBE_IND_KEY = "isyoutube";
    public static String CONTENT_WIDTH_KEY = "contentWidth";
    public static String CONTENT_HEIGHT_KEY = "contentHeight";
    public static String FILE_EXT_KEY = "fileext";
    public static String SAME_ORIGIN_POLICY = "sameoriginpolicy";
    public static String IPAD_FILE_EXT = "/dummy.mp4";

    /**
     * Static, so it is shared by every instance: it holds the stack trace text of the last failure
     * in buildJSONStringFromIntent.
     */
    public static String mostRecentException;
    public static String lastBuildException;

    public static String CONTENT_LENGTH_KEY = "contentLength";
    /**
     * Resolved once, when the class is loaded.
     */
    public static String SDCARD = Environment.getExternalStorageDirectory().getPath();

    public static final Pattern urlPattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * The enum constant itself, not getVal(), is put into the JSON by buildJSONStringFromIntent.
     */
    public enum SUGGESTED_ACTION{
        VIEW("VIEW"),
        QUEUE("QUEUE"),
        SEND("SEND"),
        QUERY("QUERY");

        private String val = null;
        SUGGESTED_ACTION(String val)
        {
             this.val = val;
        }
        public String getVal() {
            return val;
        }
    }

    /**
     * Filled as side effects of buildJSONStringFromIntent and packBundle, and read back through
     * the getters after a build.
     */
    String outGoingFileUri = null;
    String outGoingShortFileName = null;
    BufferedInputStream outGoingContentStream = null;
    String outGoingJSONString = null;
    Bitmap outGoingBitmapThumbNail = null;

    /**
     * Set through the setters before unPackBundle so that URI extras naming the received file can
     * be pointed at its local copy.
     */
    String incomingShortFileName = null;
    String incomingLocalFileURI = null;

    /**
     * Defaults to VIEW. buildJSONStringFromIntent writes only QUEUE or QUERY, so VIEW and SEND
     * leave the key absent.
     */
    SUGGESTED_ACTION suggestedAction = SUGGESTED_ACTION.VIEW;
    String subject = null;
    String pasteText = null;
    String playListCmd = null;

    /**
     * Set by the two-argument constructor when the intent carries CATEGORY_VOICE.
     */
    boolean isVoiceCategory = false;
    boolean fileUriChanged = false;
    boolean longPress=false;
    boolean iOSDevice = false;

    /**
     * The single-argument constructor leaves this null, and buildJSONStringFromIntent and
     * getMimeType dereference it.
     */
    Intent	origIntent = null;
	Context context = null;

    private String			TAG = "JSONINTENT";
    private JSONObject 		remoteApp = null;
    
    HttpEntity rangeStreamEntity = null;
    String callingActivity = "uknown";

    String youtubeVideoID = "RNw4M6bY4qo";

    /**
     * State for localizeIncomingContent. repeatableStream reads repeatableFile, and
     * repeatableFileLength counts the bytes written into it.
     */
    File repeatableFile = null;  // temp cached file
    BufferedInputStream repeatableStream = null;
    long repeatableFileLength = 0;

    /**
     * modifiedData holds the data string from the last build. priorAction is the action in place
     * before the latest setSuggestedAction and decides whether the cached JSON may be reused.
     */
    String modifiedData = null;
    SUGGESTED_ACTION priorAction = null;
    /**
     * When true and a cached copy exists, reopenOutgoingContentStream reads repeatableFile instead
     * of reopening the URI.
     */
    public void setLongPress(boolean longPress) {
        this.longPress = longPress;
    }

    public boolean getLongPress() {
        return longPress;
    }

    public void setiOSDevice(boolean in) {
        this.iOSDevice = in;
    }

    public boolean getiOSDevice() {
        return this.iOSDevice;
    }

	public JSONIntent(Context context)
	{
		this.context = context;
	}
	
	public JSONIntent (Context context, Intent origIntent)
	{
		this.context = context;
		this.origIntent = origIntent;

        if (origIntent != null && origIntent.hasCategory(Intent.CATEGORY_VOICE))
            this.isVoiceCategory = true;
	}

    public Intent getOrigIntent(){
        return origIntent;
    }

    public void setRangeEntity(HttpEntity entity){
        rangeStreamEntity = entity;
    }
    public HttpEntity getRangeEntity() {return rangeStreamEntity;}

    /**
     * A null argument keeps the previous value, initially "uknown".
     */
    public void setCallingActivity(String callingActivity){
        if (callingActivity != null)
            this.callingActivity = callingActivity;
    }

    public String getCallingActivity(){
        return callingActivity;
    }

    public String getPlayListCmd(){
        return playListCmd;
    }

    public void setPlayListCmd(String in) {
        playListCmd = in;
    }

    /**
     * Copies a stream into a cache temp file and returns a stream over that copy. A second call
     * returns the existing stream while it still has bytes available. If available() throws, the
     * stream is reopened through reopenOutgoingContentStream. Returns null when no usable copy
     * exists and is is null, or when copying fails with IOException. The given stream is read to
     * its end but is not closed here.
     */
    public BufferedInputStream localizeIncomingContent(BufferedInputStream is) throws Exception {

        // check if we already did this.
        if ((repeatableFile != null)
            && (repeatableStream != null)){
            try {
                if (repeatableStream.available() > 0)
                    return repeatableStream;
            }
            catch (IOException e ){
               return reopenOutgoingContentStream();
            }
        }

        if (is == null) return null;
        try {

            // a copy made before, read through by now, gives way to the new one
            if (repeatableStream != null) repeatableStream.close();
            if (repeatableFile != null) repeatableFile.delete();
            // Reset before the copy so getLocalContentLength reports only the new copy.
            repeatableFileLength = 0;
            // A null suffix gives the standard ".tmp" ending; the file is placed in the app cache
            // directory.
            repeatableFile = File.createTempFile("mediaCopy", null, context.getCacheDir());

            FileOutputStream fos = new FileOutputStream(repeatableFile);
            int read = 0;
            byte[] buf = new byte[8192];
            // A read into a non-empty buffer returns -1 at end of stream and otherwise at least
            // one byte, so the loop stops only at the end.
            do {
                read = is.read(buf);
                if (read > 0) {
                    fos.write(buf, 0, read);
                    repeatableFileLength += read;
                }
            } while (read > 0);

            fos.flush();
            fos.close();
            Log.d(TAG, " created local file ="+repeatableFile.getCanonicalPath()+", len="+repeatableFileLength);

            // The stream is kept in repeatableStream and returned. It is closed on the next
            // re-copy, not by this method.
            repeatableStream = new BufferedInputStream(new FileInputStream(repeatableFile));
            return repeatableStream;

        } catch (IOException e) {
            e.printStackTrace();
        }


        return null;
    }
    /**
     * Zero until a copy has been made.
     */
    public long  getLocalContentLength() {
        return repeatableFileLength;
    }

    /**
     * Rebuilds a Bundle from objects of the form {class, key, value} as packBundle writes them.
     * Objects missing any of the three are skipped, and the class string picks the put method.
     * Classes not listed are dropped. Cast and parse errors propagate to the caller. Also fills
     * subject as a side effect. wrapAsToURI forces non-referrer Uri extras to
     * incomingLocalFileURI, and nested bundles are unpacked with it false.
     */
    private Bundle unPackBundle(JSONArray bundle, boolean wrapAsToURI) throws JSONException {

		Bundle outBundle = new Bundle();

		for (int i = 0; i < bundle.length(); i++) {
			// Every array element must be a JSON object, or the cast throws ClassCastException.
			JSONObject obj = (JSONObject) bundle.get(i);

			if (!obj.has(CLASS_KEY) || !obj.has(KEY_KEY)
					|| !obj.has(VALUE_KEY))
				continue;

			// All three members must be JSON strings; a number or boolean value fails the cast.
			// packBundle always writes strings.
			String iClassStr = (String) obj.get(CLASS_KEY);
			String iKeyStr = (String) obj.get(KEY_KEY);			
			String iValStr = (String) obj.get(VALUE_KEY);

            if (iValStr == null) continue;

            // A SUBJECT longer than one character always overwrites subject. TITLE and TEXT fill
            // it only while it is still null, and that null check includes values left by earlier
            // calls. Example: entries [TEXT "hi", SUBJECT "Re"] set subject to "hi" and then to
            // "Re".
            if ("java.lang.String".equalsIgnoreCase(iClassStr)) {
                outBundle.putString(iKeyStr, iValStr);
                if ((iValStr.length() > 1) && (iKeyStr.equalsIgnoreCase(Intent.EXTRA_SUBJECT))) {
                    subject = iValStr;
                }
                else
                if ((subject == null) && (iKeyStr.equalsIgnoreCase(Intent.EXTRA_TITLE))){
                    subject = iValStr;
                }
                else
                if ((subject == null) && (iKeyStr.equalsIgnoreCase(Intent.EXTRA_TEXT))) {
                    subject = iValStr;
                }

            } else if ((iClassStr.startsWith("[L")) || ("[Ljava.lang.String;".equalsIgnoreCase(iClassStr))) {
                // Any class starting with "[L", meaning any object array, is treated as a string
                // array, and its value is parsed as JSON array text. packBundle names String[]
                // "[Ljava.lang.String;".
                JSONArray array = new JSONArray(iValStr);

                String[] sArray = new String[array.length()];
                for (int idx = 0; idx < array.length(); idx++)
                    sArray[idx] = array.getString(idx);
                outBundle.putStringArray(iKeyStr, sArray);
            } else if ("java.lang.Integer".equalsIgnoreCase(iClassStr)) {
                // A bad number throws NumberFormatException, which is not a JSONException, and it
                // propagates out of the method.
                outBundle.putInt(iKeyStr, Integer.parseInt(iValStr));

            } else if ("java.lang.Boolean".equalsIgnoreCase(iClassStr)) {
                // Anything other than "true", ignoring case, yields false and never throws.
                outBundle.putBoolean(iKeyStr, Boolean.parseBoolean(iValStr));

            } else if ("java.lang.Long".equalsIgnoreCase(iClassStr)) {
                outBundle.putLong(iKeyStr, Long.parseLong(iValStr));
            } else if ("android.content.ComponentName"
                    .equalsIgnoreCase(iClassStr)) {
                // unflattenFromString returns null for text without a '/', and the null is stored
                // as is.
                outBundle.putParcelable(iKeyStr,
                        ComponentName.unflattenFromString(iValStr));

            } 
            else if ("android.text.SpannableString"
                    .equalsIgnoreCase(iClassStr)) {
                // packBundle sends SpannableString as Html.toHtml text, so it arrives here as a
                // plain String that still holds the markup.
                outBundle.putString(iKeyStr, iValStr);

            }             
            else if ("[B".equalsIgnoreCase(iClassStr)) {
                // Decodes with the same flag packBundle used to encode; malformed text throws
                // IllegalArgumentException.
                byte[] byteArray = Base64.decode(iValStr, Base64.DEFAULT);
                outBundle.putByteArray(iKeyStr, byteArray);

            } else if (iClassStr.startsWith("android.net.Uri")) {

                // The startsWith match covers Uri runtime classes, whose names begin with
                // "android.net.Uri$". Referrer and originating URIs are rebuilt unchanged because
                // they do not name the received file.
                if ("android.intent.extra.REFERRER".equalsIgnoreCase(iKeyStr) || "android.intent.extra.ORIGINATING_URI".equalsIgnoreCase(iKeyStr)) {
                    Uri uri = Uri.parse(iValStr);
                    outBundle.putParcelable(iKeyStr,uri);
                } else {
                    if (iValStr != null) {
                        if ((incomingShortFileName != null) && (iValStr.endsWith(incomingShortFileName)))
                            iValStr = incomingLocalFileURI;
                    }
                    // With wrapAsToURI true this replaces the value unconditionally.
                    // setIncomingLocalFileURI must have been called, because a null value fails in
                    // the lines below.
                    if (wrapAsToURI) {
                        iValStr = incomingLocalFileURI;
                    }

                    if (iValStr != null && !iValStr.contains("://")) {
                        iValStr = "file://" + iValStr;
                    }
                    Uri parseUri = Uri.parse(iValStr);

                    // From API 24 (N) on, file URIs are wrapped as content URIs through
                    // FileProvider. This is skipped when CommsUtil's device check is true.
                    // getUriForFile throws IllegalArgumentException for a file outside the
                    // provider's configured paths.
                    if (iValStr.startsWith("file://") && (!CommsUtil.isAmazonTVDevice(context)) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                        String path = iValStr.replaceFirst("file://", "");
                        File thisFile = new File(path);
                        parseUri = FileProvider.getUriForFile(context,
                                "com.prirotra.gloo.generic_file_provider",
                                thisFile);
                    }
                    outBundle.putParcelable(iKeyStr, parseUri);
                }
            } 
            else if ("android.graphics.Bitmap".equalsIgnoreCase(iClassStr)) {
                if ("share_screenshot".equalsIgnoreCase(iKeyStr)) {
                }
                else if ("share_favicon".equalsIgnoreCase(iKeyStr)) {
                }
            }
            else if ("android.os.bundle"
                    .equalsIgnoreCase(iClassStr)) {
              	// packBundle writes "android.os.Bundle", and the comparison ignores case. Nested
              	// Uri extras get only the short-name swap because wrapAsToURI is false.
              	outBundle.putBundle(iKeyStr,
                		this.unPackBundle(new JSONArray(iValStr),false));
            } 
		}
		return outBundle;
	}

    public String getModifiedData(){
        return modifiedData;
    }
	/**
	 * Returns the cached JSON unless the action before the latest setSuggestedAction was QUERY.
	 * Any exception is rethrown after its trace is stored in mostRecentException and the cache is
	 * cleared. Returns null, caching nothing, when the data URI has no scheme and is not a media
	 * path.
	 */
	public String buildJSONStringFromIntent() throws Exception {

        // Example: setSuggestedAction(QUERY) followed by setSuggestedAction(VIEW) leaves
        // priorAction at QUERY, so the JSON is rebuilt.
        if ((outGoingJSONString != null) && (priorAction != SUGGESTED_ACTION.QUERY))
            return outGoingJSONString;   // already built.

		JSONObject jIntentFlat = new JSONObject();

		try {
            boolean mailToAsVIEW = false;

            modifiedData = origIntent.getDataString();
            // VIEW with mailto data and no type sets mailToAsVIEW. The data string is then kept
            // out of outGoingFileUri and out of DATA_KEY.
            if ((origIntent.getDataString() != null) && (origIntent.getDataString() .startsWith("mailto:")) &&
                    (origIntent.getType() == null)) {
                if ("android.intent.action.VIEW".equalsIgnoreCase(origIntent.getAction())) {
                    mailToAsVIEW = true;  // fixup broken intent
                }
            }
            if (suggestedAction == SUGGESTED_ACTION.QUEUE)
                jIntentFlat.put(SUGGESTED_ACTION_KEY, SUGGESTED_ACTION.QUEUE);
            else
                if (suggestedAction == SUGGESTED_ACTION.QUERY)
                    jIntentFlat.put(SUGGESTED_ACTION_KEY, SUGGESTED_ACTION.QUERY);
            // Written as the string form of the JSON object, not as a nested object.
            if (remoteApp != null){
                jIntentFlat.put (REMOTE_APP_KEY, remoteApp.toString());
            }
            if (playListCmd != null){
                jIntentFlat.put (PLAYLIST_CMD_KEY, playListCmd);
            }

            // A missing action is sent as ACTION_VIEW.
            if (origIntent.getAction() != null)
				jIntentFlat.put(ACTION_KEY, origIntent.getAction());
            else
                jIntentFlat.put(ACTION_KEY, Intent.ACTION_VIEW);


            // Normalizes known types. "plain/text" becomes "text/plain", "application/apk" becomes
            // the package-archive type, and any type starting with "torrent" becomes the
            // bittorrent type. Other types are copied as they are, and a null type writes no
            // TYPE_KEY.
            if ("plain/text".equalsIgnoreCase(origIntent.getType()))
                jIntentFlat.put(TYPE_KEY, "text/plain");
            else
                if ("application/apk".equalsIgnoreCase(origIntent.getType()))
                    jIntentFlat.put(TYPE_KEY, "application/vnd.android.package-archive");
            else
            if ((origIntent.getType() != null) &&(origIntent.getType().startsWith("torrent")))
                jIntentFlat.put(TYPE_KEY, "application/x-bittorrent");
            else
                if (origIntent.getType() != null)
                    jIntentFlat.put(TYPE_KEY, origIntent.getType());
                else
                if (origIntent.getType() == null)
                {
                    origIntent.getDataString();
                }


            // CATEGORIES_KEY is left out when the intent has no categories.
            Set<String> categories = origIntent.getCategories();
            if (categories != null) {
				JSONArray jArray = new JSONArray();
                Iterator<String> iter = categories.iterator();
                while (iter.hasNext()) {
					String thisCategory = iter.next();
                    jArray.put(thisCategory);
                    Log.d(TAG, " intent category :"+thisCategory);
                }
                jIntentFlat.put(CATEGORIES_KEY, jArray);
            }

            // Flags are sent as the raw int.
            jIntentFlat.put(FLAGS_KEY, origIntent.getFlags());

            // process bundle
            Bundle bundle = origIntent.getExtras();
            // The packed array is stored as its string text, so the receiver must parse it again
            // into the JSONArray that unPackBundle takes. Packing runs before the data step and
            // may set outGoingFileUri.
            if (bundle != null) {
                JSONArray jsonArray = packBundle(bundle);
                jIntentFlat.put(BUNDLE_KEY, jsonArray.toString());
            }

            // Skipped when packBundle already set outGoingFileUri, for example from a STREAM
            // extra. In that case the data string never reaches DATA_KEY.
            if ((!mailToAsVIEW) && (outGoingFileUri == null) && (origIntent.getDataString() != null)) {
                outGoingFileUri = origIntent.getDataString();
                Uri target = Uri.parse(outGoingFileUri);
                // A content URI is opened as a stream. If that yields null, it is copied into the
                // cache, and the plain path with no scheme is sent instead.
                if ((target != null) && ("content".equalsIgnoreCase(target.getScheme()))) {

                    outGoingContentStream = extractInputStream(target);

                    if (outGoingContentStream == null)
                        outGoingFileUri = this.convertContentToFile(target);
                }
                else
                if ((target != null) && (target.getScheme() == null)) {

                    Log.d(TAG, " \n\n  URI is missing Scheme : orig =" + outGoingFileUri);
                    if (outGoingFileUri.startsWith("/external/images/media"))
                    {
                        target = Uri.parse("content://media"+outGoingFileUri);
                        outGoingFileUri = this.convertContentToFile(target);
                    }
                    else
                        return null;
                }
                // Holds the rewritten path or URI; http, file and other schemes pass through
                // unchanged.
                jIntentFlat.put(DATA_KEY, outGoingFileUri);
            }

		} catch (Exception e) {
			// Rethrown with the full trace text as the message, so callers see the original stack
			// in one string.
			e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            mostRecentException = sw.toString();

            outGoingJSONString = null;
            throw new Exception(mostRecentException);
        }

        // modifiedData ends as the value actually sent, which may differ from the intent's data
        // string.
        if (jIntentFlat.has(DATA_KEY))
             modifiedData =  (String) jIntentFlat.get(DATA_KEY);
        outGoingJSONString = jIntentFlat.toString();

        return outGoingJSONString;
	}

    /**
     * Turns each extra into a {class, key, value} object. A Bitmap becomes the thumbnail instead,
     * and with several the last one wins. Lists and unknown types are dropped. Non-http Uri extras
     * become local streams or files and set outGoingFileUri, so with several the last one wins. A
     * failure inside a nested bundle drops only that entry.
     */
    private JSONArray packBundle(Bundle currentBundle) throws Exception {
        // process bundle
        Set<String> keys = currentBundle.keySet();

        JSONArray jBundleArray = new JSONArray();

        for (String key : keys) {
			JSONObject bundleObject = new JSONObject();
			Object bItem = currentBundle.get(key);
            if (bItem == null)  continue;
            if (bItem.getClass() == null) continue;
            if (bItem instanceof Bitmap){
                outGoingBitmapThumbNail = (Bitmap) bItem;
                continue;
            }
            else
            if (("share_screenshot_as_stream".equalsIgnoreCase(key)) && (bItem instanceof Uri)) {
                // The screenshot stream is decoded into the thumbnail and is not packed.
                outGoingBitmapThumbNail = convertJpgContentToBitmap((Uri)bItem);
                continue;
            }

            // The runtime class name becomes the tag, for example "java.lang.String", "[B" or
            // "[Ljava.lang.String;", which matches the branches in unPackBundle.
            String iClassStr = bItem.getClass().getName();
			if (iClassStr != null)
				bundleObject.put(CLASS_KEY, iClassStr);
			bundleObject.put(KEY_KEY, key);
			boolean skipItem = false;
            // Sent as toString text; unPackBundle parses these back with parseInt, parseLong or
            // parseBoolean.
            if ((bItem instanceof String) || (bItem instanceof Long) || (bItem instanceof Integer) || (bItem instanceof Boolean))
                bundleObject.put(VALUE_KEY, bItem.toString());

			else if (bItem instanceof ComponentName)
				bundleObject.put(VALUE_KEY,
						((ComponentName) bItem).flattenToString());
			else if (bItem instanceof ArrayList<?>) {
                // Lists are not packed.
                skipItem = true;
			} else if (bItem instanceof byte[]) {
				// DEFAULT inserts line breaks into long output, and decoding with DEFAULT accepts
				// them.
				String dataStr = Base64.encodeToString((byte[]) bItem,
						Base64.DEFAULT);
				bundleObject.put(VALUE_KEY, dataStr);
			} else if (bItem instanceof String[]) {
				JSONArray jsonArray = new JSONArray();
				for (int i = 0; i < ((String[]) bItem).length; i++) {
					jsonArray.put(i, ((String[]) bItem)[i]);
				}
				bundleObject.put(VALUE_KEY, jsonArray.toString());
			} else if (bItem instanceof SpannableString){

				// Only SpannableString is matched; other Spanned types fall to the final else and
				// are dropped.
				bundleObject.put(VALUE_KEY,Html.toHtml((SpannableString)bItem));
            }
            else if (bItem instanceof Uri) {
				if ("android.intent.extra.REFERRER".equalsIgnoreCase(key)  || "android.intent.extra.ORIGINATING_URI".equalsIgnoreCase(key))
	                bundleObject.put(VALUE_KEY, bItem.toString());

				else{


                    // A scheme starting with "http" covers both http and https. These are sent as
                    // text, not fetched.
                    if ((((Uri)bItem).getScheme() != null) && ( (((Uri)bItem).getScheme()).startsWith("http"))) {

                        bundleObject.put(VALUE_KEY, bItem.toString());

                    } else {

                        // Other Uris are treated as the outgoing file. STREAM extras are tried as
                        // a direct stream first.
                        outGoingFileUri = ((Uri) bItem).toString();
                        try {

                            if ("android.intent.extra.STREAM".equalsIgnoreCase(key)) {
                                outGoingContentStream = extractInputStream((Uri) bItem);
                                if (outGoingContentStream == null) {
                                    // From API 24 (N) on, a file URI that could not be opened
                                    // directly is retried through a FileProvider content URI.
                                    if (outGoingFileUri.startsWith("file://") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                                        File thisFile = new File(((Uri)bItem).getPath());
                                        Uri contentUri = FileProvider.getUriForFile(context,
                                                "com.prirotra.gloo.generic_file_provider",
                                                thisFile);
                                        outGoingContentStream = extractInputStream(contentUri);
                                    }
                                }
                            }
                            if (outGoingContentStream == null) {
                                // convert non-streamed content to a live file
                                outGoingFileUri = convertContentToFile((Uri) bItem,origIntent.getType());

                            }

                        } catch (Exception e) {
                            if (outGoingFileUri.startsWith("/mimetype/"))
                            {
                                outGoingFileUri =outGoingFileUri.substring(10);
                                outGoingFileUri = outGoingFileUri .substring(outGoingFileUri.indexOf("/"));  // shuck out the conversion alias
                            }
                            else
                                if (outGoingFileUri.startsWith("content")) {

                                    Uri  target = Uri.parse(outGoingFileUri);
                                    outGoingFileUri = convertContentToFile(target);
                                }
                            else
                                if ((((Uri)bItem).getScheme() != null) && ( (((Uri)bItem).getScheme()).startsWith("content"))) {

                                    outGoingFileUri = convertContentToFile((Uri)bItem);

                                }
                                else
                                    if (key.equalsIgnoreCase("android.intent.extra.STREAM")) {
                                        Log.d(TAG, " \n\n  bundled SEND file is stream URI : orig =" + outGoingFileUri);
                                        outGoingFileUri = convertContentToFile((Uri)bItem);
                                    }
                                    else
                                if (outGoingFileUri.startsWith("/contacts"))
                                {

                                    Uri  target = Uri.parse("content://com.android.contacts"+outGoingFileUri);
                                    outGoingFileUri = convertContactToFile(target);
                                }
                                else
                                if (outGoingFileUri.startsWith("/external/images/media")){
                                    Log.d(TAG, " \n\n  bundle URI is missing Scheme : orig ="+outGoingFileUri);
                                    Uri  target = Uri.parse("content://media"+outGoingFileUri);
                                    outGoingFileUri = convertContentToFile(target);
                                }
                        }

                        // The local path or URI is sent, so the receiver's unPackBundle can match
                        // it by short file name.
                        bundleObject.put(VALUE_KEY, outGoingFileUri);
                    }
                }


            } 
            else if (bItem instanceof Bundle) {
	    		// Throwable is caught, so even an Error from a nested bundle drops only this
	    		// entry.
	    		try
				{
	    			JSONArray jsonArray = packBundle((Bundle)bItem);
	    			bundleObject.put(VALUE_KEY, jsonArray.toString());
				}
				catch (Throwable t) {
					t.printStackTrace();
                skipItem = true;
                }

            }
            else{

            // Any other type, such as Double or a Parcelable, is dropped.
            if (bItem != null )
                 skipItem = true ;

            }

            if (!skipItem)
				jBundleArray.put(bundleObject);
		}
        return jBundleArray;
    }

    /**
     * Decodes an image from a content URI, and try-with-resources closes the stream. Returns null
     * when opening fails or when BitmapFactory cannot decode the data.
     */
    private Bitmap convertJpgContentToBitmap(Uri uri) {

        ContentResolver cr = context.getContentResolver();
        try (InputStream inputStream = cr.openInputStream(uri)) {
            Log.d(TAG, "content File Size: "
                    + inputStream.available()+", File type is "+cr.getType(uri));
            return BitmapFactory.decodeStream(inputStream);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Copies a contacts entry into a ".vcf" temp file in the cache and returns its absolute path.
     * Returns null on any exception.
     */
    private String convertContactToFile(Uri uri) {
    	AssetFileDescriptor fd = null;
    	InputStream inputStream = null;
		FileOutputStream fos = null;
    
        try {
        ContentResolver cr = context.getContentResolver();
        
			fd = cr.openAssetFileDescriptor(uri, "r");
			inputStream = fd.createInputStream();
			File thisFile = File.createTempFile("contact", ".vcf",
					context.getCacheDir());

			fos = new FileOutputStream(thisFile);
			int read = 0;
			byte[] buf = new byte[1000];
			do {
				read = inputStream.read(buf);
				if (read > 0)
					fos.write(buf, 0, read);
			} while (read > 0);
			fos.flush();
			fos.close();
			inputStream.close();
			return thisFile.getAbsolutePath();
    	}catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
        
        return null;
    }

    public String convertContentToFile(Uri uri,String type) throws IOException {
        try {
            ContentResolver cr = context.getContentResolver();
            InputStream inputStream = cr.openInputStream(uri);
            Log.d(TAG, "2 converting content to File Size: "
                    + inputStream.available()+", File type is "+cr.getType(uri));
            File extCache = context.getExternalCacheDir();
            File thisFile = File.createTempFile("CritterCam", getSuffixFromMimeType(type),extCache);

            FileOutputStream fos = new FileOutputStream(thisFile);

            copyFile(inputStream, fos);
            outGoingShortFileName = extractOrigShortFileName( cr, uri);

            return "file://" + thisFile.getCanonicalPath();  // goofy file-ish prefix

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Looks up the MediaStore DATA column, a file path, for the URI and returns its last segment.
     * Example: "/storage/emulated/0/DCIM/a.jpg" gives "a.jpg". Any exception, including reading
     * from an empty cursor, yields null, and the finally block still closes the cursor.
     */
    String extractOrigShortFileName(ContentResolver cr, Uri uri) {
        if( (cr == null) || (uri == null) )
            return null;

        Cursor cursor = null;
        String fileName;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = cr.query(uri, proj, null, null, null);
            if( cursor == null )
                return null;

            int column_index       = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();

            fileName = cursor.getString(column_index);
        }

  catch(Exception e)
        {
            return null;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        Log.d(TAG, "content uri = "+uri+",orig file name = "+fileName);
        if (fileName == null)
            return null;
        String shortFileName = Uri.parse(fileName).getLastPathSegment();
        int lastIndexOfSlash = shortFileName.lastIndexOf("/");
        if (lastIndexOfSlash > 0)
            shortFileName = shortFileName.substring(lastIndexOfSlash);

        return shortFileName;
    }

    /**
     * Closes both streams, but only after a full copy. An exception during the copy propagates
     * with them left open.
     */
    public void copyFile(InputStream is, FileOutputStream fos)throws IOException
    {
        byte[] buf = new byte[4096];

        int read = 0;
        do {
			read = is.read(buf);
			if (read > 0)
				fos.write(buf, 0, read);

		} while (read > 0);
        fos.flush();
        fos.close();
        is.close();
	}

    /**
     * A long press with a cached copy returns a fresh stream over that copy on each call, without
     * storing it. Otherwise the stream is reopened from outGoingFileUri, which must be set, and it
     * replaces outGoingContentStream.
     */
    public BufferedInputStream reopenOutgoingContentStream() throws Exception {
        if (longPress && (repeatableFile != null))
        {
           return  new BufferedInputStream(new FileInputStream(repeatableFile));
        }
        else
            this.outGoingContentStream = extractInputStream(Uri.parse(outGoingFileUri));
        return outGoingContentStream;
    }

    /**
     * A readable regular file behind a file URI is opened directly, with a buffer of
     * RangeStreamEntity.RESET_SZ, and leaves the short name unset. Anything else goes through the
     * content resolver, which also records the short name. Any exception is printed and gives
     * null.
     */
    BufferedInputStream extractInputStream(Uri target) throws FileNotFoundException {
        BufferedInputStream bs = null;
        try
        {
            if (target.toString().startsWith("file://"))
            {
               File thisFile = new File(target.getPath());
                if ((thisFile.isFile()) && (thisFile.canRead()))
                    return new BufferedInputStream(new FileInputStream(thisFile), RangeStreamEntity.RESET_SZ);
            }


        ContentResolver cr = context.getContentResolver();
        InputStream ms = cr.openInputStream(target);
        bs = new BufferedInputStream(ms);
        outGoingShortFileName = extractOrigShortFileName(cr, target);
        Log.d(TAG, " >>>>>>>> mark supported="+bs.markSupported());
        }catch (Exception e){e.printStackTrace();}
        return bs;
    }

    /**
     * Takes the type from the resolver and writes to the internal cache. Returns the canonical
     * path with no scheme, unlike the two-argument version. Failures to open or copy propagate to
     * the caller.
     */
    public String convertContentToFile(Uri uri) throws Exception
    {
        ContentResolver cr = context.getContentResolver();
        InputStream inputStream = cr.openInputStream(uri);
        String type = cr.getType(uri);
        Log.d(TAG, "1 converting content to file uri="+uri.toString());
        File cacheDir = context.getCacheDir();
        File thisFile = File.createTempFile("CritterCam", getSuffixFromMimeType(type), cacheDir);

        FileOutputStream fos = new FileOutputStream(thisFile);

        copyFile(inputStream, fos);
        try {
            outGoingShortFileName = extractOrigShortFileName( cr, uri);
        }catch (java.lang.IllegalArgumentException e) {
            outGoingShortFileName = null;
        }

        return thisFile.getCanonicalPath();

    }

    /**
     * Returns the raw intent type, not the normalized one written to the JSON.
     */
    public String getMimeType() {
        return origIntent.getType();
    }

    public 	String getFileUri()	  {	return this.outGoingFileUri;  };
    public void setFileUri(String fileUri) { this.outGoingFileUri = fileUri;};
    public void setIncomingLocalFileURI(String localFileURI) { this.incomingLocalFileURI = localFileURI;};

    public 	String getOutgoingShortFileName()
    {
        if (outGoingShortFileName != null)
            return outGoingShortFileName;
        else
            if (outGoingFileUri != null) {
                String shortFileName = Uri.parse(outGoingFileUri).getLastPathSegment();
                int lastIndexOfSlash = shortFileName.lastIndexOf("/");
                if (lastIndexOfSlash > 0)
                    shortFileName = shortFileName.substring(lastIndexOfSlash);
                return shortFileName;
            }

        return null;
    }

    public 	void setIncomingShortFileName(String shortFileName)
    {
        this.incomingShortFileName = shortFileName;
    }

    public String getOutGoingJSONString() {
		return outGoingJSONString;
	}

	public void setOutGoingJSONString(String outGoingJSONString) {
		this.outGoingJSONString = outGoingJSONString;
	}

    /**
     * Each constant is distinct, so at most one test matches. A null or unlisted type gives
     * ".dat".
     */
    public String getSuffixFromMimeType(String mime)
    {
        String newType = ".dat";

        if      ("image/jpeg".equalsIgnoreCase(mime))
                newType = ".jpg";

        if      ("image/png".equalsIgnoreCase(mime))
                newType = ".png";

        if      ("image/gif".equalsIgnoreCase(mime))
                newType = ".gif";

        if      ("audio/mpeg".equalsIgnoreCase(mime))
                newType = ".mp3";

        if      ("video/mp4".equalsIgnoreCase(mime))
                newType = ".mp4";

        if      ("text/html".equalsIgnoreCase(mime))
                newType = ".html";

        if      ("text/plain".equalsIgnoreCase(mime))
                newType = ".txt";

        if      ("application/xhtml+xml".equalsIgnoreCase(mime))
                newType = ".xml";

        if      ("application/pdf".equalsIgnoreCase(mime))
                newType = ".pdf";

        if      ("application/octet-stream".equalsIgnoreCase(mime))
                newType = ".dat";

        if      ("application/zip".equalsIgnoreCase(mime) || "application/x-zip".equalsIgnoreCase(mime))
        	newType = ".zip";

        if      ("application/vnd.android.package-archive".equalsIgnoreCase(mime) ||
                "application/apk".equalsIgnoreCase(mime) ||
                "application/android".equalsIgnoreCase(mime) ||
                "file/apk".equalsIgnoreCase(mime)           )
        	newType = ".apk";
        return newType;
    }

    /**
     * typeSrc must not be null. Content URIs ask the resolver, which can return null, and magnet
     * links get the bittorrent type. Otherwise the text after the last dot is looked up, for
     * example "a/photo.png" gives "png", then "image/png". An unmapped extension returns null, and
     * text with no dot keeps "application/octet-stream".
     */
    public static String guessMimeType(Context context,String typeSrc)
    {
        Log.d("JSONIntent", "guessing mime type for "+typeSrc);
        String mimeType = "application/octet-stream";
        ContentResolver cr = context.getContentResolver();

        if (typeSrc.startsWith("content://"))
        {
            mimeType = cr.getType(Uri.parse(typeSrc));
        }
        else if (typeSrc.startsWith("magnet:?"))
        {
            return new String("application/x-bittorrent");
        }
        else if (typeSrc.contains("."))
        {
            String uriString = typeSrc;
            uriString = uriString.substring(uriString.lastIndexOf(".") + 1);

            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(uriString) ;
        }

        return mimeType;
    }

    public SUGGESTED_ACTION getSuggestedAction() {
        return suggestedAction;
    }

    /**
     * Records the previous action so buildJSONStringFromIntent knows whether its cache is still
     * valid.
     */
    public void setSuggestedAction(SUGGESTED_ACTION suggestedAction) {
        priorAction = this.suggestedAction;
        this.suggestedAction = suggestedAction;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Bitmap getOutGoingBitmapThumbNail() {
        return outGoingBitmapThumbNail;
    }

    public void setOutGoingBitmapThumbNail(Bitmap outGoingBitmapThumbNail) {
        this.outGoingBitmapThumbNail = outGoingBitmapThumbNail;
    }

    public OutputStream getLocalFileNameAndStream(){

        return null;
    }


    /**
     * Checks outGoingFileUri, so mailto data is seen here after a build except in the
     * VIEW-with-no-type case, which never stores it.
     */
    public boolean isDataAMailToUri(){
        return (outGoingFileUri != null) &&(outGoingFileUri.startsWith("mailto:"));
    }

    /**
     * Only true changes anything. Unlike setSuggestedAction, this leaves priorAction untouched.
     */
    public void setSuggestedActionAsQUEUE(boolean voiceCmd) {
        if (voiceCmd) this.suggestedAction = SUGGESTED_ACTION.QUEUE;
    }

    public String getPasteText() {
        return pasteText;
    }

    public void setPasteText(String pasteText) {
        this.pasteText = pasteText;
    }

    public BufferedInputStream getOutGoingContentStream() {
        return outGoingContentStream;
    }

    public void setOutGoingContentStream(BufferedInputStream outGoingContentStream) {
        this.outGoingContentStream = outGoingContentStream;
    }

    public void setRemoteApp(JSONObject remoteAppParams) {
        this.remoteApp = remoteAppParams;
    }

    public String getYoutubeVideoID() {
        return youtubeVideoID;
    }

    public void setYoutubeVideoID(String youtubeVideoID) {
        this.youtubeVideoID = youtubeVideoID;
    }

    /**
     * Returns "uknown" when remoteApp is null or has no "activity" member.
     */
    public String getRemoteApp() {
        try {
            return remoteApp.getString("activity");
        } catch (Exception e) {
        }
        return "uknown";
    }

    // returns the longest URL found in the text, or the text itself if none is found
    static public String findBuriedURI(String intentString){
        String retString = null;
        String tempString = null;
        Matcher  matcher = urlPattern.matcher(intentString);

        while (matcher.find())   // search until end
        {
            // Each candidate runs from the start of group 1 to the end of the whole match, so the
            // separator before it is left out.
            tempString =    intentString.substring(matcher.start(1), matcher.end());

            if (retString == null)
                retString = tempString;  // first one
            else if ((tempString != null) && (tempString.length() > retString.length()))
                retString = tempString;  // longest string wins

            // The search stops early once the current longest match contains one particular host
            // string.
            if ((retString != null) && (retString.contains("go.ted.com")))
                break;  // manual interrupt search
        }
        if (retString != null)
        {
            if (retString.startsWith("www."))  // url protocol tag is required
                retString = "http://"+retString;
        }
        else
            retString = intentString;
        return retString;
    }
}
