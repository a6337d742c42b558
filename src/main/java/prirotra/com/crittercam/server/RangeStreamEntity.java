/*
 * Serves one byte range of a ContentItem at a time from a forward-only BufferedInputStream.
 * setRange chooses the next range and reopens the stream only when the new start lies at or behind
 * the current position. writeTo then reads forward, discarding bytes before rangeStart and writing
 * bytes up to rangeEnd. rangeCurrent keeps the index of the last byte read, or -1 before any. A
 * mark kept within the stream lets a failed write roll rangeCurrent back so a later writeTo
 * resumes from there, and reaching end of stream reopens the source for the next call.
 */
package prirotra.com.crittercam.server;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import prirotra.com.crittercam.Log;
import prirotra.com.crittercam.util.CloudFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.Args;

/**
 * <code>HttpEntity</code> that streams a byte range of a media item out of an input stream.
 */
public class RangeStreamEntity extends AbstractHttpEntity implements Cloneable {

    /**
     * Read limit for the stream mark, and also the interval, in bytes read, after which writeTo
     * moves the mark forward.
     */
    public static int RESET_SZ = 2_000_000;

    private BufferedInputStream content = null;
    private ContentItem media = null;
    private Context parent = null;
    private boolean isSeekableFile = false;
    String TAG = "RangeStreamEntity";
    private long overallLength = -1;

    private long respLength = -1;
    private long rangeStart= -1;
    private long rangeEnd= -1;
    /**
     * Index of the last byte consumed from content; -1 means the stream is at its start.
     */
    private long rangeCurrent= -1;
    
    
    int BUF_SZ = 8*1024;
File debug = new File(CloudFile.DOWNLOADSDIR.getPath()+"/RangeStream.dat");
private Intent mediaIntent;
public Intent getIntent(){
    return mediaIntent;
}
    /**
     * respLength = end - start + 1, so a range of 0..999 gives 1000. overallLength is set only for
     * non-probe requests; otherwise it stays -1.
     */
    public RangeStreamEntity(Context activity, ContentItem mediaSt, long startOffset, long endOffset, boolean isRangeProbe) throws Exception {
        super();

         
        this.media =mediaSt;
        this.parent = activity;
        mediaIntent= media.asIntent();
        String type = media.getItemMimeType();
             // The cast requires getOutGoingContentStream to return a BufferedInputStream, which
             // writeTo needs for mark and reset.
             this.content = (BufferedInputStream)Args.notNull(media.getOutGoingContentStream(activity), "Source input stream");
         // A range probe skips the length lookup, leaving overallLength at -1.
         if(isRangeProbe == false || this.content==null)
         overallLength = overallLengthOf(activity, media, content);
          if(type!=null)
            setContentType( type);

        this.rangeEnd = endOffset;
        this.rangeStart =startOffset;
        this.respLength = endOffset - startOffset + 1;
        Log.d(TAG, " created  entity fr input stream for type " +type + ", overallLength=" +  overallLength);
     }

    public long getContentLength() {
        return respLength;
    }


    public long getOverallLength( ) {
        return overallLength ;
    }

