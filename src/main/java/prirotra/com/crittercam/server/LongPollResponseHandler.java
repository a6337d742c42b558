/*
 * Holds one long-poll HTTP response open until content is ready or about 32.5 seconds pass. The
 * waiting thread calls blockingWaitForResponse and polls a volatile flag. Another thread fills the
 * same response object through setResponseForSharedIntent, cloneResponse or terminate, then raises
 * the flag. These fill-and-flag steps run under syncObject, and each one removes the handler's own
 * entry from LongPollList.
 */
package prirotra.com.crittercam.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;

public class LongPollResponseHandler {

    Object syncObject = new Object();
    String userAgent = "unknown";
    volatile boolean timeToRespond = false;
    public volatile boolean expired = false;
    String url ="";
    String defaultTxt = "{\"data\":\"about:blank\"}";

    /**
     * Writes defaultTxt as UTF-8 on every writeTo call, so this one entity can be written more
     * than once.
     */
    HttpEntity defaultEntity = new EntityTemplate(new ContentProducer() {
    @Override
     public void writeTo(final OutputStream outstream) throws IOException {
    OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
    writer.write(defaultTxt);
    writer.flush();
   }
   });

    public String getUserAgent() {
        return userAgent;
    }


    volatile HttpResponse response ;


    public LongPollResponseHandler(String url,HttpResponse resp, String userAgent){
        this.response = resp;
        this.url = url;
        this.userAgent=userAgent;
    }
    public   HttpResponse blockingWaitForResponse(){
        int checks =0;
        // Clears the flag first, so only a signal raised after the wait begins ends it early.
        synchronized(syncObject){timeToRespond = false;}
        // 65 checks at 500 ms each bound the wait at about 32.5 seconds; an interrupt is printed
        // and the loop goes on.
        while(!timeToRespond && checks < 65){
            checks++;
            try {
            Thread.sleep(500);} catch (InterruptedException e) {
            e.printStackTrace();
            }
         }
        // Rechecked under the lock so that a response set at the last moment is not overwritten by
        // the default.
        synchronized (syncObject){
            if(!timeToRespond){
                expired = true;
                LongPollList.dispose(url, this);
                setDefaultResponse();
                timeToRespond = true;
            }
        }

        return response;
    }
    private void setDefaultResponse(){
        response.setStatusCode(HttpStatus.SC_OK);
        response.setReasonPhrase(defaultTxt);
        response.setHeader("Content-Type", "text/html");
        response.setEntity(defaultEntity);
    }
    public void terminate(LongPollResponseHandler clone){
        synchronized(syncObject){
            // If this handler already holds a ready response, that response is handed to clone
            // before this one is reset to the default. The nested call takes clone's lock while
            // this one's is held.
            if(timeToRespond){
                clone.cloneResponse(this);
            }
            expired = true;
            LongPollList.dispose(url, this);
            setDefaultResponse();
            timeToRespond = true;
        }
    }
    /**
     * Copies source's response (status, headers and body) into this handler's own response, which
     * source then resets, and releases this handler's waiting thread.
     */
    public void cloneResponse(LongPollResponseHandler source){
                synchronized (syncObject){
                    response.setStatusLine(source.response.getStatusLine());
                    response.setHeaders(source.response.getAllHeaders());
                    response.setEntity(source.response.getEntity());
                    timeToRespond = true;
                    LongPollList.dispose(url, this);
                }
    }
public boolean setResponseForSharedIntent(HttpEntity entity, String contentType ){
    synchronized(syncObject)
    {
        response.setStatusCode(HttpStatus.SC_OK);
        response.setReasonPhrase("CritterCam. Shared OK");
        response.setHeader("Content-Type", contentType);
        response.setEntity(entity);
        timeToRespond = true;
        LongPollList.dispose(url, this);
    }
     return true;
}

}
