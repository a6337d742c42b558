/*
 * Keeps a static, name-keyed registry of devices that content can be shared to. Entries are
 * browser clients taken from LongPollList's open long-poll entries, TV cast routes, and nearby
 * devices reported through searchResults. init must succeed first; until then the readers return
 * null or do nothing. Calling init with startCCaster true, as the one-argument form always does,
 * replaces the whole map with only the current browser clients. Later additions use put, so a
 * device whose name is already present replaces the earlier entry of any type.
 */
package prirotra.com.crittercam.server;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaRouter;

import prirotra.com.crittercam.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SharableDeviceActiveList {

    static Context parent;
    static String TAG = "SharableDeviceActiveList";
    /**
     * The LinkedHashMap keeps insertion order, which sets the order of getDeviceList and of the
     * HTML option list.
     */
    static Map<String, ShareableDevice> activeDeviceList;
    /**
     * Becomes true when an init call completes; an init that throws leaves it unchanged.
     */
    static boolean initOK = false;
    static ShareableDeviceAdapter activeAdapter;

    public static boolean isEmpty(){
        if(activeDeviceList==null ||  activeDeviceList.size()  <= 0)
            return true;
        else
         return false;
    }

    /**
     * Also stores the context in parent, which the two-argument form does not do.
     */
    public static boolean init(Context parent)   {
         SharableDeviceActiveList.parent = parent;
        return init(parent,true);
    }


    public static boolean init(Context context, boolean startCCaster)   {
        // Only a call made after a successful init, with startCCaster false, skips the rebuild.
        if(initOK && ! startCCaster)
            return initOK;

        try{
            Log.d(TAG,"initializing sharable device list");
            // rebuild the list from the active browser connections
            activeDeviceList = Collections.synchronizedMap (new LinkedHashMap<String, ShareableDevice>(5));
            int countWebConns = LongPollList.getLongPollListSize();
            // Two browser entries with the same pair name collapse into one device.
            if(countWebConns > 0 ){
                String[] results = LongPollList.getActiveList();
                for (int j=0;j< results.length;j++){
                    activeDeviceList.put(results[j], new ShareableDevice(results[j], ShareableDevice.SHARABLE_DEVICE_TYPES.BROWSER));
                    Log.d(TAG, " adding browser sharable device :" + results[j]);
                }
            }

            if(context instanceof Activity){
            }
            initOK = true ;
        }
        catch(Exception e){e.printStackTrace();
         }

        return initOK;
    }
    public static ShareableDevice getDeviceByName(String name){
        // Returns null until init succeeds, for a null or empty name, or when no device has that
        // name.
        if(!initOK)
           return null;
        if(name==null|| name.length() < 1)
            return null;
        return activeDeviceList.get(name);
    }
    public static void addCastRoute(MediaRouter.RouteInfo route){
        if(!initOK)
            return ;
        // Only non-default routes of TV type are registered, keyed by route name.
        if(route.isDefault()){
            return;
        }
        if (route.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_TV) {
            activeDeviceList.put(route.getName(), new ShareableDevice(route.getName(), ShareableDevice.SHARABLE_DEVICE_TYPES.CHROME_CAST, route));
        }
    }

    public static void removeCastRoute(MediaRouter.RouteInfo route){

        // Removes whatever device has the route's name, whatever its type.
        activeDeviceList.remove(route.getName());
    }

    public static String getDeviceSelectListHTML(){
        if(!initOK  || activeDeviceList ==null) {
            return null;
        }
        String results="";
        ArrayList<ShareableDevice> devs = new ArrayList<ShareableDevice>(activeDeviceList.values());

        for(ShareableDevice devn : devs){
            // device names come from remote peers, escape them for HTML
            String name = TextUtils.htmlEncode(String.valueOf(devn.getDeviceName()));
            // One option per device, each preceded by a newline; an empty map yields an empty
            // string, and a null name shows as "null".
            results = results + "\n<option value=\""+name+ "\" >"+name+"</option>";
        }

        return results;
    }

    public static List<ShareableDevice>  getDeviceList() {
        if(!initOK  || activeDeviceList ==null) {
            return null;
        }
        // A new list, so callers can change it without touching the registry.
        ArrayList<ShareableDevice> devs = new ArrayList<ShareableDevice>(activeDeviceList.values());
         return devs;
    }

    public static List<ShareableDevice>  getDeviceListFromNames(String[] names, ShareableDevice.SHARABLE_DEVICE_TYPES type) {
        if(names == null){
            return new ArrayList<ShareableDevice> (0);
        }
        ArrayList<ShareableDevice> devs = new ArrayList<ShareableDevice> (names.length);
        for(int i=0; i< names.length;i++)
          devs.add(new ShareableDevice(names[i], type));
        return devs;
    }


    public static void stopSearching(Context activity){
 
    }

    public static void searchResults( String[] deviceNamesFound){
        if(!initOK  || activeDeviceList ==null || deviceNamesFound==null) {
            return  ;
        }
        // Nearby names are added without clearing earlier entries; a null array is ignored.
        for (int j=0;j<deviceNamesFound.length;j++){
            activeDeviceList.put(deviceNamesFound[j], new ShareableDevice(deviceNamesFound[j], ShareableDevice.SHARABLE_DEVICE_TYPES.NEARBY_GLOO_DEVICE));
            Log.d(TAG, " adding gloo device :" + deviceNamesFound[j]);
        }
    }
    private static final int audio = 0;
    private static final int display = 1;
    private static final int other = 2;

    public static List<ShareableDevice>  getMatchingDeviceList( String mimeType ) {
        if(!initOK  || activeDeviceList ==null) {
             Log.d(TAG, "empty dev list");
             return null;
        }
        int matchType=other;
        if(mimeType != null ){
            if( mimeType.startsWith("audio"))
                matchType=audio;
            else if(mimeType.startsWith("video")  || mimeType.startsWith("image") ){
                matchType = display;
             }
            if( mimeType.startsWith("video") && !mimeType.startsWith("video/mp4") && !mimeType.startsWith("video/webm") && !mimeType.startsWith("video/*")   )
                matchType=other;
        }
        ArrayList<ShareableDevice> devs = new ArrayList<ShareableDevice>(activeDeviceList.size());
        // Copies the entries so the loop does not iterate the live synchronized map.
        for (Map.Entry<String,ShareableDevice> devn : new ArrayList<Map.Entry<String,ShareableDevice>>(activeDeviceList.entrySet())) {
            ShareableDevice dev = devn.getValue();
            // audio goes to every device; display and other types skip cast speakers, other also skips cast devices
            if(  matchType == audio
                    || (matchType == display || matchType == other && !dev.isChromeCast())
                       && !(dev.isChromeCast() && dev.getCastDevicetype()==MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER) ){
                 devs.add(dev);
                 Log.d(TAG, "device matches intent, adding :" + dev.getDeviceName());
              }
        }

        return devs;

    }


    /**
     * Replaces any previously stored adapter.
     */
    public static void setNotifyDatasetChange(ShareableDeviceAdapter adapter){
     activeAdapter = adapter;
    }
}
