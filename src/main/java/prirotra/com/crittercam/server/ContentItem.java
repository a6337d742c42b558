package prirotra.com.crittercam.server;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.chromecast.PackageCastableMedia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;

/**
 * View or playable object encapsulation.
 * This can be a file on the phone or anything castable to a video or photo cast device
 */
public class ContentItem {

    String itemUri = null;
    String itemMimeType = null;
    Object backingObject = null;
    String TAG = "ContentItem";

    RangeStreamEntity    rangeStreamEntity=null;
    boolean isIosDevice = false;
    public ContentItem(File file, String mimeType, Object backingObj){
        itemUri = Uri.fromFile(file).toString();
        itemMimeType = mimeType;
        backingObject = backingObj;
    }

    public ContentItem(String stringUri, String mimeType, Object backingObj){
        itemUri = stringUri;
        itemMimeType = mimeType;
        backingObject = backingObj;
    }

    public InputStream getOutGoingContentStream(Context c) throws FileNotFoundException {

        InputStream ins = null;

        // A PackageCastableMedia backing object supplies its own stream, so itemUri is not
        // consulted in that case.
        if(backingObject!=null && backingObject instanceof PackageCastableMedia){
            return ((PackageCastableMedia)backingObject).getOutGoingContentStream(c);
        }

        try{

            if(itemUri.startsWith("file://")) { //raw bytes on disk

                Log.d(TAG, "extract stream :" + itemUri);
                File  file = new File( URI.create(itemUri));
                // Directories and unreadable paths give null rather than an exception, so callers
                // must check for null.
                if(!file.isFile() || !file.canRead()){
                    Log.d(TAG, "file fails validity test :" + file);

                    return null;

                }
                else{
                    Log.d(TAG, "valid file " + file.getCanonicalFile());
                }

                // The buffer size is taken from RangeStreamEntity.RESET_SZ.
                ins = new BufferedInputStream(new FileInputStream(file),

                        RangeStreamEntity.RESET_SZ);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }

        return ins;
    }


    public String getItemUri() {
        return itemUri;
    }

    public void setItemUri(String itemUri) {
        this.itemUri = itemUri;
    }

    public String getItemMimeType() {
        return itemMimeType;
    }

    public void setItemMimeType(String itemMimeType) {
        this.itemMimeType = itemMimeType;
    }

    public Object getBackingObject() {
        return backingObject;
    }

    public void setBackingObject(Object backingObject) {
        this.backingObject = backingObject;
    }

    /**
     * Builds a bare Intent carrying the stored URI and MIME type, with no action set.
     */
    public Intent asIntent(){
        Intent intent = new Intent();
        intent.setDataAndType(Uri.parse(itemUri), itemMimeType);
        return intent;
    }


    /**************RANGE REQUEST SUPPORT**************************************************/

    public RangeStreamEntity getRangeEntity(){
        return this.rangeStreamEntity;
    }

    public void setRangeEntity(RangeStreamEntity rse){
        rangeStreamEntity = rse;
    }

    public void setiOSDevice(boolean b) {
        this.isIosDevice=b;
    }
}
