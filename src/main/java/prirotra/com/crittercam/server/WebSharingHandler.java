/*
 * Serves HTTP requests on the device's embedded web server and routes each one by the handler's
 * share type, the HTTP method and the URI's path segments. handle first checks the client's IP and
 * first path segment against WebPairsList. It then sends GETs to long-poll or cast downloads,
 * byte-range streaming, an external-storage browser with a slideshow, an installed-app list that
 * can download or launch apps, or the home page, and sends POSTs to a timelapse settings update or
 * a multipart upload. Outcomes pass through the instance fields msg, text and code, and Range
 * bounds pass through rangeStart and rangeEnd, which parseRange sets before processRangeRequest
 * reads them. When a branch reports failure, handle writes those fields out as a text/html error
 * reply.
 */
package prirotra.com.crittercam.server;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.MainActivity;
import prirotra.com.crittercam.PicTaker;
import prirotra.com.crittercam.R;
import prirotra.com.crittercam.TakePictureActivity;
import prirotra.com.crittercam.chromecast.PackageCastableMedia;
import prirotra.com.crittercam.util.CommsUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/*
    handles the servicing of 'resource' download to the receiving share device (share from HERE to there, that is).
 */

public class WebSharingHandler implements HttpRequestHandler {

    /**
     * Application context used for raw resources, the package manager, system services and
     * starting activities. Every method also has an HttpContext parameter named context, so this
     * one is always reached as this.context.
     */
    private Context context = null;
    private WebServer.SHARE_TYPE shareType = null;
    Handler handler;
    /**
     * Reason phrase for handle's error reply; handle resets it on each request and helpers
     * overwrite it with their outcome.
     */
    String msg = "Critter-Cam Share Complete.";
    /**
     * Body of handle's error reply. The ContentProducer built in handle reads this field when the
     * body is written, not when the entity is created.
     */
    String text = "Critter-Cam Share Complete.";
    /**
     * Status for the error reply, and also the status the page and file helpers set on success,
     * which is 200 after handle's reset unless an earlier step in the same request changed it.
     */
    int code = HttpStatus.SC_OK;

    private String TAG = "WebSharingHandler";
    /**
     * Set only when a request carries a User-Agent header, so a request without one sees the value
     * left by the last request that had it.
     */
    String userAgent = "unknown";
    /**
     * Matches a single byte range, e.g. "bytes=0-499" gives groups "0" and "499", "bytes=500-"
     * gives "500" and "", and "bytes=-200" gives "" and "200"; a list of several ranges does not
     * match because of the $ anchor.
     */
    Pattern pattern =
            Pattern.compile("^\\s*bytes=(\\d*)-(\\d*)$", Pattern.CASE_INSENSITIVE);
    /**
     * Bounds of the requested byte range. rangeEnd -1 means no end was given, and a negative
     * rangeStart is a suffix length that processRangeRequest turns into an offset once the length
     * is known.
     */
    long rangeStart = 0;
    long rangeEnd = -1;
    /**
     * Upper limit applied to rangeEnd only when the request gave no end and it was filled in from
     * the content length.
     */
    long MAX_RANGE = 2000000000L;


