package prirotra.com.crittercam.server;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.chromecast.PackageCastableMedia;
import prirotra.com.crittercam.util.CommsUtil;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * Pushes one shared item to every active long poll connection, giving each connection its own
 * one-shot child URL for the content.
 */
public class BrowserShareThread extends Thread{


        Context ctx;
        Uri contentUri=null;
        String contentPath;

        String mimeType;
        String webPairUrl;
        String TAG = "BrowserShareThread";


        public BrowserShareThread( Uri viewUri, Context ctx) {
            this.contentUri = viewUri;
            this.ctx=ctx;
            this.contentPath = contentUri.toString();
            // the extension is the file name's; a content URI without one is typed by its provider
            String name = contentUri.getLastPathSegment();
            if(name != null && name.contains(".")) {
                final String ext = name.substring(name.lastIndexOf(".") + 1);
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
            if(mimeType == null)
                mimeType = ctx.getContentResolver().getType(contentUri);
        }

        /**
         * For every active long poll connection, creates a one shot child URL for the shared content,
         * queues the content for that URL and answers the long poll with a JSON description of it.
         */
        public void run() {

            int n=0;
            // Any exception for one connection ends the whole loop, so connections later in the
            // list are not answered.
            try {

                // Each answered connection leaves the live list, so the connections are taken once
                // before the loop.
                String[] active = LongPollList.getActiveList();
                for (n = 0; n < active.length; n++) {

                    webPairUrl = active[n];


                    if (webPairUrl != null) {
                        // For "/A12", shareParent is "A12" and the field becomes "BA12".
                        // buildResponse reads this field, so it must be rewritten before that
                        // call.
                        String shareParent = webPairUrl.substring(1);
                        webPairUrl = webPairUrl.replace("/A", "BA");


                        JSONObject json = new JSONObject();
                        json.put("glooName", CommsUtil.getDeviceName(ctx));

                        //attach headers to facilitate file transfer
                        json.put(JSONIntent.SUBJECT_KEY, "CritterCam images");
                        json.put(JSONIntent.TYPE_KEY, mimeType);
                        //used on iOS platform
                        if(mimeType != null && mimeType.endsWith("mp4")){
                            json.put(JSONIntent.FILE_EXT_KEY,JSONIntent.IPAD_FILE_EXT );}

                        else if(contentPath != null && contentPath.endsWith("mp4")) {
                            json.put(JSONIntent.FILE_EXT_KEY, JSONIntent.IPAD_FILE_EXT);
                        }

                        //attach a stream reference to the payload response object
                        String childStub = PackageCastableMedia.generateUniqueURIStub();

                        //create a 1 shot URL for the data connection
                        WebPairsList.addReplace(childStub, "{path=\"" + childStub
                                + "\", longetivity=" + WebPairsList.ONE_SHOT_URL + ", isLongPollShare=\"true\" }" );
                        Log.d(TAG,  " json payload created for " +  childStub);

                        Log.d(TAG, " shareParent url= " +  shareParent + ", new child hosting url=" +  childStub);
                        //copy over the IP address to this 'child' pairing URL
                        WebPairsList.cloneIPAddr(shareParent, childStub);

                        // This lookup runs only after the child pair is registered and given the
                        // parent's IP address.
                        String url = WebPairsList.getURLByName(childStub);

                        //default embed type, refined below by mime type
                        json.put("embed", 0);
                        json.put(JSONIntent.DATA_KEY, url);


                        if(mimeType!= null && mimeType.startsWith("video")){
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(ctx,contentUri );


                            try {
                                // extractMetadata can return null, and valueOf/parseLong then
                                // throw NumberFormatException. The remaining keys are skipped, but
                                // "embed" is still set to 2.
                                int height = Integer.valueOf(
                                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                int width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                json.put(JSONIntent.CONTENT_WIDTH_KEY, width);
                                json.put(JSONIntent.CONTENT_HEIGHT_KEY, height);
                                // The duration is in milliseconds and truncated to whole seconds,
                                // so 65400 becomes 65.
                                long dur = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                                json.put(JSONIntent.CONTENT_LENGTH_KEY, dur);


                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            json.put("embed", 2);
                            retriever.release();

                        }
                        else if(mimeType != null && mimeType.startsWith("image")) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // This reads only the bounds and allocates no pixels. If decoding
                            // fails, outWidth and outHeight stay -1.
                            options.inJustDecodeBounds = true;
                            try (InputStream in = ctx.getContentResolver().openInputStream(contentUri)) {
                                BitmapFactory.decodeStream(in, null, options);
                            }


                            json.put(JSONIntent.CONTENT_WIDTH_KEY,options.outWidth);
                            json.put(JSONIntent.CONTENT_HEIGHT_KEY, options.outHeight);
                            json.put("embed", 4);


                        }
                        else if(mimeType != null && mimeType.startsWith("audio")) {
                            json.put("embed", 3);
                        }



                        // The item is queued before the long poll is answered, so it is already in
                        // place when the client learns the child URL.
                        LongPollList.outgoingShareQueue.add(new OutgoingShareQueueItem(childStub,
                                new ContentItem(contentUri.toString(),mimeType, null)  ));


                        String jsonStr = json.toString();

                        HttpEntity entity =  WebSharingHandler.createStringMsgEntity(jsonStr) ;
                        buildResponse(entity, jsonStr);


                    }//end if string url not null

                }//end for loop

            } catch (Exception e) {
                e.printStackTrace();
            }
        }






        /**
         * Sends the given entity as the response of the long poll connection for the current pairing URL.
         *
         * @throws InterruptedException
         */
        public void buildResponse(HttpEntity entity, String textMsg) throws InterruptedException {

            // A missing or expired handler gets one retry after 100 ms. After that, this
            // connection gets no response and the child stays queued.
            LongPollResponseHandler queuedConnection = LongPollList.getResponseHandler(webPairUrl, null);

            if(queuedConnection == null || queuedConnection.expired){
                Thread.sleep(100);
                queuedConnection = LongPollList.getResponseHandler(webPairUrl, null);
                if(queuedConnection == null ||    queuedConnection.expired){
                    return;
                }//end if still exausted
            }//end if likely triggered before long poll ready


            // The JSON body is sent with a text/plain content type.
            queuedConnection.setResponseForSharedIntent(entity, "text/plain");
            Log.d(TAG,"LongPoll JSON response is sent :");
            queuedConnection.getUserAgent();



        }//end send JSON response






}//end class
