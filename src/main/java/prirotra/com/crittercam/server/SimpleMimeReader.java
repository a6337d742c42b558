package prirotra.com.crittercam.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;

/** skeleton */
public class SimpleMimeReader {
    public SimpleMimeReader(InputStream in, Header contentType) throws IOException { }
    public static String getHeaderValue(String header, String name) { return null; }
    public static String getHeaderEqualsValue(String header, String name) { return null; }
    public String getMessageHeader() { return null; }
    public String getPartHeader() { return null; }
    public String getPartType() { return null; }
    public boolean nextPart() throws IOException { return false; }
    public long getPartData(OutputStream out) throws IOException { return 0; }
}