    /**
     * Stores the context and the share type; the share type picks which branch of handle applies
     * to every request this instance serves.
     */
    public WebSharingHandler(Context c , NotificationManager n , WebServer.SHARE_TYPE t) {

        context = c;
        shareType = t;

        Log.d(TAG, "init websharehandler for pattern "+ shareType.toString());
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context)
            throws HttpException, IOException {

        // Reset at the start of each request so an earlier request's outcome does not leak into
        // this one's error reply.
        msg = "CritterCam unknown request.";
        text = "CritterCam unknown request.";
        code = HttpStatus.SC_OK;

        boolean success ;

        try {
            success = false;

            // HttpCore keeps the live connection under the "http.connection" attribute; casting it
            // gives the peer address used for pairing checks and logging.
            HttpInetConnection connection = (HttpInetConnection) context.getAttribute("http.connection");
            InetAddress inetAddress = connection.getRemoteAddress();

            Log.d(TAG, "\n\nreceived SHARE request: " + request.getRequestLine() + ", from IP " + inetAddress.getHostAddress() + ", share typ="+ shareType.toString());
            Log.d(TAG, "thread prior = " + android.os.Process.getThreadPriority( android.os.Process.myTid() ) );

            // If several Range headers arrive, the last one decides doRange. A number too large
            // for an int makes parseRange throw, which lands in the outer catch and produces a
            // 500.
            boolean doRange = false;
            for (Header h : request.getAllHeaders()) {
                Log.d(TAG, "header: " +h.getName() + " : "+ h.getValue());
                if (!h.getName().isEmpty() && h.getName().equalsIgnoreCase("Range")) { // partial content request
                    doRange = parseRange (h.getValue());
                }
            }

            String requestUri = request.getRequestLine().getUri();

            boolean iOSDevice = false;
            // A User-Agent containing either of the two device substrings flags the client; the
            // flag is later stored on the long-poll item.
            if (request.getFirstHeader("User-Agent")!=null) {
                userAgent = request.getFirstHeader("User-Agent").getValue();
                if (userAgent != null && (userAgent.contains("iPad") || userAgent.contains("iPhone"))) {
                    iOSDevice = true;
                }
            }

            // The first path segment is the share's pair name, e.g. "/abc123/FileList.html?x"
            // gives segments [abc123, FileList.html] and requestUri "abc123". With no segments
            // requestUri stays the full URI.
            List<String> segments = Uri.parse(requestUri).getPathSegments();
            if (segments.size() > 0) {
                requestUri = segments.get(0);
            }


            Log.d(TAG, "\n lookup URI =" + requestUri);

            boolean securityError = false;

            boolean securePairShare = false, isLongPoll = false, castShare = false;

            // Pairing checks run only for browser-type shares; P2P requests skip straight to
            // method dispatch.
            if (shareType == WebServer.SHARE_TYPE.ANDROID_WEB_CLIENT) {

                 try {
                     // WebPairsList must be initialised against this context before any lookup
                     // below.
                     WebPairsList.init(this.context); // db must be open

                     WebPairsList.WEB_PAIR_FLAVOUR flavour = WebPairsList.getShareType(requestUri);

                     // The three flags come from one flavour value, so at most one of them is
                     // true; when none is set the request is an ordinary paired share.
                     securePairShare = flavour == WebPairsList.WEB_PAIR_FLAVOUR.QR_SHARE;

                     isLongPoll = flavour == WebPairsList.WEB_PAIR_FLAVOUR.LONGPOLL_SHARE;

                     castShare = flavour == WebPairsList.WEB_PAIR_FLAVOUR.CAST_SHARE;

                     // Long-poll pairs are looked up with a leading slash on the name, the others
                     // without it. The block below runs only when this IP is not yet paired with
                     // that name.
                     if ((!isLongPoll && !WebPairsList.isPaired(inetAddress, requestUri)) ||
                             (isLongPoll &&  !WebPairsList.isPaired(inetAddress, "/"+requestUri))) {

                         // if we have not entered the IP before and the uri matches the saved pairs
                         if (!WebPairsList.hasIPAddr(requestUri)) {
                             // First contact for a name binds it to the caller's IP, except for QR
                             // shares, which are never bound here.
                             if (!securePairShare) {
                                 WebPairsList.addIPAddrByURLName(requestUri, inetAddress);
                             }
                         } else { // this uri has an ip associated with it
                             // The name is already bound to another IP. A request is refused only
                             // if the name itself is not valid; a valid name is served even from a
                             // different address.
                             if (!WebPairsList.validUri(requestUri)) {
                                 Log.d(TAG, "SHARE request forbidden. BAD URL. ");

                                 securityError = true;
                                 code = HttpStatus.SC_FORBIDDEN;
                                 msg = text = "Permission denied. Use the generated link provided by the CritterCam app.";
                             } else {
                                 Log.d(TAG, "users IP may not match but uri is good - permit anyway");
                             }
                         }
                     }

                } catch (Exception excp) {

                     // Any failure in the lookup refuses the request with a 500 and puts the
                     // exception text in both reply and reason phrase.
                     Log.d(TAG, "SHARE request forbidden. Exception in security checks. ");
                     securityError = true;
                     code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                     text = msg = "The web server had an error. "+excp.toString();
                 }
            }

            if (securityError) {
                 // Leaves msg, text and code as the security block set them, and the shared error
                 // path at the end writes them out.
                 success = false;

            } else if (shareType == WebServer.SHARE_TYPE.ANDROID_P2P && "POST".equalsIgnoreCase(request.getRequestLine().getMethod()) &&
                    request instanceof HttpEntityEnclosingRequest) {

                // P2P POSTs are not served here, so the reply is the default "unknown request"
                // text with status 200.
                success = false;

             } else if ( shareType == WebServer.SHARE_TYPE.ANDROID_WEB_CLIENT &&  "GET".equalsIgnoreCase(request.getRequestLine().getMethod()) ) {

                 if (securePairShare) {
                     // QR-share GETs get no page from this branch.
                     success = false;
                 } else if ( isLongPoll ) {
                     Log.d(TAG, "longpoll request" + request.getRequestLine().toString());

                     // The queued item for this path may be null; processGetRequestForLongPoll
                     // then answers with a "no longer available" message.
                     ContentItem item = LongPollList.getQueuedContentForUrlPath(requestUri);
                     if (item != null) {
                         item.setiOSDevice(iOSDevice);
                     }

                     // Range requests stream through the item's cached RangeStreamEntity, and
                     // plain GETs send the whole item as an attachment.
                     if (doRange && item != null) {
                         success = processRangeRequest(item, request, response, context);
                     } else {
                         success = processGetRequestForLongPoll(item, request, response, context, inetAddress, userAgent, requestUri);
                     }
                 } else  if (castShare) {
                     if (doRange) {
                         // Cast shares always serve the currently active cast, whatever the path
                         // after the pair name is.
                         success = processRangeRequest(PackageCastableMedia.getActiveCast().asContentItem(), request, response, context);
                     } else {
                         success = processGetRequestForCastShare(request, response, context, inetAddress, userAgent);
                     }
                }
                 else if (segments.size()==2 && "APKList.html".equalsIgnoreCase(segments.get(1))) {

                    // A second segment picks a sub-page; the name compare ignores case and the
                    // pair name in the first segment has already passed the checks above.
                    success = processGetRequestForAPKList(request, response, context, inetAddress);

                } else if (segments.size()==2 && "FileList.html".equalsIgnoreCase(segments.get(1))) {
                    success = processGetRequestForFileList(request, response, context, inetAddress, doRange);
                } else {

                    // Any other GET under a pair name gets the home page built from the raw
                    // template.
                    success = processGetRequestForBrowser(request, response, context, inetAddress);
                }

                // One-shot long-poll and cast pairs are only marked for deletion, while other
                // one-shot pairs, apart from QR shares, are deleted straight away.
                if (WebPairsList.isOneShot(requestUri) && (isLongPoll ||  castShare)) {

                    WebPairsList.markForDeletion(requestUri);
                } else if (!securePairShare && WebPairsList.isOneShot(requestUri) ) {
                    WebPairsList.deletePairByURLName(requestUri);
                }

                if (!success ) {
                    Log.d(TAG, "Browser share success was false...");
                }

                // the GET handlers have already written the response
                return;
            } else if ( shareType == WebServer.SHARE_TYPE.ANDROID_WEB_CLIENT &&  "POST".equalsIgnoreCase(request.getRequestLine().getMethod()) ) {

                 // A POST to the bare pair name carries timelapse settings, and a POST to
                 // "<name>/Upload.bait" carries a multipart upload.
                 if (segments.size() == 1) {
                     Log.d(TAG, "capture loop request...");

                     success = processPostedIntent(request, response, context, inetAddress, shareType);
                 } else if (segments.size() >= 2 && "Upload.bait".equalsIgnoreCase(segments.get(1))) {

                     Log.d(TAG, "begin file upload of bait image...");

                     success = processPostedUpload(request, response, context, inetAddress, shareType);
                 } else {

                    // Any other POST path gets a 400 through the shared error path.
                    msg = "Unknown request...";
                    text = "Unknown request...";
                    code = HttpStatus.SC_BAD_REQUEST;

                    success = false;
                 }

                // Unlike GETs, one-shot POST pairs are deleted right away whatever their flavour.
                if (WebPairsList.isOneShot(requestUri)) {

                    WebPairsList.deletePairByURLName(requestUri);
                }

            } else {
                success = false;
            }
        } catch (Exception excp) {


            // Any exception from the branches above becomes a 500 whose body and reason phrase
            // carry the exception text.
            excp.printStackTrace();


            text = msg = "Unexpected server error : "+excp.toString();
            code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
            success = false;
        } catch (OutOfMemoryError oome) {
            // Catching OutOfMemoryError separately lets a too-large body still get a 500 reply
            // instead of ending the handler thread.
            success = false;

            text = msg = "Ran out of memory reading shared data";
            code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
        }

        // Only failed branches reach here with nothing else written; this replaces any entity a
        // helper set with the text field as a UTF-8 body.
        if (!success) {

            HttpEntity entity = new EntityTemplate(new ContentProducer() {
                public void writeTo(final OutputStream outstream) throws IOException {
                    OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");

                    writer.write(text);
                    writer.flush();
                }
            });

            response.setStatusCode(code);

            // The reason phrase is the same msg text, which can include exception details.
            response.setReasonPhrase(msg);

            response.setHeader("Content-Type", "text/html");

            response.setEntity(entity);
        }

        return;
    }


