/*
 * Keeps two static registries that several threads share. The first holds the open long-poll
 * requests, each entry pairing a URL path and client address with its LongPollResponseHandler. The
 * second is a queue of outgoing shared content keyed by URL path. createResponseHandler registers
 * a request, the lookups match paths case-insensitively, and a handler removes its own entry
 * through dispose once it has answered, expired or been terminated. Queue items leave in two
 * steps: markForDeletion records a path, and a later cleanUp removes every matching queue item and
 * clears the marks. Scans lock the synchronized list object itself, the same lock its own add and
 * remove calls use, so no entry changes mid-scan.
 */
package prirotra.com.crittercam.server;

import prirotra.com.crittercam.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.http.HttpResponse;

public class LongPollList {
    static List<LongPollClientEntry> longPollList = Collections.synchronizedList(new ArrayList<LongPollClientEntry>(5)) ;
    /**
     * Paths waiting for cleanUp; marking a path twice stores it once. It is guarded by the class
     * lock that markForDeletion and cleanUp both hold.
     */
    static LinkedHashSet <String> markedForDeletion = new LinkedHashSet<String>();


    /**
     * Matched against OutgoingShareQueueItem.getUrlPath, which drops the path's first character,
     * so lookups must pass the path in that trimmed form.
     */
    public static List<OutgoingShareQueueItem> outgoingShareQueue = Collections.synchronizedList(new ArrayList<OutgoingShareQueueItem>(10));
    public static synchronized void markForDeletion(String urlPath){
            if(longPollList== null || urlPath==null)
                return;
        Log.d("LongPollList", "mark for delete " + urlPath);
        markedForDeletion.add(urlPath);
    }

    public static synchronized void cleanUp(){
        Log.d("LongPollList", "cleanup ");
        for(String urlPath : markedForDeletion){
          // markForDeletion drops null paths, which matters because removeQueueItemByName calls
          // equalsIgnoreCase on its argument.
          removeQueueItemByName(urlPath);
         }
        markedForDeletion.clear();
    }

    public static void removeQueueItemByName(String urlPath){
       synchronized (outgoingShareQueue) {
           for (int i = 0; i < outgoingShareQueue.size(); i++) {
               if (urlPath.equalsIgnoreCase(outgoingShareQueue.get(i).getUrlPath())) {
                   outgoingShareQueue.remove(i);
                   // stay on this index, the next item has moved into it
                   i--;
               }
           }
       }
    }
    public static ContentItem getQueuedContentForUrlPath(String urlPath){
        if(urlPath== null)
            return null;
        synchronized (outgoingShareQueue) {
            for (int i = 0; i < outgoingShareQueue.size(); i++) {
                if (urlPath.equalsIgnoreCase(outgoingShareQueue.get(i).getUrlPath()))
                    return outgoingShareQueue.get(i).getContentItem();
            }
        }
        return null;
    }
    public static String[] getActiveList(){
      synchronized(longPollList) {
        // The array is sized under the same lock as the copy, so the size cannot change between
        // allocation and fill.
        String[] results = new String[longPollList.size()];
        for (int j=0;j< longPollList.size();j++){
         Log.d("LongPollList", " active item name =" + longPollList.get(j).webPairName+", url=" + longPollList.get(j).url);
            results[j] = longPollList.get(j).getWebPairName();
        }
     return results;
      }
    }

    public  static int getLongPollListSize(){
       return longPollList.size();
    }

    public static boolean hasActiveResponseHandler(String urlPath, InetAddress ipAddr){
        if(urlPath== null || ipAddr == null)
            return false;
        synchronized(longPollList) {
            for (int i = 0; i < longPollList.size(); i++) {
                if (urlPath.equalsIgnoreCase(longPollList.get(i).getUrl()) && longPollList.get(i).getIpAddr().equals(ipAddr))
                    return true;
            }
        }
    return false;
    }
    /**
     * Returns the first entry whose url matches and, unless ipAddr is null, whose address is ipAddr.
     */
    public static LongPollResponseHandler getResponseHandler(String urlPath, InetAddress ipAddr){
         if(urlPath== null)
             return null;
         synchronized(longPollList) {
             for (int i = 0; i < longPollList.size(); i++) {
                 if (urlPath.equalsIgnoreCase(longPollList.get(i).getUrl()) && (ipAddr == null || ipAddr.equals(longPollList.get(i).getIpAddr())))
                     return longPollList.get(i).getRespHandler();
             }
         }
         return null;
     }
    public static LongPollResponseHandler createResponseHandler(String urlPath, InetAddress ipAddr, HttpResponse response, String userAgent) throws Exception {
        // Checked before adding: at five entries the add still goes through, giving six; only a
        // list of more than five is refused.
        if(longPollList.size()>5)
            throw new Exception ("Too many active response handlers. Cleanup not occurring");
        LongPollResponseHandler lrh = new LongPollResponseHandler(urlPath, response, userAgent);
        LongPollClientEntry le = new LongPollClientEntry(urlPath, ipAddr, lrh);
        longPollList.add(le);
        return lrh;

    }
    /**
     * Removes the entry of the given handler, not another client's entry for the same path.
     */
    public static void dispose(String urlPath, LongPollResponseHandler handler){
        if(urlPath== null)
                return;
        synchronized(longPollList) {
            for (int i = 0; i < longPollList.size(); i++) {
                // Compares the handler by identity and returns at the first match, so removing at
                // index i cannot skip an element.
                if (urlPath.equalsIgnoreCase(longPollList.get(i).getUrl()) && longPollList.get(i).getRespHandler() == handler) {
                    longPollList.remove(i);
                    return;
                }
            }
        }
    }
}
