/*
 * Sends app log messages to Android logcat and to a text file in the shared Downloads folder that
 * is only ever appended to. Each destination has its own static flag. Every level method passes
 * the message to android.util.Log when LOGCAT is set and to appendLog when LOGTOFILE is set, and
 * setDebug sets both flags together. The file writer is opened once by the static initializer and
 * shared by all callers, so appendLog is synchronized and reopens the writer if the file has
 * disappeared.
 */
package prirotra.com.crittercam;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Log {

    public static boolean LOGTOFILE = false;
    public static boolean LOGCAT = false;
    /**
     * Builds the timestamp at the start of each file line: date, then
     * hours:minutes:seconds.milliseconds. SimpleDateFormat is not thread-safe, and within this
     * class it is only used inside the synchronized appendLog.
     */
    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CANADA);

    public static void setDebug(boolean dbg) {
        LOGTOFILE = dbg;
        LOGCAT          = dbg;
    }

    /**
     * Writes the current call stack at debug level by formatting a new Exception. It returns at
     * once unless LOGCAT is on; when it proceeds, the d call also writes to the file if LOGTOFILE
     * is on.
     */
    public static void requestStackTrace() {
        if (!LOGCAT) return;
        try {
            Log.d("STACK-TRACE", " deed done by :" +"\n" +android.util.Log.getStackTraceString(new Exception()) );
        } catch (Exception e) {
        }
    }

    public static void i(String TAG, String msg) {
        if (LOGCAT) android.util.Log.i(TAG, msg);
        if (LOGTOFILE) appendLog(TAG + " : " + msg);
    }

    public static void e(String TAG, String msg) {
        if (LOGCAT) android.util.Log.e(TAG, msg);
        if (LOGTOFILE) appendLog(TAG + " : " + msg);
    }

    /**
     * The throwable goes only to logcat; the file line holds just the tag and message.
     */
    public static void e(String TAG, String msg, Throwable stackTrace) {
        if (LOGCAT) android.util.Log.e(TAG, msg, stackTrace);
        if (LOGTOFILE) appendLog(TAG + " : " + msg);
    }

    public static void d(String TAG, String msg) {
        if (LOGCAT) android.util.Log.d(TAG, msg);
        if (LOGTOFILE) appendLog(TAG + " : " + msg);
    }

    public static void v(String TAG, String msg) {
        if (LOGCAT) android.util.Log.v(TAG, msg);
        if (LOGTOFILE) appendLog(TAG + " : " + msg);
    }

    public static void w(String TAG, String msg) {
        if (LOGCAT) android.util.Log.w(TAG, msg);
        if (LOGTOFILE) appendLog(TAG + " : " + msg);
    }

    /**
     * Turns the whole stack trace into one string through a StringWriter, so the same text can go
     * to the file and to logcat at debug level.
     */
    public static void printStackTrace(String TAG, Exception e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        String s = errors.toString();
        if (LOGTOFILE) appendLog(TAG + " : :" + s);
        if (LOGCAT) android.util.Log.d(TAG,s);
    }

    static Calendar cal = Calendar.getInstance();

    static File logFile;
    static BufferedWriter buf;

    static {
        // Opens the writer once, when the class loads, in append mode with an 8 KB buffer. If the
        // path lookup or the open fails, buf stays null and appendLog drops every file line, while
        // logcat output is unaffected.
        String sharedPath = null;
        try {
            sharedPath =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
            logFile = new File(sharedPath + "/CritterCam.log");
            buf = new BufferedWriter(new FileWriter(logFile, true),8*1024);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one line as timestamp, " : ", then the text, and flushes at once so the line reaches
     * disk despite the buffer. A null text, or a writer that never opened, makes the call do
     * nothing. A non-null buf means logFile was set too. On a write error the stack trace is
     * printed and the line is lost.
     */
    public static synchronized void appendLog(String text) {
        if (text == null) return;
        if (buf == null) return;
        // If the file was removed while the app runs, it is recreated so later lines go into the
        // new file.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                buf.close(); // the writer still points at the deleted file
                buf = new BufferedWriter(new FileWriter(logFile, true),8*1024);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            cal = Calendar.getInstance();
            buf.append(formatter.format(cal.getTime()) + " : " + text);
            buf.newLine();
            buf.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like d, but the socket exception is passed only to logcat.
     */
    public static void d(String TAG, String msg, SocketException e) {
        if (LOGCAT) android.util.Log.d(TAG, msg, e);
        if (LOGTOFILE) appendLog(TAG + " : " + msg);
    }
}