    /**
     * Multipart decoding is left to DecodeIntentStream. Its status and message are copied into
     * code, msg and text so handle can report them if decoding returns false.
     */
    private boolean processPostedUpload (HttpRequest request, HttpResponse response,
                                         HttpContext context, InetAddress sourceIP,
                                         WebServer.SHARE_TYPE type) throws Exception {

        HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();

        boolean retValue = true;

        Header contentHeader = entity.getContentType();

        // get body
        InputStream content = entity.getContent();

        DecodeIntentStream decodeIt = new DecodeIntentStream(this.context);

        retValue = decodeIt.decodeMultipartIntentStream (contentHeader, content, userAgent, true);

        code = decodeIt.getCode();
        msg = text = decodeIt.getMsg();

        return retValue;

    }


    /**
     * Sends an item as a whole-body attachment with status 200 and returns true, or sets a 500
     * text reply and returns false.
     */
    private boolean simpleFileDownload(HttpRequest request, HttpResponse response, HttpContext context, String userAgent, ContentItem item)  {

        Log.d(TAG, "Simple file Download for media :" +  item.getItemUri());

        String filename = "";
        AbstractHttpEntity fileBody = null;

        try {
            File file = null;

            if (item.getItemUri()!=null)  {
                file = new File (item.getItemUri());
                // A readable local file is served from disk with the item's MIME type; otherwise
                // the item's own content stream is used, so content URIs that are not files can
                // still be sent.
                if (file!=null && file.isFile() && file.canRead()) {
                    fileBody = new FileEntity(file, item.getItemMimeType());

                    filename = item.getItemUri();

                    Log.d(TAG, "retrieve file:"  + filename);
                } else if (item.getOutGoingContentStream(this.context)!=null) {

                    // The stream must really be a BufferedInputStream; any other type throws
                    // ClassCastException, which the catch turns into a 500.
                    BufferedInputStream in = (BufferedInputStream) item.getOutGoingContentStream(this.context);

                    fileBody = new MyInputStreamEntity(
                            in,
                            item.getItemMimeType());

                    filename = item.getItemUri();

                    Log.d(TAG, "retrieve content:"  + filename);
                }
            }

        } catch (Exception excp) {
            excp.printStackTrace();

            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            HttpEntity entity = createStringMsgEntity("Cannot read the shared content/file. "+excp.getLocalizedMessage());
            response.setEntity(entity);

            return false;
        }

        try {

            if (item.getItemMimeType()!=null) {
                response.addHeader("Content-Type", item.getItemMimeType());
            }

            response.setStatusCode(HttpStatus.SC_OK);

            // The attachment filename is the item's full URI string, not just its last segment.
            response.addHeader(new BasicHeader("Content-Disposition", "Attachment; filename=\""+ filename + "\""));

            response.setEntity(fileBody);

        } catch (Exception excp) {

            excp.printStackTrace();

            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);

            HttpEntity entity = createStringMsgEntity("Exception on server. "+excp.getLocalizedMessage());
            response.setEntity(entity);
            return false;
        }

