/*
 * Pairs a ContentItem with the URL path that LongPollList uses to find or remove it.
 */
package prirotra.com.crittercam.server;

import org.json.JSONObject;

public class OutgoingShareQueueItem extends JSONObject{
    ContentItem content;
    String urlPath;
    public ContentItem getContentItem(){
           return content;
    }
    public String getUrlPath(){
                 return urlPath;
    }

    public OutgoingShareQueueItem(String urlPath, ContentItem itm){
           this.content = itm;
            // The path must have at least one character; the first one is dropped.
            this.urlPath = urlPath.substring(1);
    }
}
