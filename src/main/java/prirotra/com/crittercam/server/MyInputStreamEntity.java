package prirotra.com.crittercam.server;

import prirotra.com.crittercam.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.Args;

/**
 * <code>HttpEntity</code> that streams content out of an input stream.
 */
public   class MyInputStreamEntity extends AbstractHttpEntity implements Cloneable {

    /**
     * Consumed by the first writeTo and closed afterwards, so this entity can be written once.
     */
    private InputStream content = null;

    String TAG = "MyInputStreamEntity";
    private long length = -1;

    /**
     * Creates a new MyInputStreamEntity.
     *
     * @param instream
     *            the source of the content
     */
    public MyInputStreamEntity(final InputStream instream, String type) {
        super();
        // Args.notNull throws IllegalArgumentException for a null stream.
        this.content = Args.notNull(instream, "Source input stream");
        if(type!=null)
            setContentType( type);
        Log.d(TAG, " created  entity fr input stream for type " +type);
    }

    @Override
    public InputStream getContent() throws IOException {
                  return this.content;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        Args.notNull(outstream, "Output stream");
        // Closing the buffered wrapper in finally also closes content, even when a write fails.
        InputStream instream = new BufferedInputStream(content);
        Log.d(TAG, " input stream entity now writing to output stream. type is " + this.contentType );
        long totalread = 0;
        try {
            // Copies in 4096-byte chunks until read returns -1. totalread is used only for the log
            // line.
            byte[] buffer = new byte[4096] ;
            int read;
            while ((read = instream.read(buffer)) != -1) {
                outstream.write(buffer, 0, read);
                totalread = totalread +read;
            }
            outstream.flush();
            Log.d(TAG, " input stream entity wrote bytes = " +totalread);
        } finally {
            instream.close();
         }
    }


    /**
     * Tells that this entity is not repeatable.
     */
    @Override
    public boolean isRepeatable() {
        return false;
    }

    /**
     * Returns -1 as the size of the stream content is not known.
     */
    @Override
    public long getContentLength() {
        return -1;
    }

    /**
     * Tells that this entity is streamed.
     */
    @Override
    public boolean isStreaming() {
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
