package prirotra.com.crittercam.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * Streaming reader of a multipart/form-data body. Parts are read one after the other straight from
 * the request stream: nextPart() reads the part's header block, getPartData() copies the part's
 * bytes up to the next boundary. Nothing is held in memory beyond one read buffer, and the part
 * data are copied byte for byte (binary safe).
 */
public class SimpleMimeReader {

    private final InputStream in;
    private final String messageHeader;
    private String partHeader = null;

    // "\r\n--boundary": every boundary line of the body is preceded by a line break, except the
    // first, which is treated as if one came before it
    private final byte[] delimiter;
    private final int[] fallback;
    private int startMatch = 2;

    private final byte[] buf = new byte[8192];
    private int pos = 0;
    private int len = 0;

    private boolean atDelimiter = false;
    private boolean done = false;

    public SimpleMimeReader(InputStream in, Header contentType) throws IOException {
        this.in = in;
        this.messageHeader = contentType == null ? "" : contentType.getName() + ": " + contentType.getValue();

        String boundary = getHeaderEqualsValue(messageHeader, "boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new IOException("no multipart boundary in " + messageHeader);
        }
        delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

        // prefix table: fallback[i] is the longest proper prefix of delimiter[0..i] that is also
        // its suffix
        fallback = new int[delimiter.length];
        for (int i = 1, k = 0; i < delimiter.length; i++) {
            while (k > 0 && delimiter[i] != delimiter[k]) {
                k = fallback[k - 1];
            }
            if (delimiter[i] == delimiter[k]) {
                k++;
            }
            fallback[i] = k;
        }
    }

    /**
     * The value of the named header line in a block of header lines ("Name: value"), or null.
     */
    public static String getHeaderValue(String header, String name) {
        if (header == null || name == null) {
            return null;
        }
        for (String line : header.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * The value of a name=value (or name="value") parameter anywhere in a header block, or null.
     * "name" does not match inside "filename".
     */
    public static String getHeaderEqualsValue(String header, String name) {
        if (header == null || name == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?:^|[;\\s])" + Pattern.quote(name) + "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))",
                Pattern.CASE_INSENSITIVE).matcher(header);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    public String getMessageHeader() {
        return messageHeader;
    }

    public String getPartHeader() {
        return partHeader;
    }

    public String getPartType() {
        return getHeaderValue(partHeader, "content-type");
    }

    /**
     * Moves to the next part, skipping what is left of the current one (or the preamble), and
     * reads its header block.
     *
     * @return false after the closing boundary or at the end of the stream
     */
    public boolean nextPart() throws IOException {
        if (done) {
            return false;
        }
        if (!atDelimiter) {
            copyToDelimiter(null);
            if (done) {
                return false;
            }
        }
        atDelimiter = false;
        partHeader = null;

        // the rest of the boundary line: "--" closes the body, otherwise padding up to the line end
        int c = read();
        if (c == '-') {
            c = read();
            if (c == '-') {
                done = true;
                return false;
            }
        }
        while (c != '\n' && c != -1) {
            c = read();
        }
        if (c == -1) {
            done = true;
            return false;
        }

        StringBuilder header = new StringBuilder();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while ((c = read()) != -1) {
            if (c != '\n') {
                line.write(c);
                continue;
            }
            String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
            if (text.endsWith("\r")) {
                text = text.substring(0, text.length() - 1);
            }
            line.reset();
            if (text.isEmpty()) {
                break;
            }
            if (header.length() > 0) {
                header.append("\r\n");
            }
            header.append(text);
        }
        partHeader = header.toString();
        if (c == -1) {
            done = true;
        }
        return true;
    }

    /**
     * Copies the current part's bytes, up to the next boundary, to out.
     *
     * @return the number of bytes copied
     */
    public long getPartData(OutputStream out) throws IOException {
        if (atDelimiter || done) {
            return 0;
        }
        return copyToDelimiter(out);
    }

    // Copies bytes to out (null: drops them) until the delimiter has been read. A partial match
    // that fails is given back as data, so a delimiter split across reads is still found.
    private long copyToDelimiter(OutputStream out) throws IOException {
        byte[] pending = new byte[8192];
        int pendingLen = 0;
        long count = 0;
        int matched = startMatch;
        startMatch = 0;

        int c;
        while ((c = read()) != -1) {
            while (matched > 0 && delimiter[matched] != (byte) c) {
                int keep = fallback[matched - 1];
                // the first (matched - keep) bytes of the partial match are data after all
                for (int i = 0; i < matched - keep; i++) {
                    if (pendingLen == pending.length) {
                        count += flush(out, pending, pendingLen);
                        pendingLen = 0;
                    }
                    pending[pendingLen++] = delimiter[i];
                }
                matched = keep;
            }
            if (delimiter[matched] == (byte) c) {
                matched++;
                if (matched == delimiter.length) {
                    count += flush(out, pending, pendingLen);
                    atDelimiter = true;
                    return count;
                }
            } else {
                if (pendingLen == pending.length) {
                    count += flush(out, pending, pendingLen);
                    pendingLen = 0;
                }
                pending[pendingLen++] = (byte) c;
            }
        }
        // the stream ended without a closing boundary: what was read is the part's data
        for (int i = 0; i < matched; i++) {
            if (pendingLen == pending.length) {
                count += flush(out, pending, pendingLen);
                pendingLen = 0;
            }
            pending[pendingLen++] = delimiter[i];
        }
        count += flush(out, pending, pendingLen);
        done = true;
        return count;
    }

    private static int flush(OutputStream out, byte[] b, int n) throws IOException {
        if (out != null && n > 0) {
            out.write(b, 0, n);
        }
        return n;
    }

    private int read() throws IOException {
        if (pos == len) {
            len = in.read(buf, 0, buf.length);
            pos = 0;
            if (len <= 0) {
                len = 0;
                return -1;
            }
        }
        return buf[pos++] & 0xff;
    }
}