    /**
     * The whole length of the item. available() tells only what can be read without blocking, which
     * for a content provider's or a pipe's stream is not the whole, so the size the provider gives
     * comes first; a file, or an item of unknown size, falls back to available().
     */
    static long overallLengthOf(Context c, ContentItem item, InputStream in) throws IOException {
        // The cursor is closed by try-with-resources; a null cursor, no rows or a null size all
        // fall through to available().
        try (Cursor size = c.getContentResolver().query(Uri.parse(item.getItemUri()), new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (size != null && size.moveToFirst() && !size.isNull(0))
                return size.getLong(0);
        } catch (Exception e) {
            Log.d("RangeStreamEntity", "no size from the content resolver: " + e);
        }
        return in.available();
    }


    public boolean isSeekable( ) {
        return isSeekableFile ;
    }


    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        return this.content;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void writeTo(final OutputStream outstream) throws IOException, RangeNotSatisfiableException {
        Args.notNull(outstream, "Output stream");
        if(  this.content ==null ) throw new IOException ("Media Stream cannot be read twice ");

        Log.d(TAG, " Range stream entity now writing to output stream. type is " + this.contentType );
        Log.d(TAG, "         requested range fr: " +this.rangeStart + " to:" + this.rangeEnd+ " current marker =" +this.rangeCurrent );
       byte[] buffer = new byte[BUF_SZ] ;
        // Requested byte count, so 0..999 gives 1000; it is negative only when rangeEnd is below
        // rangeStart - 1.
        long expectedBytes =  this.rangeEnd - this.rangeStart + 1;
         if(expectedBytes   < 0){
         Log.e(TAG, "browser/chromecast requests a negative byte range; Corrupt media file???");
         throw new RangeNotSatisfiableException("Is this media file broken?? Does the destination device understand this format? (Browser/Chromecast requests a negative byte range.)");
          }

        Log.d(TAG, " begin req for "+ expectedBytes + " bytes. currRange index is " + rangeCurrent);
        int bytesRead =0;
        long mark_start = rangeCurrent;
        long totalwritten = 0;
        final int mark_max = RESET_SZ;
        // Each read is capped at one buffer. Later reads ask for rangeEnd - rangeCurrent bytes, so
        // no read goes past rangeEnd.
        if(expectedBytes > BUF_SZ)
            expectedBytes = BUF_SZ;
        this.content.mark(mark_max);
        while(( bytesRead = this.content.read(buffer,0, (int) (expectedBytes ))) !=-1 ){
            if(bytesRead < expectedBytes)
                Log.d(TAG,"partial buffer of " + bytesRead + " bytes at curr "+rangeCurrent);
           try{
               // A buffer holds bytes rangeCurrent+1 through rangeCurrent+bytesRead, so it lies
               // wholly in range once rangeCurrent is past rangeStart.
               if(rangeCurrent > rangeStart && rangeCurrent <= rangeEnd)
                   outstream.write(buffer,0, bytesRead);
               else{
                  // buffer straddles the range start: write only the part from rangeStart on
                   if(rangeCurrent + bytesRead  > rangeStart){
                       // Trace with rangeStart 100 and rangeEnd 199 on a fresh stream: the first
                       // read takes bytes 0..99 and writes nothing, leaving rangeCurrent at 99.
                       // The next read takes 100..199, giving offset (100 - 99) - 1 = 0 and cnt
                       // 100.
                       int  offset = (int)(rangeStart - rangeCurrent) -1;
                       int  cnt = bytesRead - offset;
                       Log.d(TAG,"curr "+rangeCurrent +", st="+(rangeStart)+", end="+(rangeEnd) +", reqbytes="+expectedBytes+", len=" + bytesRead);
                       Log.d(TAG," offset="+offset +", cnt="+cnt );
                       Log.d(TAG,"write partial buffer of " + cnt + " bytes");
                       outstream.write(buffer,offset,cnt);
                   }
               }

               // Moves the mark to just after this buffer roughly every RESET_SZ bytes read;
               // totalwritten counts skipped bytes too. With 8 KB buffers the first move comes on
               // the 245th read, when 1,998,848 + 8,192 passes 2,000,000.
               if((totalwritten %RESET_SZ + bytesRead ) > RESET_SZ){
                  this.content.mark(RESET_SZ);
                   mark_start = rangeCurrent+bytesRead;
                  Log.d(TAG,"mark : "+(totalwritten+bytesRead));
               }
               totalwritten = totalwritten + bytesRead;

          } catch(IOException ioex){
                 // Rewinds the stream to the last mark and rangeCurrent to the matching index, so
                 // a retried writeTo rereads from there.
                 content.reset();
                  rangeCurrent= mark_start;
                  Log.d(TAG,"IOException writing to output. bytes  written =" + (totalwritten+bytesRead) +",  stream reset");
             throw new IOException(ioex);
           }

            rangeCurrent = rangeCurrent + bytesRead;


             if(rangeCurrent > rangeEnd){
              break;
             }
             // Bytes left after rangeCurrent; zero means rangeEnd has just been written.
             expectedBytes = rangeEnd - rangeCurrent  ;
             if(expectedBytes > BUF_SZ)
                 expectedBytes = BUF_SZ;
             else if (expectedBytes== 0)
                 break;


        }
          outstream.flush();
        Log.d(TAG, " Range stream entity wrote bytes = " +  totalwritten +", for request fr :" + this.rangeStart +" to: "+this.rangeEnd);
        // End of stream: the source is reopened and rangeCurrent reset, so the next writeTo or
        // setRange starts again from byte 0.
        if(bytesRead == -1){

                Log.d(TAG, "EOF is reached on range stream. Closing & reopening inputstream.");
                this.content.close();
                rangeCurrent =-1;
                try{
                    this.content =(BufferedInputStream)media.getOutGoingContentStream(parent);

                }  catch( Exception ex){
                   ex.printStackTrace();
                 }
        }




    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
public long getRangeCurrent(){
    return this.rangeCurrent;
}

    public void setRange(long start, long end) throws IOException {
        this.rangeStart =start;
        this.rangeEnd = end;
        this.respLength = rangeEnd - rangeStart +1;
        // The next byte the stream can give is rangeCurrent + 1, so a start at or before
        // rangeCurrent needs a fresh stream. After serving 0..999 (rangeCurrent 999),
        // setRange(1000, 1999) keeps the stream, while setRange(500, 999) reopens it.
        if(start <= rangeCurrent){
            // stream cannot seek backwards, reopen it
            rangeCurrent = -1;
            try{
                this.content.close();
                 this.content =(BufferedInputStream)media.getOutGoingContentStream(parent);

            }  catch( Exception ex){
                 ex.printStackTrace();
                   throw new RangeNotSatisfiableException ("Media stream is not repeatable due to Android Content Provider security restriction, Try re-sharing from the source app.");
            }
        }
    }

    @Override
    public boolean isRepeatable() {
        return true ;
    }


    @Override
    public boolean isStreaming() {
        return true;
    }

}