        return true;
    }

    /**
     * Sends the queued item when there is one; when there is none it replies 500 with advice to
     * share again and returns false.
     */
    private boolean processGetRequestForLongPoll(ContentItem item, HttpRequest request, HttpResponse response, HttpContext context, InetAddress sourceIP, String userAgent, String requestUri)  {

         try {

            if (item!=null) {

                return simpleFileDownload(request, response,  context, userAgent, item);
            } else {
                Log.d(TAG, "Longpoll request incoming");

                response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                HttpEntity entity = createStringMsgEntity("The shared content is no longer available. Share again from source app. If it fails again try, Long-Pressing the Share Destination.");
                response.setEntity(entity);
                return false;
            }
        } catch (Exception excp) {

            excp.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a ContentItem from the active cast each time and sends it whole.
     */
    private boolean processGetRequestForCastShare(HttpRequest request, HttpResponse response, HttpContext context, InetAddress sourceIP, String userAgent)  {
         Log.d(TAG, "Get request for CAST");

         PackageCastableMedia cast = PackageCastableMedia.getActiveCast();

        return simpleFileDownload(request, response,  context, userAgent, cast.asContentItem());
    }



    /**
     * Builds the <li> links for a directory listing; each link calls the page's action(path,
     * isDir), which opens files in a new window and enters folders in place.
     */
    private String generateFileList(String directory, String encodedQuery) {

        StringBuffer buffer = new StringBuffer();

        if (encodedQuery==null) encodedQuery="";

        File file = new File(directory);
        if (file.isDirectory() && file.canRead()) {

            // Adds a ".." link to the parent path, e.g. query "DCIM/Camera" links to "DCIM"; a
            // top-level query with no slash gets no ".." entry.
            if (encodedQuery.contains("/")) {
                buffer.append("<a href=\"#\" onclick=\"return action('"+  TextUtils.htmlEncode(StringEscapeUtils.escapeEcmaScript(encodedQuery.substring(0,encodedQuery.lastIndexOf("/")))) +"', true)\"><li>..</li></a>");
            }
            String[] fileNames = file.list();

            // Names are listed in ascending lexical order as returned by String comparison.
            Arrays.sort(fileNames);
            for (int i=0; i<fileNames.length; i++) {

                // Whether an entry is a folder is checked under the external storage root plus the
                // query, which matches the directory the caller builds from the same query.
                boolean isdir = new File(Environment.getExternalStorageDirectory() + "/" + encodedQuery + "/" +fileNames[i]).isDirectory();
                // Each path is escaped for a JavaScript string first and HTML-encoded second,
                // because it sits inside a JS string literal that is itself inside an HTML
                // attribute.
                buffer.append("<a href=\"#\" onclick=\"return action('"+  TextUtils.htmlEncode(StringEscapeUtils.escapeEcmaScript(encodedQuery+ "/" +fileNames[i])) +"', "+isdir+")\"><li>" +  TextUtils.htmlEncode(fileNames[i]) + "</li></a>");

            }
        }

        return buffer.toString();
    }

    /**
     * Builds the body of the slideshow's images array, one object per .jpg file, in reverse
     * lexical order.
     */
    String generateJSONFileList(String directory, String encodedQuery) {

        StringBuffer buffer = new StringBuffer();

        if (encodedQuery==null) encodedQuery="";

        File file = new File(directory);
        if (file.isDirectory() && file.canRead()) {
            String[] fileNames = file.list();

            Arrays.sort(fileNames, Collections.reverseOrder() );

            for (int i=0; i<fileNames.length; i++) {
                // The ".jpg" test is case-sensitive, so ".JPG" names are left out of the
                // slideshow.
                if (fileNames[i].endsWith(".jpg")) {
                    // Each entry is like { "name":"img3", "src":"FileList.html?DCIM/x.jpg" } ,
                    // with a trailing comma, which a JavaScript array literal accepts. The number
                    // is the index in the full sorted list, so skipped non-jpg names leave gaps.
                    buffer.append("{ " + "\"name\":\"img" + i + "\", \"src\":" + "\"FileList.html?" + StringEscapeUtils.escapeEcmaScript(encodedQuery + "/" + fileNames[i]) + "\" } ,");
                }
            }
        }

        return buffer.toString();
    }




    /**
     * Sends a readable file as an attachment and returns true; a missing or unreadable file, or
     * any exception, returns false with no response set.
     */
    private boolean downloadFile(HttpRequest request, HttpResponse response, HttpContext context, String encodedQuery)  {
        Log.d(TAG, "file dl req file=" + encodedQuery);

        try {

            File file = new File(encodedQuery);

            if (file.isFile() && file.canRead()) {

                String mimetype = "application/octet-stream";
                // The MIME type comes from the text after the last dot, e.g. "x/clip.mp4" looks up
                // "mp4"; a path with no dot keeps application/octet-stream.
                if (encodedQuery.contains(".")) {
                    String extension = encodedQuery.substring(encodedQuery.lastIndexOf(".") + 1);
                    mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                }

                Log.d(TAG, "mimetype="+mimetype);

                FileEntity fileBody = new FileEntity(file,mimetype);

                // Status comes from the shared code field, which handle has reset to 200 for this
                // request.
                response.setStatusCode(code);

                response.addHeader (new BasicHeader("Content-Disposition", "Attachment; filename=\"" + encodedQuery + "\""));

                response.addHeader("Content-Type", mimetype);

                response.setEntity(fileBody);
                return true;
            }
        } catch (Exception excp) {

            excp.printStackTrace();
        }


        return false; // file does not exist

    }

    /**
     * Sends an installed app's package file, found through its public source directory, as "<app
     * label>.apk".
     */
    private boolean downloadAPK(HttpRequest request, HttpResponse response, HttpContext context, String encodedQuery)  {

        try {
            PackageManager pm = this.context.getPackageManager();


            // An unknown package name makes the package manager throw, which the catch turns into
            // a false return.
            ApplicationInfo info = pm.getApplicationInfo(encodedQuery, 0);

            File file = new File(info.publicSourceDir);

            if (file.isFile() && file.canRead()) {

                FileEntity fileBody = new FileEntity(file, "application/vnd.android.package-archive");

                response.setStatusCode(code);

                response.addHeader(new BasicHeader("Content-Disposition", "Attachment; filename=\"" + pm.getApplicationLabel(info).toString() + ".apk\""));
                response.addHeader("Content-Type", "application/vnd.android.package-archive");

                response.setEntity(fileBody);

                return true;
            }
        } catch(Exception excp){

            excp.printStackTrace();
        }

        return false; // file does not exist
    }


    /**
     * Starts an installed app on this device by package name. Nothing is written to the response,
     * since the page sends the launch request in the background.
     */
    private boolean launchAPK(HttpRequest request, HttpResponse response, HttpContext context, InetAddress peerip, String packageName)  {

        try {

            Intent entryIntent = null;

            // A TV launch intent is preferred on API 21 and up, and NoSuchMethodError is caught in
            // case the package manager does not provide that call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               try {
                   entryIntent = this.context.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
               } catch (NoSuchMethodError nsme) { nsme.printStackTrace();}
            }

            if (entryIntent == null) { // nope, no TV intent
                entryIntent = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
            }

            if (entryIntent != null) {

               // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not
               // an Activity.
               entryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                this.context.startActivity(entryIntent); //null pointer check in case package name was not found
            }

                // Returns true whether or not a launch intent was found; only an exception makes
                // it return false.
                return true; // launch of local application

        } catch (Exception excp){

            excp.printStackTrace();
            return false;
        }

    }



    /**
     * Maps the query of "<name>/FileList.html?<path>" to a path under external storage, then
     * serves the file (whole or by range) or a listing page with a slideshow of the folder's .jpg
     * files.
     */
    private boolean processGetRequestForFileList(HttpRequest request, HttpResponse response, HttpContext context, InetAddress sourceIP, boolean doRange) {
        // is media so reading the storage media directory

        String fullQuery = request.getRequestLine().getUri();

        Log.d(TAG, "req:  GET   " + fullQuery);
        Uri data = Uri.parse(fullQuery);


        File dir = null;

        String file = Environment.getExternalStorageDirectory().getPath() + "/";

        // One leading slash is dropped so "?/DCIM" and "?DCIM" give the same path; with no query
        // the storage root itself is listed.
        if (data.getEncodedQuery() != null && !data.getEncodedQuery().startsWith("/")) {
            file = file + data.getEncodedQuery(); // we have a file to download or folder to enter
        } else if (data.getEncodedQuery() != null) {
            file = file + data.getEncodedQuery().substring(1); // we have a file to download or folder to enter
        }

        Log.d(TAG, " file/dir = " + file);

        String listOfFiles = null;

        try {
            File candidate = new File(file);
            // dir stays null unless the canonical path lies within the storage root, so a path
            // that climbs out with ".." falls through to the "Empty Folder" page.
            if (isInsideFolder(Environment.getExternalStorageDirectory(), candidate)) {
                dir = candidate;
            }
        } catch (Exception excp) {

            excp.printStackTrace(); // file does not exist...
        }

        // A file is served directly; ranged reads of it are labelled video/mp4 whatever the file
        // is.
        if (file!=null && dir!=null && dir.isFile() ) { // we requested a file to download.

            if (doRange) {

                return processRangeRequest( new ContentItem(dir, "video/mp4", null), request, response, context);
            } else {

                return downloadFile(request, response, context, file);
            }

        } else
            if (dir!=null && dir.isDirectory() && dir.canRead()) {

                // Page template; the +PPPP+ and +WWWW+ tokens are filled in below. The logo link
                // and histUpdate both point at the path before the last slash, e.g.
                // "/abc123/FileList.html" gives "/abc123".
                String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                        "<style type=\"text/css\"></style>"+

                        "<title>Critter-Cam - by Example Studio</title><script>\n" +
                        " function action(fileName, isDir) {\n"+
                        " \n if ( ! isDir ) { window.open( \"FileList.html?\"+fileName ); return true; } \n" +
                                " else { window.location.href = \"FileList.html?\"+fileName;  return true;  }\n" +
                        " }\n" +
                        " function histUpdate() { window.history.replaceState( {} , 'home', '"+StringEscapeUtils.escapeEcmaScript(data.getEncodedPath().substring(0,data.getEncodedPath().lastIndexOf("/")))+"' ); }"  +

                        "images = [ " +
                        "+PPPP+" +
                        " ];\n"+
                        "imgIndex = 0;\n" +
                        "function changeImg(back){\n" +
                        "if (back===1) { \n" +
                        "imgIndex--; \n" +
                        "if (imgIndex < 0) { \n" +
                        "imgIndex = images.length - 1;}}\n" +
                        "document.getElementById(\"slideshow\").src = images[imgIndex].src;\n" +
                        "if( back !=1 && images.length > imgIndex+1){\n" +
                        "imgIndex++;\t} \n" +
                        "else if ( back != 1) { \n" +
                        "imgIndex = 0; } }\n" +
                        " \n" +
                        "function startSlide() { \n" +
                        "changeImg(0); \n" +
                        "intervalID = setInterval(changeImg, 2000, 0); }\n" +
                        "function stopSlide() { \n" +
                        " if (intervalID != null ) { \n" +
                        "clearInterval(intervalID); \n" +
                        "intervalID=null;} }\n" +
                        "function playPause() { \n" +
                        " if (intervalID == null) { \n" +
                        "startSlide(); } else {\n" +
                        "stopSlide();} }"+

                        "document.onkeydown = checkKey;"+
                        "function checkKey(e) { "+
                        " e = e || window.event; if (e.keyCode === 37) { " +
                        " changeImg(1); } else if (e.keyCode === 39) { " +
                        " changeImg(0); }"+
                        "}"+

                        "</script>" +
                        "<style> * { margin: 0; padding: 0; } .imgbox { display: grid; height: 100%;} .center-fit { max-width: 100%; max-height: 100vh; margin: auto; }  </style></head>" +
                        "<body onLoad=\"startSlide();\"><H3>Critter-Cam by Example Studio</H3>"+
                        "<A href='"+TextUtils.htmlEncode(data.getEncodedPath().substring(0,data.getEncodedPath().lastIndexOf("/")))+        "'>" +
                        "<img src=\"/html/Help/CritterCam-256.png\" > </A>" +
                        "+WWWW+"+
                        "<div class=\"imgbox\"><img onClick=\"playPause();\"class=\"center-fit\" id=\"slideshow\" src=\"\"/> </div>" +
                        "<ul id=\"list\">";


                // +WWWW+ becomes the capture status block and +PPPP+ the slideshow image array for
                // this folder.
                html = html.replace("+WWWW+", PicTaker.getCurrentStatusHTML(this.context) );

                html = html.replace("+PPPP+",  generateJSONFileList (file, data.getEncodedQuery() ) );

                try {

                    // Listing errors are only logged, which leaves listOfFiles null so the
                    // empty-folder text is shown.
                    listOfFiles = generateFileList (file, data.getEncodedQuery() );

                } catch (Exception excp) {

                    excp.printStackTrace();
                }

                StringBuffer buffer = new StringBuffer();
                buffer.append(html);

                // Anything shorter than 4 characters counts as no entries; even a ".." link alone
                // is longer, so a subfolder with no files still shows just its ".." link.
                if (listOfFiles==null || listOfFiles.length()<4)
                    listOfFiles = "Empty Folder. Have you started the timelapse?  ";

                buffer.append(listOfFiles);


                // The list, ul and page are closed here because the template leaves them open for
                // the appended entries.
                HttpEntity entity = createStringMsgEntity("" + buffer.toString() + "" + "</ul>" + "" + "</br></br>" + "</body></html>");

                response.setStatusCode(code);
                response.setEntity(entity);

                return true;
            }
            // directory does not exist



            String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                    "<style type=\"text/css\"></style>"+
                    "<title>Critter-Cam - by Example Studio</title><script>\n" +
                    " function action(fileName, isDir) {\n"+
                    " \n if ( ! isDir ) { window.open( \"FileList.html?\"+fileName ); return true; } \n" +
                    " else { window.location.href = \"FileList.html?\"+fileName;  return true;  }\n" +
                    " }\n" +
                    " function histUpdate() { window.history.replaceState( {} , 'home', '"+StringEscapeUtils.escapeEcmaScript(data.getEncodedPath().substring(0,data.getEncodedPath().lastIndexOf("/")))+"' ); }"  +
                    "</script></head><body>" +
                    "<H3>Critter-Cam by Example Studio</H3>"+
                    "<A href='"+TextUtils.htmlEncode(data.getEncodedPath().substring(0,data.getEncodedPath().lastIndexOf("/")))+        "'>" +
                    "<img src=\"/html/Help/CritterCam-256.png\" > </A>" +
                    "+WWWW+" +
                    " \n"+
                    "Empty Folder\n"+

                    "</body></html>";


            // Reached for any path that is neither a file nor a readable directory inside storage,
            // including paths outside the root; it still shows the status block.
            html= html.replace("+WWWW+", PicTaker.getCurrentStatusHTML(this.context) );


            HttpEntity entity = createStringMsgEntity(html);

            response.setStatusCode(code);
            response.setEntity(entity);
            return true;


    }


    /**
     * Compares canonical paths, so ".." steps and symlinks are resolved before the check. The
     * separator suffix keeps "/a/b2" from counting as inside "/a/b", while "/a/b" itself and
     * "/a/b/c" do.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * "?download=<pkg>" sends that app's package file, "?launch=<pkg>" starts it on this device,
     * and any other query lists every installed app with a Download/Launch choice.
     */
    private boolean processGetRequestForAPKList(HttpRequest request, HttpResponse response, HttpContext context, InetAddress peerIP) {


        String fullQuery = request.getRequestLine().getUri();

        Uri data = Uri.parse(fullQuery);



        if (data.getEncodedQuery()!=null && data.getEncodedQuery().startsWith("download=")) {

            // 9 and 7 are the lengths of "download=" and "launch=", so the rest of the query is
            // taken as the package name.
            return downloadAPK(request, response, context,  data.getEncodedQuery().substring(9)); // added 9 for "download=" param
        } else if (data.getEncodedQuery()!=null && data.getEncodedQuery().startsWith("launch=")) {
            return launchAPK(request, response, context, peerIP, data.getEncodedQuery().substring(7));
        }

        String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                "<style type=\"text/css\"></style>"+
                "<title>Air-Launch - by Example Studio</title><script>\n" +
                " function action(appName) {\n"+
                "var radio = document.getElementById(\"download\"); \n" +
                " var xhr = new XMLHttpRequest(); var action=true; \n" +
                "if(radio.checked) { \n" +
                " window.open( \"APKList.html/?download=\"+appName ); return true; } \n" +
                " else { \n" +
                "xhr.open(\"GET\", \"APKList.html/?launch=\"+appName, true); \n" +
                " xhr.send();  return false; }  \n" +
                " return false; }" +
                "</script></head><body>"+
                "<H3>Air-Launch by Example Studio</H3><img src=\"/html/Help/air_launch.png\" />"+
                 "<form name=\"radioForm\"><input type=\"radio\" name=\"radio\" id=\"download\" value=\"Download\" checked />Download <br><input type=\"radio\" name=\"radio\" value=\"Launch\" />Launch<br></form><ul id=\"list\">";

        String fn = "";
        PackageManager pm = this.context.getPackageManager();
        // Every installed application is listed in package-manager order, each link passing its
        // package name to the page's action().
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            fn = fn + "<a href=\"#\" onclick=\"return action('" + info.packageName + "')\"><li>" + pm.getApplicationLabel(info) + "</li></a>";
        }


        html = html + fn + "</ul></body></html>";

        HttpEntity entity = createStringMsgEntity(html);

        response.setStatusCode(code);
        response.setEntity(entity);
        return true;
    }





    /**
     * Wraps a string as a text/html entity whose UTF-8 bytes are produced only when the response
     * is written.
     */
    public static HttpEntity createStringMsgEntity(final String message) {

        HttpEntity entity =  new EntityTemplate(new ContentProducer() {
            public void writeTo(final OutputStream outstream) throws IOException {
                OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");

                writer.write(message );
                writer.flush();
            }
        });

        ((EntityTemplate)entity).setContentType("text/html");


        return entity;
    }


    private boolean processGetRequestForBrowser(HttpRequest request, HttpResponse response, HttpContext context, InetAddress clientip) {

        String fullQuery = request.getRequestLine().getUri();

        Uri data = Uri.parse(fullQuery);  /* use data.getQueryParameter("name") for GET request */

        String cropImageName = fullQuery.substring(fullQuery.lastIndexOf("/") + 1);
        String query = data.getEncodedQuery();

        StringBuffer s = openHTMLString(this.context, R.raw.home);

        if (query != null && query.endsWith("longpoll=true")) {
            s = openHTMLString(this.context, R.raw.longpoll);
        }

        String pendingDownloads = WebPairsList.getPendingDownloadsHTML(WebPairsList.getNameByIP(clientip, null));

        HTMLString htmlT = new HTMLString(s.toString()).replace("Upload.up", cropImageName).replace("Download.down", "B" + cropImageName);

        if (pendingDownloads!=null)

            htmlT = htmlT.replace("+YYYY+", pendingDownloads).
                    replace("+XXXX+", CommsUtil.bestAddr.getCompositeHostName()).
                    replace("+ZZZZ+", SharableDeviceActiveList.getDeviceSelectListHTML()).
                    replace("+WWWW+", PicTaker.getCurrentStatusHTML(this.context) );
        else
            htmlT = htmlT.replace("+XXXX+", CommsUtil.bestAddr.getCompositeHostName()).
                    replace("+ZZZZ+", SharableDeviceActiveList.getDeviceSelectListHTML()).
                    replace("+WWWW+", PicTaker.getCurrentStatusHTML(this.context) );

        HttpEntity body = createStringMsgEntity(htmlT.fillFormWithCurrValues(this.context).toString());

        response.setStatusCode(code);
        response.setEntity(body);

        return true;
    }





    /**
     * return a string from a resource id integer
     *
     * @param resourceId (from Android R file)
     * @return String buffer containing content from resource
     */
    public static StringBuffer openHTMLString(Context context, int resourceId) {

        // Raw resources are read as UTF-8 text; convertStreamToString closes the resource stream.
        return convertStreamToString(context.getResources().openRawResource(resourceId));
    }


    /**
     * Read a text file as a StringBuffer
     *
     * @param is opened InputStream
     * @return the text content in a StringBuffer
     */
    public static StringBuffer convertStreamToString(InputStream is) {
        // Reads in 1024-char chunks until end of stream and closes the stream in all cases. A null
        // stream gives null, and a read error gives whatever text was read before it.
        if (is != null) {
            StringBuffer buf = new StringBuffer();
            try {
                try {
                    Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                    char[] buffer = new char[1024];
                    int n;
                    while ((n = reader.read(buffer)) != -1) {

                        buf.append(buffer, 0, n);
                    }

                } catch (UnsupportedEncodingException exception) {
                    exception.printStackTrace();
                } finally {
                    is.close();
                }
            } catch (IOException excep) {
                excep.printStackTrace();
            }

            return buf;
        } else {
            return null;
        }
    }

    /**
     * received timelapse control parameters...
    to match PARAMS keys in picttaker...
     parameters can be on/off/values

     */


    boolean processPostedIntent (HttpRequest request, HttpResponse response, HttpContext context, InetAddress sourceIP, WebServer.SHARE_TYPE type) throws Exception, OutOfMemoryError {

        // The return value is always true on reaching the end; settings parse errors are only
        // logged.
        boolean retValue = true;

        try {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();

            Header contentHeader = entity.getContentType();

            // get body
            InputStream content = entity.getContent();

            String sharer = null;
            // The sharer name is looked up by IP only for browser shares and is used only in the
            // log line.
            if (type == WebServer.SHARE_TYPE.ANDROID_WEB_CLIENT) {
                sharer = WebPairsList.getNameByIP(sourceIP, null);
            }

            Log.d(TAG,"receved POST from "+ sharer);

            // parse x-www-form parameters here

            String formBody = CommsUtil.inputStreamToUTF8String(content);

            PicTaker.initSettings(this.context);

            Log.d(TAG, "params="+URLDecoder.decode(formBody, StandardCharsets.UTF_8.name()) );
            // The whole body is URL-decoded before splitting on & and =, so each pair yields its
            // decoded name and value.
            String s = URLDecoder.decode(formBody, "UTF-8");
            String[] nameValuePairs = s.split("&");

            for (int i = 0; i < nameValuePairs.length; i++) {
                // Pairs without an = are skipped; with several = signs only the first two parts
                // are used, e.g. "a=b=c" sets a to "b".
                String[] keyValue = nameValuePairs[i].split("=");

                if (keyValue.length >= 2) {
                    Log.d(TAG, "Name:" + keyValue[0] + " value:" + keyValue[1]);

                    // testphoto=testphoto hands the response to TakePictureActivity and returns at
                    // once, so pairs already applied are set but not stored and no capture is
                    // restarted.
                    if ("testphoto".equalsIgnoreCase(keyValue[0]) && "testphoto".equalsIgnoreCase(keyValue[1])) { // test photo option

                        Log.d(TAG, "************ TEST PHOTO *************");

                        TakePictureActivity.webTestPhoto(this.context, request, response);
                        return true;

                    }
                    // Each name must match a PicTaker parameter key; values are passed through as
                    // strings.
                    PicTaker.setParameter(keyValue[0], keyValue[1]);
                }
           }

            // Storing happens only when the split produced entries, and it also clears the
            // first-run flag.
            if (nameValuePairs.length>0) {
                PicTaker.setParameter("noob", "false"); // cancel noob ...
                PicTaker.storeParameters(this.context);

            }

        } catch (Exception excp) {
            // A failure while reading or applying settings is only logged; the handler still goes
            // on to restart capture with whatever settings were set.
            excp.printStackTrace();

        }

        // Replaces handle's "unknown request" text; the body is replaced again by the home page
        // below.
        msg = "Config updated - timelapse has started";
        text = "Config updated - timelapse has started";

        // The posted Runnable only logs from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("UI thread", "I am the UI thread");
            }
        });

        // Lapse types below LAPSE_TYPE_CONTINUOUS are timed captures and only need their alarm
        // rescheduled.
        if (PicTaker.getLapseType() < PicTaker.LAPSE_TYPE_CONTINUOUS) { //NOT video
            PicTaker.restartAlarm(this.context);
        }

        // when saved... this activity goes to fragment 1...

        Intent i = new Intent(this.context, MainActivity.class);
        // Brings the main screen to the front on its first fragment; NEW_TASK is needed because
        // this runs from a non-Activity context.
        i.putExtra("NAV_TO_FIRSTFRAG", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.context.startActivity(i);

        Date now = new Date();

        // For continuous-or-higher types, outside the run window only the delayed alarm is set,
        // while inside it capture starts now.
        if (! PicTaker.timeOfDayToRun(now) && PicTaker.getLapseType() >= PicTaker.LAPSE_TYPE_CONTINUOUS) { //video type

            Log.d(TAG, "time delay start of video/capture");

            PicTaker.restartAlarm(this.context); // startup time-delayed start

        } else if (PicTaker.timeOfDayToRun(now) && PicTaker.getLapseType() >= PicTaker.LAPSE_TYPE_CONTINUOUS) {

            // immediate is a string setting parsed as an int, so a non-numeric value throws
            // NumberFormatException out of this method to handle's catch.
            if (Integer.parseInt(PicTaker.immediate)>0)
                PicTaker.immediateAlarm(this.context); // only run immediate if iMMEDIATE still switched on in settings

            Log.d(TAG, "immediate start of video/capture");

            PowerManager pwrmgr = ((PowerManager) this.context.getSystemService(Context.POWER_SERVICE));
            // The wake lock turns the screen on and keeps it on while the capture activity starts.
            PowerManager.WakeLock wakeLock = pwrmgr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "crittercam:AlarmWakeLock");

            // hold a "not dozing" lock
            wakeLock.acquire();

            Intent intent = new Intent();

            String cls = "prirotra.com.crittercam.TakePictureActivity";

            intent.setClassName("prirotra.com.crittercam", cls);

            intent.putExtra("EXIT_WHEN_DONE", false);
            // One boolean extra matching the lapse type tells TakePictureActivity which capture
            // mode to run.
            if (PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_CONTINUOUS)
                intent.putExtra("CONTINUOUS", true);

            if (PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_VIDEO)
                intent.putExtra("VIDEO", true);

            if (PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_RECORD)
                intent.putExtra("RECORD", true);

            if (PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_RECORDLAPSE)
                intent.putExtra("RECORDLAPSE", true);

            if (PicTaker.getLapseType() == PicTaker.LAPSE_TYPE_BURST)
                intent.putExtra("BURST", true);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);

            // there is a pause before wake locks are acquired by the capture activity
            try {
                // The sleep blocks this HTTP worker thread for 3 seconds before the reply is sent.
                java.lang.Thread.sleep(3000);

            } catch (InterruptedException excp) {
                excp.printStackTrace();
            }

            wakeLock.release();

        }


        Log.d(TAG, "exit POST handler");


        String requestUri = request.getRequestLine().getUri();

        Uri data = Uri.parse(requestUri);

        // The text after the last slash of the full URI, query included, replaces the upload and
        // download names in the template, e.g. "/abc123" gives "abc123" and "Babc123".
        String cropImageName = requestUri.substring(requestUri.lastIndexOf("/") + 1);
        StringBuffer s = openHTMLString(this.context, R.raw.home);

        HTMLString htmlString = new HTMLString(s.toString()).replace("Upload.up", cropImageName).replace("Download.down", "B" + cropImageName);

        htmlString = htmlString.replace("+XXXX+", CommsUtil.bestAddr.getCompositeHostName()).
                replace("+ZZZZ+", SharableDeviceActiveList.getDeviceSelectListHTML()).
                replace("+WWWW+", PicTaker.getCurrentStatusHTML(this.context) );

        // The reply body is kept in text as well as sent as the entity.
        text = htmlString.fillFormWithCurrValues(this.context).toString();
        HttpEntity entity = createStringMsgEntity(text);


        response.setStatusCode(code);
        response.setEntity(entity);


        return retValue;
    }


    /**
     * Parses a Range value into rangeStart and rangeEnd and returns true when it matched. The
     * fields are reset first so a non-matching header leaves them at 0 and -1.
     */
    boolean parseRange (String erange) {
        boolean retValue=false;
        rangeStart = 0;
        rangeEnd = -1;

        Matcher matcher = pattern.matcher(erange) ;
        if (matcher.find()) {

            if (!matcher.group(1).isEmpty() ) {
                // Integer.parseInt means a value over 2147483647 throws NumberFormatException,
                // which is not caught here.
                rangeStart = Integer.parseInt(matcher.group(1));
                Log.d(TAG, "request rangeStart =" +rangeStart );
            }

            if (!matcher.group(2).isEmpty() ) {
                rangeEnd = Integer.parseInt(matcher.group(2));
                Log.d(TAG, "request rangeEnd ="+ rangeEnd);
            }

            // "bytes=-200" becomes rangeStart -200 and rangeEnd -1; "bytes=-" leaves 0 and -1,
            // which processRangeRequest treats as the whole item.
            if (matcher.group(1).isEmpty() && rangeEnd != -1) { // suffix range: the last rangeEnd bytes
                rangeStart = -rangeEnd;
                rangeEnd = -1;
            }

            retValue = true;
        }

        return retValue;
    }

    /**
     * Sends a 206 slice of an item from rangeStart to rangeEnd, keeping one RangeStreamEntity per
     * item so later range requests reuse it and only move its window.
     */
    public boolean processRangeRequest(ContentItem item, HttpRequest request, HttpResponse response, HttpContext context) {

        RangeStreamEntity entity=null;
        try {
            if (item.getItemUri()!=null) {

                Uri target = Uri.parse(item.itemUri);

                if (target!=null) {

                    try {
                        // First range request for this item: build the entity and cache it on the
                        // item for later requests.
                        if ((item.getOutGoingContentStream(this.context) != null) && (item.getRangeEntity() ==null)) {

                            if (rangeEnd==-1) {
                                // With no end given, the end is the last byte, e.g. length 1000
                                // gives 999, capped at MAX_RANGE.
                                rangeEnd= RangeStreamEntity.overallLengthOf(this.context, item, item.getOutGoingContentStream(this.context)) -1; // -1 is the default for "no value requested"
                                if (rangeEnd > MAX_RANGE) {
                                    rangeEnd = MAX_RANGE;
                                }
                                // A suffix resolves against the length, e.g. end 999 and start
                                // -200 give max(0, 999+1-200) = 800; a suffix longer than the item
                                // clamps to 0.
                                if (rangeStart < 0) rangeStart = Math.max(0, rangeEnd + 1 + rangeStart);
                            }

                            entity = new RangeStreamEntity(this.context, item, rangeStart, rangeEnd, false);
                            item.setRangeEntity(entity);

                        } else if (item.getOutGoingContentStream(this.context) != null &&  item.getRangeEntity() !=null) {

                            // Later request: reuse the cached entity, resolve the bounds against
                            // its known length, and move its window with setRange.
                            entity =  item.getRangeEntity();
                            if (rangeEnd==-1) {
                               rangeEnd = entity.getOverallLength()-1;
                               Log.d(TAG, "setting range end to the overall length minus 1 = "+ rangeEnd);

                               if (rangeEnd > MAX_RANGE) {
                                 rangeEnd = MAX_RANGE; // some client want all
                                }
                               if (rangeStart < 0) rangeStart = Math.max(0, rangeEnd + 1 + rangeStart);
                            }
                            entity.setRange (rangeStart, rangeEnd);
                            Log.d(TAG, "return visit to exisiting entity.. current byte marker="+ entity.getRangeCurrent());
                        } else if (item.getOutGoingContentStream(this.context) == null) {

                            Log.d(TAG, "null media??? "+ item);

                            // An item with no stream gets a 416 with an almost empty body.
                            response.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                            HttpEntity msgEntity = createStringMsgEntity("\n");
                            response.setEntity(msgEntity);
                            return false; // the stream has not been initialized?
                        }

                        // A start past the end, or at or past the length, is refused, e.g.
                        // "bytes=1000-" on a 1000-byte item gives a 416.
                        if (rangeStart > rangeEnd || rangeStart >= entity.getOverallLength()) {
                            throw new RangeNotSatisfiableException("bytes " + rangeStart + "-" + rangeEnd);
                        }

                    } catch (RangeNotSatisfiableException rnse) {
                        Log.d(TAG, "Range Exception");
                        response.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                        HttpEntity msgEntity = createStringMsgEntity("\n");
                        response.setEntity(msgEntity);
                        return false;
                    } catch (Exception excp) {
                        excp.printStackTrace();

                        response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                        HttpEntity msgEntity = createStringMsgEntity("Cannot read the shared content/file. "+excp.toString());
                        response.setEntity(msgEntity);

                        return false;
                    }

                    // build headers

                    response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);

                    // The attachment name is the encoded path of the item's intent data URI.
                    response.addHeader(new BasicHeader("Content-Disposition", "Attachment; filename=\"" + item.asIntent().getData().getEncodedPath() + "\""));

                    response.addHeader(new BasicHeader("Accept-Ranges", "bytes"));

                    // Reports the slice and total, e.g. "bytes 800-999/1000" for a 200-byte suffix
                    // of a 1000-byte item.
                    response.addHeader(new BasicHeader("Content-Range", "bytes " + rangeStart + "-" + rangeEnd+"/"+item.getRangeEntity().getOverallLength() ));

                    response.setEntity(entity);

                    Log.d(TAG, " resp = "+ response.toString());

                    for ( Header h : response.getAllHeaders() ) {
                        Log.d(TAG, "resp :: " + h.toString());
                    }

                }
            }
        } catch (Exception excp) {
            // Exceptions here are only logged and the method still returns true, so handle adds no
            // error reply.
            excp.printStackTrace();
        }

        return true;
    }

}
